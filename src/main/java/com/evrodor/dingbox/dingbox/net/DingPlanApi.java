/*
 * Declares the Retrofit endpoints for medication plans: dose units, adding and searching
 * medicines, creating, updating, starting and stopping plans, recommended times, box-open records
 * and per-date status. Plan lists and date status are requested per box hardware id, and searches
 * page through pageCount and pageNum. Each call returns a cold Rx Observable wrapped in
 * BaseResponse.
 */
package com.evrodor.dingbox.dingbox.net;

import com.evrodor.dingbox.base.database.bean.MedPlan;
import com.evrodor.dingbox.base.database.bean.PlanDetailDate;
import com.evrodor.dingbox.base.database.bean.ReminderRecord;
import com.evrodor.dingbox.dingbox.net.bean.BaseResponse;
import com.evrodor.dingbox.dingbox.net.bean.ReqAddMedRecord;
import com.evrodor.dingbox.dingbox.net.bean.ReqAddMedicine;
import com.evrodor.dingbox.dingbox.net.bean.ReqAddPlan;
import com.evrodor.dingbox.dingbox.net.bean.ReqHwid;
import com.evrodor.dingbox.dingbox.net.bean.ReqMedRecommendTime;
import com.evrodor.dingbox.dingbox.net.bean.ReqStartPlan;
import com.evrodor.dingbox.dingbox.net.bean.ReqUpdatePlanTime;
import com.evrodor.dingbox.dingbox.net.bean.ResAddMedicine;
import com.evrodor.dingbox.dingbox.net.bean.ResAddPlan;
import com.evrodor.dingbox.dingbox.net.bean.ResMedUnits;
import com.evrodor.dingbox.dingbox.net.bean.ResSearchHistory;
import com.evrodor.dingbox.dingbox.net.bean.ResSearchResult;
import com.evrodor.dingbox.dingbox.net.bean.ResSuccessUpdatePlan;

import java.util.List;

import retrofit2.http.Body;
import retrofit2.http.GET;
import retrofit2.http.POST;
import retrofit2.http.Query;

import rx.Observable;

/**
 * updatePlan is overloaded, and Java picks the endpoint from the argument type. A ReqAddPlan posts
 * to the plan update path and returns ResAddPlan. A ReqUpdatePlanTime posts to the plan-times
 * update path and returns a list of ReminderRecord. stopPlan returns a raw BaseResponse with no
 * typed payload.
 */
public interface DingPlanApi {

    /**
     * 获取单位
     */
    @GET("medicine/unit")
    Observable<BaseResponse<ResMedUnits>> getUnits();

    /**
     * 添加药物
     */
    @POST("medicine/add")
    Observable<BaseResponse<ResAddMedicine>> addMedicine(@Body ReqAddMedicine medicine);

    /**
     * 获取药物搜索历史
     */
    @GET("medicine/history")
    Observable<BaseResponse<ResSearchHistory>> getSearchHistory(@Query("pageCount") int pageCount,
                                                                @Query("pageNum") int pageNum);

    /**
     * 获取药物搜索结果
     */
    @GET("medicine/search")
    Observable<BaseResponse<ResSearchResult>> searchMedicine(@Query("medicineName") String medicineName,
                                                             @Query("pageCount") int pageCount,
                                                             @Query("pageNum") int pageNum);

    /**
     * 添加计划
     */
    @POST("mplan-item/add")
    Observable<BaseResponse<ResAddPlan>> addPlan(@Body ReqAddPlan reqAddPlan);

    /**
     * 获取计划列表
     */
    @GET("mplan-item/list")
    Observable<BaseResponse<List<MedPlan>>> getMedPlans(@Query("hwid") String hwid);

    /**
     * 获取推荐时间
     */

    @POST("mplan-item/plan-times/recommend")
    Observable<BaseResponse<List<MedPlan>>> getMedRecommendTime(@Body ReqMedRecommendTime reqMedRecommendTime);

    /**
     * 修改计划
     */
    @POST("mplan-item/update")
    Observable<BaseResponse<ResAddPlan>> updatePlan(@Body ReqAddPlan reqAddPlan);

    /**
     * 添加开盒记录
     */
    @POST("mbox/open-record/add")
    Observable<BaseResponse<List<ReminderRecord>>> addMedRecord(@Body ReqAddMedRecord reqAddMedRecord);


    /**
     * 获取各日期的记录状态
     */
    @GET("mrecord/dates-status")
    Observable<BaseResponse<List<PlanDetailDate>>> getDateStatus(@Query("hwid") String hwid);

    /**
     * 启动计划
     */
    @POST("mplan-item/success/update")
    Observable<BaseResponse<ResSuccessUpdatePlan>> startPlan(@Body ReqStartPlan lastPlanId);

    /**
     * 停止计划
     */
    @POST("mplan/stop")
    Observable<BaseResponse> stopPlan(@Body ReqHwid hwid);

    /**
     * 修改计划时间
     */
    @POST("mplan-item/plan-times/update")
    Observable<BaseResponse<List<ReminderRecord>>> updatePlan(@Body ReqUpdatePlanTime updatePlanTime);
}
