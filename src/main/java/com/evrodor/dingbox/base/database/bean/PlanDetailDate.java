/*
 * Carries one medication date string and its integer status, which Gson maps from the JSON keys
 * "medicationDate" and "dateStatus".
 */
package com.evrodor.dingbox.base.database.bean;

import com.google.gson.annotations.SerializedName;

import java.io.Serializable;

public class PlanDetailDate implements Serializable {
    public int getDateStatus() {
        return dateStatus;
    }

    public String getMedicationDate() {
        return medicationDate;
    }

    public void setDateStatus(int dateStatus) {
        this.dateStatus = dateStatus;
    }

    public void setMedicationDate(String medicationDate) {
        this.medicationDate = medicationDate;
    }

    @SerializedName("dateStatus")
    private int dateStatus;
    @SerializedName("medicationDate")
    private String medicationDate;
}
