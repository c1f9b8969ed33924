/*
 * Keeps the basic settings of each reminder (type, phone alert, box alert, vibration) in
 * tab_reminder_info, stamped with the logged-in user's id from UserInfoUtil. Like the other table
 * controllers, it is a lazily created singleton around DingBoxDB. Each method locks
 * DingBoxDB.class, opens the database, does its work and closes it in finally. Inserting replaces
 * any row with the same reminder id. Lookups and deletes by id ignore the user, while the bulk
 * delete and getAllReminderId touch only the current user's rows. Errors are logged and turned
 * into null, empty or no-op results.
 */
package com.evrodor.dingbox.base.database.dingboxdb;

import android.app.Application;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.util.Log;

import com.evrodor.dingbox.dingbox.reminder.net.bean.ReminderNet;
import com.evrodor.dingbox.util.dingbox.UserInfoUtil;

import java.util.ArrayList;
import java.util.List;

/**
 * 本类用来存储服务器提醒基本信息的接口返回的信息.
 * 包含的字段：提醒ID，用户ID，提醒类型，手机提醒，盒子提醒，震动
 */

public class ReminderInfoController {

    /**
     * 常标识
     */
    private static final String TAG = "ReminderInfoController";
    public static final String TABLE_NAME = "tab_reminder_info";
    public static final String REMINDER_ID = "mreminderId";
    public static final String USER_ID = "user_id";
    public static final String REMINDER_TYPE = "type";
    public static final String MOBILE_ALERTS = "mobileAlerts";
    public static final String BOX_ALERTS = "mboxAlerts";
    public static final String VIBRATION = "vibration";

    private DingBoxDB dingBoxDB;

    private static ReminderInfoController instance;


    private ReminderInfoController(Context context) {
        this.dingBoxDB = DingBoxDB.getInstance(context);
    }

    /**
     * 函数说明:获取创建表:提醒信息的基本信息.
     */
    public static String getCreateTableSqlOrder() {
        // Produces "create table tab_reminder_info(mreminderId integer,user_id integer,type
        // integer,mobileAlerts integer,mboxAlerts integer,vibration integer)". There is no primary
        // key, so one row per mreminderId depends on insertReminderInfo deleting first.
        StringBuffer sqlBf = new StringBuffer();
        sqlBf.append("create table")
             .append(" ")
             .append(TABLE_NAME)
             .append("(")

             .append(REMINDER_ID).append(" ").append("integer").append(",")
             .append(USER_ID).append(" ").append("integer").append(",")
             .append(REMINDER_TYPE).append(" ").append("integer").append(",")
             .append(MOBILE_ALERTS).append(" ").append("integer").append(",")
             .append(BOX_ALERTS).append(" ").append("integer").append(",")
             .append(VIBRATION).append(" ").append("integer")

             .append(")");

        return sqlBf.toString();
    }

    /**
     * 函数说明:创建单例,使用ApplicationContext.
     */
    public static ReminderInfoController getInstance(Context context) {
        // Only the first call's context matters. It is reduced to the application context so the
        // singleton does not keep an Activity alive.
        if (null == instance) {
            if (context instanceof Application) {
                instance = new ReminderInfoController(context);
            } else {
                instance = new ReminderInfoController(context.getApplicationContext());
            }
        }
        return instance;
    }

    public void logThrowable(Throwable t) {
        // Failures are logged under TAG with their stack trace, and callers receive no exception.
        Log.e(TAG, "reminder info database operation failed", t);
    }


    /**
     * 函数说明：插入提醒的基本信息.
     */
    public void insertReminderInfo(ReminderNet.Info mReminderInfo) {
        // A null info is ignored, and any existing row stays unchanged.
        if (mReminderInfo == null) {
           return;
        }
        //在插入新数据之前首先删除同ID的提醒数据
        delReminderInfoById(mReminderInfo.getMreminderId());

        // The delete above runs in its own locked open/close cycle before this one, so another
        // thread can act between the delete and the insert.
        synchronized (DingBoxDB.class) {
            try {
                SQLiteDatabase dbWr = dingBoxDB.openDatabase();
                ContentValues values = new ContentValues();
                values.put(REMINDER_ID, mReminderInfo.getMreminderId());
                // The owner comes from the current user at insert time, not from the info object.
                // This is how the user-scoped delete and the id listing find the row.
                values.put(USER_ID, UserInfoUtil.getId());
                values.put(REMINDER_TYPE, mReminderInfo.getType());
                values.put(MOBILE_ALERTS, mReminderInfo.getMobileAlerts());
                values.put(BOX_ALERTS, mReminderInfo.getMboxAlerts());
                values.put(VIBRATION, mReminderInfo.getVibration());
                dbWr.insert(TABLE_NAME, null, values);
            } catch (Exception e) {
                logThrowable(e);
            } finally {
                dingBoxDB.closeDataBase();

            }
        }
    }

    /**
     * 函数说明：查询提醒的基本信息.
     */
    public ReminderNet.Info getReminderInfoById(int id) {
        synchronized (DingBoxDB.class) {
            Cursor cursor = null;
            ReminderNet.Info mReminderInfo = null;
            try {
                SQLiteDatabase dbWr = dingBoxDB.openDatabase();
                cursor = dbWr.query(TABLE_NAME, null, REMINDER_ID + " = ? ",
                        new String[]{String.valueOf(id)}, null, null, null);
                // Only the first matching row is read, and the user id column is not read back.
                // The result stays null when no row matches or the query throws.
                if (cursor != null && cursor.getCount() > 0 && cursor.moveToFirst()) {
                    mReminderInfo = new ReminderNet.Info();
                    mReminderInfo.setMreminderId(cursor.getInt(cursor.getColumnIndex(REMINDER_ID)));
                    mReminderInfo.setType(cursor.getInt(cursor.getColumnIndex(REMINDER_TYPE)));
                    mReminderInfo.setMobileAlerts(cursor.getInt(cursor.getColumnIndex(MOBILE_ALERTS)));
                    mReminderInfo.setMboxAlerts(cursor.getInt(cursor.getColumnIndex(BOX_ALERTS)));
                    mReminderInfo.setVibration(cursor.getInt(cursor.getColumnIndex(VIBRATION)));
                }
            } catch (Exception e) {
                logThrowable(e);
            } finally {
                dingBoxDB.closeCursor(cursor);
                dingBoxDB.closeDataBase();
            }
            return mReminderInfo;
        }
    }


    public void delReminderInfo() {
        synchronized (DingBoxDB.class) {
            try {
                SQLiteDatabase dbWr = dingBoxDB.openDatabase();
                // Removes only the current user's rows, and rows stored under other user ids
                // remain.
                dbWr.delete(TABLE_NAME, USER_ID + "= ? ", new String[]{UserInfoUtil.getId()});
            } catch (Exception e) {
                logThrowable(e);
            } finally {
                dingBoxDB.closeDataBase();
            }
        }
    }

    public void delReminderInfoById(int removerId) {
        synchronized (DingBoxDB.class) {
            try {
                SQLiteDatabase dbWr = dingBoxDB.openDatabase();
                // Matches by reminder id alone, whichever user stored the row.
                dbWr.delete(TABLE_NAME, REMINDER_ID + "= ? ", new String[]{removerId + ""});
            } catch (Exception e) {
                logThrowable(e);
            } finally {
                dingBoxDB.closeDataBase();
            }
        }
    }

    /**
     * 返回本地所有的提醒Id
     */
    public List<Integer> getAllReminderId() {
        List<Integer> reminderIDs = new ArrayList<>();
        synchronized (DingBoxDB.class) {
            Cursor cursor = null;
            try {
                SQLiteDatabase dbWr = dingBoxDB.openDatabase();
                cursor = dbWr.query(TABLE_NAME, null, USER_ID + "= ? ", new String[]{UserInfoUtil.getId()}, null, null, null);
                // moveToFirst followed by do-while visits each row once, and ids come back in
                // cursor order. The list is empty when there are no rows or when an error occurs.
                if (cursor != null && cursor.getCount() > 0 && cursor.moveToFirst()) {
                    do {
                        reminderIDs.add(cursor.getInt(cursor.getColumnIndex(REMINDER_ID)));
                    } while (cursor.moveToNext());
                }
            } catch (Exception e) {
                logThrowable(e);
            } finally {
                dingBoxDB.closeCursor(cursor);
                dingBoxDB.closeDataBase();
            }
            return reminderIDs;
        }
    }
}
