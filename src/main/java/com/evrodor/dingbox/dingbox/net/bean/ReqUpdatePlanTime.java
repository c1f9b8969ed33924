/*
 * Request body that sends plan items whose reminder times are being updated.
 */
package com.evrodor.dingbox.dingbox.net.bean;

import com.evrodor.dingbox.base.database.bean.MedPlan;
import com.google.gson.annotations.SerializedName;

import java.util.List;

/**
 * 修改提醒时间 的请求Body
 */

public class ReqUpdatePlanTime {

    /**
     * The list is sent under the `mplanItems` key.
     */
    @SerializedName("mplanItems")
    private List<MedPlan> mplanItems;

    public List<MedPlan> getMplanItems() {
        return mplanItems;
    }

    public void setMplanItems(List<MedPlan> mplanItems) {
        this.mplanItems = mplanItems;
    }

}
