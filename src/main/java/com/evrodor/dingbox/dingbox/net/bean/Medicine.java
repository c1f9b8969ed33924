/*
 * Holds one medicine entry: its id, name, dose text and a dosage-type code that the three `isType`
 * checks compare against the `TYPE_` constants. The type code has no setter, so it is only set by
 * direct field access or by deserialization.
 */
package com.evrodor.dingbox.dingbox.net.bean;

import com.evrodor.dingbox.util.dingbox.NotProguard;

import java.io.Serializable;

/**
 * 药品
 */
@NotProguard
public class Medicine implements Serializable {

    /**
     * Dosage-type codes stored in `medicineDosageType`. A value outside 1 to 3, such as the int
     * default 0, makes all three `isType` checks return false.
     */
    public static final int TYPE_PILL = 1;
    public static final int TYPE_CAPSULE = 2;
    public static final int TYPE_DEFAULT = 3;

    public int medicineId;
    public String medicineName;
    /**
     * Kept as free text rather than a number, so any unit or format the caller supplies is passed
     * through unchanged.
     */
    public String dosePerTime;
    public int medicineDosageType;

    public String getDosePerTime() {
        return dosePerTime;
    }

    public int getMedicineId() {
        return medicineId;
    }

    public String getMedicineName() {
        return medicineName;
    }

    public boolean isTypeCapsule() {
        return medicineDosageType == TYPE_CAPSULE;
    }

    public boolean isTypeDefault() {
        return medicineDosageType == TYPE_DEFAULT;
    }

    public boolean isTypePill() {
        return medicineDosageType == TYPE_PILL;
    }

    public void setDosePerTime(String dosePerTime) {
        this.dosePerTime = dosePerTime;
    }

    public void setMedicineId(int medicineId) {
        this.medicineId = medicineId;
    }

    public void setMedicineName(String medicineName) {
        this.medicineName = medicineName;
    }
}
