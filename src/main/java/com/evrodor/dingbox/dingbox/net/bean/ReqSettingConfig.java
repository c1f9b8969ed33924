/*
 * Request body for a box's settings: its identity (`hwid`, product id, firmware version), display
 * name, sound switch and reminder duration. Each value is sent under a key matching its field
 * name.
 */
package com.evrodor.dingbox.dingbox.net.bean;

import com.evrodor.dingbox.util.dingbox.NotProguard;
import com.google.gson.annotations.SerializedName;

@NotProguard
public class ReqSettingConfig {

    public String getFirmwareVersion() {
        return firmwareVersion;
    }

    public String getHwProdId() {
        return hwProdId;
    }

    public String getHwid() {
        return hwid;
    }

    public String getMboxName() {
        return mboxName;
    }

    public int getRemindTimeLength() {
        return remindTimeLength;
    }

    public int getSoundSwitch() {
        return soundSwitch;
    }

    public void setFirmwareVersion(String firmwareVersion) {
        this.firmwareVersion = firmwareVersion;
    }

    public void setHwProdId(String hwProdId) {
        this.hwProdId = hwProdId;
    }

    /**
     * Only the id setter rewrites its input, removing colons such as "A1:B2" to "A1B2". All other
     * setters store values unchanged. A null id throws.
     */
    public void setHwid(String hwid) {
        this.hwid = hwid.replace(":", "");
    }

    public void setMboxName(String mboxName) {
        this.mboxName = mboxName;
    }

    public void setRemindTimeLength(int remindTimeLength) {
        this.remindTimeLength = remindTimeLength;
    }

    public void setSoundSwitch(int soundSwitch) {
        this.soundSwitch = soundSwitch;
    }

    @SerializedName("hwid")
    private  String hwid;

    @SerializedName("hwProdId")
    private  String hwProdId;

    @SerializedName("firmwareVersion")
    private  String firmwareVersion;

    @SerializedName("mboxName")
    private  String mboxName;

    /**
     * The sound switch is an int code, not a boolean, so the server gets whatever number the
     * caller sets.
     */
    @SerializedName("soundSwitch")
    private  int soundSwitch;

    /**
     * The reminder duration is a plain int with no range check.
     */
    @SerializedName("remindTimeLength")
    private  int remindTimeLength;
}
