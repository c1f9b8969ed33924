/*
 * Retrofit interface for medication plans and intake records, each method mapping to a relative
 * endpoint path and returning an RxJava Observable of a BaseResponse wrapper. GET calls send their
 * arguments as query parameters, and POST calls serialise a request object as the body.
 */
package cn.lorvezo.dingbox.data.api;

import cn.lorvezo.dingbox.data.bean.MedPlan;
import cn.lorvezo.dingbox.data.bean.MedRecord;
import cn.lorvezo.dingbox.data.bean.PlanDetailDate;
import cn.lorvezo.dingbox.data.request.ReqAddMedRecord;
import cn.lorvezo.dingbox.data.request.ReqAddPlan;
import cn.lorvezo.dingbox.data.request.ReqHwid;
import cn.lorvezo.dingbox.data.request.ReqMedRecommendTime;
import cn.lorvezo.dingbox.data.request.ReqStartPlan;
import cn.lorvezo.dingbox.data.response.BaseResponse;
import cn.lorvezo.dingbox.data.response.ResAddPlan;
import cn.lorvezo.dingbox.data.response.ResRecords;
import cn.lorvezo.dingbox.data.response.ResSuccessUpdatePlan;

import java.util.List;

import retrofit2.http.Body;
import retrofit2.http.GET;
import retrofit2.http.POST;
import retrofit2.http.Query;

import rx.Observable;

/**
 * 服药计划API
 */

public interface DingPlanApi {

    /**
     * All three arguments are strings sent as given, so callers format the day count and end date
     * themselves; boxAddr goes out under the query key hwid.
     */
    @GET("mrecord/list")
    Observable<BaseResponse<ResRecords>> fetchRecords(@Query("days") String days, @Query("endDate") String endDate, @Query("hwid") String boxAddr);

    @POST("mplan-item/plan-times/recommend")
    Observable<BaseResponse<List<MedPlan>>> recommendPlanTimes(@Body ReqMedRecommendTime reqMedRecommendTime);

    @POST("mrecord/add")
    Observable<BaseResponse<List<MedRecord>>> addMedRecord(@Body ReqAddMedRecord reqAddMedRecord);

    @POST("mplan-item/add")
    Observable<BaseResponse<ResAddPlan>> addPlan(@Body ReqAddPlan reqAddPlan);

    /**
     * Uses the same request and response types as addPlan, so one ReqAddPlan serves both create
     * and edit.
     */
    @POST("mplan-item/update")
    Observable<BaseResponse<ResAddPlan>> updatePlan(@Body ReqAddPlan reqAddPlan);

    @POST("mplan-item/success/update")
    Observable<BaseResponse<ResSuccessUpdatePlan>> updatePlanSuccess(@Body ReqStartPlan reqStartPlan);

    /**
     * Raw BaseResponse, so no typed payload is read back.
     */
    @POST("mplan/stop")
    Observable<BaseResponse> stopPlan(@Body ReqHwid reqHwid);

    @GET("mrecord/dates-status")
    Observable<BaseResponse<List<PlanDetailDate>>> fetchRecordDates(@Query("hwid") String box);
}
