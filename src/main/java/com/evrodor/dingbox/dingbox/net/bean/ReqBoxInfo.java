/*
 * Describes one box as `hwid`, product id and firmware version. It is used as an element of the
 * box-status request list.
 */
package com.evrodor.dingbox.dingbox.net.bean;

import com.google.gson.annotations.SerializedName;

/**
 * 初始化的时候请求 所有的 盒子状态 填充 body
 */

public class ReqBoxInfo {

    public String getFirmwareVersion() {
        return firmwareVersion;
    }

    public String getHwProdId() {
        return hwProdId;
    }

    public String getHwid() {
        return hwid;
    }

    public void setFirmwareVersion(String firmwareVersion) {
        this.firmwareVersion = firmwareVersion;
    }

    public void setHwProdId(String hwProdId) {
        this.hwProdId = hwProdId;
    }

    /**
     * The stored id has its colons removed, e.g. "01:02" becomes "0102". Null input throws.
     */
    public void setHwid(String hwid) {
        this.hwid = hwid.replace(":", "");
    }

    @SerializedName("hwid")
    private String hwid;


    @SerializedName("hwProdId")
    private String hwProdId;

    @SerializedName("firmwareVersion")
    private String firmwareVersion;

}
