/*
 * Static facade that treats one reminder as three parts kept in separate tables: basic info, plan
 * times and medicines, all keyed by the reminder id. Writes and deletes call the three table
 * controllers in turn. Each call takes its own lock, so no transaction spans the tables. Reads
 * start from the ids that the info table holds for the current user and assemble a ReminderNet for
 * each id. Time-conflict checks are passed to the plan-time controller.
 */
package com.evrodor.dingbox.base.database.dingboxdb;

import com.evrodor.boxble.order.bean.ReminderPlan;
import com.evrodor.dingbox.DingApplication;
import com.evrodor.dingbox.dingbox.reminder.net.bean.ReminderNet;

import java.util.ArrayList;
import java.util.List;

/**
 * 本地的提醒信息的集合
 */

public class ReminderDBController {

    public static void cacheReminders(List<ReminderNet> data) {
        if (data != null && !data.isEmpty()) {
            for (ReminderNet notify : data) {
                cacheReminder(notify);
            }
        }
    }

    public static void cacheReminder(ReminderNet data) {
        if (data != null) {
            // The id from the info part keys the plan times and medicines, so getReminderById can
            // rejoin all three tables.
            int reminderId = data.info.getMreminderId();
            // The info and medicine inserts each delete earlier rows with this reminder id before
            // writing, so caching the same reminder again replaces those parts. An empty medicine
            // list, however, leaves the old medicine rows untouched.
            ReminderInfoController.getInstance(DingApplication.getInstance()).insertReminderInfo(data.info);
            ReminderPlanTimeDBController.getInstance(DingApplication.getInstance()).insertPlanTimesById(data.planTimes,reminderId);
            ReminderMedicineDBController.getInstance(DingApplication.getInstance()).insertMedicines(data.medicines,reminderId);
        }
    }

    /**
     * 删除所有本地的提醒信息数据
     */
    public static void delAllReminder() {
        ReminderInfoController.getInstance(DingApplication.getInstance()).delReminderInfo();
        ReminderPlanTimeDBController.getInstance(DingApplication.getInstance()).delPlanTimes();
        ReminderMedicineDBController.getInstance(DingApplication.getInstance()).delMedicines();
    }
    /**
     * 根据ID删除本地的一条提醒信息数据
     */
    public static void delById(int id) {
        ReminderInfoController.getInstance(DingApplication.getInstance()).delReminderInfoById(id);
        ReminderPlanTimeDBController.getInstance(DingApplication.getInstance()).delReminderTimesById(id);
        ReminderMedicineDBController.getInstance(DingApplication.getInstance()).delMedicinesById(id);
    }

    /**
     * 查询本地所有的提醒信息数据
     */
    public static List<ReminderNet> getReminders() {
        List<ReminderNet> data = new ArrayList<> ();
        List<Integer> ids = ReminderInfoController.getInstance(DingApplication.getInstance()).getAllReminderId();
        // Results follow the order of the info table's query, with one assembled reminder added
        // per id.
        for(Integer id : ids){
            ReminderNet reminderNet = getReminderById(id);
            data.add(reminderNet);
        }

        return data;
    }

    public static ReminderNet getReminderById(int id) {
        // Parts that are not found stay as each controller returns them: the info is null when no
        // row has this id, and the medicine list is empty.
        ReminderNet data = new ReminderNet();
        data.setInfo(ReminderInfoController.getInstance(DingApplication.getInstance()).getReminderInfoById(id));
        data.setPlanTimes(ReminderPlanTimeDBController.getInstance(DingApplication.getInstance()).getPlanTimesById(id));
        data.setMedicines(ReminderMedicineDBController.getInstance(DingApplication.getInstance()).getMedicinesById(id));

        return data;
    }

    /**
     * 获取需要发给盒子的数据
     * 提醒数据有可能为空
     */
    public static List<ReminderPlan> getBoxReminders() {
        List<ReminderPlan> reminderPlans = new ArrayList<ReminderPlan>();
        List<ReminderNet> reminderList = ReminderDBController.getReminders();
        for (ReminderNet reminder : reminderList) {
            if (reminder.getBoxReminderData() != null && reminder.getBoxReminderData().size() > 0) {
                reminderPlans.addAll(reminder.getBoxReminderData());
            }
        }
        // Returns null rather than an empty list when no reminder yields box data, so callers must
        // check for null before sending.
        if (reminderPlans.size() == 0) {
            return null;
        } else {


            return reminderPlans;
        }
    }

    /**
     * 用来判断添加/更新的某一条提醒是否满足
     * 提醒用药的时间不要和已有的提醒时间冲突的要求
     */
    public static boolean isTimeValid(int time) {
        // Same check as the two-argument form, with the reminder id fixed at -1.
        return isTimeValid(time, -1);
    }

    /**
     * 函数说明:用于检验添加/更新的提醒是否满足提醒时间不要和已有提醒时间冲突的时分.
     */
    public static boolean isTimeValid(int time, int remindID){
        return ReminderPlanTimeDBController.getInstance
                (DingApplication.getInstance()).checkTimeValid(time,remindID);

    }

    /**
     * 函数说明:用于检验要添加的提醒是否满足提醒时间不要和已有提醒时间冲突的时分.
     */
    public static boolean isTimeValid(ArrayList<Integer> times) {
        // Stops at the first time that fails, and an empty list passes. For times [t1, t2] where
        // only t2 conflicts, both are checked and false is returned.
        for (Integer time : times) {
            if (!isTimeValid(time)) {
                return false;
            }
        }

        return true;
    }

    /**
     * 函数说明:用于检验要添加的提醒是否满足提醒时间不要和已有提醒时间冲突的时分.
     */
    public static boolean isTimeValid(ArrayList<Integer> times, int remindID) {
        // Same short-circuit loop, passing remindID to every check.
        for (Integer time : times) {
            if (!isTimeValid(time,remindID)) {
                return false;
            }
        }

        return true;
    }

}
