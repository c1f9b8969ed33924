/*
 * Gson bean for one switch value; hasNotifycation reports it as on only when status equals 1.
 */
package com.evrodor.dingbox.dingbox.net.bean;

import com.google.gson.annotations.SerializedName;

/**
 * 家庭成员推送开关
 */

public class ResFamilyNotifycation {

    @SerializedName(value = "status")
    public int status;

    public boolean hasNotifycation() {
        return status == 1;
    }

}
