/*
 * Describes one medication plan item for the box: ids, record count, days, repeat interval,
 * frequency, an audio index and up to four dose times. setTimes turns strings in yyyy-MM-dd HH:mm
 * form into epoch seconds through parseTime and buildTimes, always leaving exactly four entries.
 * getLoopHours converts the day interval into hours.
 */
package cn.lorvezo.boxble.order.bean;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.List;

public class BoxDrugPlan {

    //用法用量详情id
    private int itemId;
    //计划id
    private int planId;
    //总次数
    private int recordCount = 0;
    //服用天数
    private int mdctDays = 0;
    // 间隔天数了，如1表示每天吃一次，2表示每两天吃一次
    private int loopTime = 0;
    private int frequency = 0;
    private int customAudioIndex = 0;
    // 服药时间点（秒），固定4个，不足补0
    private List<Integer> times;

    /**
     * Private and static, so all plans share one parser, which works in the default time zone.
     */
    private static final SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm");

    /**
     * Takes the first four strings only; missing slots get 0, so two valid times give [s1, s2, 0,
     * 0] and six give just the first four. A null list throws on size().
     */
    private ArrayList<Integer> buildTimes(List<String> times) {
        ArrayList<Integer> timeList = new ArrayList<Integer>();
        for (int i = 0; i < 4; i++) {
            int second = 0;
            if (i < times.size()) {
                second = (int) (parseTime(times.get(i)) / 1000);
            }
            timeList.add(second);
        }
        return timeList;
    }

    public int getItemId() {
        return itemId;
    }

    /**
     * Returns 0 after printing the stack trace when the string does not match the pattern, so a
     * bad time ends up as 0, the same value buildTimes uses for an empty slot.
     */
    public long parseTime(String timeString) {
        long time = 0;
        try {
            time = dateFormat.parse(timeString).getTime();
        } catch (ParseException e) {
            e.printStackTrace();
        }
        return time;
    }

    public void setItemId(int itemId) {
        this.itemId = itemId;
    }

    public void setTimes(List<String> times) {
        this.times = buildTimes(times);
    }

    public int getRecordCount() {
        return recordCount;
    }


    public void setRecordCount(int recordCount) {
        this.recordCount = recordCount;
    }

    public int getFrequency() {
        return frequency;
    }

    public void setMdctDays(int mdctDays) {
        this.mdctDays = mdctDays;
    }

    public int getCustomAudioIndex() {
        return customAudioIndex;
    }

    public void setLoopTime(int loopTime) {
        this.loopTime = loopTime;
    }

    public List<Integer> getTimes() {
        return times;
    }

    public void setFrequency(int frequency) {
        this.frequency = frequency;
    }

    /**
     * E.g. loopTime 2 (every two days) gives 48 hours; the default 0 gives 0.
     */
    public int getLoopHours() {
        return loopTime * 24;
    }

    public void setCustomAudioIndex(int customAudioIndex) {
        this.customAudioIndex = customAudioIndex;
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
                ", times=" + times + '}';
    }
}
