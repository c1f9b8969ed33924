/*
 * Serializable holder for the plan timing returned after a successful update. The nested Plan
 * carries start and end times as strings and an int update time. The outer object exposes that
 * Plan both as the public mplan field and through getMplan.
 */
package com.evrodor.dingbox.dingbox.net.bean;

import com.evrodor.dingbox.util.dingbox.NotProguard;

import java.io.Serializable;

/**
 * 成功更新计划时间对象

 */
@NotProguard
public class ResSuccessUpdatePlan implements Serializable {
    public Plan getMplan() {
        return mplan;
    }

    public Plan mplan;

    @NotProguard
    public static class Plan {
        public String getMplanEndTime() {
            return mplanEndTime;
        }

        public String getMplanStartTime() {
            return mplanStartTime;
        }

        public int getUpdateTime() {
            return updateTime;
        }

        public String mplanStartTime;
        public String mplanEndTime;
        public int updateTime;
    }
}
