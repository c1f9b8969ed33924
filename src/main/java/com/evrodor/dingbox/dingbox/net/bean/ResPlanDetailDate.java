/*
 * Gson bean wrapping the list of PlanDetailDate rows returned by the plan submit or update call,
 * with a plain getter and setter.
 */
package com.evrodor.dingbox.dingbox.net.bean;

import com.evrodor.dingbox.base.database.bean.PlanDetailDate;
import com.google.gson.annotations.SerializedName;

import java.io.Serializable;
import java.util.List;

/**
 * 提交或修改计划接口 返回的服药日期表

 */

public class ResPlanDetailDate implements Serializable {
    /**
     * Package-private; stays null if the response has no planDetailDateList key.
     */
    @SerializedName(value = "planDetailDateList")
    List<PlanDetailDate> planDetailDateList;

    public List<PlanDetailDate> getPlanDetailDateList() {
        return  planDetailDateList;
    }
    public void setPlanDetailDateList(List<PlanDetailDate> planDetailDateList) {
        this.planDetailDateList = planDetailDateList;
    }
}
