/*
 * Final password-reset step: sends the new password together with the phone number and
 * verification code.
 */
package com.evrodor.dingcare.user.model.request;

import cn.lorvezo.mydoctor.common.constants.NotProguard;

import com.google.gson.annotations.SerializedName;

/**
 * Description:提交新密码请求
 */
@lombok.Data
@lombok.experimental.Accessors(chain = true)

@NotProguard
public class ResetPwdNewPwdRequest {
    /**
     * Left at 2 so this body is told apart from ResetPwdRequestCodeRequest (0) and
     * ResetPwdSubmitCodeRequest (1), which use the same action scale.
     */
    private int action = 2; //	0：提交手机号  1：提交验证码 2:提交验证码+密码
    @SerializedName("newPasswordEnc")
    private String newPasswordEnc;
    @SerializedName("mobilePhone")

    private String mobilePhone;
    @SerializedName("authCode")

    private String authCode;


}
