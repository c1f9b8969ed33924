package com.evrodor.dingbox.dingbox.reminder.net;

import com.evrodor.dingbox.dingbox.net.bean.BaseResponse;
import com.evrodor.dingbox.dingbox.net.bean.ReqAddMedicine;
import com.evrodor.dingbox.dingbox.net.bean.ResAddMedicine;
import com.evrodor.dingbox.dingbox.net.bean.ResSearchHistory;
import com.evrodor.dingbox.dingbox.net.bean.ResSearchResult;
import com.evrodor.dingbox.dingbox.reminder.net.bean.ReminderNet;
import com.evrodor.dingbox.dingbox.reminder.net.bean.ReqReminderDel;
import com.evrodor.dingbox.dingbox.reminder.net.bean.RespReminderDel;

import retrofit2.http.Body;
import retrofit2.http.GET;
import retrofit2.http.POST;
import retrofit2.http.Query;

import rx.Observable;

/**
 *
 * 提醒相关接口
 *
 */

public interface ReminderApi {

    /** 检索搜索历史 */
    @GET("medicine/history")
    Observable<BaseResponse<ResSearchHistory>> getSearchHistory(@Query("pageCount") int pageCount,
                                                                @Query("pageNum") int pageNum);

    /** 搜索药物 */
    @GET("medicine/search")
    Observable<BaseResponse<ResSearchResult>> searchMedicine(@Query("medicineName") String medicineName,
                                                             @Query("pageCount") int pageCount,
                                                             @Query("pageNum") int pageNum);

    /** 药物添加 */
    @POST("medicine/add")
    Observable<BaseResponse<ResAddMedicine>> addMedicine(@Body ReqAddMedicine addMedicine);

    /** 新增提醒 */
    @POST("mreminder/add")
    Observable<BaseResponse<ReminderNet>> addReminder(@Body ReminderNet reminder);

    /** 编辑提醒 */
    @POST("mreminder/update")
    Observable<BaseResponse<ReminderNet>> editReminder(@Body ReminderNet reminder);

    /** 删除提醒 */
    @POST("mreminder/status/update")
    Observable<BaseResponse<RespReminderDel>> delReminder(@Body ReqReminderDel reqReminderDel);

}
