/*
 * Stores the time slots of medication reminders in tab_times and answers scheduling questions
 * about them. Each public method takes the DingBoxDB.class lock, opens the database through the
 * shared DingBoxDB instance and closes it in finally, so its work never overlaps with other code
 * holding that lock, UserInfoDBController included. Writes replace a reminder's slots by deleting
 * its rows and then inserting the new list. Reads either rebuild PlanTime objects or compare slot
 * times as "HH:mm" strings in the device time zone. Errors are caught and logged, so callers get
 * defaults (true, 0 or an empty list) instead of exceptions.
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

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

public class ReminderPlanTimeDBController {

    /**
     * The CREATE statement, the ContentValues keys and the selection strings all use these names,
     * so renaming one changes the stored schema.
     */
    public static final String PLAN_TIME = "planTime";
    public static final String REMINDER_ID = "mreminderId";
    public static final String IS_ENABLE = "isEnabled";
    public static final String LOOP_TIME = "loopTime";
    public static final String USER_ID = "user_id";
    public static final String TABLE_NAME = "tab_times";
    private static ReminderPlanTimeDBController instance;

    private static final String TAG = "ReminderPlanTime";

    private DingBoxDB dingBoxDB;

    /**
     * Creates the single instance on the first call; later calls ignore their context. A context
     * that is not an Application is swapped for its application context before it is passed to
     * DingBoxDB.getInstance.
     */
    public static ReminderPlanTimeDBController getInstance(Context context) {
        if (instance == null) {
            if (context instanceof Application) {
                instance = new ReminderPlanTimeDBController(context);
            }else{
                instance = new ReminderPlanTimeDBController(context.getApplicationContext());
            }
        }

        return instance;
    }

    private ReminderPlanTimeDBController(Context context) {
        dingBoxDB = DingBoxDB.getInstance(context);
    }

    /**
     * Builds the table definition: five integer columns with no primary key or unique constraint,
     * so several rows per reminder id are allowed.
     */
    public static final String getCreateTableSqlOrder() {
        StringBuilder sb = new StringBuilder();
        sb.append("create table ");
        sb.append(TABLE_NAME);
        sb.append("(");
        sb.append(REMINDER_ID);
        sb.append(" integer,");
        sb.append(USER_ID);
        sb.append(" integer,");
        sb.append(PLAN_TIME);
        sb.append(" integer,");
        sb.append(IS_ENABLE);
        sb.append(" integer,");
        sb.append(LOOP_TIME);
        sb.append(" integer)");
        return sb.toString();
    }

    /**
     * Replaces the stored slots of reminder id with planTimes and tags each row with the current
     * user id. A null or empty list returns early, so it never clears old rows. The old rows are
     * deleted under a separate hold of the lock, before the insert transaction starts.
     */
    public void insertPlanTimesById(List<ReminderNet.PlanTime> planTimes, int id) {
        if (planTimes == null || planTimes.isEmpty()) {
            return;
        }
        delReminderTimesById(id);

        synchronized (DingBoxDB.class) {
            try {
                SQLiteDatabase db = dingBoxDB.openDatabase();
                db.beginTransaction();
                for (ReminderNet.PlanTime planTime : planTimes) {
                    ContentValues contentValues = new ContentValues();
                    contentValues.put(REMINDER_ID, id);
                    contentValues.put(PLAN_TIME, planTime.planTime);
                    contentValues.put(IS_ENABLE, planTime.isEnabled);
                    contentValues.put(LOOP_TIME, planTime.loopTime);
                    contentValues.put(USER_ID, UserInfoUtil.getId());
                    db.insert(TABLE_NAME, null, contentValues);
                }
                // Reached only when every insert call returned without throwing.
                db.setTransactionSuccessful();
            } catch (Exception e) {
                logThrowable(e);
            } finally {
                dingBoxDB.closeDataBase();
            }
        }
    }

    /**
     * Deletes the slots of each listed reminder id within one transaction. Rows match on reminder
     * id alone, whatever user id they carry.
     */
    public void delPlanTimes(List<Integer> reminderIds) {
        if (reminderIds == null || reminderIds.isEmpty()) {
            return;
        }
        synchronized (DingBoxDB.class) {
            try {
                SQLiteDatabase db = dingBoxDB.openDatabase();
                db.beginTransaction();
                for (int id : reminderIds) {
                    db.delete(TABLE_NAME, REMINDER_ID + " = ? ", new String[] {
                            String.valueOf(id)
                    });
                }

                db.setTransactionSuccessful();
            } catch (Exception e) {
                logThrowable(e);
            } finally {
                dingBoxDB.closeDataBase();
            }
        }
    }

    /**
     * Removes every row for this reminder id, for any user, without a transaction.
     */
    public void delReminderTimesById(int id) {
        synchronized (DingBoxDB.class) {
            try {
                SQLiteDatabase db = dingBoxDB.openDatabase();
                db.delete(TABLE_NAME, REMINDER_ID + "= ? ", new String[] {
                        id + ""
                });
            } catch (Exception e) {
                logThrowable(e);
            } finally {
                dingBoxDB.closeDataBase();
            }
        }
    }

    /**
     * Removes the current user's slots across all of their reminders.
     */
    public void delPlanTimes() {
        synchronized (DingBoxDB.class) {
            try {
                SQLiteDatabase db = dingBoxDB.openDatabase();
                db.delete(TABLE_NAME, USER_ID + " = ? ", new String[] {
                        UserInfoUtil.getId()
                });
            } catch (Exception e) {
                logThrowable(e);
            } finally {
                dingBoxDB.closeDataBase();
            }
        }
    }

    /**
     * 查找可用的时间
     * @param seconds 服药时间(秒
     * @param id 提醒id
     * @return 时间是否可用
     */
    public boolean checkTimeValid(int seconds, int id){
        // Stays true unless a conflict is found, so a failed query also reports the time as valid.
        boolean isValid = true;
        SimpleDateFormat timFormat = new SimpleDateFormat("HH:mm");
        // The window reaches 30 minutes either side, reduced to clock time. For 10:00 the bounds
        // are "09:30" and "10:30"; for 23:50 they are "23:20" and "00:20", a window that wraps
        // past midnight.
        String timeStart = timFormat.format(new Date((seconds - 1800) * 1000L));
        String timeEnd = timFormat.format(new Date((seconds + 1800) * 1000L));
        synchronized (DingBoxDB.class) {
            Cursor cursor = null;
            try {
                SQLiteDatabase db = dingBoxDB.openDatabase();
                cursor = db.query(TABLE_NAME, null, USER_ID + " = ? ", new String[] {
                        UserInfoUtil.getId()
                }, null, null, null);

                if (cursor.getCount() > 0 && cursor.moveToFirst()) {
                    do {
                        // Slots of the reminder being checked are skipped, so a reminder never
                        // conflicts with itself.
                        int currentId = cursor.getInt(cursor.getColumnIndex(REMINDER_ID));
                        if(currentId != id && cursor.getInt(cursor.getColumnIndex(IS_ENABLE)) != 0){ //禁用无效
                            int planTime = cursor.getInt(cursor.getColumnIndex(PLAN_TIME));
                            String currentTime = timFormat.format(new Date(planTime * 1000L));
                            // Zero-padded HH:mm strings sort like clock times. If start < end, a
                            // slot conflicts only when it lies strictly between them. Otherwise
                            // the window crosses midnight, and a slot after start or before end
                            // conflicts. With 23:20–00:20, slots at 23:45 and 00:05 conflict, but
                            // a slot at exactly 23:20 does not, because both bounds are exclusive.
                            boolean inWindow = timeStart.compareTo(timeEnd) < 0
                                    ? currentTime.compareTo(timeStart) > 0 && currentTime.compareTo(timeEnd) < 0
                                    : currentTime.compareTo(timeStart) > 0 || currentTime.compareTo(timeEnd) < 0;
                            if(inWindow){ //时间无效
                                isValid = false;
                                break;
                            }
                        }

                    } while (cursor.moveToNext());
                }
            } catch (Exception e) {
                logThrowable(e);
            } finally {
                dingBoxDB.closeCursor(cursor);
                dingBoxDB.closeDataBase();
            }
        }
        return isValid;
    }

    /**
     * 查找可用的时间
     * @return 可用的时间段
     */
    public int getNewMaxTime(){
        // Stays 0 if the query or a parse throws.
        int result = 0;
        SimpleDateFormat timFormat = new SimpleDateFormat("HH:mm");
        synchronized (DingBoxDB.class) {
            Cursor cursor = null;
            try {
                SQLiteDatabase db = dingBoxDB.openDatabase();
                cursor = db.query(TABLE_NAME, null, USER_ID + " = ? ", new String[] {
                        UserInfoUtil.getId()
                }, null, null, null);

                if (cursor.getCount() > 0 && cursor.moveToFirst()) {
                    // Running maximum of enabled slot times, seeded with "00:00". If every slot is
                    // disabled, the result is 01:00.
                    String currentTime = "00:00";
                    do {
                        if(cursor.getInt(cursor.getColumnIndex(IS_ENABLE)) != 0){ //禁用无效
                            int planTime = cursor.getInt(cursor.getColumnIndex(PLAN_TIME));
                            String timeFinal = timFormat.format(new Date(planTime * 1000L));
                            if(timeFinal.compareTo("23:00") > 0){ // 23 点之后的, 换算到 8 点
                                // Parsing "08:00" with no date gives 08:00 on the epoch day in the
                                // local zone, so the returned seconds format back to "08:00" with
                                // this pattern. Returning here still runs finally, which closes
                                // the cursor and database.
                                return (int)(timFormat.parse("08:00").getTime() / 1000L);
                            }
                            if(timeFinal.compareTo(currentTime) > 0){
                                currentTime = timeFinal;
                            }
                        }
                    } while (cursor.moveToNext());
                    // Adds one hour to the latest enabled slot: a latest slot of 21:30 gives the
                    // seconds for 22:30. A latest slot of exactly "23:00" passes the strict check
                    // above and gives 24:00, which formats as "00:00".
                    result = (int)(timFormat.parse(currentTime).getTime() / 1000L + 3600L); //1小时后
                }else {
                    // The user has no rows, so the suggestion is 08:00.
                    result = (int)(timFormat.parse("08:00").getTime() / 1000L);
                }
            } catch (Exception e) {
                logThrowable(e);
            } finally {
                dingBoxDB.closeCursor(cursor);
                dingBoxDB.closeDataBase();
            }
        }
        return result;
    }

    /**
     * Returns this reminder's slots in cursor order, with no user filter. Only planTime, isEnabled
     * and loopTime are filled in. An empty list means either no rows or a failed query.
     */
    public ArrayList<ReminderNet.PlanTime> getPlanTimesById(int id) {
        ArrayList<ReminderNet.PlanTime> planTimes = new ArrayList<>();
        synchronized (DingBoxDB.class) {
            Cursor cursor = null;
            try {
                SQLiteDatabase db = dingBoxDB.openDatabase();
                cursor = db.query(TABLE_NAME, null, REMINDER_ID + " = ? ", new String[] {
                        String.valueOf(id)
                }, null, null, null);

                if (cursor.getCount() > 0 && cursor.moveToFirst()) {
                    do {
                        ReminderNet.PlanTime planTime = new ReminderNet.PlanTime();
                        planTime.planTime = cursor.getInt(cursor.getColumnIndex(PLAN_TIME));
                        planTime.isEnabled = cursor.getInt(cursor.getColumnIndex(IS_ENABLE));
                        planTime.loopTime = cursor.getInt(cursor.getColumnIndex(LOOP_TIME));
                        planTimes.add(planTime);
                    } while (cursor.moveToNext());
                }
            } catch (Exception e) {
                logThrowable(e);
            } finally {
                dingBoxDB.closeCursor(cursor);
                dingBoxDB.closeDataBase();
            }
        }

        return planTimes;
    }

    /**
     * Every exception caught in this class ends here, and callers only see the default results.
     */
    public void logThrowable(Throwable e) {
        Log.e(TAG, "reminder plan time database operation failed", e);
    }
}
