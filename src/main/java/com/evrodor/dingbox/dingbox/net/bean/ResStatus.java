/*
 * Gson bean for a device binding-status response, holding the hwid string and a bindStatus code
 * with getters and setters.
 */
package com.evrodor.dingbox.dingbox.net.bean;

import com.google.gson.annotations.SerializedName;

import java.io.Serializable;

/**
 获取绑定状态 返回内容

 */
public class ResStatus implements Serializable {
    /**
     * bindStatus values are 1 bound, 2 unbound and 3 unbound remotely; nothing here maps the code,
     * and a missing key leaves 0, which matches none of them.
     */
    public static final int STATUS_BINDED = 1;
    public static final int STATUS_UNBIND = 2;
    public static final int STATUS_REMOTE_UNBIND = 3; //远程解绑

    @SerializedName(value = "hwid")
    private String hwid;
    @SerializedName(value = "bindStatus")
    private int bindStatus;

    public String getHwid() {
        return hwid;
    }

    public void setHwid(String hwid) {
        this.hwid = hwid;
    }

    public int getBindStatus() {
        return bindStatus;
    }

    public void setBindStatus(int bindStatus) {
        this.bindStatus = bindStatus;
    }

}
