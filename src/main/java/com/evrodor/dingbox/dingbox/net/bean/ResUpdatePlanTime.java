/*
 * Gson bean for the plan submit or update response. It holds the nested PlanEndTime with the
 * plan's end-time string, the list of MedPlan items and the list of ReminderRecord entries. Each
 * field has a plain getter and setter.
 */
package com.evrodor.dingbox.dingbox.net.bean;

import com.evrodor.dingbox.base.database.bean.MedPlan;
import com.evrodor.dingbox.base.database.bean.ReminderRecord;
import com.google.gson.annotations.SerializedName;

import java.io.Serializable;
import java.util.List;

/**
 * 提交或修改计划接口 返回的结构
 *
 */
public class ResUpdatePlanTime implements Serializable {

    /**
     * Only mplanEndTime is mapped from the mplan object; Gson ignores any other keys it contains.
     */
    @SerializedName(value = "mplan")
    private PlanEndTime mplan;
    /**
     * Both lists stay null when their keys are absent from the response.
     */
    @SerializedName(value = "mplanItems")
    private List<MedPlan> mplanItems;
    @SerializedName(value = "mrecords")
    private List<ReminderRecord> mrecords;

    public PlanEndTime getMplan() {
        return mplan;
    }

    public void setMplan(PlanEndTime mplan) {
        this.mplan = mplan;
    }

    public List<MedPlan> getMplanItems() {
        return mplanItems;
    }

    public void setMplanItems(List<MedPlan> mplanItems) {
        this.mplanItems = mplanItems;
    }

    public List<ReminderRecord> getMrecords() {
        return mrecords;
    }

    public void setMrecords(List<ReminderRecord> mrecords) {
        this.mrecords = mrecords;
    }

    /**
     * Static nested class, so Gson can construct it without an enclosing ResUpdatePlanTime
     * instance.
     */
    public static class PlanEndTime {
        public String getMplanEndTime() {
            return mplanEndTime;
        }

        public void setMplanEndTime(String mplanEndTime) {
            this.mplanEndTime = mplanEndTime;
        }

        @SerializedName(value = "mplanEndTime")
        private String mplanEndTime;

    }
}
