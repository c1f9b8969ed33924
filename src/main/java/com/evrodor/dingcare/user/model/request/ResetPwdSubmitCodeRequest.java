/*
 * Second password-reset step: sends the verification code and phone number with action preset to
 * 1.
 */
package com.evrodor.dingcare.user.model.request;

import cn.lorvezo.mydoctor.common.constants.NotProguard;

import com.google.gson.annotations.SerializedName;

/**
 * Description:提交验证码请求
 */

@lombok.Data
@lombok.experimental.Accessors(chain = true)

@NotProguard
public class ResetPwdSubmitCodeRequest {

    /**
     * All three reset requests share one action scale, so changing this default makes the body
     * read as a different reset step.
     */
    private int action = 1; //	0：提交手机号  1：提交验证码 2:提交验证码+密码
    @SerializedName("authCode")
    private String authCode;
    @SerializedName("mobilePhone")
    private String mobilePhone;


}
