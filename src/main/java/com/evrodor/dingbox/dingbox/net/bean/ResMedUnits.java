/*
 * Gson bean wrapping the list of medicine unit strings returned by the server.
 */
package com.evrodor.dingbox.dingbox.net.bean;

import com.google.gson.annotations.SerializedName;

import java.io.Serializable;
import java.util.List;

/**

 药品单位列表 返回内容.
 */
public class ResMedUnits implements Serializable{
    /**
     * Stays null if the response lacks the medicineUnit key, and getMedicineUnit then returns
     * null.
     */
    @SerializedName(value = "medicineUnit")
    List<String> medicineUnit;

    public List<String> getMedicineUnit() {
        return medicineUnit;
    }

    public void setMedicineUnit(List<String> medicineUnit) {
        this.medicineUnit = medicineUnit;
    }
}
