/*
 * Stores the medicines attached to each reminder in tab_medicine, one row per medicine, each
 * carrying the reminder id and the current user's id. It follows the same pattern as the other
 * controllers: a lazily created singleton wrapping DingBoxDB. Each method locks DingBoxDB.class,
 * opens the database and closes it in finally. insertMedicines replaces a reminder's medicines as
 * a whole set, and reads rebuild MedicineBeanForAll objects for one reminder id. Deletes work per
 * user, per list of reminder ids or per single id, and exceptions are logged rather than thrown.
 */
package com.evrodor.dingbox.base.database.dingboxdb;

import android.app.Application;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.util.Log;

import com.evrodor.dingbox.dingbox.reminder.bean.MedicineBeanForAll;
import com.evrodor.dingbox.util.dingbox.UserInfoUtil;

import java.util.ArrayList;
import java.util.List;

/**
 * 本地的药品信息的集合
 */

public class ReminderMedicineDBController {


    /**
     * 常标识
     */
    public static final int ROW_EMPTY = -1;
    public static final String TABLE_NAME = "tab_medicine";

    /**
     * Links each row back to its reminder. A reminder owns zero or more medicine rows, so values
     * repeat in this column.
     */
    public static final String REMINDER_ID = "mreminderId";
    public static final String USER_ID = "user_id";

    public static final String MEDICINE_ID = "medicineId";
    public static final String MEDICINE_NAME = "medicineName";
    public static final String DOSAGE_TYPE = "medicineDosageType";
    public static final String SOURCE_TYPE = "sourceType";
    public static final String VENDER_NAME = "venderName";
    public static final String DOSE_PERTIME = "dosePerTime";
    public static final String MDCT_DAYS = "mdctDays";

    private DingBoxDB dingBoxDB;

    private static ReminderMedicineDBController instance;


    private ReminderMedicineDBController(Context context) {
        this.dingBoxDB = DingBoxDB.getInstance(context);
    }

    /**
     * 函数说明:获取创建表:提醒的药品信息.
     */
    public static String getCreateTableSqlOrder() {
        StringBuffer sqlBf = new StringBuffer();
        // Builds the tab_medicine schema, where dosePerTime is stored as text and the other
        // numeric fields as integers. There is no key, so avoiding repeated rows relies on
        // deleting before each insert.
        sqlBf.append("create table")
                .append(" ")
                .append(TABLE_NAME)
                .append("(")

                .append(REMINDER_ID).append(" ").append("integer").append(",")
                .append(MEDICINE_ID).append(" ").append("integer").append(",")
                .append(USER_ID).append(" ").append("integer").append(",")
                .append(MEDICINE_NAME).append(" ").append("text").append(",")
                .append(DOSAGE_TYPE).append(" ").append("integer").append(",")
                .append(SOURCE_TYPE).append(" ").append("integer").append(",")
                .append(VENDER_NAME).append(" ").append("text").append(",")
                .append(DOSE_PERTIME).append(" ").append("text").append(",")
                .append(MDCT_DAYS).append(" ").append("integer")


                .append(")");

        return sqlBf.toString();
    }

    /**
     * 函数说明:创建单例,使用ApplicationContext.
     */
    public static ReminderMedicineDBController getInstance(Context context) {
        // Only the first call's context is used, reduced to the application context.
        if (null == instance) {
            if (context instanceof Application) {
                instance = new ReminderMedicineDBController(context);
            } else {
                instance = new ReminderMedicineDBController(context.getApplicationContext());
            }
        }
        return instance;
    }

    public void logThrowable(Throwable t) {
        // Logs with the stack trace. Callers see no exception and get an empty or unchanged
        // result.
        Log.e("ReminderMedicineDB", "reminder medicine database operation failed", t);
    }


    /**
     * 函数说明：插入提醒的药品信息.
     */
    public void insertMedicines(List<MedicineBeanForAll> mMedicines,int reminderId) {
        // A null or empty input returns before the delete, so the reminder's existing medicines
        // are kept, not cleared.
        if (mMedicines == null || mMedicines.isEmpty()) {
            return;
        }
        //在插入新数据之前首先删除同reminderId的药品数据
        delMedicinesById(reminderId);
        // The old rows for reminderId were removed in a separate locked cycle just above. The new
        // rows are then written in one transaction.
        synchronized (DingBoxDB.class) {
            try {
                SQLiteDatabase dbWr = dingBoxDB.openDatabase();
                dbWr.beginTransaction();

                for (MedicineBeanForAll medicine : mMedicines) {
                    ContentValues values=new ContentValues ();
                    // Every row gets the caller's reminderId rather than an id from the medicine
                    // bean, and the user id is read at insert time.
                    values.put(REMINDER_ID, reminderId);
                    values.put(MEDICINE_ID, medicine.getMedicineId());
                    values.put(MEDICINE_NAME, medicine.getMedicineName());
                    values.put(DOSAGE_TYPE, medicine.getMedicineDosageType());
                    values.put(SOURCE_TYPE, medicine.getSourceType());
                    values.put(VENDER_NAME, medicine.getVenderName());
                    values.put(DOSE_PERTIME, medicine.getDosePerTime());
                    values.put(MDCT_DAYS, medicine.getMdctDays());
                    values.put(USER_ID, UserInfoUtil.getId());
                    dbWr.insert(TABLE_NAME, null, values);
                }
                // Marks the batch for commit only after every insert has run. An exception before
                // this line skips it.
                dbWr.setTransactionSuccessful();
            } catch (Exception e) {
                logThrowable(e);
            } finally {
                dingBoxDB.closeDataBase();

            }
        }
    }

    /**
     * 函数说明：查询提醒的药品信息.
     */
    public  ArrayList<MedicineBeanForAll> getMedicinesById(int id) {
        synchronized (DingBoxDB.class) {
            Cursor cursor = null;
            // Created before the query, so the method returns an empty list, never null, when
            // nothing matches or the query fails.
            ArrayList<MedicineBeanForAll> mMedicines = new ArrayList<>();
            try {
                SQLiteDatabase dbWr = dingBoxDB.openDatabase();
                cursor = dbWr.query(TABLE_NAME, null, REMINDER_ID + " = ? ",
                        new String[]{String.valueOf(id)}, null, null, null);
                if (cursor != null && cursor.getCount() > 0 && cursor.moveToFirst()) {
                    do{
                        // A new bean is built for each row, and rows keep cursor order.
                        MedicineBeanForAll Medicine = new MedicineBeanForAll();
                        Medicine.setMedicineId(cursor.getInt(cursor.getColumnIndex(MEDICINE_ID)));
                        Medicine.setMedicineName(cursor.getString(cursor.getColumnIndex(MEDICINE_NAME)));
                        Medicine.setMedicineDosageType(cursor.getInt(cursor.getColumnIndex(DOSAGE_TYPE)));
                        Medicine.setSourceType(cursor.getInt(cursor.getColumnIndex(SOURCE_TYPE)));
                        Medicine.setVenderName(cursor.getString(cursor.getColumnIndex(VENDER_NAME)));
                        Medicine.setDosePerTime(cursor.getString(cursor.getColumnIndex(DOSE_PERTIME)));
                        Medicine.setMdctDays(cursor.getInt(cursor.getColumnIndex(MDCT_DAYS)));
                        mMedicines.add(Medicine);
                    }while(cursor.moveToNext());
                }
            } catch (Exception e) {
                logThrowable(e);
            } finally {
                dingBoxDB.closeCursor(cursor);
                dingBoxDB.closeDataBase();
            }
            return mMedicines;
        }
    }


    public void delMedicines() {
        synchronized (DingBoxDB.class) {
            try {
                SQLiteDatabase dbWr = dingBoxDB.openDatabase();
                // Clears the current user's medicines only.
                dbWr.delete(TABLE_NAME, USER_ID + " = ? ", new String[]{UserInfoUtil.getId()});
            } catch (Exception e) {
                logThrowable(e);
            } finally {
                dingBoxDB.closeDataBase();
            }
        }
    }

    public void delMedicines(List<Integer> ids) {
        // A null or empty id list does nothing and never opens the database.
        if (ids == null || ids.isEmpty()) {
            return;
        }

        synchronized (DingBoxDB.class) {
            try {
                SQLiteDatabase dbWr = dingBoxDB.openDatabase();
                // All per-id deletes share one transaction. For ids [3, 7], two delete statements
                // run, each removing every medicine of that reminder.
                dbWr.beginTransaction();
                for (int id : ids) {
                    dbWr.delete(TABLE_NAME, REMINDER_ID + " = ? ", new String[]{String.valueOf(id)});
                }
                dbWr.setTransactionSuccessful();
            } catch (Exception e) {
                logThrowable(e);
            } finally {
                dingBoxDB.closeDataBase();
            }
        }
    }

    public void delMedicinesById(int removerId) {
        synchronized (DingBoxDB.class) {
            try {
                SQLiteDatabase dbWr = dingBoxDB.openDatabase();
                // Removes all medicine rows of one reminder, whatever user stored them.
                dbWr.delete(TABLE_NAME, REMINDER_ID + "= ? ", new String[]{removerId + ""});
            } catch (Exception e) {
                logThrowable(e);
            } finally {
                dingBoxDB.closeDataBase();
            }
        }
    }
}
