/*
 * Retrofit endpoints for the home screen. Each call returns an RxJava Observable that wraps a
 * BaseResponse, with paths relative to the Retrofit base URL.
 */
package com.evrodor.dingbox.dingbox.home.net;

import com.evrodor.dingbox.dingbox.home.net.bean.Reminder;
import com.evrodor.dingbox.dingbox.home.net.bean.ReqAddRecord;
import com.evrodor.dingbox.dingbox.home.net.bean.RespAddRecord;
import com.evrodor.dingbox.dingbox.home.net.bean.UserStatistic;
import com.evrodor.dingbox.dingbox.net.bean.BaseResponse;
import com.evrodor.dingbox.dingbox.reminder.net.bean.RespReminderList;

import java.util.List;

import retrofit2.http.Body;
import retrofit2.http.GET;
import retrofit2.http.POST;

import rx.Observable;

public interface HomeNetApi {

  /**
   * Fetches the summary counters shown on the home screen as a UserStatistic.
   */
  @GET("user/statistics")
  Observable<BaseResponse<UserStatistic>> getUserStatistics();

  // 添加一次服药记录
  @POST("mrecord/add")
  Observable<BaseResponse<RespAddRecord>> addRecord(@Body ReqAddRecord request);

  // 获取所有提醒
  @GET("mreminder/list")
  Observable<BaseResponse<RespReminderList>> getReminderList();

  // 获取今天还有哪些服药提醒
  @GET("mreminder/future")
  Observable<BaseResponse<List<Reminder>>> getTodayReminderList();

}
