/*
 * Response from a firmware check, holding an update code plus the target version, download URL and
 * MD5. `isLasted` and `isMustUpdate` read the update code against the `CODE_` constants.
 */
package com.evrodor.dingbox.dingbox.net.bean;

import com.google.gson.annotations.SerializedName;

import java.io.Serializable;

/**
 * 服务器返回的Body
 */
public class ResCheckBoxFirmware implements Serializable {

    /**
     * The codes mean no update needed (0), normal update (1) and forced update (2).
     */
    public static final int CODE_NO_NEED_UPDATE = 0;
    public static final int CODE_NEED_UPDATE = 1;
    public static final int CODE_FORCE_UPDATE = 2;

    public String getFirmWareMd5() {
        return firmWareMd5;
    }

    public String getFirmWareUrl() {
        return firmWareUrl;
    }

    public String getTargetVer() {
        return targetVer;
    }

    public int getUpdateCode() {
        return updateCode;
    }

    /**
     * True only for code 0. For code 1 both `isLasted` and `isMustUpdate` are false, so callers
     * must treat that case as an optional update.
     */
    public boolean isLasted() {
        return updateCode == CODE_NO_NEED_UPDATE;
    }

    /**
     * True only for code 2. Any code outside 0 to 2 makes both checks false.
     */
    public boolean isMustUpdate() {
        return updateCode == CODE_FORCE_UPDATE;
    }

    public void setFirmWareMd5(String firmWareMd5) {
        this.firmWareMd5 = firmWareMd5;
    }

    public void setFirmWareUrl(String firmWareUrl) {
        this.firmWareUrl = firmWareUrl;
    }

    public void setTargetVer(String targetVer) {
        this.targetVer = targetVer;
    }

    public void setUpdateCode(int updateCode) {
        this.updateCode = updateCode;
    }

    //    0：无需升级，1：正常升级，2：强制升级
    public int updateCode;

    @SerializedName("targetVer")
    private String targetVer;

    /**
     * The download location for the new firmware. `firmWareMd5` carries the matching checksum.
     */
    @SerializedName("firmWareUrl") // firmware update
    private String firmWareUrl;

    @SerializedName("firmWareMd5")
    private String firmWareMd5;

}
