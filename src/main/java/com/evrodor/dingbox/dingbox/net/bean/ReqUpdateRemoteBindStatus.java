/*
 * Request body reporting a box's bind status: the box id, firmware version, product id and bind
 * time.
 */
package com.evrodor.dingbox.dingbox.net.bean;

import com.evrodor.dingbox.util.dingbox.NotProguard;

/**
 * 当盒子没有连接时 的状态提交 请求的BODY
 */
@NotProguard
public class ReqUpdateRemoteBindStatus {

    public int getBindTime() {
        return bindTime;
    }

    public String getFirmwareVersion() {
        return firmwareVersion;
    }

    public String getHwProdId() {
        return hwProdId;
    }

    public String getHwid() {
        return hwid;
    }

    public void setBindTime(int bindTime) {
        this.bindTime = bindTime;
    }

    public void setFirmwareVersion(String firmwareVersion) {
        this.firmwareVersion = firmwareVersion;
    }

    public void setHwProdId(String hwProdId) {
        this.hwProdId = hwProdId;
    }

    public void setHwid(String hwid) {
        // The id is stored without colons; null input throws.
        this.hwid = hwid.replace(":", "");
    }


    /**
     * All four fields have no serialization annotation, so the JSON keys come from the field
     * names.
     */
    private String hwid; // simpleBoxAddress
    private String firmwareVersion;
    private String hwProdId;
    /**
     * The bind time is an int, so whatever unit the caller uses must fit in 32 bits.
     */
    private int bindTime;
}
