/*
 * Groups medication plans under a single time string; addMedPlan appends to the list in insertion
 * order.
 */
package com.evrodor.dingbox.base.database.bean;

import java.util.ArrayList;
import java.util.List;

public class TimeDrug {
    String time;
    List<MedPlan> plans;

    /**
     * The list is created here so that addMedPlan works right away; getPlans hands out this same
     * list, not a copy.
     */
    public TimeDrug() {
        plans = new ArrayList<>();
    }

    public void addMedPlan(MedPlan p) {
        plans.add(p);
    }

    public List<MedPlan> getPlans() {
        return plans;
    }

    public String getTime() {
        return time;
    }

    public void setTime(String time) {
        this.time = time;
    }
}
