/*
 * Request body that carries only a medicine name for creating a medicine.
 */
package com.evrodor.dingbox.dingbox.net.bean;

import com.google.gson.annotations.SerializedName;

/**
 * 添加药品名字
 */

public class ReqAddMedicine {

    // "medicineName":"拜糖平"
    @SerializedName("medicineName")
    private String medicineName;

    public void setMedicineName(String medicineName) {
        this.medicineName = medicineName;
    }

}
