/*
 * First password-reset step: sends only the mobile phone number, with action left at 0 to ask for
 * a verification code.
 */
package com.evrodor.dingcare.user.model.request;

import cn.lorvezo.mydoctor.common.constants.NotProguard;

import com.google.gson.annotations.SerializedName;

/**
 * Description:获取重置密码验证码请求
 */
@lombok.Data
@lombok.experimental.Accessors(chain = true)
@NotProguard
public class ResetPwdRequestCodeRequest {

    private int action = 0; //	0：提交手机号  1：提交验证码 2:提交验证码+密码

    @SerializedName("mobilePhone")
    private String mobilePhone;


}
