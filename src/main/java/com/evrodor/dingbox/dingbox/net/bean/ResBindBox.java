/*
 * Response from binding a box, carrying the box nickname, id, token, product id, firmware version
 * and sound switch. `getBoxInfo` turns part of this into a new local `BoxInfo` record.
 */
package com.evrodor.dingbox.dingbox.net.bean;

import com.evrodor.dingbox.base.database.bean.BoxInfo;
import com.evrodor.dingbox.util.dingbox.NotProguard;
import com.google.gson.annotations.SerializedName;

import java.io.Serializable;

/**
 * 服务器返回的Body
 */
@NotProguard
public  class ResBindBox implements Serializable {
    public ResBindBox() {
    }

    /**
     * Builds a fresh `BoxInfo` on every call, mapping `hwid` to the simple address, `nickname` to
     * the box name and `mboxToken` to the box token. Product id, firmware version and sound switch
     * are not copied.
     */
    public BoxInfo getBoxInfo(){
        BoxInfo boxInfo = new BoxInfo();
        boxInfo.setSimpleBoxAddress(getHwid());
        boxInfo.setBoxName(getNickname());
        boxInfo.setBoxToken(getMboxToken());
        // Status is always set to 1, whatever the response contains.
        boxInfo.setStatus(1);

        return boxInfo;
    }

    public String getFwVer() {
        return fwVer;
    }

    public String getHwProdId() {
        return hwProdId;
    }

    public String getHwid() {
        return hwid;
    }

    public String getMboxToken() {
        return mboxToken;
    }

    public String getNickname() {
        return nickname;
    }

    public int getSoundSwitch() {
        return soundSwitch;
    }

    public void setFwVer(String fwVer) {
        this.fwVer = fwVer;
    }

    public void setHwProdId(String hwProdId) {
        this.hwProdId = hwProdId;
    }

    public void setHwid(String hwid) {
        // Unlike the request beans, this setter stores the id as given and keeps any colons.
        this.hwid = hwid;
    }

    public void setMboxToken(String mboxToken) {
        this.mboxToken = mboxToken;
    }

    public void setNickname(String nickname) {
        this.nickname = nickname;
    }

    public void setSoundSwitch(int soundSwitch) {
        this.soundSwitch = soundSwitch;
    }

    @Override
    public String toString() {
        // Lists all six fields in declaration order; strings are quoted, and nulls print as null.
        return "ResBindBox{" +
                "nickname='" + nickname + '\'' +
                ", hwid='" + hwid + '\'' +
                ", mboxToken='" + mboxToken + '\'' +
                ", hwProdId='" + hwProdId + '\'' +
                ", fwVer='" + fwVer + '\'' +
                ", soundSwitch=" + soundSwitch +
                '}';
    }

    /**
     * The field comment says the nickname may be empty on submit and that the hwid takes
     * precedence.
     */
    @SerializedName("nickname")
    private  String nickname;   //提交可以为空以hwid为准

    @SerializedName("hwid")
    private  String hwid;

    @SerializedName("mboxToken")
    private  String mboxToken;

    @SerializedName("hwProdId")
    private  String hwProdId;

    @SerializedName("fwVer")
    private  String fwVer;

    @SerializedName("soundSwitch")
    private  int soundSwitch;

}
