package com.evrodor.dingcare.user.model;

import cn.lorvezo.mydoctor.base.Net.BaseResponse;

import com.evrodor.dingcare.user.model.request.FeedbackRequest;
import com.evrodor.dingcare.user.model.request.InitPasswordRequest;
import com.evrodor.dingcare.user.model.request.LoginForRequest;
import com.evrodor.dingcare.user.model.request.RegisterConfirmRequest;
import com.evrodor.dingcare.user.model.request.RegisterForRequest;
import com.evrodor.dingcare.user.model.request.ResetPwdNewPwdRequest;
import com.evrodor.dingcare.user.model.request.ResetPwdRequestCodeRequest;
import com.evrodor.dingcare.user.model.request.ResetPwdSubmitCodeRequest;
import com.evrodor.dingcare.user.model.request.UpdatePasswordRequest;
import com.evrodor.dingcare.user.model.request.UpdatePushRegIDRequest;
import com.evrodor.dingcare.user.model.request.UpdateUserRequest;
import com.evrodor.dingcare.user.model.response.LoginResponse;
import com.evrodor.dingcare.user.model.response.UserInfoResponse;

import retrofit2.Call;
import retrofit2.http.Body;
import retrofit2.http.GET;
import retrofit2.http.POST;
import retrofit2.http.Path;

import rx.Observable;

/**
 * 登录、注册、修改密码，忘记密码
 */
public interface UserNetApi {


    //=======================================登陆 忘记跟重置密码部分=======================================//
    /**
     * 用户登录 返回accessToken
     */
    @POST("user/login")
    Call<LoginResponse> loginAsync(@Body LoginForRequest loginnetData);


    /**
     * 注册时候 新用户看一下手机是否已经注册
     *
     * @param mobile 手机号
     */
    @GET("users/mobile-nums/{mobileNum}")
    Call<String> queryHasRegistered(@Path("mobileNum") String mobile);

    /**
     * 发送短信验证码 不管新老 每个人都走这里 不管是注册 还是忘记密码 还是 获取验证码短信
     */
    @POST("user/register")
    Call<BaseResponse<String>> registerAsync(@Body RegisterForRequest registerForNetData);


    /**
     * 初始化密码
     */
    @POST("user/register/init-password")
    Call<BaseResponse<String>> initPassword(@Body InitPasswordRequest initPasswordNetData);

    /**
     * 提交验证码走这里 返回一个accessToken
     */
    @POST("user/register")
    Call<LoginResponse> registerConfirmAsync(@Body RegisterConfirmRequest registerConfirmrequestData);


    /**
     * 忘记密码
     */
    @POST("user/lost-password")
    Call<BaseResponse<String>> reSetRequestCode(@Body ResetPwdRequestCodeRequest resetPwdForNetData);


    /**
     * 忘记密码
     */

    @POST("user/lost-password")
    Call<BaseResponse<String>> reSetSubmitCode(@Body ResetPwdSubmitCodeRequest resetpddSubmitSubmitCodeBean);

    /**
     * 重新设置新密码
     */
    @POST("user/lost-password")
    Call<LoginResponse> reSetNewPwd(@Body ResetPwdNewPwdRequest resetPwdForNetData);

    //=======================================登陆 忘记跟重置密码部分 end=======================================//


    //=======================================修改密码=======================================//


    /**
     * 修改密码
     */
    @POST("user/update-password")
    Call<LoginResponse> updatePasswd(@Body UpdatePasswordRequest updatePasswordNetData);


    //=======================================退出登录=======================================//

    /**
     * 退出登录
     */
    @POST("user/logout")
    Call<BaseResponse<String>> logoutAsync();

    /**
     * 向服务器发送注册的设备上的ID，用于定向发送消息推送。
     */
    @POST("user/device")
    Call<BaseResponse<String>> updateDeviceMsg(@Body UpdatePushRegIDRequest updatePushRegIDRequest);
    //=======================================退出登录=======================================//

    /**
     * 往服务器传回用户意见反馈
     */
    @POST("user/feedbacks")
    Call<String> uploadFeedback(@Body FeedbackRequest param);

    //=======================================个人中心=======================================//

    /**
     * 获取我的信息
     */
    @GET("user/view")
    Observable<BaseResponse<UserInfoResponse>> getUserInfoAsync();
    /**
     * 首次注册提交邀请码
     */
    @POST("front/register/add-invite-code")
    Call<BaseResponse<String>> updateUserAsync(@Body UpdateUserRequest user);

}
