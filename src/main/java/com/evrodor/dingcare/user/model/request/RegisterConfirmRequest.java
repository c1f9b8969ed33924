/*
 * Registration confirmation body that sends the mobile number, invite code and verification code.
 */
package com.evrodor.dingcare.user.model.request;

import cn.lorvezo.mydoctor.common.constants.NotProguard;

import com.google.gson.annotations.SerializedName;

/**
 * Description:注册确认请求
 */
@lombok.Data
@lombok.experimental.Accessors(chain = true)

@NotProguard
public class RegisterConfirmRequest {
    private int action = 1;
    @SerializedName("mobileNum")
    private String mobileNum;
    @SerializedName("inviteCode")
    private String inviteCode;
    @SerializedName("authCode")
    private String authCode;


}
