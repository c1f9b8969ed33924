/*
 * Declares the Retrofit endpoints for the user's profile: reading and updating it, fetching
 * district data for a picker dialog, and the two phone-verification calls.
 */
package com.evrodor.dingbox.dingbox.net;

import com.evrodor.dingbox.base.database.bean.PersonInfo;
import com.evrodor.dingbox.dingbox.net.bean.BaseResponse;
import com.evrodor.dingbox.dingbox.net.bean.ReqAuthCode;
import com.evrodor.dingbox.dingbox.net.bean.RespPersonInfo;
import com.evrodor.dingbox.view.WheelView.CustomDoubleDataPickDialog;

import retrofit2.http.Body;
import retrofit2.http.GET;
import retrofit2.http.POST;
import retrofit2.http.Query;

import rx.Observable;

/**
 * updatePersonInfo posts the same PersonInfo type that getPersonInfo returns. sendAuthCode and
 * submitAuthCode both post a ReqAuthCode to the same path. getDistricts passes updatedTime as an
 * int query value.
 */
public interface DingPersonInfoApi {

    /**
     * 获取个人信息
     */
    @GET("profile")
    Observable<BaseResponse<PersonInfo>> getPersonInfo();

    /**
     * 更新个人信息
     */
    @POST("profile/update")
    Observable<BaseResponse<RespPersonInfo>> updatePersonInfo(@Body PersonInfo personInfo);

    /**
     * 起始地区数据获取接口
     */
    @GET("profile/location-info")
    Observable<BaseResponse<CustomDoubleDataPickDialog.Districts>> getDistricts(@Query("updatedTime") int updatedTime);

    /**
     * 绑定电话发送验证码
     */
    @POST("profile/update-mobile-num")
    Observable<BaseResponse<String>> sendAuthCode(@Body ReqAuthCode reqAuthCode);

    /**
     * 验证用户手机号
     */
    @POST("profile/update-mobile-num")
    Observable<BaseResponse<String>> submitAuthCode(@Body ReqAuthCode reqAuthCode);

}
