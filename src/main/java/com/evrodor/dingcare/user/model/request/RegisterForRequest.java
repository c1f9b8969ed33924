/*
 * First registration step: sends the mobile number and invite code with action left at 0, which
 * asks for a verification code.
 */
package com.evrodor.dingcare.user.model.request;

import cn.lorvezo.mydoctor.common.constants.NotProguard;

import com.google.gson.annotations.SerializedName;

/**
 * Description:注册请求
 */
@lombok.Data
@lombok.experimental.Accessors(chain = true)

@NotProguard
public class RegisterForRequest {
    private int action = 0; //	0：发验证码  1：提交注册
    @SerializedName("mobileNum")
    private String mobileNum;
    @SerializedName("inviteCode")
    private String inviteCode;


}
