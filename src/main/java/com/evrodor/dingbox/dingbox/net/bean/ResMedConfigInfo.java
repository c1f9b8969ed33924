/*
 * Gson bean with server-side configuration for a medicine: a prescription type code, a spec string
 * and a vendor name. All three are read-only through getters, and isOTC reduces the type code to a
 * boolean.
 */
package com.evrodor.dingbox.dingbox.net.bean;

import com.google.gson.annotations.SerializedName;

import java.io.Serializable;

/**
 * 药品配置信息 返回内容.
 */
public class ResMedConfigInfo implements Serializable {
    /**
     * Codes for prescType; isOTC returns true only for TYPE_OTC_YES, so 0 (unknown) and 1 (no)
     * both read as false.
     */
    public static final int TYPE_OTC_UNKNOW = 0;
    public static final int TYPE_OTC_NO = 1;
    public static final int TYPE_OTC_YES = 2;
    @SerializedName(value = "prescType")
    private int prescType;
    @SerializedName(value = "medicineSpec")
    private String medicineSpec;
    @SerializedName(value = "venderName")
    private String venderName;

    public boolean isOTC() {
        return getPrescType() == TYPE_OTC_YES ? true : false;
    }

    public int getPrescType() {
        return prescType;
    }

    public String getMedicineSpec() {
        return medicineSpec;
    }

    public String getVenderName() {
        return venderName;
    }

}
