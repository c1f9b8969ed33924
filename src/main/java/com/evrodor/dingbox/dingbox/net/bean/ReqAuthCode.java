/*
 * Request body for the phone verification-code flow. `requestCode` and `submitCode` each set the
 * `action` code together with the fields that step needs, then return the same instance for
 * chaining.
 */
package com.evrodor.dingbox.dingbox.net.bean;

import com.google.gson.annotations.SerializedName;

import java.io.Serializable;

/**
 * 请求验证码的请求参数
 */

public class ReqAuthCode implements Serializable {
    /**
     * The `action` value sent for asking for a code (1) and for submitting one (2).
     */
    private static final int ACITION_REUQUEST_CODE = 1;
    private static final int ACTTION_SUBMIT_CODE = 2;

    public String getAuthCode() {
        return authCode;
    }

    public String getMobileNum() {
        return mobileNum;
    }

    // action=1;用户请求验证码的方法
    public ReqAuthCode requestCode(String mobileNum) {
        action = ACITION_REUQUEST_CODE;
        this.mobileNum = mobileNum;
        return this;
    }

    public void setAuthCode(String authCode) {
        this.authCode = authCode;
    }

    public void setMobileNum(String mobileNum) {
        this.mobileNum = mobileNum;
    }

    /**
     * This is the only method that sets `action` to 2. The plain setters never change `action`,
     * which stays 0 until one of the two fluent methods runs.
     */
    public ReqAuthCode submitCode(String mobileNum, String authCode) {
        action = ACTTION_SUBMIT_CODE;
        this.mobileNum = mobileNum;
        this.authCode = authCode;
        return this;
    }

    @SerializedName("action")
    public int action;

    @SerializedName("authCode")
    public String authCode;

    @SerializedName("mobileNum")
    public String mobileNum;
}
