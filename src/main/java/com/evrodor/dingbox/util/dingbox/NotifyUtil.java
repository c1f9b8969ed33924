/*
 * Persists the medication reminder settings, an on/off switch and a time string, through
 * SharedPref under two fixed keys, and defines the reminder notification IDs.
 */
package com.evrodor.dingbox.util.dingbox;

import com.evrodor.dingbox.common.sharepref.SharedPref;

public class NotifyUtil {
    public static final String BOX_REMIND_SWITCH = "remind_switch";
    public static final String BOX_REMIND_TIME = "remind_time";

    /**
     * 服药提醒通知的 ID
     */
    public static final int DINGCARE_NOTIFICATION_BASE_ID = 0x00000100;
    /**
     * 提醒通知栏
     */
    public static final int DINGCARE_NOTIFICATION_REMIND_ID = DINGCARE_NOTIFICATION_BASE_ID + 1;

    public static void cacheNotifyTime(String strTime) {

        SharedPref.setString(BOX_REMIND_TIME, strTime);
    }

    public static boolean getNotifySwitch() {

        // Defaults to true, so reminders count as enabled until a value is stored.
        return SharedPref.getBoolean(BOX_REMIND_SWITCH, true);
    }


    public static String getNotifyTime() {

        return SharedPref.getString(BOX_REMIND_TIME);
    }

    /**
     * An instance method, unlike the other accessors, so callers need a NotifyUtil object to store
     * the switch.
     */
    public void cacheNotifySwitch(boolean enable) {
        SharedPref.setBoolean(BOX_REMIND_SWITCH, enable);
    }
}
