/*
 * Gson bean for one medicine from the server, which also converts itself into the app's
 * MedicineBeanForAll. createMedicineBeanForAll always copies id, name and source type. It copies
 * vendor name and prescription type from the nested ResMedConfigInfo only for non-custom medicines
 * that carry that block. createCustomMedicine builds a custom entry from an id and name and runs
 * it through the same conversion.
 */
package com.evrodor.dingbox.dingbox.net.bean;

import com.evrodor.dingbox.dingbox.reminder.bean.MedicineBeanForAll;
import com.google.gson.annotations.SerializedName;

import java.io.Serializable;

/**

 药品信息 返回内容.
 */
public class ResMedicineInfo implements Serializable {

    /** 自定义药品:1 */
    public static final int TYPE_SOURCE_CUSTOM = 1;
    /** 服务器药品: 2 */
    public static final int TYPE_SOURCE_SERVER = 2;

    @SerializedName(value = "medicineId")
    private int medicineId;
    /** 药品名. */
    @SerializedName(value = "medicineName")
    private String medicineName;
    /** 药物来源.1 2*/
    @SerializedName(value = "sourceType")
    private int sourceType;
    /**
     * Nested config block; it may be null when absent from the response, and
     * createMedicineBeanForAll checks for that before reading it.
     */
    @SerializedName(value = "mwMedicineInfo")
    /**  服务器药物配置信息. */
    private ResMedConfigInfo mwMedicineInfo;


    /**
     * sourceType is set to TYPE_SOURCE_CUSTOM before converting, so the result never receives
     * vendor or prescription data.
     */
    public static MedicineBeanForAll createCustomMedicine(int id, String name) {
        ResMedicineInfo medicineInfo = new ResMedicineInfo();
        medicineInfo.medicineId = id;
        medicineInfo.medicineName = name;
        medicineInfo.setSourceType(TYPE_SOURCE_CUSTOM);
        return medicineInfo.createMedicineBeanForAll();
    }

    public MedicineBeanForAll createMedicineBeanForAll() {
        MedicineBeanForAll medicine = new MedicineBeanForAll();
        medicine.setMedicineId(this.medicineId);
        medicine.setMedicineName(this.medicineName);
        medicine.setSourceType(this.sourceType);
        // For example, sourceType 2 with a config block copies vendor and prescType, while
        // sourceType 1 or a null block leaves them at MedicineBeanForAll's own defaults.
        if (!isCreateByUser() && mwMedicineInfo != null) {
            medicine.setVenderName(this.mwMedicineInfo.getVenderName());
            medicine.setPrescType(mwMedicineInfo.getPrescType());
        }
        return medicine;
    }

    public int getMedicineId() {
        return medicineId;
    }

    public String getMedicineName() {
        return medicineName;
    }

    public ResMedConfigInfo getMwMedicineInfo() {
        return mwMedicineInfo;
    }

    /**
     * Only sourceType 1 counts as user-created; 2, 0 or any other value counts as not custom.
     */
    public boolean isCreateByUser() {
        return getSourceType() == TYPE_SOURCE_CUSTOM ? true : false;
    }

    public int getSourceType() {
        return sourceType;
    }

    public void setSourceType(int sourceType) {
        this.sourceType = sourceType;
    }


}
