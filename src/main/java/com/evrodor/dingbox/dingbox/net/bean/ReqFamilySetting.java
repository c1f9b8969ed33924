/*
 * Request body with a member id and a notification flag (1 enables, 0 disables).
 */
package com.evrodor.dingbox.dingbox.net.bean;

import com.google.gson.annotations.SerializedName;

/**
 * 用户请求提交成员设置（设置接收通知，或者管理员）
 */

public class ReqFamilySetting {



    public ReqFamilySetting() {
    }

    /**
     * The no-argument form leaves both ints at 0, which would send member 0 with notifications
     * disabled.
     */
    public ReqFamilySetting(int id, int notify) {
        memberUserId = id;
        enableNotification = notify;
    }

    @SerializedName("memberUserId")
    public int memberUserId;
//    1:enable 0:disable

    @SerializedName("enableNotification")
    public int enableNotification;
}
