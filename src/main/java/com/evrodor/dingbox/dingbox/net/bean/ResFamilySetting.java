/*
 * Gson bean for a privacy-setting response: a profile name plus a notification flag that
 * isOpenNotification treats as open only when it equals 1.
 */
package com.evrodor.dingbox.dingbox.net.bean;

import com.google.gson.annotations.SerializedName;

/**
 * 获取私密设置 返回内容.
 */
public class ResFamilySetting {
    @SerializedName(value = "profileName")
    public String profileName;
    @SerializedName(value = "enableNotification")
    public int enableNotification; //1打开 0 关闭

    public boolean isOpenNotification() {
        return enableNotification ==1;
    }
}
