/*
 * Holds the voice switch flag and two time values for the box; the constructor sets all three, and
 * afterwards only the two time fields can be changed.
 */
package com.evrodor.boxble.order.bean;

/**
 * 药盒设置信息，包含语音开关、上次的提醒时间、药盒最后一次被设置的时间
 */
public class BoxSettingInfo {
    /**
     * audioSwitcher has no setter, so the value passed here, 1 meaning on, stays fixed for the
     * life of the object.
     */
    public BoxSettingInfo(int audioSwitcher, int lastRemindertime, int lastBoxSetTime) {
        this.audioSwitcher = audioSwitcher;
        this.lastRemindertime = lastRemindertime;
        this.lastBoxSetTime = lastBoxSetTime;
    }

    /**
     * 语音开关 1为开
     */
    private int audioSwitcher;

    /**
     * 上次的提醒时间
     */
    private int lastRemindertime;

    /**
     * 药盒最后一次被设置的时间
     */
    private int lastBoxSetTime;

    public int getAudioSwitcher() {
        return audioSwitcher;
    }

    public int getLastBoxSetTime() {
        return lastBoxSetTime;
    }

    public int getLastRemindertime() {
        return lastRemindertime;
    }

    /**
     * Both time setters store the int exactly as given, with no link to audioSwitcher.
     */
    public void setLastBoxSetTime(int lastBoxSetTime) {
        this.lastBoxSetTime = lastBoxSetTime;
    }

    public void setLastRemindertime(int lastRemindertime) {
        this.lastRemindertime = lastRemindertime;
    }

    @Override
    public String toString() {
        return "BoxSettingInfo{" +
                "audioSwitcher=" + audioSwitcher +
                ", lastRemindertime=" + lastRemindertime +
                ", lastBoxSetTime=" + lastBoxSetTime +
                '}';
    }
}
