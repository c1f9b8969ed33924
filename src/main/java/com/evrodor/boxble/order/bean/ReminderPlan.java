/*
 * Carries one reminder alarm synced between the main and secondary boxes as plain fields with
 * getters and setters, with no logic of its own and no checks between fields.
 */
package com.evrodor.boxble.order.bean;

/**
 *蓝牙药盒主副设备同步服药提醒时间实体类
 */

public class ReminderPlan {
    private int alarmTime;//闹钟响铃时-分-秒时间(秒)
    private int alarmDays;//本次闹钟响铃的天数
    private int alarmInterval;//闹钟响铃隔时(秒)
    private int silenceMode;//静音模式，1为静音，0为非
    /**
     * Reads as 0 until setCustomAudioIndex is called, so a plan that never sets it keeps the
     * default index.
     */
    private int customAudioIndex = 0;//app远程设定的客户名称index，默认为0

    public int getAlarmDays() {
        return alarmDays;
    }

    public int getAlarmInterval() {
        return alarmInterval;
    }

    public int getAlarmTime() {
        return alarmTime;
    }

    public int getCustomAudioIndex() {
        return customAudioIndex;
    }

    public int getSilenceMode() {
        return silenceMode;
    }

    public void setAlarmDays(int alarmDays) {
        this.alarmDays = alarmDays;
    }

    public void setAlarmInterval(int alarmInterval) {
        this.alarmInterval = alarmInterval;
    }

    public void setAlarmTime(int alarmTime) {
        this.alarmTime = alarmTime;
    }

    public void setCustomAudioIndex(int customAudioIndex) {
        this.customAudioIndex = customAudioIndex;
    }

    /**
     * Any int is accepted; by the field comment only 1 means silent and 0 means not silent.
     */
    public void setSilenceMode(int silenceMode) {
        this.silenceMode = silenceMode;
    }
}
