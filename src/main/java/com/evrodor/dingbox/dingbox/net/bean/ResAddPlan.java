/*
 * Response from creating a plan: a nested `Plan` header holding the id and end time, the stored
 * plan items, and the reminder records. All three are filled from their JSON keys.
 */
package com.evrodor.dingbox.dingbox.net.bean;

import com.evrodor.dingbox.base.database.bean.MedPlan;
import com.evrodor.dingbox.base.database.bean.ReminderRecord;
import com.google.gson.annotations.SerializedName;

import java.io.Serializable;
import java.util.List;

/**
 * 创建计划后，返回的BODY
 */

public class ResAddPlan implements Serializable {
    /**
     * The plan header, read from the `mplan` object.
     */
    @SerializedName("mplan")
    private Plan mplan;

    /**
     * The plan items as the server returned them, in the same `MedPlan` type that the request
     * beans send.
     */
    @SerializedName("mplanItems")
    private List<MedPlan> mplanItems;

    /**
     * The reminder records, in the same `ReminderRecord` type that `ReqAddMedRecord` uploads.
     */
    @SerializedName("mrecords")
    private List<ReminderRecord> mrecords;

    public Plan getMplan() {
        return mplan;
    }

    public List<MedPlan> getMplanItems() {
        return mplanItems;
    }

    public List<ReminderRecord> getMrecords() {
        return mrecords;
    }

    public void setMplan(Plan mplan) {
        this.mplan = mplan;
    }

    public void setMplanItems(List<MedPlan> mplanItems) {
        this.mplanItems = mplanItems;
    }

    public void setMrecords(List<ReminderRecord> mrecords) {
        this.mrecords = mrecords;
    }

    /**
     * Static nested class, so Gson can create it without an outer `ResAddPlan` instance. The end
     * time stays an unparsed string.
     */
    public static class Plan implements Serializable {
        public String getMplanEndTime() {
            return mplanEndTime;
        }

        public int getMplanId() {
            return mplanId;
        }

        public void setMplanEndTime(String mplanEndTime) {
            this.mplanEndTime = mplanEndTime;
        }

        public void setMplanId(int mplanId) {
            this.mplanId = mplanId;
        }

        @SerializedName("mplanId")
        private int mplanId;

        @SerializedName("mplanEndTime")
        private String mplanEndTime;

    }


}
