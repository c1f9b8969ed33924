/*
 * Keeps one configuration record per box hardware id in its own SQLite table, with no user column,
 * and maps rows to and from BoxConfigInfo. Inserts write every field. updateByHwid writes only the
 * fields that hold a real value, and a separate method changes just the firmware version. Reads
 * and deletes go by hwid. Each call opens and closes the shared DingBoxDB while holding the same
 * DingBoxDB class lock that BoxDBController uses.
 */
package com.evrodor.dingbox.base.database.dingboxdb;

import android.app.Application;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.text.TextUtils;

import com.evrodor.boxble.modle.BoxConfigInfo;

/**
 * box设备信息操作类
 */
public class DeviceInfoDBController {

    public static final String TAB_DEVICEINFO = "tab_deviceinfo";
    public static final String HWID = "hwid";
    public static final String PID = "pid";
    public static final String VID = "vid";
    public static final String FIRMWAREVERSION = "firmwareVersion";
    public static final String PROTOCALVERSION = "protocalVersion";
    public static final String HARDWAREVERSION = "hardwareVersion";
    public static final String ISBINDING = "isBinding";
    public static final String AUDIOSWITCHER = "audioSwitcher";
    public static final String NORMALINTERVAL = "normalInterval";
    public static final String EARLYTIME = "earlyTime";
    public static final String DELAYTIME = "delayTime";
    /**
     * Returned when a database call throws. updateByHwid also reads this value in a numeric field
     * as "leave this column unchanged".
     */
    public static final int ROW_EMPTY = -1;

    private static DeviceInfoDBController instance;

    private DingBoxDB dingBoxDB;

    /**
     * Gets the shared DingBoxDB helper, the same one BoxDBController uses.
     */
    private DeviceInfoDBController(Context context) {
        dingBoxDB = DingBoxDB.getInstance(context);
    }

    /**
     * Builds the DDL for the device table. Most fields are integer columns, isBinding is text, and
     * hwid is unique, so the table holds at most one record per box.
     */
    public static final String getCreateTableSqlOrder() {
        StringBuilder sb = new StringBuilder();
        sb
                .append("create ")
                .append("table ")
                .append(TAB_DEVICEINFO)
                .append("(")
                .append(HWID)
                .append(" ")
                .append("text unique,")
                .append(PID)
                .append(" ").append("integer,")
                .append(VID)
                .append(" ").append("integer,")
                .append(FIRMWAREVERSION)
                .append(" ").append("integer,")
                .append(PROTOCALVERSION)
                .append(" ").append("integer,")
                .append(HARDWAREVERSION)
                .append(" ").append("integer,")
                .append(ISBINDING)
                .append(" ").append("text,")
                .append(AUDIOSWITCHER)
                .append(" ").append("integer,")
                .append(NORMALINTERVAL)
                .append(" ").append("integer,")
                .append(EARLYTIME)
                .append(" ").append("integer,")
                .append(DELAYTIME)
                .append(" ").append("integer")
                .append(")");
        return sb.toString();
    }

    /**
     * Stores the application context rather than the passed one, the same way BoxDBController
     * does.
     */
    public static DeviceInfoDBController getInstance(Context context) {
        if (instance == null) {
            if (context instanceof Application) {
                instance = new DeviceInfoDBController(context);
            } else {
                instance = new DeviceInfoDBController(context.getApplicationContext());
            }
        }
        return instance;
    }

    protected String getTabName() {
        return TAB_DEVICEINFO;
    }

    public long insertInfo(BoxConfigInfo info) {
        synchronized (DingBoxDB.class) {
            SQLiteDatabase db = null;
            try {
                db = dingBoxDB.openDatabase();
                ContentValues cv = new ContentValues();
                cv.put(HWID, info.getHwid());
                cv.put(PID, info.getPid());
                cv.put(VID, info.getVid());
                cv.put(FIRMWAREVERSION, info.getFirmwareVersion());
                cv.put(PROTOCALVERSION, info.getProtocalVersion());
                cv.put(HARDWAREVERSION, info.getHardwareVersion());
                cv.put(ISBINDING, info.getBindingStatus());
                cv.put(AUDIOSWITCHER, info.getAudioSwitcher());
                cv.put(NORMALINTERVAL, info.getNormalInterval());
                cv.put(EARLYTIME, info.getEarlyTime());
                cv.put(DELAYTIME, info.getDelayTime());
                // Returns the new row id. If a record already exists for this hwid, the unique
                // constraint rejects the row and insert returns -1, so existing records need
                // updateByHwid instead.
                long insert = db.insert(TAB_DEVICEINFO, null, cv);
                return insert;
            } catch (Exception e) {
                logThrowable(e);
            } finally {
                dingBoxDB.closeDataBase();
            }
            return ROW_EMPTY;
        }
    }

    /**
     * @param info 唯一键为hwId,返回改变的行数
     */
    public int updateByHwid(BoxConfigInfo info) {
        // Builds a partial update: a numeric field equal to -1 is skipped, and so is an empty or
        // null binding status. For example, an info with only firmwareVersion 15 set and every
        // other field at -1 changes just the firmwareVersion column.
        synchronized (DingBoxDB.class) {
            SQLiteDatabase db = null;
            try {
                db = dingBoxDB.openDatabase();
                ContentValues cv = new ContentValues();
                if(info.getPid() != ROW_EMPTY)
                cv.put(PID, info.getPid());
                if(info.getVid() != ROW_EMPTY)
                cv.put(VID, info.getVid());
                if(info.getFirmwareVersion() != ROW_EMPTY)
                cv.put(FIRMWAREVERSION, info.getFirmwareVersion());
                if(info.getProtocalVersion() != ROW_EMPTY)
                cv.put(PROTOCALVERSION, info.getProtocalVersion());
                if(info.getHardwareVersion() != ROW_EMPTY)
                cv.put(HARDWAREVERSION, info.getHardwareVersion());
                if(!TextUtils.isEmpty(info.getBindingStatus()))
                cv.put(ISBINDING, info.getBindingStatus());
                if(info.getAudioSwitcher() != ROW_EMPTY)
                cv.put(AUDIOSWITCHER, info.getAudioSwitcher());
                if(info.getNormalInterval() != ROW_EMPTY)
                cv.put(NORMALINTERVAL, info.getNormalInterval());
                if(info.getEarlyTime() != ROW_EMPTY)
                cv.put(EARLYTIME, info.getEarlyTime());
                if(info.getDelayTime() != ROW_EMPTY)
                cv.put(DELAYTIME, info.getDelayTime());

                // Returns the number of rows changed, which is 0 for an unknown hwid. If every
                // field was skipped, the ContentValues is empty, update throws
                // IllegalArgumentException, and the method returns -1.
                return db.update(TAB_DEVICEINFO, cv, HWID + " = ? ",
                        new String[]{info.getHwid()});
            } catch (Exception e) {
                logThrowable(e);
            } finally {
                dingBoxDB.closeDataBase();
            }
            return ROW_EMPTY;
        }
    }

    public int updateFirmwareVersionByHwid(String version,String hwid) {
        synchronized (DingBoxDB.class) {
            SQLiteDatabase db = null;
            try {
                db = dingBoxDB.openDatabase();
                ContentValues cv = new ContentValues();
                // The version string is stored into the integer-typed firmwareVersion column, and
                // only that column changes.
                cv.put(FIRMWAREVERSION, version);
                return db.update(TAB_DEVICEINFO, cv, HWID + " = ? ",
                        new String[]{hwid});
            } catch (Exception e) {
                logThrowable(e);
            } finally {
                dingBoxDB.closeDataBase();
            }
            return ROW_EMPTY;
        }
    }

    public BoxConfigInfo getInfoByHwid(String hwid) {
        synchronized (DingBoxDB.class) {
            BoxConfigInfo mBoxInfo = null;
            Cursor cursor = null;
            SQLiteDatabase db = null;
            try {
                db = dingBoxDB.openDatabase();
                // The lookup goes by hwid only. The result is null when no record exists or when
                // the read throws.
                cursor = db.query(getTabName(), null,
                        HWID + " = ? ", new String[]{hwid}, null, null, null);
                if (null != cursor) {
                    if (cursor.getCount() > 0 && cursor.moveToFirst()) {
                        mBoxInfo = new BoxConfigInfo();
                        mBoxInfo.setHwid(hwid);
                        // Numeric fields are read back as strings through the string setters,
                        // while audioSwitcher, normalInterval, earlyTime and delayTime are read as
                        // ints.
                        mBoxInfo.setPid(cursor.getString(cursor.getColumnIndex(PID)));
                        mBoxInfo.setVid(cursor.getString(cursor.getColumnIndex(VID)));
                        mBoxInfo.setFirmwareVersion(cursor.getString(cursor.getColumnIndex
                                (FIRMWAREVERSION)));
                        mBoxInfo.setProtocalVersion(cursor.getString(cursor.getColumnIndex
                                (PROTOCALVERSION)));
                        mBoxInfo.setHardwareVersion(cursor.getString(cursor.getColumnIndex
                                (HARDWAREVERSION)));
                        mBoxInfo.setBindingStatus(cursor.getString(cursor.getColumnIndex
                                (ISBINDING)));
                        mBoxInfo.setAudioSwitcher(cursor.getInt(cursor.getColumnIndex
                                (AUDIOSWITCHER)));
                        mBoxInfo.setNormalInterval(cursor.getInt(cursor.getColumnIndex
                                (NORMALINTERVAL)));
                        mBoxInfo.setEarlyTime(cursor.getInt(cursor.getColumnIndex(EARLYTIME)));
                        mBoxInfo.setDelayTime(cursor.getInt(cursor.getColumnIndex(DELAYTIME)));
                    }
                }
            } catch (Throwable e) {
                logThrowable(e);
            } finally {
                dingBoxDB.closeCursor(cursor);
                dingBoxDB.closeDataBase();
            }
            return mBoxInfo;
        }
    }

    public int delAll() {
        synchronized (DingBoxDB.class) {
            SQLiteDatabase db = null;
            try {
                db = dingBoxDB.openDatabase();
                // A null where clause clears the whole device table; the result is the number of
                // rows removed.
                return db.delete(getTabName(), null, null);
            } catch (Exception e) {
                logThrowable(e);
            } finally {
                dingBoxDB.closeDataBase();
            }
            return ROW_EMPTY;
        }
    }

    public BoxConfigInfo delBoxInfoById(String hwId) {
        synchronized (DingBoxDB.class) {
            SQLiteDatabase db = null;
            try {
                db = dingBoxDB.openDatabase();
                // The number of deleted rows is discarded, and the method returns null whether or
                // not a row was removed or the delete failed.
                db.delete(getTabName(), HWID
                        + " = ? ", new String[]{hwId});

            } catch (Throwable e) {
                logThrowable(e);
            } finally {
                dingBoxDB.closeDataBase();
            }
            return null;
        }
    }

    public void logThrowable(Throwable throwable) {
    }
}
