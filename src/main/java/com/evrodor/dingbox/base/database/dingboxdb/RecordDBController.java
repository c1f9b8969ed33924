/*
 * Stores and reads box open/close history in tab_record, one row per event with an open time, a
 * type and the box's hardware id. A single instance, made through getInstance, holds the shared
 * DingBoxDB helper. Every data method takes the DingBoxDB.class lock, opens the database, runs one
 * query or write and closes it again in finally, so concurrent calls run one after another. Write
 * methods report failure through return values (ROW_EMPTY or null) instead of throwing, and the
 * reader returns an empty list. getCreateTableSqlOrder supplies the schema text to whatever
 * creates the database.
 */
package com.evrodor.dingbox.base.database.dingboxdb;

import android.app.Application;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.evrodor.dingbox.base.database.bean.ReminderRecord;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

/**
 * 历史记录表,用于记录下盖 合盖
 */
public class RecordDBController {

    private static RecordDBController instance;

    private DingBoxDB dingBoxDB;
    /**
     * Returned by insertRecord, delDataByHwid and delAll when an exception is caught. -1 matches
     * what SQLiteDatabase.insert returns on failure, and a delete count is never negative, so it
     * can't be mistaken for a result.
     */
    public static final int ROW_EMPTY = -1;
    public static final String TABLE_RECORD = "tab_record";

    public static final String OPEN_TIME = "openTime";
    public static final String TYPE = "type";
    public static final String HWID = "hwid";

    private RecordDBController(Context context) {
        this.dingBoxDB = DingBoxDB.getInstance(context);
    }

    public String getTabName() {
        return TABLE_RECORD;
    }

    /**
     * Builds "create table tab_record(openTime integer,type integer,hwid text)". The table has no
     * primary key, so identical rows can coexist.
     */
    public static final String getCreateTableSqlOrder() {
        StringBuffer sqlBf = new StringBuffer();
        sqlBf
                .append("create table ")
                .append(TABLE_RECORD)
                .append("(")
                .append(OPEN_TIME).append(" integer,")
                .append(TYPE).append(" integer,")
                .append(HWID).append(" text")
                .append(")");
        return sqlBf.toString();
    }

    /**
     * Creates the one shared instance lazily, and only the first call's context is used. That
     * context is reduced to the application context so the singleton does not keep an Activity
     * alive.
     */
    public static RecordDBController getInstance(Context context) {
        if (null == instance) {
            if (context instanceof Application) {
                instance = new RecordDBController(context);
            } else {
                instance = new RecordDBController(context.getApplicationContext());
            }
        }
        return instance;
    }

    public void logThrowable(Throwable t) {
    }
    /**
     * 手动将"2014-07-02"这样的日期转化成所对应的毫秒数
     */
    public static String getTime(String user_time) {
        // Parses in the device's default time zone, so "2014-07-02" gives the millisecond count of
        // local midnight on that date, as a decimal string. An unparseable input prints its stack
        // trace and yields null.
        String re_time = null;
        SimpleDateFormat sdf;
        sdf = new SimpleDateFormat("yyyy-MM-dd");
        Date d;
        try {
            d = sdf.parse(user_time);
            long l = d.getTime();
            re_time = String.valueOf(l);
        } catch (ParseException e) {
            e.printStackTrace();
        }
        return re_time;
    }

    public long insertRecord(ReminderRecord record,String boxMac) {

        // Locks on the class that the other table controllers also lock, so this open/insert/close
        // cycle can't interleave with theirs.
        synchronized (DingBoxDB.class) {
        try {
            SQLiteDatabase db = dingBoxDB.openDatabase();
            ContentValues values = new ContentValues();
            values.put(OPEN_TIME, record.getOpenTime());
            values.put(TYPE,record.getType());
            values.put(HWID,boxMac);
            // Returns the new row id. The finally block still closes the database after this value
            // is computed.
            return db.insert(getTabName(), null, values);
        } catch (Exception e) {
            logThrowable(e);
        } finally {
            dingBoxDB.closeDataBase();
        }
        return ROW_EMPTY;
    }}

    public long[] insertRecords(List<ReminderRecord> records, String boxMac) {

        synchronized (DingBoxDB.class) {
        try {
            SQLiteDatabase db = dingBoxDB.openDatabase();
            // All inserts share one transaction, so the batch is committed together once
            // setTransactionSuccessful is reached.
            db.beginTransaction();
            int len = records.size();
            // results[i] holds the row id for records.get(i), so the array lines up with the input
            // list. An empty list yields an empty array.
            long[] results = new long[len];
            for (int i = 0; i < len; i++) {
                ReminderRecord record = records.get(i);
                ContentValues values = new ContentValues();
                values.put(OPEN_TIME, record.getOpenTime());
                values.put(TYPE,record.getType());
                values.put(HWID,boxMac);
                results[i] = db.insert(getTabName(), null, values);
            }
            db.setTransactionSuccessful();
            return results;
        } catch (Exception e) {
            logThrowable(e);
        } finally {
            dingBoxDB.closeDataBase();
        }
        // A null result, rather than an empty array, signals that the batch failed.
        return null;
    }}

    public List<ReminderRecord> getRecordsByMac(String boxMac){

        synchronized (DingBoxDB.class) {
        List<ReminderRecord> records = new ArrayList<>();

        Cursor cursor = null;
        try {
            SQLiteDatabase db = dingBoxDB.openDatabase();
            // Selects every column of the rows whose hwid equals boxMac. The hwid itself is not
            // copied back into the records.
            cursor = db.query(getTabName(), null, HWID + " = ? ",
                    new String[]{boxMac}, null, null, null);

            if (cursor != null && cursor.getCount() > 0) {
                while (cursor.moveToNext()) {
                    ReminderRecord record = new ReminderRecord();
                    record.setOpenTime(cursor.getInt(cursor.getColumnIndex(OPEN_TIME)));
                    record.setType(cursor.getInt(cursor.getColumnIndex(TYPE)));
                    records.add(record);
                }
            }
        } catch (Throwable e) {
            logThrowable(e);
        } finally {
            dingBoxDB.closeCursor(cursor);
            dingBoxDB.closeDataBase();
        }

        // The list is empty both when no rows match and when the query throws, and callers can't
        // tell these apart.
        return records;
    }}

    public int delDataByHwid(String hwid) {

        synchronized (DingBoxDB.class) {
        try {
            SQLiteDatabase db = dingBoxDB.openDatabase();
            // Returns the number of rows removed, which is 0 if the box has none.
            return db.delete(getTabName(),HWID + " = ? ", new String[]{hwid});
        } catch (Exception e) {
            logThrowable(e);
        } finally {
            dingBoxDB.closeDataBase();
        }
        return ROW_EMPTY;
    }}

    /**
     * 删除全部的历史记录
     */
    public int delAll() {

        synchronized (DingBoxDB.class) {
        try {
            SQLiteDatabase db = dingBoxDB.openDatabase();
            // A null where clause removes every row, whatever its hwid.
            return db.delete(getTabName(),null, null);
        } catch (Exception e) {
            logThrowable(e);
        } finally {
            dingBoxDB.closeDataBase();
        }
        return ROW_EMPTY;
    }}
}
