/*
 * Holds one medication plan for the box and turns its list of dose time strings into four
 * whole-second timestamps. setTimes parses each "yyyy-MM-dd HH:mm" string through
 * getLongTimefromDate, divides by 1000, and pads or trims the result to exactly four entries.
 * setTimesInteger instead stores a list that is already built, as it is. The remaining fields are
 * plain values with getters and setters.
 */
package com.evrodor.boxble.order.bean;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

/**
 *服药新计划实体类
 */

public class BoxDrugPlan {

    private int planId;//	药品方案ID	int
    private int itemId;//	药品ID	int
    private int recordCount;//	每次服用数量	int
    private int mdctDays;//	持续天数	int
    private int loopTime;//	服药间隔	int
    private int frequency;//	服药次数	int
    /**
     * Static and shared across instances; parsing uses the default time zone, so the same string
     * yields different seconds on devices set to different zones.
     */
    private static final SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm");
    private int customAudioIndex = 0;//	app远程设定的客户名称index，默认0	int
    private List<Integer> times;


    // 固定转换为4个秒级时间戳，不足的补0
    private ArrayList<Integer> getTimes(List<String> mList) {
        // Always returns four entries: given two strings, the last two entries are 0, and strings
        // after the fourth are ignored. A null list throws at mList.size().
        ArrayList<Integer> timetamp = new ArrayList<>();
        for (int i = 0; i < 4; i++){
            if (i < mList.size()) {
                // The seconds are cast to int, so any timestamp above 2,147,483,647 seconds would
                // wrap.
                timetamp.add((int)(getLongTimefromDate(mList.get(i)) / 1000 ));
            }else {
                timetamp.add(0);
            }
        }

        return timetamp;
    }

    public int getCustomAudioIndex() {
        return customAudioIndex;
    }

    public int getFrequency() {
        return frequency;
    }

    public int getItemId() {
        return itemId;
    }

    public long getLongTimefromDate(String date) {
        long time = 0;
        try {
            // A string that does not match the pattern prints a stack trace and leaves time at 0,
            // so in getTimes a bad entry looks the same as a padding 0.
            Date mDate = dateFormat.parse(date);
            time = mDate.getTime();
        } catch (ParseException e) {
            e.printStackTrace();
        }
        return time;
    }

    public int getLoopTime() {
        return loopTime;
    }

    public int getMdctDays() {
        return mdctDays;
    }

    public int getMedRateHours() {
        // loopTime multiplied by 24, so a loopTime of 2 gives 48.
        return loopTime * 24;
    }

    public int getPlanId() {
        return planId;
    }

    public int getRecordCount() {
        return recordCount;
    }

    public List<Integer> getTimes() {
        return times;
    }

    public void setCustomAudioIndex(int customAudioIndex) {
        this.customAudioIndex = customAudioIndex;
    }

    public void setFrequency(int frequency) {
        this.frequency = frequency;
    }

    public void setItemId(int itemId) {
        this.itemId = itemId;
    }

    public void setLoopTime(int loopTime) {
        this.loopTime = loopTime;
    }

    public void setMdctDays(int mdctDays) {
        this.mdctDays = mdctDays;
    }

    public void setPlanId(int planId) {
        this.planId = planId;
    }

    public void setRecordCount(int recordCount) {
        this.recordCount = recordCount;
    }

    /**
     * Converts and pads the strings through getTimes; a null list throws NullPointerException.
     */
    public void setTimes(List<String> times) {
        this.times = getTimes(times);
    }

    /**
     * Unlike setTimes, stores the given list itself with no padding to four, so later changes to
     * that list show through getTimes.
     */
    public void setTimesInteger(ArrayList<Integer> datas){
        this.times = datas;
    }

    @Override
    public String toString() {
        return "BoxDrugPlan{" +
                "planId=" + planId +
                ", itemId=" + itemId +
                ", recordCount=" + recordCount +
                ", mdctDays=" + mdctDays +
                ", loopTime=" + loopTime +
                ", frequency=" + frequency +
                ", customAudioIndex=" + customAudioIndex +
                ", times=" + times +
                '}';
    }
}
