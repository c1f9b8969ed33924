/*
 * Holds the user's profile plus four integer timestamps, and its static helpers read and write the
 * cached copy through UserInfoDBController. The reminder and setting timestamps come in pairs: a
 * server time and a box time. needUpdateBoxReminder and needUpdateBoxSetting report true while the
 * server time is ahead of the box time. updatedBoxReminder and updatedBoxSetting copy the cached
 * server time into the box slot, so the next check returns false. getQuiteTime picks this user's
 * quiet-mode time for the default box from a per-box list.
 */
package com.evrodor.dingbox.base.database.bean;

import android.text.TextUtils;

import com.evrodor.dingbox.DingApplication;
import com.evrodor.dingbox.base.database.dingboxdb.BoxDBController;
import com.evrodor.dingbox.base.database.dingboxdb.UserInfoDBController;
import com.evrodor.dingbox.dingbox.net.bean.RespPersonInfo;
import com.evrodor.dingbox.util.dingbox.UserInfoUtil;
import com.google.gson.annotations.SerializedName;

import java.io.Serializable;
import java.util.Iterator;
import java.util.List;

public class PersonInfo implements Serializable {

    public static final String PERSON_INFO = "personInfo";

    /**
     * Never returns null: when nothing is cached it returns a fresh default, whose timestamps are
     * all 0, so both needUpdate checks then return false because 0 > 0 is false.
     */
    public static PersonInfo getCached() {
        PersonInfo personInfo = UserInfoDBController.getInstance(DingApplication.getInstance())
                .getCachedPersonInfo();
        return personInfo == null ? createDefault() : personInfo;
    }

    public static PersonInfo createDefault() {
        return new PersonInfo();
    }

    public static void cachePersonInfo(PersonInfo info) {
        UserInfoDBController.getInstance(DingApplication.getInstance()).insertPersonInfo(info);
    }

    /**
     * The four cacheTime slots, judged from the calls in this class, are reminder server, reminder
     * box, setting server and setting box, in that order. Each helper fills only its own slots and
     * passes -1 in the rest.
     */
    public static void cacheBoxTime(int reminderTime, int settingTime) {
        UserInfoDBController.getInstance(DingApplication.getInstance())
                .cacheTime(-1, reminderTime, -1, settingTime);
    }

    public static void cacheReminderServer(int reminderServerTime) {
        UserInfoDBController.getInstance(DingApplication.getInstance())
                .cacheTime(reminderServerTime, -1, -1, -1);
    }

    public static void cacheSettingServer(int settingServerTime) {
        UserInfoDBController.getInstance(DingApplication.getInstance())
                .cacheTime(-1, -1, settingServerTime, -1);
    }

    /**
     * Writes the cached reminder server time into the reminder box slot. Example: server 120 and
     * box 100 make needUpdateBoxReminder true; after this call both hold 120 and it turns false.
     */
    public static void updatedBoxReminder() {
        UserInfoDBController.getInstance(DingApplication.getInstance())
                .cacheTime(-1, getCached().getReminderServerTime(), -1, -1);
    }

    /**
     * Same as updatedBoxReminder, but copies the setting server time into the fourth slot, the
     * setting box slot.
     */
    public static void updatedBoxSetting() {
        UserInfoDBController.getInstance(DingApplication.getInstance())
                .cacheTime(-1, -1, -1, getCached().getSettingServerTime());
    }

    public static boolean needUpdateBoxReminder() {
        PersonInfo personInfo = getCached();
        return personInfo.getReminderServerTime() > personInfo.getReminderBoxTime();
    }

    public static boolean needUpdateBoxSetting() {
        PersonInfo personInfo = getCached();
        return personInfo.getSettingServerTime() > personInfo.getSettingBoxTime();
    }

    /**
     * Compares against a stored reminder-list time, not against any field of this object. Example:
     * stored 50 and serverTime 60 give true; equal values give false.
     */
    public static boolean needUpdateReminderList(int serverTime) {
        int currentTime = UserInfoDBController
                .getInstance(DingApplication.getInstance()).getReminderListUpdateTime();
        return serverTime > currentTime;
    }

    public static String getUserId() {
        return UserInfoUtil.getId();
    }

    /**
     * Plain public ints that start at 0. They are set either directly or through the setters
     * below.
     */
    public int reminderBoxTime;
    public int settingBoxTime;

    public int reminderServerTime;
    public int settingServerTime;

    /**
     * Filled from the JSON key "settingUpdatedTime". It holds per-box entries matched by hwid in
     * getQuiteTime, and it can be null when the key is absent.
     */
    @SerializedName("settingUpdatedTime")
    public List<RespPersonInfo.QuietModeUpdateTime> quietModeUpdateTime;

    public int getReminderBoxTime() {
        return reminderBoxTime;
    }

    public void setReminderBoxTime(int reminderBoxTime) {
        this.reminderBoxTime = reminderBoxTime;
    }

    public int getSettingBoxTime() {
        return settingBoxTime;
    }

    public void setSettingBoxTime(int settingBoxTime) {
        this.settingBoxTime = settingBoxTime;
    }

    public int getReminderServerTime() {
        return reminderServerTime;
    }

    public void setReminderServerTime(int reminderServerTime) {
        this.reminderServerTime = reminderServerTime;
    }

    public int getSettingServerTime() {
        return settingServerTime;
    }

    public void setSettingServerTime(int settingServerTime) {
        this.settingServerTime = settingServerTime;
    }



    @SerializedName("profileName")
    private String profileName = "";
    @SerializedName("province")
    private String province = "";
    @SerializedName("city")
    private String city = "";

    public int getSex() {
        return sex;
    }

    public void setSex(int sex) {
        this.sex = sex;
    }

    @SerializedName("sex")
    private int sex;
    @SerializedName("birthday")
    private String birthday = "";
    @SerializedName("mobileNum")
    private String mobileNum = "";
    @SerializedName("quietMode")
    private int quietMode = 0;
    @SerializedName("timeFormat")
    private int timeFormat = 0;

    public String getBirthday() {
        return birthday;
    }

    public void setBirthday(String birthday) {
        this.birthday = birthday;
    }

    public String getCity() {
        return city;
    }

    public void setCity(String city) {
        this.city = city;
    }

    /**
     * Example: province "A" and city "A" give "A", while province "A" and city "B" give "A   B",
     * joined by three spaces.
     */
    public String getLocationInfo() {
        if (province.equals(city)) {
            return city;
        } else {
            return province + "   " + city;
        }
    }

    public String getMobileNum() {
        return mobileNum;
    }

    public void setMobileNum(String mobileNum) {
        this.mobileNum = mobileNum;
    }

    public int getQuietMode() {
        return quietMode;
    }

    public void setQuietMode(int quietMode) {
        this.quietMode = quietMode;

    }

    /**
     * Only the value 1 counts as all-quiet, and the default of 0 does not.
     */
    public boolean isAllQuiet() {
        return quietMode == 1;
    }

    public String getProfileName() {
        return profileName;
    }

    public void setProfileName(String profileName) {
        this.profileName = profileName;
    }

    public String getProvince() {
        return province;
    }

    public void setProvince(String province) {
        this.province = province;
    }

    public int getTimeFormat() {
        return timeFormat;
    }

    public void setTimeFormat(int timeFormat) {
        this.timeFormat = timeFormat;
    }

    /**
     * Only name, province, city and birthday are checked; sex, mobile number, quiet mode and time
     * format never make the profile count as incomplete.
     */
    public boolean isNotComplete() {
        return TextUtils.isEmpty(profileName) ||
                TextUtils.isEmpty(province) ||
                TextUtils.isEmpty(city) ||
                TextUtils.isEmpty(birthday);

    }

    /**
     * Returns the quiet-mode update time recorded for the default box, or 0 if none is known.
     */
    public int getQuiteTime() {
        // Without a default box there is nothing to match against, so the result is 0 even when
        // the list holds entries.
        BoxInfo currentBox = BoxDBController.getInstance(DingApplication.getInstance()).getDefaultDBBoxData();
        if (currentBox == null) {
            return 0;
        }
        if (quietModeUpdateTime == null || quietModeUpdateTime.isEmpty()) {
            return 0;
        }
        for (RespPersonInfo.QuietModeUpdateTime updateTime : quietModeUpdateTime) {
            // The first entry whose hwid equals the box's simple address wins, so any later
            // duplicates are ignored.
            if (currentBox.getSimpleBoxAddress().equals(updateTime.hwid)) {
                return updateTime.updatedTime;
            }
        }
        return 0;
    }

    @Override
    public String toString() {
        // Prints the profile fields only; the four timestamps and the quiet-mode list are left
        // out.
        StringBuilder s = new StringBuilder();
        s.append("profileName:").append(profileName)
                .append("  sex:").append(sex)
                .append(" province:").append(province)
                .append(" city:").append(city)
                .append(" birthday:").append(birthday)
                .append(" mobileNum:").append(mobileNum)
                .append("  quietMode:").append(quietMode)
                .append("  timeFormat:").append(timeFormat);
        return s.toString();
    }
}
