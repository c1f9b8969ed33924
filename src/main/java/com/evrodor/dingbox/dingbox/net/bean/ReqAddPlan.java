/*
 * Request body that creates a plan for one box from a list of plan items and a start time string.
 */
package com.evrodor.dingbox.dingbox.net.bean;

import com.evrodor.dingbox.base.database.bean.MedPlan;
import com.evrodor.dingbox.util.dingbox.NotProguard;
import com.google.gson.annotations.SerializedName;

import java.util.List;

@NotProguard
public class ReqAddPlan {

    public String getHwid() {
        return hwid;
    }

    public List<MedPlan> getMplanItems() {
        return mplanItems;
    }

    public String getStartTime() {
        return startTime;
    }

    public void setHwid(String hwid) {
        // Colons are stripped as in the other box requests, so the stored id has none. Null input
        // throws.
        this.hwid = hwid.replace(":", "");
    }

    public void setMplanItems(List<MedPlan> mplanItems) {
        this.mplanItems = mplanItems;
    }

    /**
     * The start time is stored as given, with no parsing or format check.
     */
    public void setStartTime(String startTime) {
        this.startTime = startTime;
    }

    @SerializedName("hwid")
    private String hwid;

    @SerializedName("mplanItems")
    private List<MedPlan> mplanItems;

    @SerializedName("startTime")
    private String startTime;

}
