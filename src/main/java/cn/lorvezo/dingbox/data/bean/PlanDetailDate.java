/*
 * Gson-mapped, Serializable record of one medication date and its integer status, exposed
 * read-only through getters.
 */
package cn.lorvezo.dingbox.data.bean;

import com.google.gson.annotations.SerializedName;

import java.io.Serializable;

/**
 * 用药记录具体信息
 */
public class PlanDetailDate implements Serializable{
    @SerializedName("medicationDate")
    private String medicationDate;
    @SerializedName("dateStatus")
    private int dateStatus;

    public int getDateStatus() {
        return dateStatus;
    }

    public String getMedicationDate() {
        return medicationDate;
    }
}
