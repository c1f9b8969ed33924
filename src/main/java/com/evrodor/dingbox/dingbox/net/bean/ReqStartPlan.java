/*
 * Request body that starts a plan from a list of plan item ids.
 */
package com.evrodor.dingbox.dingbox.net.bean;

import com.google.gson.annotations.SerializedName;

import java.util.List;

/**
 * 发起一个新的计划
 */

public class ReqStartPlan {

    /**
     * This field is package-private with no modifier, so classes in the same package can read and
     * set it directly.
     */
    @SerializedName("mplanItemIds")
    List<Integer> mplanItemIds;

    public List<Integer> getMplanItemIds() {
        return mplanItemIds;
    }

    public void setMplanItemIds(List<Integer> mplanItemIds) {
        this.mplanItemIds = mplanItemIds;
    }

}
