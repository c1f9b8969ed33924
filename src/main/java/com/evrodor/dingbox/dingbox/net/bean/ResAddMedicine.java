/*
 * Response body that returns the id of the new medicine.
 */
package com.evrodor.dingbox.dingbox.net.bean;

import com.google.gson.annotations.SerializedName;

import java.io.Serializable;

/**
 * 添加药品的返回Body
 *
 */

public class ResAddMedicine implements Serializable {

    /**
     * Reads `medicineId` from the response. It is 0 if the key was missing.
     */
    public int getMedicineId() {
        return medicineId;
    }

    //返回创建成功的药品的ID
    @SerializedName("medicineId")
    private int medicineId;

}
