/*
 * Holds one bound box's record: its colon-separated address, name, token, config info and binding
 * status, kept serializable. The address is stored with colons and exposed in two forms: as
 * stored, or with colons stripped. createResBindBox sends the stripped form as the hardware id.
 * setSimpleBoxAddress rebuilds the colon form from a 12-character string.
 */
package com.evrodor.dingbox.base.database.bean;

import android.text.TextUtils;

import com.evrodor.boxble.modle.BoxConfigInfo;
import com.evrodor.dingbox.dingbox.net.bean.ResBindBox;

import java.io.Serializable;

public class BoxInfo implements Serializable {
    /**
     * Values for status; nothing in this class checks that status holds one of them.
     */
    public static final int STATUS_BINDED = 1;
    public static final int STATUS_REMOTE_UNBIND = 3;
    public static final int STATUS_UNBIND = 2;
    private String boxAddress;
    private String boxName;
    private String boxToken;
    private BoxConfigInfo extraInfo;
    private int status;

    /**
     * Copies name and token across and uses the colon-free address as hwid, so boxAddress must
     * already be set or getSimpleBoxAddress fails on the null.
     */
    public ResBindBox createResBindBox() {
        ResBindBox resBindBox = new ResBindBox();
        resBindBox.setHwid(getSimpleBoxAddress());
        resBindBox.setNickname(getBoxName());
        resBindBox.setMboxToken(getBoxToken());
        return resBindBox;
    }

    public String getBoxAddress() {
        return this.boxAddress;
    }

    public String getBoxName() {
        return this.boxName;
    }

    public String getBoxToken() {
        return this.boxToken;
    }

    public BoxConfigInfo getExtraInfo() {
        return this.extraInfo;
    }

    /**
     * Removes every colon, so "AA:BB:CC:DD:EE:FF" becomes "AABBCCDDEEFF"; boxAddress must be
     * non-null.
     */
    public String getSimpleBoxAddress() {
        return this.boxAddress.replace(":", "");
    }

    public int getStatus() {
        return this.status;
    }

    public void setBoxAddress(String boxAddress) {
        this.boxAddress = boxAddress;
    }

    public void setBoxName(String boxName) {
        this.boxName = boxName;
    }

    public void setBoxToken(String boxToken) {
        this.boxToken = boxToken;
    }

    public void setExtraInfo(BoxConfigInfo extraInfo) {
        this.extraInfo = extraInfo;
    }

    /**
     * Inverse of getSimpleBoxAddress: "AABBCCDDEEFF" becomes "AA:BB:CC:DD:EE:FF". A null, empty or
     * shorter-than-12 input leaves boxAddress unchanged, and characters past the twelfth are
     * dropped.
     */
    public void setSimpleBoxAddress(String simpleBoxAddress) {
        if (!TextUtils.isEmpty(simpleBoxAddress) && simpleBoxAddress.length() >= 12) {
            this.boxAddress = simpleBoxAddress.substring(0, 2) + ":" + simpleBoxAddress.substring(2, 4) + ":" + simpleBoxAddress.substring(4, 6) + ":" + simpleBoxAddress.substring(6, 8) + ":" + simpleBoxAddress.substring(8, 10) + ":" + simpleBoxAddress.substring(10, 12);
        }
    }

    public void setStatus(int status) {
        this.status = status;
    }

    public String toString() {
        return "BoxInfo{status=" + this.status + ", extraInfo=" + this.extraInfo + ", boxToken='" + this.boxToken + "', boxAddress='" + this.boxAddress + "', boxName='" + this.boxName + "'}";
    }
}
