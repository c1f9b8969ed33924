/*
 * The Gson names give the JSON keys of the request body, which the setters fill.
 */
package com.evrodor.dingbox.dingbox.net.bean;

import com.evrodor.dingbox.util.dingbox.NotProguard;
import com.google.gson.annotations.SerializedName;

/**
 * Body of mbox-setting/update-setting after a firmware upgrade: only hwid and firmwareVersion.
 */
@NotProguard
public class ReqFirmVersionConfig {

    @SerializedName("hwid")
    private String hwid;

    @SerializedName("firmwareVersion")
    private String firmwareVersion;

    public void setHwid(String hwid) {
        // Strips every colon, so "AA:BB:CC" is sent as "AABBCC"; a null argument throws
        // NullPointerException.
        this.hwid = hwid.replace(":", "");
    }

    public void setFirmwareVersion(String firmwareVersion) {
        this.firmwareVersion = firmwareVersion;
    }
}
