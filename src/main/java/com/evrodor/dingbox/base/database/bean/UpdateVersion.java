/*
 * Holds the details of a firmware update for one box: the box's name and address, the firmware
 * download URL, its MD5 and the target version. Every field starts as null until its setter is
 * called, and there is no checking or conversion between the fields.
 */
package com.evrodor.dingbox.base.database.bean;

import java.io.Serializable;

public class UpdateVersion implements Serializable {

    private String firmWareMd5;
    private String boxName;
    private String boxAddress;
    private String firmWareUrl;
    private String targetVer;

    public String getBoxAddress() {
        return boxAddress;
    }

    public String getBoxName() {
        return boxName;
    }

    public String getFirmWareMd5() {
        return firmWareMd5;
    }

    public String getFirmWareUrl() {
        return firmWareUrl;
    }

    public String getTargetVer() {
        return targetVer;
    }

    public void setBoxAddress(String boxAddress) {
        this.boxAddress = boxAddress;
    }

    public void setBoxName(String boxName) {
        this.boxName = boxName;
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
}
