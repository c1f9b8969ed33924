package cn.lorvezo.dingbox.data.api;

import cn.lorvezo.dingbox.data.request.ReqBoxsStatus;
import cn.lorvezo.dingbox.data.request.ReqHwid;
import cn.lorvezo.dingbox.data.request.ReqUnBindBox;
import cn.lorvezo.dingbox.data.request.ReqUpdateRemoteBindStatus;
import cn.lorvezo.dingbox.data.request.ReqUserInfo;
import cn.lorvezo.dingbox.data.response.BaseResponse;
import cn.lorvezo.dingbox.data.response.ResBindBox;
import cn.lorvezo.dingbox.data.response.ResBoxToken;
import cn.lorvezo.dingbox.data.response.ResStatus;
import cn.lorvezo.dingbox.data.response.ResUserToken;

import java.util.List;

import retrofit2.http.Body;
import retrofit2.http.GET;
import retrofit2.http.POST;
import retrofit2.http.Query;

import rx.Observable;

/**
 * 绑定API
 */
public interface DingBindApi {

    //查询大药盒绑定状态
    @POST("sdk/achieve-mbox-bind-status")
    Observable<BaseResponse<List<ResStatus>>> queryBoxBindStatus(@Body ReqBoxsStatus reqBoxsStatus);

    //查询当前用户绑定的盒子
    @GET("mbox/list")
    Observable<BaseResponse<List<ResBindBox>>> fetchBoxList();

    //获取大药盒token
    @POST("sdk/generate-mbox-token")
    Observable<BaseResponse<ResBoxToken>> generateBoxToken(@Body ReqHwid reqHwid);

    //查询mbox token
    @GET("sdk/achieve-mbox-token")
    Observable<BaseResponse<ResBoxToken>> fetchBoxToken(@Query("hwid") String hwid);

    //绑定大药盒
    @POST("bind-mbox/bind")
    Observable<BaseResponse> bindBox(@Body ReqUpdateRemoteBindStatus reqUpdateRemoteBindStatus);

    //解绑大药盒
    @POST("sdk/unbind-mbox")
    Observable<BaseResponse> unbindBox(@Body ReqUnBindBox reqUnBindBox);

    //用户解绑
    @POST("sdk/unbind-user")
    Observable<BaseResponse> unbindUser(@Body ReqHwid reqHwid);

    //获取用户token
    @POST("sdk/achieve-user-token")
    Observable<BaseResponse<ResUserToken>> fetchUserToken(@Body ReqUserInfo reqUserInfo);
}
