/*
 * Holds one medicine entry of a reminder. Gson reads and writes it, and it is also Serializable.
 * Equality goes by the numeric medicineId and falls back to the name when either id is 0. The is*
 * methods turn the stored dosage-form, source and OTC codes into yes/no answers by comparing them
 * with the constants below.
 */
package com.evrodor.dingbox.dingbox.reminder.bean;

import android.text.TextUtils;

import com.evrodor.dingbox.util.dingbox.NotProguard;
import com.google.gson.annotations.SerializedName;

import java.io.Serializable;

@NotProguard
public class MedicineBeanForAll implements Serializable, Cloneable {
    /**
     * A mdctDays of -1 marks long-term use, and every new instance starts with it until
     * setMdctDays or JSON overrides it.
     */
    private static final int LONG_TIME = -1;

    @SerializedName("medicineId")
    private int medicineId;//药物ID
    @SerializedName("mdctDays")
    private int mdctDays = LONG_TIME;//每隔几天服药一次,LONG_TIME表示长期用药
    @SerializedName("dosePerTime")
    private String dosePerTime;//编辑时每次服药剂量
    private int sourceType;//药物来源
    private String medicineName;//药品名称
    private String venderName;//厂商名称
    private int medicineDosageType;//药物类型,剂型
    /**
     * prescType starts at 0 (unknown), so isOtc stays false until the value 2 is set.
     */
    private int prescType = TYPE_OTC_UNKNOW;//otc信息


    //剂型
    public static final int TYPE_PILL = 1;//片剂
    public static final int TYPE_CAPSULE = 2;//胶囊
    public static final int TYPE_DEFAULT = 3;//默认,不可编辑
    //药品来源
    private static final int TYPE_SOURCE_SERVER = 2; //服务器搜索
    //OTC
    private static final int TYPE_OTC_UNKNOW = 0;
    private static final int TYPE_OTC_NO = 1;//非OTC类
    private static final int TYPE_OTC_YES = 2; //otc类
    //药品来源
    private static final int TYPE_SOURCE_CUSTOM = 1; //自定义输入

    @Override
    public MedicineBeanForAll clone() {
        MedicineBeanForAll medicineBeanForAll = null;
        try {
            // Object.clone copies each field, and the fields are only primitives and immutable
            // Strings, so the copy does not depend on the original. The class implements
            // Cloneable, so the catch branch that would return null is not reached by this class
            // itself.
            medicineBeanForAll = (MedicineBeanForAll) super.clone();
        } catch (CloneNotSupportedException e) {
            e.printStackTrace();
        }
        return medicineBeanForAll;
    }

    @Override
    public boolean equals(Object obj) {
        if (obj == null || !(obj instanceof MedicineBeanForAll)) {
            return super.equals(obj);
        }
        // Example: this id 5 and other id 0 gives a name comparison. If this name is empty, the
        // method falls through to identity equality. If both ids are nonzero, only the ids are
        // compared and the names are ignored.
        if (((MedicineBeanForAll) obj).medicineId == 0 || medicineId == 0) {
            if (!TextUtils.isEmpty(medicineName)) {
                return medicineName.equals(((MedicineBeanForAll) obj).medicineName);
            }
        } else {
            return medicineId == ((MedicineBeanForAll) obj).medicineId;
        }
        return super.equals(obj);
    }

    public String getDosePerTime() {
        // An empty or null dose is replaced by "1" and written back into the field, so this getter
        // changes state and toString can show null before the first call.
        if (TextUtils.isEmpty(dosePerTime)) {
            dosePerTime = "1";
        }
        return dosePerTime;
    }

    public int getMdctDays() {
        return mdctDays;
    }

    public int getMedicineDosageType() {
        return medicineDosageType;
    }

    public int getMedicineId() {
        return medicineId;
    }

    public String getMedicineName() {
        return medicineName;
    }

    public int getPrescType() {
        return prescType;
    }

    public int getSourceType() {
        return sourceType;
    }

    public String getVenderName() {
        return venderName;
    }

    public boolean isInMedicineDB() {
        // Only source code 2 counts as coming from the medicine search. Code 1 (custom input) and
        // any other value give false.
        return sourceType == TYPE_SOURCE_SERVER;
    }

    public boolean isOtc() {
        return prescType == TYPE_OTC_YES;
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

    public void setMdctDays(int mdctDays) {
        this.mdctDays = mdctDays;
    }

    public void setMedicineDosageType(int medicineDosageType) {
        this.medicineDosageType = medicineDosageType;
    }

    public void setMedicineId(int medicineId) {
        this.medicineId = medicineId;
    }

    public void setMedicineName(String medicineName) {
        this.medicineName = medicineName;
    }

    public void setPrescType(int prescType) {
        this.prescType = prescType;
    }

    public void setSourceType(int sourceType) {
        this.sourceType = sourceType;
    }

    public void setVenderName(String venderName) {
        this.venderName = venderName;
    }

    @Override
    public String toString() {
        return "medicineId:" + medicineId + " dosePerTime:" + dosePerTime + " mdctDays:" + mdctDays;
    }
}
