/*
 * Carries one medication reminder in the form used for the server, the local store and the box. It
 * has an Info header with type, ids and switches, a list of PlanTime entries and the medicines
 * involved. createDefaultReminderNet builds an empty reminder with default Info.
 * getBoxReminderData turns enabled times into device ReminderPlan entries, while getEnableTimes,
 * getTimeStr and getTypeStr give display values. getCopyData gathers string forms into a snapshot
 * list. planTime holds seconds, which are formatted as HH:mm through Date in the default time
 * zone.
 */
package com.evrodor.dingbox.dingbox.reminder.net.bean;

import com.evrodor.boxble.order.bean.ReminderPlan;
import com.evrodor.dingbox.DingApplication;
import com.evrodor.dingbox.base.database.dingboxdb.ReminderPlanTimeDBController;
import com.evrodor.dingbox.dingbox.reminder.ReminderType;
import com.evrodor.dingbox.dingbox.reminder.bean.MedicineBeanForAll;
import com.evrodor.dingbox.util.dingbox.NotProguard;
import com.google.gson.annotations.SerializedName;

import java.io.Serializable;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashSet;
import java.util.List;

/**
 * 服药提醒网络对象，同时用于硬件交互，存库;
 * 存库时{@link Info#oldMreminderId }字段表示本地存库的id,
 *          {@link Info#mreminderId}表示服务器id;
 */
@NotProguard
public class ReminderNet implements Serializable, Cloneable {

    /**
     * getBoxReminderData uses info without a null check, and getTimeStr does the same with
     * planTimes, so both must be set before these calls; createDefaultReminderNet sets them.
     */
    @SerializedName("info")
    public Info info;

    // 每一天的时间列表
    @SerializedName("planTimes")
    public ArrayList<PlanTime> planTimes;

    // 本次提醒涉及到的药品
    @SerializedName("medicines")
    public ArrayList<MedicineBeanForAll> medicines;

    // 提醒修改时间
    @SerializedName("updatedTime")
    public int updatedTime;

    // 内部使用
    private transient SimpleDateFormat timeFormat = new SimpleDateFormat("HH:mm");

    /**
     * 生成一个默认的 ReminderNet
     *
     * @return  默认的 ReminderNet
     */
    public static ReminderNet createDefaultReminderNet() {
        ReminderNet reminderNet = new ReminderNet();
        reminderNet.info = Info.createDefaultInfo();
        reminderNet.planTimes = new ArrayList<>();
        reminderNet.medicines = new ArrayList<>();
        return reminderNet;
    }

    /**
     * Returns null, not an empty list, when box alerts are off (mboxAlerts 0). Callers must
     * therefore tell null ("box alerts off") apart from an empty list ("no enabled times").
     */
    public List<ReminderPlan> getBoxReminderData() {
        List<ReminderPlan> reminderPlans = new ArrayList<>();
        if (info.getMboxAlerts() == 0) {
            return null;
        }
        for (ReminderNet.PlanTime planTime : planTimes) {
            // Here any nonzero isEnabled counts as enabled, whereas getEnableTimes accepts only
            // the value 1.
            if (planTime.isEnabled != 0) {
                ReminderPlan reminderPlan = new ReminderPlan();
                reminderPlan.setAlarmTime(planTime.planTime);
                reminderPlan.setAlarmInterval(planTime.loopTime);
                // Alarm days are always sent as 0, and silence mode copies the Info vibration flag
                // for every plan.
                reminderPlan.setAlarmDays(0);
                reminderPlan.setSilenceMode(info.getVibration());
                reminderPlans.add(reminderPlan);
            }
        }
        return reminderPlans;
    }

    /**
     * Returns a raw list holding the Info string, the Info reference itself (not a copy), a list
     * of plan strings in list order, and a set of medicine strings. A null or empty section is
     * left out, so the position of each later element shifts.
     */
    public ArrayList getCopyData() {
        ArrayList dataStrList = new ArrayList();
        if (info != null) {
            dataStrList.add(info.toString());
            dataStrList.add(info);
        }

        if (planTimes != null && !planTimes.isEmpty()) {
            ArrayList planStrList = new ArrayList();
            for (PlanTime planTime : planTimes) {
                planStrList.add(planTime.toString());
            }
           dataStrList.add(planStrList);
        }

        if (medicines != null && !medicines.isEmpty()) {
            // A HashSet ignores medicine order, and medicines whose toString matches (same id,
            // dose and days) collapse into one entry.
            HashSet medicinesStrList = new HashSet();
            for (MedicineBeanForAll medicine : medicines) {
                medicinesStrList.add(medicine.toString());
            }
            dataStrList.add(medicinesStrList);
        }
        return dataStrList;
    }

    /**
     * @return 获取提醒时间列表
     */
    public ArrayList<Integer> getEnableTimes() {
        ArrayList<Integer> times = new ArrayList<>();
        if (planTimes != null) {
            for (PlanTime planTime : planTimes) {
                if (planTime.isEnabled == 1) {
                    times.add(planTime.planTime);
                }
            }
        }
        return times;
    }

    public Info getInfo() {
        return info;
    }

    public ArrayList<MedicineBeanForAll> getMedicines() {
        return medicines;
    }

    /**
     * 获取旧的 提醒id
     */
    public void getOldReminderId() {
        // Copies the server id into oldMreminderId and returns nothing. After this call a nonzero
        // server id marks the record as already stored.
        if (info != null) {
            info.oldMreminderId = info.mreminderId;
        }
    }

    public ArrayList<PlanTime> getPlanTimes() {
        return planTimes;
    }

    /**
     * 获取时间列表的第一个时间
     *
     * @return  返回时间列表的第一个时间,返回空则说明没有
     */
    public String getTimeStr() {
        // An empty list gives "", and a null planTimes throws.
        if (planTimes.isEmpty()) {
            return "";
        }
        // timeFormat is transient, so it is null after Java deserialization and is rebuilt here on
        // demand.
        if (timeFormat == null) {
            timeFormat = new SimpleDateFormat("HH:mm");
        }
        // Example: planTime 30600 becomes a Date of 30600000 ms, which prints "08:30" under UTC
        // and "16:30" under UTC+8, because the default zone applies.
        return timeFormat.format(new Date(planTimes.get(0).planTime * 1000L));
    }

    public String getTypeStr() {
        if (info == null) {
            return "";
        }
        // Maps type 1, 2 and 3 to their labels. A null info or any other type gives "".
        if (info.isEveryType()) {
            return "每天";
        } else if (info.isIntervalType()) {
            return "每隔";
        } else if (info.isCustomType()) {
            return "自定义";
        }

        return "";
    }
    public void setInfo(Info info) {
        this.info = info;
    }

    public void setMedicines(ArrayList<MedicineBeanForAll> medicinesBean) {
        this.medicines = medicinesBean;
    }

    public void setPlanTimes(ArrayList<PlanTime> planTimes) {
        this.planTimes = planTimes;
    }

    /**
     *提醒基本信息
     */
    public static class Info implements ReminderType, Serializable, Cloneable {
        @SerializedName("type")
        public int type;              // 提醒的类型 {@link ReminderType}
        @SerializedName("mreminderId")
        public int mreminderId;        // mreminder id
        @SerializedName("mobileAlerts")
        public int mobileAlerts;      // 手机提示开关
            @SerializedName("vibration")
        public int vibration;         // 设备震动
        @SerializedName("mboxAlerts")
        public int mboxAlerts;        // 智能拾取开关
        @SerializedName("oldMreminderId")
        public int oldMreminderId;   // 内部使用: 存库时用来记录存库时的id  0为新建,！0为已存在

        /**
         * 生成一个默认的Info
         *
         * @return  默认的Info {@link Info}
         */
        public static Info createDefaultInfo() {
            Info info = new Info();
            // Defaults are every-day type, phone and box alerts on and vibration off. Both ids
            // stay 0, so oldMreminderId 0 marks the reminder as new.
            info.type = EVERY_DAY_TYPE;
            info.mobileAlerts = 1;
            info.mboxAlerts = 1;
            info.vibration = 0;
            return info;
        }

        @Override
        protected Object clone() throws CloneNotSupportedException {
            return super.clone();
        }

        /**
         * @return 智能拾取开关 1 开，0 关
         */
        public int getMboxAlerts() {
            return mboxAlerts;
        }

        /**
         * @return 手机提示 1开 0关
         */
        public int getMobileAlerts() {
            return mobileAlerts;
        }

        public int getMreminderId() {
            return mreminderId;
        }

        /**
         * @return 内部使用: 存库时用来记录存库时的id  0为新建,！0为已存在
         */
        public int getOldMreminderId() {
            return oldMreminderId;
        }

        public int getType() {
            return type;
        }

        /**
         * @return 盒子震动 1开 0关
         */
        public int getVibration() {
            return vibration;
        }

        @Override
        public boolean isCustomType() {
            return type == CUSTOM_DAY_TYPE;
        }

        @Override
        public boolean isEveryType() {
            return type == EVERY_DAY_TYPE;
        }

        @Override
        public boolean isIntervalType() {
            return type == INTERVAL_DAY_TYPE;
        }

        /**
         * 智能拾取开关
         *
         * @param mboxAlerts 1开 0关
         */
        public void setMboxAlerts(int mboxAlerts) {
            this.mboxAlerts = mboxAlerts;
        }

        /**
         *  手机提示
         *
         * @param mobileAlerts 1开 0关
         */
        public void setMobileAlerts(int mobileAlerts) {
            this.mobileAlerts = mobileAlerts;
        }

        public void setMreminderId(int mreminderId) {
            this.mreminderId = mreminderId;
        }

        /**
         * 用来记录存库时的id  0为新建,！0为已存在
         *
         * @param oldMreminderId 存库时的id 0为新建,！0为已存在
         */
        public void setOldMreminderId(int oldMreminderId) {
            this.oldMreminderId = oldMreminderId;
        }

        public void setType(int type) {
            this.type = type;
        }

        /**
         * @param vibration 盒子震动 1开 0关
         */
        public void setVibration(int vibration) {
            this.vibration = vibration;
        }

        @Override
        public String toString() {
            return "type:" + type + " mobileAlerts:" + mobileAlerts + " vibration:" + vibration
                    + " mboxAlerts:" + mboxAlerts;
        }
    }

    /**
     * 时间列表对象（提醒时间）
     */
    public static class PlanTime implements Serializable, Cloneable {
        /**
         * Seconds that are turned into HH:mm by multiplying by 1000 into a Date.
         */
        @SerializedName("planTime")
        public int planTime;     // 提醒秒数
        @SerializedName("isEnabled")
        public int isEnabled;    // 是否使用该时间 0 表示不用，1表示使用
        @SerializedName("loopTime")
        public int loopTime;

        /**
         * 生成默认的 planTime Object, 时间是当前最大时间
         *
         * @param times loopTime
         * @return PlanTime
         */
        public static PlanTime createDefault(int times) {
            PlanTime planTime = new PlanTime();
            planTime.isEnabled = 1;
            planTime.loopTime = times;
            // The time comes from the plan-time database controller and needs
            // DingApplication.getInstance() to be available when this is called.
            planTime.planTime = ReminderPlanTimeDBController.getInstance(DingApplication
                    .getInstance()).getNewMaxTime();
            return planTime;
        }

        @Override
        public String toString() {
            // A new formatter is built on each call because PlanTime keeps none. It uses the same
            // seconds-to-HH:mm rule in the default zone.
            return "plantime :" +new SimpleDateFormat("HH:mm").format(new Date(planTime * 1000L))
                    + " isEnabled:" + isEnabled
                    + " loopTime:" + loopTime;
        }
    }

}
