/*
 * Request body holding an app user id and secret, used for account registration and login.
 */
package com.evrodor.dingbox.dingbox.net.bean;

import com.evrodor.dingbox.util.dingbox.NotProguard;

/**
 * 注册登陆账号时，提交的请求Body
 */
@NotProguard
public class ReqUserInfo {
    /**
     * Both fields are sent under their own names and are read and written only through the
     * accessors.
     */
    private String appUserId;
    private String appSecret;

    public String getAppSecret() {
        return appSecret;
    }

    public String getAppUserId() {
        return appUserId;
    }

    public void setAppSecret(String appSecret) {
        this.appSecret = appSecret;
    }

    public void setAppUserId(String appUserId) {
        this.appUserId = appUserId;
    }


}
