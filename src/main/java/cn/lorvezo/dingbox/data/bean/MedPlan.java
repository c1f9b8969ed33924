/*
 * Models one medication plan item, with Gson field names for server exchange plus client-only
 * editing state. The schedule lives in planTimes, a set of "HH:mm" strings that can be appended,
 * set from or joined into comma text, sorted, or fanned out by splitByPlanTimes into one shallow
 * copy per time. Sibling plans attached through setOtherMedPlansExcludingSelf feed
 * isUniqueMedicine and nextFreeSlot, so that call must come first; both treat a null list as no
 * siblings. equals matches by item id when both sides have one, and otherwise by medicine name.
 */
package cn.lorvezo.dingbox.data.bean;

import android.text.TextUtils;

import cn.lorvezo.dingbox.R;
import cn.lorvezo.dingbox.common.NotProguard;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

import java.io.Serializable;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;

/**
 * 服药计划
 */
@NotProguard
public class MedPlan implements Serializable, Cloneable {

    /**
     * 服药计划状态
     */
    public static final int STATUS_USING = 1; // 正在服用
    public static final int STATUS_LAST = 2;  // 最后一天
    public static final int STATUS_EARLIER = 3; // 该计划已停用

    /**
     * 服药计划操作类型
     */
    public static final int ACTION_CHANGELESS = 0;  //服药计划无改变
    public static final int ACTION_CHANGED = 1;     //服药计划有改变
    public static final int ACTION_NEW = 2;         //服药计划是新增的
    public static final int ACTION_DELETE = 3;      //服药计划要被删除了

    /**
     * equals treats 0 as having no id and falls back to the medicine name.
     */
    @Expose
    @SerializedName("mplanItemId")
    private int mplanItemId;    //服药计划项目id

    @Expose
    @SerializedName("oldMplanItemId")
    private int oldMplanItemId;    //旧的服药计划项目id

    @Expose
    @SerializedName("medicineName")
    private String medicineName;    //药名

    @Expose
    @SerializedName("mplanId")
    private int mplanId;

    @Expose
    @SerializedName("status")
    private int status;     //服药计划状态

    @Expose
    @SerializedName("enableTime")
    private String enableTime;

    @Expose
    @SerializedName("dosePerTime")
    private String dosePerTime; //每次服用剂量

    @Expose
    @SerializedName("doseUnit")
    private String doseUnit; //剂量单位

    /**
     * isFirstDouble compares this with FIRSTDOUBLE_YES, and createDefault sets it to
     * FIRSTDOUBLE_NO.
     */
    @Expose
    @SerializedName("firstDouble")
    private int firstDouble;    //是否首日加倍

    public static final int FIRSTDOUBLE_NO = 0; //否
    public static final int FIRSTDOUBLE_YES = 1;  //是
    public static final int APP_DOUBLE_FIRST = 1;

    @Expose
    @SerializedName("loopTime")
    private int loopTime;   //每多少日一服的天数

    @Expose
    @SerializedName("frequency")
    private int frequency;  //每日服用次数

    @Expose
    @SerializedName("totalCount")
    private int totalCount; //总共要服用的次数

    /**
     * Holds one of the USETYPE codes; isEmptyStomach, isBedtime, isBedtimeEmptyStomach and
     * getUsageTypeLabelRes compare it against the literals 1 to 3, which match those codes.
     */
    @Expose
    @SerializedName("usageType")
    private int usageType; //空腹服, 睡前

    public static final int USETYPE_NO = 0;
    public static final int USETYPE_EMPTYSTOMACH = 1;
    public static final int USETYPE_BEDTIME = 2;
    public static final int USETYPE_DEDTIME_EMPTYSTOMACH = 3;

    @Expose
    @SerializedName("mdctStartTime")
    private String mdctStartTime; //开始日期

    @Expose
    @SerializedName("mdctEndTime")
    private String mdctEndTime; //结束日期

    @Expose
    @SerializedName("mdctDays")
    private int mdctDays;    //周期天数

    /**
     * Must parse as an integer, because nextFreeSlot reads sibling ids with Integer.valueOf; the
     * default "0" lies outside 15 to 25, so it never blocks a slot.
     */
    @Expose
    @SerializedName("voiceId")
    private String voiceId = "0";

    /**
     * One of the ACTION codes; isDeleteAction checks for ACTION_DELETE.
     */
    @Expose
    @SerializedName("action")
    private int action;

    /**
     * Times as "HH:mm" strings, null until set; the join, sort and split methods read this field
     * without a null check.
     */
    @Expose
    @SerializedName("planTimes")
    private String[] planTimes;

    /**
     * Filled, together with currentTimeStr, only on copies made by splitByPlanTimes.
     */
    public long currentTimeMill;
    private String currentTimeStr;
    private List<String> allPlanPoints;
    private ArrayList<MedPlan> otherMedPlan;

    public void setAllPlanPoints(List<String> allPlanPoints) {
        this.allPlanPoints = allPlanPoints;
    }

    /**
     * Works on a fresh copy, so the caller's list is untouched. remove drops the first element
     * that equals matches: this plan by id, or, for a plan without an id, the first one with the
     * same medicine name. If nothing matches, every element is kept.
     */
    public void setOtherMedPlansExcludingSelf(ArrayList<MedPlan> resultMedPlans) {
        ArrayList<MedPlan> others = new ArrayList<>();
        others.addAll(resultMedPlans);
        others.remove(this);
        setOtherMedPlan(others);
    }

    private void setOtherMedPlan(ArrayList<MedPlan> otherMedPlan) {
        this.otherMedPlan = otherMedPlan;
    }

    /**
     * Defaults: active status, dose "1" with unit "次", every day, three times daily, a 3-day
     * cycle, no usage type and no first-day doubling; planTimes stays null until times are added.
     */
    public static MedPlan createDefault() {
        MedPlan medPlan = new MedPlan();
        medPlan.setFirstDouble(0);
        medPlan.setStatus(1);
        medPlan.setDosePerTime("1");
        medPlan.setLoopTime(1);
        medPlan.setFirstDouble(0);
        medPlan.setFrequency(3);
        medPlan.setDoseUnit("次");
        medPlan.setMdctDays(3);
        medPlan.setUsageType(0);

        return medPlan;
    }

    /**
     * An empty name never matches; otherwise the result is true when any sibling carries an equal
     * name.
     */
    private boolean hasSameMedicineInOthers() {
        if (TextUtils.isEmpty(medicineName)) {
            return false;
        }
        if (otherMedPlan != null && !otherMedPlan.isEmpty()) {
            for (MedPlan medPlan : otherMedPlan) {
                if (medicineName.equals(medPlan.getMedicineName())) {
                    return true;
                }
            }
        }
        return false;
    }

    public ArrayList<MedPlan> getOtherMedPlan() {
        return otherMedPlan;
    }

    /**
     * An unnamed plan is never unique, so a name is required to pass.
     */
    public boolean isUniqueMedicine() {
        if (TextUtils.isEmpty(medicineName)) {
            return false;
        }
        return !hasSameMedicineInOthers();
    }

    // 返回15到25之间其他计划未占用的语音id，全部占用时返回-1
    public int nextFreeSlot() {
        // No siblings yields 15 directly. Otherwise the sibling voice ids go into a set, and the
        // first id from 15 upward that the set accepts as new is returned. Example: siblings with
        // "15", "0" and "16" give 17, and if 15 to 25 are all taken the result is -1.
        if (otherMedPlan != null && !otherMedPlan.isEmpty()) {
            HashSet<Integer> ids = new HashSet<>();
            for (int i = 0; i < otherMedPlan.size(); i++) {
                String voiceId = otherMedPlan.get(i).getVoiceId();
                if (!TextUtils.isEmpty(voiceId)) {
                    ids.add(Integer.valueOf(voiceId));
                }
            }
            for (int audioId = 15; audioId <= 25; audioId++) {
                if (ids.add(audioId)) {
                    return audioId;
                }
            }
            return -1;
        } else {
            return 15;
        }

    }

    public boolean isEmptyStomach() {
        return usageType == 1;
    }

    public boolean isBedtime() {
        return usageType == 2;
    }

    public boolean isBedtimeEmptyStomach() {
        return usageType == 3;
    }

    /**
     * 每次服药剂量文字
     */
    public String getDoseText() {
        // Shows only the dose value: "2" yields "2/次", without doseUnit.
        return String.format("%1$s/次", dosePerTime);
    }

    /**
     * Loop days 1 to 3 become Chinese numerals, and other values stay as digits. Example: loopTime
     * 2 and frequency 3 give "二日3次".
     */
    public String getLoopText() {
        String text = null;
        switch (loopTime) {
            case 1:
                text = "一";
                break;
            case 2:
                text = "二";
                break;
            case 3:
                text = "三";
                break;
            default:
                text = "" + loopTime;
                break;
        }

        return String.format("%1$s日%2$s次", text, frequency);
    }

    public long getCurrentTimeMill() {
        return currentTimeMill;
    }

    /**
     * Produces one copy per plan time, in array order, each stamped with its time string and
     * parsed millis; a time that fails to parse is skipped.
     */
    public ArrayList<MedPlan> splitByPlanTimes() {
        ArrayList<MedPlan> medPlans = new ArrayList<>();
        SimpleDateFormat simpleDateFormat = new SimpleDateFormat("HH:mm");

        for (int i = 0; i < planTimes.length; i++) {
            try {
                // clone is shallow, so every copy shares planTimes and otherMedPlan with this
                // plan; MedPlan implements Cloneable, so the clone exception is not expected.
                MedPlan medPlan = (MedPlan) clone();
                medPlan.setCurrentTimeStr(planTimes[i]);
                // Only hour and minute are parsed, in the default time zone, so the value is a
                // time-of-day offset on the epoch date, usable for ordering times within a day.
                medPlan.setCurrentTimeMill(simpleDateFormat.parse(planTimes[i]).getTime());
                medPlans.add(medPlan);
            } catch (CloneNotSupportedException e) {
                e.printStackTrace();
            } catch (ParseException e) {
                e.printStackTrace();
            }
        }
        return medPlans;
    }

    /**
     * Makes a shallow copy, as in splitByPlanTimes, and returns null only if clone throws.
     */
    public MedPlan copyPlan() {
        MedPlan medPlan = null;
        try {
            medPlan = (MedPlan) clone();
        } catch (CloneNotSupportedException e) {
            e.printStackTrace();
        }
        return medPlan;
    }

    public void setAction(int action) {
        this.action = action;
    }

    public void setCurrentTimeMill(long currentTimeMill) {
        this.currentTimeMill = currentTimeMill;
    }

    public void setCurrentTimeStr(String currentTimeStr) {
        this.currentTimeStr = currentTimeStr;
    }

    public void setPlanTimes(String[] planTimes) {
        this.planTimes = planTimes;
    }

    public boolean isDeleteAction() {
        return getAction() == ACTION_DELETE;
    }

    public String getCurrentTimeStr() {
        return currentTimeStr;
    }

    public void setMplanItemId(int mplanItemId) {
        this.mplanItemId = mplanItemId;
    }

    public void setMedicineName(String medicineName) {
        this.medicineName = medicineName;
    }

    public int getAction() {
        return action;
    }

    public void setMplanId(int mplanId) {
        this.mplanId = mplanId;
    }

    public void setEnableTime(String enableTime) {
        this.enableTime = enableTime;
    }

    public int getMplanItemId() {
        return mplanItemId;
    }

    public void setStatus(int status) {
        this.status = status;
    }

    public void setDosePerTime(String dosePerTime) {
        this.dosePerTime = dosePerTime;
    }

    public String getMedicineName() {
        return medicineName;
    }

    public void setFirstDouble(int firstDouble) {
        this.firstDouble = firstDouble;
    }

    public void setDoseUnit(String doseUnit) {
        this.doseUnit = doseUnit;
    }

    @Override
    public boolean equals(Object obj) {
        if (obj == null || !(obj instanceof MedPlan)) return false;

        // A plan with an id never equals one without; for example, id 5 against id 0 is false even
        // when the names match.
        if ((mplanItemId == 0 && ((MedPlan) obj).mplanItemId != 0) || (mplanItemId != 0 && ((MedPlan) obj).mplanItemId == 0)) {
            return false;
        }

        if (((MedPlan) obj).mplanItemId != 0 && mplanItemId != 0) {
            return ((MedPlan) obj).mplanItemId == mplanItemId;
        }

        // Both ids are 0 at this point, so two unsaved plans with the same medicine name count as
        // equal.
        if (((MedPlan) obj).medicineName != null && medicineName != null) {
            return medicineName.equals(((MedPlan) obj).medicineName);
        }

        // Falls back to identity when either name is null.
        return super.equals(obj);
    }

    public int getMplanId() {
        return mplanId;
    }

    public void setLoopTime(int loopTime) {
        this.loopTime = loopTime;
    }

    public void setMdctStartTime(String mdctStartTime) {
        this.mdctStartTime = mdctStartTime;
    }

    public int getStatus() {
        return status;
    }

    public void setFrequency(int frequency) {
        this.frequency = frequency;
    }

    public void setMdctEndTime(String mdctEndTime) {
        this.mdctEndTime = mdctEndTime;
    }

    public String getEnableTime() {
        return enableTime;
    }

    public void setTotalCount(int totalCount) {
        this.totalCount = totalCount;
    }

    /**
     * Splits on commas with no trimming: "08:00,12:30" gives two entries, and an empty string
     * gives one empty entry.
     */
    public void setPlanTimesFromCsv(String csv) {
        this.planTimes = csv.split(",");
    }

    public String getDosePerTime() {
        return dosePerTime;
    }

    public void setUsageType(int usageType) {
        this.usageType = usageType;
    }

    public void setVoiceId(String voiceId) {
        this.voiceId = voiceId;
    }

    public String getDoseUnit() {
        return doseUnit;
    }

    public void setMdctDays(int mdctDays) {
        this.mdctDays = mdctDays;
    }

    /**
     * Grows the array by one copy on each call and keeps earlier times in order.
     */
    public void appendPlanTime(String planTime) {
        String[] planTimes = this.planTimes;
        if (planTimes == null || planTimes.length == 0) {
            this.planTimes = new String[1];
            this.planTimes[0] = planTime;
        } else {
            String[] newPlanTimes = Arrays.copyOf(planTimes, planTimes.length + 1);
            newPlanTimes[newPlanTimes.length - 1] = planTime;
            this.planTimes = newPlanTimes;
        }

    }

    public int getFirstDouble() {
        return firstDouble;
    }

    public void setOldMplanItemId(int oldMplanItemId) {
        this.oldMplanItemId = oldMplanItemId;
    }

    public int getLoopTime() {
        return loopTime;
    }

    public int getFrequency() {
        return frequency;
    }

    public int getTotalCount() {
        return totalCount;
    }

    public int getUsageType() {
        return usageType;
    }

    public String getMdctStartTime() {
        return mdctStartTime;
    }

    public String getMdctEndTime() {
        return mdctEndTime;
    }

    public int getMdctDays() {
        return mdctDays;
    }

    public String[] getPlanTimes() {
        return planTimes;
    }

    public String joinPlanTimes() {
        String joined = "";
        for (String time : planTimes) {
            joined += (time + ",");
        }
        // Drops the trailing comma; an empty planTimes array makes substring throw, so at least
        // one time is required.
        return joined.substring(0, joined.length() - 1);
    }

    @Override
    public String toString() {
        return "MedPlan{" +
                "mplanItemId=" + mplanItemId +
                ", medicineName='" + medicineName + '\'' +
                ", mplanId=" + mplanId +
                ", status=" + status +
                ", enableTime='" + enableTime + '\'' +
                ", dosePerTime='" + dosePerTime + '\'' +
                ", doseUnit='" + doseUnit + '\'' +
                ", firstDouble=" + firstDouble +
                ", loopTime=" + loopTime +
                ", frequency=" + frequency +
                ", totalCount=" + totalCount +
                ", usageType=" + usageType +
                ", mdctStartTime='" + mdctStartTime + '\'' +
                ", mdctEndTime='" + mdctEndTime + '\'' +
                ", mdctDays=" + mdctDays +
                ", planTimes=" + Arrays.toString(planTimes) +
                '}';
    }

    public String sortedPlanTimesText() {
        // Arrays.asList is backed by planTimes, so the sort reorders the plan's own array. Sorting
        // is by text, which matches clock order for zero-padded "HH:mm" values; for example,
        // "12:00","08:00" becomes "08:00,12:00".
        List<String> list = Arrays.asList(planTimes);
        Collections.sort(list);
        String text = "";
        for (String planTime : list) {
            text += (planTime + ",");
        }
        return text.substring(0, text.length() - 1);
    }

    public String getVoiceId() {
        return voiceId;
    }

    /**
     * Lists only the dose-related fields and leaves out ids, dates, status and times.
     */
    public String describeDose() {
        return "MedPlan" +
                "{" +
                ", medicineName='" + medicineName + '\'' +
                ", dosePerTime='" + dosePerTime + '\'' +
                ", doseUnit='" + doseUnit + '\'' +
                ", firstDouble=" + firstDouble +
                ", loopTime=" + loopTime +
                ", frequency=" + frequency +
                ", usageType=" + usageType +
                ", mdctDays=" + mdctDays +
                '}';
    }

    /**
     * Any usageType other than 1 to 3 maps to ding_null_str.
     */
    public int getUsageTypeLabelRes() {
        return usageType == 1 ? R.string.ding_empty_stomach :
                usageType == 2 ? R.string.ding_bedtime :
                        usageType == 3 ? R.string.ding_bedtime_empty_stomach : R.string.ding_null_str;
    }

    public boolean isFirstDouble() {
        return firstDouble == FIRSTDOUBLE_YES;
    }
}
