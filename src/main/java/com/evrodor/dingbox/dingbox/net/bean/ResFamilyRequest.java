/*
 * Gson response bean for one family-link application: its id, its type, a creation time as a
 * string, the two party names and a processing result. The isSender and isRefused helpers decode
 * applyType and processResult by comparing them against fixed codes.
 */
package com.evrodor.dingbox.dingbox.net.bean;

import com.google.gson.annotations.SerializedName;

/**
 * 发送请求关联的成员 返回内容.
 */
public class ResFamilyRequest {

    @SerializedName(value = "familyApplyId")
    public int familyApplyId;
    /**
     * A value of 1 makes isSender true; any other value, including the default 0 from a missing
     * key, reads as not the sender.
     */
    @SerializedName(value = "applyType")
    public int applyType;
    /**
     * Kept as the raw string from the response; nothing here parses it.
     */
    @SerializedName(value = "createdTime")
    public String createdTime;
    @SerializedName(value = "senderName")
    public String senderName;
    @SerializedName(value = "receiverName")
    public String receiverName;
    /**
     * Has no getter; only isRefused reads it, treating 3 as refused and every other value as not
     * refused.
     */
    @SerializedName(value = "processResult")
    public int processResult;

    public int getFamilyApplyId() {
        return familyApplyId;
    }

    public void setFamilyApplyId(int familyApplyId) {
        this.familyApplyId = familyApplyId;
    }

    public int getApplyType() {
        return applyType;
    }

    public void setApplyType(int applyType) {
        this.applyType = applyType;
    }

    public boolean isSender() {
        return applyType==1;
    }

    public String getCreatedTime() {
        return createdTime;
    }

    public void setCreatedTime(String createdTime) {
        this.createdTime = createdTime;
    }

    public String getSenderName() {
        return senderName;
    }

    public void setSenderName(String senderName) {
        this.senderName = senderName;
    }

    public String getReceiverName() {
        return receiverName;
    }

    public void setReceiverName(String receiverName) {
        this.receiverName = receiverName;
    }

    public boolean isRefused() {
        return processResult==3;
    }
}
