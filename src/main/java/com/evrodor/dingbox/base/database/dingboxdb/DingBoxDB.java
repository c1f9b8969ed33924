/*
 * Keeps one SQLite database that the table controllers share. A lazily created singleton wraps an
 * SQLiteOpenHelper, and its create and upgrade callbacks build every table from the controllers'
 * CREATE statements. Callers get the writable handle from openDatabase, do their work and then
 * call closeDataBase. closeDataBase ends any open transaction before it closes, so a controller's
 * begin and mark-successful steps are committed or rolled back there.
 */
package com.evrodor.dingbox.base.database.dingboxdb;

import android.app.Application;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

class DingBoxDB {

    public static final String DB_NAME = "DingBoxDB";

    /**
     * Raising this number makes onUpgrade run on existing installs, which drops and rebuilds the
     * tables, so all stored rows are lost.
     */
    public static final int VERSION = 12;

    private static DingBoxDB instance;

    /**
     * Cached handle; openDatabase opens it again after closeDataBase has closed it.
     */
    private SQLiteDatabase db;

    private DatabaseHelper mDataBaseHelper;

    private DingBoxDB(Context context) {
        mDataBaseHelper = new DatabaseHelper(context);
    }

    private class DatabaseHelper extends SQLiteOpenHelper {

        public DatabaseHelper(Context context) {
            super(context, DB_NAME, null, VERSION);
        }

        @Override
        public void onCreate(SQLiteDatabase db) {
            createTab(db);
        }

        @Override
        public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
            // 升级时删除旧表并重建
            deleteDB(db);
            createTab(db);
        }
    }

    /**
     * Runs each controller's CREATE TABLE statement in turn; any failure throws out of onCreate or
     * onUpgrade.
     */
    private void createTab(SQLiteDatabase db) {
        db.execSQL(UserInfoDBController.getCreateTableSqlOrder());
        db.execSQL(BoxDBController.getCreateTableSqlOrder());
        db.execSQL(DeviceInfoDBController.getCreateTableSqlOrder());
        db.execSQL(RecordDBController.getCreateTableSqlOrder());
        db.execSQL(PlanDBController.getCreateTableSqlOrder());
        // 提醒
        db.execSQL(ReminderInfoController.getCreateTableSqlOrder());
        db.execSQL(ReminderPlanTimeDBController.getCreateTableSqlOrder());
        db.execSQL(ReminderMedicineDBController.getCreateTableSqlOrder());
    }

    /**
     * IF EXISTS makes a drop do nothing for a table that was never created.
     */
    private void deleteDB(SQLiteDatabase db) {
        db.execSQL("DROP TABLE IF EXISTS tab_dingbox");
        db.execSQL("DROP TABLE IF EXISTS tab_plan");
        db.execSQL("DROP TABLE IF EXISTS tab_record");
        db.execSQL("DROP TABLE IF EXISTS tab_deviceinfo");
        db.execSQL("DROP TABLE IF EXISTS tab_user_info");
        db.execSQL("DROP TABLE IF EXISTS tab_medicine");
        db.execSQL("DROP TABLE IF EXISTS tab_reminder_info");
        db.execSQL("DROP TABLE IF EXISTS tab_times");
    }

    /**
     * Keeps the application context rather than an Activity's, so the singleton held in a static
     * field keeps no screen alive.
     */
    public static DingBoxDB getInstance(Context context) {
        if (instance == null) {
            if (context instanceof Application) {
                instance = new DingBoxDB(context);
            } else {
                instance = new DingBoxDB(context.getApplicationContext());
            }
        }
        return instance;
    }

    public SQLiteDatabase openDatabase() {
        // getWritableDatabase runs onCreate or onUpgrade first when the file is new or its version
        // is older.
        if (db == null || !db.isOpen()) {
            db = mDataBaseHelper.getWritableDatabase();
        }
        return db;
    }

    public void closeCursor(Cursor cursor) {
        if (cursor != null && !cursor.isClosed()) {
            cursor.close();
        }
    }

    public void closeDataBase() {
        if (db != null) {
            try {
                if (db.isOpen()) {
                    // endTransaction commits if the caller called setTransactionSuccessful and
                    // rolls back otherwise, so insertPlan and delAll depend on this step to finish
                    // their transactions.
                    if (db.inTransaction()) {
                        db.endTransaction();
                    }
                }
                db.close();
            } catch (Throwable e) {
            }
        }
    }

}
