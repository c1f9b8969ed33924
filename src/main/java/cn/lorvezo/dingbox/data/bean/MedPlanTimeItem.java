/*
 * Serializable row that groups medication plans under one time point, with a label, a count and a
 * start time. Its accessors set count and startMillis but read back only timeMillis, label and
 * plans.
 */
package cn.lorvezo.dingbox.data.bean;

import java.io.Serializable;
import java.util.ArrayList;

public class MedPlanTimeItem implements Serializable {

    private long timeMillis;
    private String label;
    private int count;
    private ArrayList<MedPlan> plans;
    private long startMillis;

    public long getTimeMillis() {
        return timeMillis;
    }

    public void setCount(int count) {
        this.count = count;
    }

    public void setStartMillis(long startMillis) {
        this.startMillis = startMillis;
    }

    public void setLabel(String label) {
        this.label = label;
    }

    public void setPlans(ArrayList<MedPlan> plans) {
        this.plans = plans;
    }

    public String getLabel() {
        return label;
    }

    public void setTimeMillis(long timeMillis) {
        this.timeMillis = timeMillis;
    }

    public ArrayList<MedPlan> getPlans() {
        return plans;
    }
}
