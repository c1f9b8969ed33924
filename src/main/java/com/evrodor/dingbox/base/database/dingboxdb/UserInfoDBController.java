/*
 * Keeps a profile row per user id in tab_user_info, together with the sync timestamps for
 * reminders and settings and an add-record time. Reads select rows by the current id from
 * UserInfoUtil and map the first match; writes either insert a full row or update chosen columns.
 * The timestamp and add-record setters issue only UPDATEs, which match nothing without a row, so
 * each one first creates a default row through insertPersonInfo when getCachedPersonInfo finds
 * none. All database work runs under the DingBoxDB.class lock with the database closed in finally.
 * Failures go to logThrowable, and callers receive null or 0.
 */
package com.evrodor.dingbox.base.database.dingboxdb;

import android.app.Application;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.support.annotation.NonNull;

import com.evrodor.dingbox.base.database.bean.PersonInfo;
import com.evrodor.dingbox.util.dingbox.UserInfoUtil;

public class UserInfoDBController {
    /**
     * These names are shared by the CREATE statement, the ContentValues keys and the selections,
     * so a change here alters the stored schema.
     */
    public static final String TABLE_NAME     = "tab_user_info";
    public static final String USER_ID        = "user_id";
    public static final String PROFILE_NAME   = "profileName";
    public static final String SEX            = "sex";
    public static final String PROVINCE       = "province";
    public static final String CITY           = "city";
    public static final String BIRTHDAY       = "birthday";
    public static final String MOBILE_NUM     = "mobileNum";
    public static final String REMINDER_SERVER_TIME     = "mreminderUpdatedTimeServer";
    public static final String REMINDER_BOX_TIME     = "mreminderUpdatedTimeBox";
    public static final String SETTING_SERVER_TIME     = "settingUpdatedTimeServer";
    public static final String SETTING_BOX_TIME     = "settingUpdatedTimeBox";
    public static final String QUIET_MODE     = "quietMode";
    public static final String TIME_FORMAT    = "timeFormat";
    public static final String ADD_RECORD_TIME    = "addRecordTime";
    /**
     * Sentinel for cacheTime, meaning "leave this column unchanged".
     */
    public static final int TIME_DEFAULT = -1;

    private static UserInfoDBController instance;
    private DingBoxDB dingBoxDB;

    /**
     * Builds the single instance lazily on the first call; later contexts are ignored. A
     * non-Application context is replaced by its application context before it reaches
     * DingBoxDB.getInstance.
     */
    public static UserInfoDBController getInstance(Context context) {
        if (instance == null) {
            if (context instanceof Application) {
                instance = new UserInfoDBController(context);
            }else{
                instance = new UserInfoDBController(context.getApplicationContext());
            }
        }

        return instance;
    }

    private UserInfoDBController(Context context) {
        dingBoxDB = DingBoxDB.getInstance(context);
    }

    /**
     * The table has no primary key or unique constraint, so the only thing keeping one row per
     * user is insertPersonInfo checking for an existing row first.
     */
    public static String getCreateTableSqlOrder() {
        StringBuilder sb = new StringBuilder();
        sb.append("create table ");
        sb.append(TABLE_NAME);
        sb.append("(");
        sb.append(USER_ID);
        sb.append(" integer,");
        sb.append(PROFILE_NAME);
        sb.append(" text,");
        sb.append(SEX);
        sb.append(" integer,");
        sb.append(PROVINCE);
        sb.append(" text,");
        sb.append(CITY);
        sb.append(" text,");
        sb.append(BIRTHDAY);
        sb.append(" text,");
        sb.append(MOBILE_NUM);
        sb.append(" text,");
        sb.append(QUIET_MODE);
        sb.append(" integer,");
        sb.append(TIME_FORMAT);
        sb.append(" integer,");
        sb.append(REMINDER_SERVER_TIME);
        sb.append(" integer,");
        sb.append(REMINDER_BOX_TIME);
        sb.append(" integer,");
        sb.append(SETTING_SERVER_TIME);
        sb.append(" integer,");
        sb.append(SETTING_BOX_TIME);
        sb.append(" integer,");
        sb.append(ADD_RECORD_TIME);
        sb.append(" integer)");
        return sb.toString();
    }

    /**
     * Inserts a full profile row for the current user when none exists. Otherwise it updates only
     * the eight profile fields, leaving the four timestamps and the add-record time as stored. A
     * null info does nothing.
     */
    public void insertPersonInfo(PersonInfo info) {
        if(info == null){
            return;
        }
        // This lookup and the write below run under one lock, as one step.
        synchronized (DingBoxDB.class) {
        // Java monitors are re-entrant, so the inner synchronized blocks and the lock inside
        // getCachedPersonInfo are taken at once by the thread already holding the outer lock. A
        // failed lookup also returns null, which leads to the insert branch.
        if(getCachedPersonInfo() == null){
            synchronized (DingBoxDB.class) {
                try {
                    SQLiteDatabase db = dingBoxDB.openDatabase();
                    ContentValues contentValues = getContentValues(info);
                    db.insert(TABLE_NAME, null, contentValues);
                } catch (Exception e) {
                    logThrowable(e);
                } finally {
                    dingBoxDB.closeDataBase();
                }
            }

        }else {
            synchronized (DingBoxDB.class) {
                try {
                    SQLiteDatabase db = dingBoxDB.openDatabase();
                    ContentValues contentValues = new ContentValues();
                    contentValues.put(PROFILE_NAME, info.getProfileName());
                    contentValues.put(SEX, info.getSex());
                    contentValues.put(PROVINCE, info.getProvince());
                    contentValues.put(CITY, info.getCity());
                    contentValues.put(BIRTHDAY, info.getBirthday());
                    contentValues.put(MOBILE_NUM, info.getMobileNum());
                    contentValues.put(QUIET_MODE, info.getQuietMode());
                    contentValues.put(TIME_FORMAT, info.getTimeFormat());
                    // Updates by the current user id; the user_id column itself is not rewritten.
                    db.update(TABLE_NAME, contentValues, USER_ID + " =?", new String[] {
                            UserInfoUtil.getId()
                    });
                } catch (Exception e) {
                    logThrowable(e);
                } finally {
                    dingBoxDB.closeCursor(null);
                    dingBoxDB.closeDataBase();
                }
            }
        }
        }
    }

    @NonNull
    private ContentValues getContentValues(PersonInfo info) {
        ContentValues contentValues = new ContentValues();
        contentValues.put(USER_ID, UserInfoUtil.getId());
        contentValues.put(PROFILE_NAME, info.getProfileName());
        contentValues.put(SEX, info.getSex());
        contentValues.put(PROVINCE, info.getProvince());
        contentValues.put(CITY, info.getCity());
        contentValues.put(BIRTHDAY, info.getBirthday());
        contentValues.put(MOBILE_NUM, info.getMobileNum());
        contentValues.put(QUIET_MODE, info.getQuietMode());
        contentValues.put(TIME_FORMAT, info.getTimeFormat());
        return contentValues;
    }

    /**
     * Maps the first row for the current user to a PersonInfo, including the four sync timestamps
     * but not the add-record time. Returns null both when no row exists and when the query fails,
     * and the setters below treat either case as "no row yet".
     */
    public PersonInfo getCachedPersonInfo() {
        PersonInfo info = null;
        synchronized (DingBoxDB.class) {
            Cursor cursor = null;
            try {
                SQLiteDatabase db = dingBoxDB.openDatabase();
                cursor = db.query(TABLE_NAME, null, USER_ID + " =?", new String[] {
                        UserInfoUtil.getId()
                }, null, null, null);

                if (cursor.getCount() > 0 && cursor.moveToFirst()) {
                    info = new PersonInfo();
                    info.setProfileName(cursor.getString(cursor.getColumnIndex(PROFILE_NAME)));
                    info.setBirthday(cursor.getString(cursor.getColumnIndex(BIRTHDAY)));
                    info.setCity(cursor.getString(cursor.getColumnIndex(CITY)));
                    info.setMobileNum(cursor.getString(cursor.getColumnIndex(MOBILE_NUM)));
                    info.setProvince(cursor.getString(cursor.getColumnIndex(PROVINCE)));
                    info.setQuietMode(cursor.getInt(cursor.getColumnIndex(QUIET_MODE)));
                    info.setTimeFormat(cursor.getInt(cursor.getColumnIndex(TIME_FORMAT)));
                    info.setSex(cursor.getInt(cursor.getColumnIndex(SEX)));
                    info.setReminderServerTime(cursor.getInt(cursor.getColumnIndex(REMINDER_SERVER_TIME)));
                    info.setReminderBoxTime(cursor.getInt(cursor.getColumnIndex(REMINDER_BOX_TIME)));
                    info.setSettingServerTime(cursor.getInt(cursor.getColumnIndex(SETTING_SERVER_TIME)));
                    info.setSettingBoxTime(cursor.getInt(cursor.getColumnIndex(SETTING_BOX_TIME)));
                }

            } catch (Exception e) {
                logThrowable(e);
            } finally {
                dingBoxDB.closeCursor(cursor);
                dingBoxDB.closeDataBase();
                // 在 finally 中返回, 任何错误都不向外抛出
                return info;
            }
        }
    }

    /**
     * Ensures a row exists, then updates only the add-record column. The check and the default
     * insert each take the lock on their own, before this method takes it for the update.
     */
    public void cacheAddRecordTime(int time) {
        if(getCachedPersonInfo() == null){
            insertPersonInfo(PersonInfo.createDefault());
        }
        synchronized (DingBoxDB.class) {
            try {
                SQLiteDatabase db = dingBoxDB.openDatabase();
                ContentValues contentValues = new ContentValues();
                contentValues.put(ADD_RECORD_TIME, time);
                db.update(TABLE_NAME, contentValues, USER_ID + " =?", new String[] {
                        UserInfoUtil.getId()
                });
            } catch (Exception e) {
                logThrowable(e);
            } finally {
                dingBoxDB.closeCursor(null);
                dingBoxDB.closeDataBase();
            }
        }
    }

    /**
     * Returns 0 when the user has no row or the query fails.
     */
    public int getAddRecordTime(){
        synchronized (DingBoxDB.class) {
            Cursor cursor = null;
            int time = 0;
            try {
                SQLiteDatabase db = dingBoxDB.openDatabase();
                cursor = db.query(TABLE_NAME, null, USER_ID + " =?", new String[] {
                        UserInfoUtil.getId()
                }, null, null, null);

                if (cursor.getCount() > 0 && cursor.moveToFirst()) {
                    time = cursor.getInt(cursor.getColumnIndex(ADD_RECORD_TIME));
                }

            } catch (Exception e) {
                logThrowable(e);
            } finally {
                dingBoxDB.closeCursor(cursor);
                dingBoxDB.closeDataBase();
                // 在 finally 中返回, 任何错误都不向外抛出
                return time;
            }
        }
    }

    /**
     * 保存用药提醒的更新时间
     */
    public void cacheReminderListUpdateTime(int time) {
        // Same create-then-update order as cacheAddRecordTime; only the reminder server time
        // changes, and the box-side reminder time is left alone.
        if(getCachedPersonInfo() == null){
            insertPersonInfo(PersonInfo.createDefault());
        }
        synchronized (DingBoxDB.class) {
            try {
                SQLiteDatabase db = dingBoxDB.openDatabase();
                ContentValues contentValues = new ContentValues();
                contentValues.put(REMINDER_SERVER_TIME, time);
                db.update(TABLE_NAME, contentValues, USER_ID + " =?", new String[] {
                        UserInfoUtil.getId()
                });
            } catch (Exception e) {
                logThrowable(e);
            } finally {
                dingBoxDB.closeCursor(null);
                dingBoxDB.closeDataBase();
            }
        }
    }

    /**
     * 获取用药提醒的上次更新的时间
     */
    public int getReminderListUpdateTime() {
        // Reads the value that cacheReminderListUpdateTime or cacheTime last stored as the
        // reminder server time. Returns 0 when there is no row or the query fails.
        synchronized (DingBoxDB.class) {
            Cursor cursor = null;
            int time = 0;
            try {
                SQLiteDatabase db = dingBoxDB.openDatabase();
                cursor = db.query(TABLE_NAME, null, USER_ID + " =?", new String[] {
                        UserInfoUtil.getId()
                }, null, null, null);

                if (cursor.getCount() > 0 && cursor.moveToFirst()) {
                    time = cursor.getInt(cursor.getColumnIndex(REMINDER_SERVER_TIME));
                }

            } catch (Exception e) {
                logThrowable(e);
            } finally {
                dingBoxDB.closeCursor(cursor);
                dingBoxDB.closeDataBase();
                // 在 finally 中返回, 任何错误都不向外抛出
                return time;
            }
        }
    }

    /**
     * @param newReminderTime 用药提醒更新对比时间
     * @param boxReminderTime 用药提醒更新对比时间
     * @param newSettingTime 设置更新对比时间
     * @param boxSettingTime 设置更新对比时间
     *
     */
    public void cacheTime(int newReminderTime, int boxReminderTime, int newSettingTime, int boxSettingTime) {
        if (getCachedPersonInfo() == null) {
            insertPersonInfo(PersonInfo.createDefault());
        }
        synchronized (DingBoxDB.class) {
            try {
                SQLiteDatabase db = dingBoxDB.openDatabase();
                // Only arguments that differ from TIME_DEFAULT are written. For example,
                // cacheTime(100, -1, -1, 200) sets the reminder server time to 100 and the setting
                // box time to 200, and leaves the other two as stored. If all four are -1 the
                // values are empty; Android's update throws on empty values, and the catch below
                // takes that exception.
                ContentValues contentValues = new ContentValues();
                if (newReminderTime != TIME_DEFAULT) {
                    contentValues.put(REMINDER_SERVER_TIME, newReminderTime);
                }
                if (boxReminderTime != TIME_DEFAULT) {
                    contentValues.put(REMINDER_BOX_TIME, boxReminderTime);
                }
                if (newSettingTime != TIME_DEFAULT) {
                    contentValues.put(SETTING_SERVER_TIME, newSettingTime);
                }
                if (boxSettingTime != TIME_DEFAULT) {
                    contentValues.put(SETTING_BOX_TIME, boxSettingTime);
                }
                db.update(TABLE_NAME, contentValues, USER_ID + " =?", new String[] {
                        UserInfoUtil.getId()
                });
            } catch (Exception e) {
                logThrowable(e);
            } finally {
                dingBoxDB.closeCursor(null);
                dingBoxDB.closeDataBase();
            }
        }
    }

    /**
     * Discards the exception, so failures in this class show only as the null or 0 defaults that
     * the methods return.
     */
    public void logThrowable(Throwable e) {

    }
}
