/*
 * Request body sending plan items to get recommended reminder times.
 */
package com.evrodor.dingbox.dingbox.net.bean;

import com.evrodor.dingbox.base.database.bean.MedPlan;
import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

import java.util.List;

/**
 * 获取历史随机推荐的提醒服药时间
 */

public class ReqMedRecommendTime {

    @Expose
    @SerializedName("mplanItems")
    private List<MedPlan> mplanItems;

    public List<MedPlan> getMplanItems() {
        return mplanItems;
    }

    public void setMplanItems(List<MedPlan> mplanItems) {
        this.mplanItems = mplanItems;
    }
}
