/*
 * Gson-mapped response bean describing one linked family member: member id, profile name and three
 * integer flags. The boolean helpers turn those flags into yes/no answers. hasMrecord and
 * hasNotification count as true only when they equal 1. lastMedicationStatus is compared against
 * the three status constants declared above. The class is Serializable, so Java serialization can
 * carry it as a whole.
 */
package com.evrodor.dingbox.dingbox.net.bean;

import com.google.gson.annotations.SerializedName;

import java.io.Serializable;

/**
 * 获取关联成员用药计划 返回内容.
 */

public class ResFamily implements Serializable{


    /** 最新服药记录: 未知.*/
    public static final int UNKNOWN_RECORD = 0;
    /** 提前的记录:1  */
    public static final int ADVANCE_RECORD = 1;
    /** 落下的记录:2 */
    public static final int FORGOT_RECORD = 2;

    @SerializedName(value = "memberUserId")
    public int memberUserId;
    @SerializedName(value = "profileName")
    public String profileName;
    /**
     * Only the value 1 counts as having records; 0, 2 or any other value makes hasMedRecords
     * return false.
     */
    @SerializedName(value = "hasMrecord")
    public int hasMrecord;
    /**
     * Expected to be one of UNKNOWN_RECORD, ADVANCE_RECORD or FORGOT_RECORD; a value outside 0 to
     * 2 makes all three is...Record helpers return false.
     */
    @SerializedName(value = "lastMedicationStatus")
    public int lastMedicationStatus;
    @SerializedName(value = "hasNotification")
    public int hasNotification;

    public boolean hasMedRecords() {
        return hasMrecord == 1;
    }

    public boolean isForgotRecord() {
        return lastMedicationStatus == FORGOT_RECORD;
    }

    public boolean isAdvanceRecord() {
        return lastMedicationStatus == ADVANCE_RECORD;
    }

    public boolean isUnknowRecord() {
        return lastMedicationStatus == UNKNOWN_RECORD;
    }

    /**
     * Shares its name with the field, which Java keeps apart; it reads the int and returns true
     * only for 1, so a missing key (left at 0) reads as off.
     */
    public boolean hasNotification() {
        return hasNotification == 1;
    }

    public int getHasMrecord() {
        return hasMrecord;
    }

    public void setHasMrecord(int hasMrecord) {
        this.hasMrecord = hasMrecord;
    }

    public int getHasNotification() {
        return hasNotification;
    }

    public void setHasNotification(int hasNotification) {
        this.hasNotification = hasNotification;
    }

    public int getLastMedicationStatus() {
        return lastMedicationStatus;
    }

    public void setLastMedicationStatus(int lastMedicationStatus) {
        this.lastMedicationStatus = lastMedicationStatus;
    }

    public int getMemberUserId() {
        return memberUserId;
    }

    public void setMemberUserId(int memberUserId) {
        this.memberUserId = memberUserId;
    }

    public String getProfileName() {
        return profileName;
    }

    public void setProfileName(String profileName) {
        this.profileName = profileName;
    }
}
