/*
 * Declares the Retrofit endpoints for pairing a box with a user: fetching user and box tokens,
 * binding and unbinding (including a GPRS variant sent as query parameters), and reading bound
 * boxes and their statuses. Each call returns a cold Rx Observable wrapped in BaseResponse, and
 * paths resolve against the Retrofit base URL the caller configures.
 */
package com.evrodor.dingbox.dingbox.net;

import com.evrodor.dingbox.dingbox.net.bean.BaseResponse;
import com.evrodor.dingbox.dingbox.net.bean.ReqBoxsStatus;
import com.evrodor.dingbox.dingbox.net.bean.ReqHwid;
import com.evrodor.dingbox.dingbox.net.bean.ReqUnBindBox;
import com.evrodor.dingbox.dingbox.net.bean.ReqUpdateRemoteBindStatus;
import com.evrodor.dingbox.dingbox.net.bean.ReqUserInfo;
import com.evrodor.dingbox.dingbox.net.bean.ResBindBox;
import com.evrodor.dingbox.dingbox.net.bean.ResBoxToken;
import com.evrodor.dingbox.dingbox.net.bean.ResStatus;
import com.evrodor.dingbox.dingbox.net.bean.ResUserToken;

import java.util.List;

import retrofit2.http.Body;
import retrofit2.http.GET;
import retrofit2.http.POST;
import retrofit2.http.Query;

import rx.Observable;

/**
 * Calls typed as raw BaseResponse carry no payload type, so callers only read the response
 * envelope. gprsBindBox sends the hardware id and an int action in the query string, while the
 * other writes post JSON bodies.
 */
public interface DingBindApi {

    /**
     * 获取盒子接入dingding user token
     */
    @POST("sdk/achieve-user-token")
    Observable<BaseResponse<ResUserToken>> getUserToken(@Body ReqUserInfo reqUserInfo);

    /**
     * 获取盒子接入所需的mbox的token
     */
    @POST("sdk/generate-mbox-token")
    Observable<BaseResponse<ResBoxToken>> getBoxToken(@Body ReqHwid token);

    /**
     * 清除接入所需的mbox的token
     */
    @POST("sdk/unbind-mbox")
    Observable<BaseResponse> clearBoxToken(@Body ReqUnBindBox token);

    /**
     * 更新远程绑定状态
     */
    @POST("bind-mbox/bind")
    Observable<BaseResponse> updateRemoteBindStatus(@Body ReqUpdateRemoteBindStatus bindBoxStatus);

    /**
     * 更新远程绑定状态GPRS方式
     */
    @GET("sdk/gprs-bind-mbox")
    Observable<BaseResponse> gprsBindBox(@Query("hwid") String hwid, @Query("action") int status);

    /**
     * 解除绑定
     */
    @POST("sdk/unbind-user")
    Observable<BaseResponse> updateRemoteUnBindStatus(@Body ReqHwid reqUnbindBox);

    /**
     * 获取远程解绑所需要的盒子的token
     */
    @GET("sdk/achieve-mbox-token")
    Observable<BaseResponse<ResBoxToken>> getRemoteUnbindBoxToken(@Query("hwid") String hwid);

    /**
     * 获取当前登录人绑定的盒子列表
     */
    @GET("mbox/list")
    Observable<BaseResponse<List<ResBindBox>>> getBindedBoxs();

    /**
     * 获取多个盒子的绑定状态接口
     */
    @POST("sdk/achieve-mbox-bind-status")
    Observable<BaseResponse<List<ResStatus>>> getBoxsStatus(@Body ReqBoxsStatus reqBoxsStatus);
}
