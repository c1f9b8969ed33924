/*
 * Static entry points that get the PlanDBController singleton for the given context and pass each
 * call through unchanged. They let code outside this package reach the controller's protected
 * methods. Only insertPlanReminders changes the result, turning the row-id array into a boolean.
 */
package com.evrodor.dingbox.base.database.dingboxdb;

import android.content.Context;

import com.evrodor.dingbox.base.database.bean.MedPlan;

import java.util.List;

public class PlanDataHelper {

    /**
     * 停止计划
     */
    public static int stopPlan(Context context, String hwid){
        return PlanDBController.getInstance(context).stopPlan(hwid);
    }

    /**
     * 全部删除
     */
    public static int delPlanAll(Context context){
        return PlanDBController.getInstance(context).delAll();

    }

    /**
     * 根据hwid删除
     */
    public static int delPlanByHwid(Context context, String hwid){
        return PlanDBController.getInstance(context).delDataByHwid(hwid);
    }

    /**
     * True whenever no exception occurred, even if some rows were rejected, because those show up
     * as -1 in the array; an empty list also gives true.
     */
    public static boolean insertPlanReminders(Context context, List<MedPlan> plans, String hwid) {
        return PlanDBController.getInstance(context).insertPlan(plans, hwid) != null;
    }

    public static List<MedPlan> getCurrentPlansWithOutDate(Context context, String hwid) {
        return PlanDBController.getInstance(context).getCurrentPlansWithOutDate(hwid);
    }

    public static MedPlan getPlanByPlanItemId(Context context, int planItemId, String hwid, int statusTypeCurrent) {
        return PlanDBController.getInstance(context).getPlanByPlanItemId(planItemId, hwid, statusTypeCurrent);
    }

    /**
     * The last argument is used as the status filter and may be any status value, not only the
     * current one.
     */
    public static List<MedPlan> getPlanByStatus(Context context, String hwid, int statusTypeCurrent) {
        return PlanDBController.getInstance(context).getPlanByStatus(hwid, statusTypeCurrent);
    }

    public static List<MedPlan> selectPlanDetail(Context context, String hwid) {
        return PlanDBController.getInstance(context).selectPlanDetail(hwid);
    }
}
