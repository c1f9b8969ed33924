/*
 * Request body that uploads reminder records for one box, sent as `hwid` plus an `openRecords`
 * list.
 */
package com.evrodor.dingbox.dingbox.net.bean;

import com.evrodor.dingbox.base.database.bean.ReminderRecord;
import com.evrodor.dingbox.util.dingbox.NotProguard;
import com.google.gson.annotations.SerializedName;

import java.util.List;

@NotProguard
public class ReqAddMedRecord {

    @SerializedName("hwid")
    private String hwid;

    public String getHwid() {
        return hwid;
    }

    public List<ReminderRecord> getMrecords() {
        return mrecords;
    }

    public void setHwid(String hwid) {
        // Colons are removed before storing, so "AA:BB:CC" becomes "AABBCC". A null argument
        // throws `NullPointerException`.
        this.hwid = hwid.replace(":", "");
    }

    public void setMrecords(List<ReminderRecord> mrecords) {
        this.mrecords = mrecords;
    }

    /**
     * The JSON key is `openRecords`, not the field name.
     */
    @SerializedName("openRecords")
    private List<ReminderRecord> mrecords;

}
