/*
 * Stores the boxes bound to the signed-in user in a SQLite table, one row per hardware id, tagged
 * with the user id that UserInfoUtil returns at write time. The reads map rows to ResBindBox
 * objects and look only at the current user's rows. getDefaultDBBoxData turns the first such row
 * into a BoxInfo with a parsed BoxConfigInfo. Each database method opens the shared DingBoxDB,
 * works, and closes it in a finally block while holding the DingBoxDB class lock.
 * DeviceInfoDBController takes the same lock, so the two controllers never touch the database at
 * the same moment.
 */
package com.evrodor.dingbox.base.database.dingboxdb;

import android.app.Application;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.support.annotation.Nullable;
import android.text.TextUtils;
import android.util.Log;

import com.evrodor.boxble.modle.BoxConfigInfo;
import com.evrodor.dingbox.base.database.bean.BoxInfo;
import com.evrodor.dingbox.dingbox.net.bean.ResBindBox;
import com.evrodor.dingbox.util.dingbox.UserInfoUtil;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class BoxDBController {

    /**
     * One shared controller per process, created lazily by getInstance.
     */
    private static BoxDBController instance;
    private        DingBoxDB       dingBoxDB;

    public static final String TABLE_BOX = "tab_dingbox";

    private static final String NICKNAME       = "nickname";
    private static final String HWID           = "hwid";
    private static final String BOXTOKEN       = "mboxToken";
    private static final String HWPRODID       = "hwProdId";
    private static final String FWVER          = "fwVer";
    private static final String SOUNDSWITCH    = "soundSwitch";
    private static final String DINGUSERID     = "ding_userID";
    /**
     * Returned in place of a row count or row id when a database call throws. The catch blocks
     * turn failures into this value instead of letting them reach the caller.
     */
    public static final  int    ROW_EMPTY      = -1;


    private BoxDBController(Context context) {
        dingBoxDB = DingBoxDB.getInstance(context);
    }

    /**
     * Builds the DDL for the box table. Because hwid is declared unique, the whole table can hold
     * only one row per hardware id, even across different users. The insert path depends on this
     * and deletes by hwid before inserting.
     */
    public static final String getCreateTableSqlOrder() {
        StringBuilder sb = new StringBuilder();
        sb
                .append("create ")
                .append("table ")
                .append(TABLE_BOX)
                .append("(")
                .append(HWID)
                .append(" ")
                .append("text unique,").append(NICKNAME).append(" text,").append(BOXTOKEN).append
                (" text,")
                .append(HWPRODID)
                .append(" ").append("text,")
                .append(FWVER)
                .append(" ").append("text,")
                .append(SOUNDSWITCH)
                .append(" ").append("integer,")
                .append(DINGUSERID)
                .append(" ").append("text")
                .append(" )");
        return sb.toString();
    }

    /**
     * Wraps a non-Application context in its application context, so the singleton holds the
     * application context rather than whatever context the first caller passed.
     */
    public static BoxDBController getInstance(Context context) {
        if (instance == null) {
            if (context instanceof Application) {
                instance = new BoxDBController(context);
            } else {
                instance = new BoxDBController(context.getApplicationContext());
            }
        }
        return instance;
    }

    public String getTabName() {
        return TABLE_BOX;
    }

    public int delAll() {
        // Every method locks on the DingBoxDB class instead of on this instance. That way the
        // open/close pair cannot interleave with the other controller's calls.
        synchronized (DingBoxDB.class) {
            SQLiteDatabase db = null;
            try {
                db = dingBoxDB.openDatabase();
                // A null where clause removes every row for every user; the result is the number
                // of rows deleted.
                return db.delete(getTabName(), null, null);
            } catch (Exception e) {
                logThrowable(e);
            } finally {
                dingBoxDB.closeDataBase();
            }
            return ROW_EMPTY;
        }
    }

    public int delAllByUid() {
        synchronized (DingBoxDB.class) {
            SQLiteDatabase db = null;
            try {
                db = dingBoxDB.openDatabase();
                // Deletes only the rows whose user column matches the current user id, and leaves
                // boxes stored for other users untouched.
                return db.delete(TABLE_BOX, DINGUSERID + " = ? ",
                        new String[]{UserInfoUtil.getId()});
            } catch (Exception e) {
                logThrowable(e);
            } finally {
                dingBoxDB.closeDataBase();
            }
            return ROW_EMPTY;
        }
    }


    public int delBoxByHwid(String hwid){
        synchronized (DingBoxDB.class){
            SQLiteDatabase database =null;
            try{
                database = dingBoxDB.openDatabase();
             // Matches on hwid alone, with no user filter, so a box row is removed whichever user
             // it was stored under.
             int rows =database.delete(TABLE_BOX,HWID+" = ? ",new String[]{hwid});
                return rows;
            }catch (Exception e){
                logThrowable(e);
            }finally {
                dingBoxDB.closeDataBase();
            }
            return ROW_EMPTY;
        }
    }

    @Nullable
    public ResBindBox getBindBoxDeviceByHwid(String hwid) {
        synchronized (DingBoxDB.class) {
            SQLiteDatabase db = null;
            Cursor cursor = null;
            try {
                db = dingBoxDB.openDatabase();
                String uid = UserInfoUtil.getId();
                // Both the hwid and the current user id must match. A box stored under another
                // user yields null here.
                cursor = db.query(getTabName(), null, HWID + " = ? and " + DINGUSERID + " = ? ",
                        new String[]{hwid, uid}, null, null, null);
                if (null != cursor) {
                    if (cursor.getCount() > 0 && cursor.moveToFirst()) { // 有数据，且指向第一个元素
                        ResBindBox info = new ResBindBox();
                        info.setHwid(hwid);
                        info.setNickname(cursor.getString(cursor.getColumnIndex(NICKNAME)));
                        info.setMboxToken(cursor.getString(cursor.getColumnIndex(BOXTOKEN)));
                        info.setHwProdId(cursor.getString(cursor.getColumnIndex(HWPRODID)));
                        info.setFwVer(cursor.getString(cursor.getColumnIndex(FWVER)));
                        info.setSoundSwitch(cursor.getInt(cursor.getColumnIndex(SOUNDSWITCH)));
                        return info;
                    }
                }
            } catch (Throwable e) {
                logThrowable(e);
            } finally {
                // The cursor is closed before the database, and both closes run even when the read
                // throws.
                dingBoxDB.closeCursor(cursor);
                dingBoxDB.closeDataBase();
            }
        }
        // Reached when no row matched or when an exception was caught, so null means either "not
        // bound" or "read failed".
        return null;
    }

    public ResBindBox getCurrentBindBoxDevices() {
        synchronized (DingBoxDB.class) {
            ResBindBox info = null;
            SQLiteDatabase db = null;
            Cursor cursor = null;
            try {
                db = dingBoxDB.openDatabase();
                String uid = UserInfoUtil.getId();
                // Filters on the current user only and keeps the first row the query returns. The
                // method yields null when the user has no boxes.
                cursor = db.query(getTabName(), null, DINGUSERID + " = ? ", new String[]{uid},
                        null, null, null);
                if (null != cursor) {
                    if (cursor.getCount() > 0 && cursor.moveToFirst()) { // 有数据，且指向第一个元素
                        info = new ResBindBox();
                        info.setHwid(cursor.getString(cursor.getColumnIndex(HWID)));
                        info.setNickname(cursor.getString(cursor.getColumnIndex(NICKNAME)));
                        info.setMboxToken(cursor.getString(cursor.getColumnIndex(BOXTOKEN)));
                        info.setHwProdId(cursor.getString(cursor.getColumnIndex(HWPRODID)));
                        info.setFwVer(cursor.getString(cursor.getColumnIndex(FWVER)));
                        info.setSoundSwitch(cursor.getInt(cursor.getColumnIndex(SOUNDSWITCH)));
                    }
                    cursor.close();
                }
            } catch (Throwable e) {
                e.printStackTrace();
            } finally {
                dingBoxDB.closeCursor(cursor);
                dingBoxDB.closeDataBase();
            }
            return info;
        }
    }

    /**
     * Returns an empty list, never null, when the user has no rows or the query throws. If an
     * exception hits partway through, the boxes read before it stay in the list.
     */
    public List<ResBindBox> getBindBoxDevices() {
        synchronized (DingBoxDB.class) {
            List<ResBindBox> list = new ArrayList<>();
            SQLiteDatabase db = null;
            Cursor cursor = null;
            try {
                db = dingBoxDB.openDatabase();
             String uid = UserInfoUtil.getId();
                cursor = db.query(getTabName(), null, DINGUSERID + " = ? ", new String[]{uid},
                        null, null, null);
                if (null != cursor) {
                    if (cursor.getCount() > 0 && cursor.moveToFirst()) { // 有数据，且指向第一个元素
                        do {
                            ResBindBox info = new ResBindBox();
                            info.setHwid(cursor.getString(cursor.getColumnIndex(HWID)));
                            info.setNickname(cursor.getString(cursor.getColumnIndex(NICKNAME)));
                            info.setMboxToken(cursor.getString(cursor.getColumnIndex(BOXTOKEN)));
                            info.setHwProdId(cursor.getString(cursor.getColumnIndex(HWPRODID)));
                            info.setFwVer(cursor.getString(cursor.getColumnIndex(FWVER)));
                            info.setSoundSwitch(cursor.getInt(cursor.getColumnIndex(SOUNDSWITCH)));
                            list.add(info);
                        } while (cursor.moveToNext());
                    }
                    cursor.close();
                }
            } catch (Throwable throwable) {
                throwable.printStackTrace();
            } finally {
                dingBoxDB.closeCursor(cursor);
                dingBoxDB.closeDataBase();
            }
            return list;
        }
    }

    public BoxInfo getDefaultDBBoxData() {
        BoxInfo info = null;
        // Uses the first box in query order. If the list is empty, the method returns null.
        List<ResBindBox> boxDevices = getBindBoxDevices();
        if (null != boxDevices && !boxDevices.isEmpty()) {
            ResBindBox boxes = boxDevices.get(0);
            info = new BoxInfo();
            info.setBoxToken(boxes.getMboxToken());
            // Rows from the local table are marked with status 1.
            info.setStatus(1);
            info.setSimpleBoxAddress(boxes.getHwid());
            info.setBoxName(boxes.getNickname());

            BoxConfigInfo configInfo = new BoxConfigInfo();
            // hwProdId is split on underscores into vid, pid and hardware version, so it must hold
            // at least three parts. For example, "a_b_c" gives vid "a", pid "b" and hardware
            // version "c".
            String[] strs = boxes.getHwProdId().split("_");
            configInfo.setVid(strs[0]);
            configInfo.setPid(strs[1]);
            configInfo.setHardwareVersion(strs[2]);
            // A decimal firmware string is scaled by ten and truncated to an integer string. For
            // example, "1.5" becomes 15.0f, then 15, then "15". An empty or null fwVer leaves the
            // firmware version unset.
            if (!TextUtils.isEmpty(boxes.getFwVer()))
                configInfo.setFirmwareVersion(
                        (int) (Float.valueOf(boxes.getFwVer()) * 10) + "");

            info.setExtraInfo(configInfo);
        }
        return info;
    }

    public long inertDevice(ResBindBox box){
        ArrayList<ResBindBox> list = new ArrayList<>();
        // Deletes any existing row with this hwid first, because the unique hwid column would
        // otherwise make the insert fail. A second delete also happens inside inserDevices.
        delBoxByHwid(box.getHwid());
        list.add(box);
        long[] ids =inserDevices(list);
        // A single-element list yields one id: the new row id, or -1 if the insert failed.
        if(ids.length==1){
            return ids[0];
        }else {
            return ROW_EMPTY;
        }
    }

    public long[] inserDevices(List<ResBindBox> bindBoxes) {
        // Clears old rows for every incoming hwid before inserting. These deletes run outside the
        // lock and take it once per box.
        for (ResBindBox resBindBox : bindBoxes) {
            delBoxByHwid(resBindBox.getHwid());
        }
        long[] ids=null;
        synchronized (DingBoxDB.class) {
            SQLiteDatabase database = null;
            try {
                int size = bindBoxes.size();
                ids = new long[size];
                database = dingBoxDB.openDatabase();
                // All inserts share one transaction, and it is marked successful only after every
                // row has been added.
                database.beginTransaction();

                // Every inserted row is stamped with the user id read once here, no matter which
                // user the ResBindBox came from.
                String id = UserInfoUtil.getId();
                for (int i = 0; i < size; i++) {
                    ResBindBox dingBox = bindBoxes.get(i);
                    ContentValues values = new ContentValues();
                    values.put(HWID, dingBox.getHwid());
                    values.put(NICKNAME, dingBox.getNickname());
                    values.put(BOXTOKEN, dingBox.getMboxToken());
                    values.put(HWPRODID, dingBox.getHwProdId());
                    values.put(FWVER, dingBox.getFwVer());
                    values.put(SOUNDSWITCH, dingBox.getSoundSwitch());
                    values.put(DINGUSERID, id);
                    // SQLiteDatabase.insert returns the new row id, or -1 when the row is
                    // rejected, so a duplicate hwid shows up as -1 in this slot.
                    ids[i] = database.insert(TABLE_BOX, null, values);
                    Log.d("qq", "inserDevices: ids[" + i + "]" + ids[i]);
                }
                database.setTransactionSuccessful();
            } catch (Exception e) {
                logThrowable(e);
                if (ids != null) {
                    // After an exception, every slot is overwritten with -1, including rows that
                    // had already been inserted.
                    Arrays.fill(ids, ROW_EMPTY);
                }
            } finally {
                dingBoxDB.closeDataBase();
            }
        }
        return ids;
    }

    /**
     * Rewrites every column except hwid and the user id for the current user's row with this hwid.
     * It returns the number of rows changed, which is 0 when no such row exists.
     */
    public long updateBindBox(ResBindBox dingBox) {
        synchronized (DingBoxDB.class) {
            try {
                String id = UserInfoUtil.getId();
                SQLiteDatabase database = dingBoxDB.openDatabase();
                ContentValues values = new ContentValues();

                values.put(NICKNAME, dingBox.getNickname());
                values.put(BOXTOKEN, dingBox.getMboxToken());
                values.put(HWPRODID, dingBox.getHwProdId());
                values.put(FWVER, dingBox.getFwVer());
                values.put(SOUNDSWITCH, dingBox.getSoundSwitch());
                int row = database.update(TABLE_BOX, values, HWID + " = ? and " + DINGUSERID + " = ? ",
                        new String[]{dingBox.getHwid(), id});
                return row;
            } catch (Exception e) {
                logThrowable(e);
            } finally {
                dingBoxDB.closeDataBase();
            }
            return ROW_EMPTY;
        }
    }

    public long updateBindBoxToken(String hwid,String token) {
        synchronized (DingBoxDB.class) {
            try {
                SQLiteDatabase database = dingBoxDB.openDatabase();
                ContentValues values = new ContentValues();
                values.put(BOXTOKEN, token);
                // Unlike updateBindBox, the token update matches on hwid alone, so it applies no
                // matter which user the row belongs to.
                int row = database.update(TABLE_BOX, values, HWID + " = ? ",
                        new String[]{hwid});
                return row;
            } catch (Exception e) {
                logThrowable(e);
            } finally {
                dingBoxDB.closeDataBase();
            }
            return ROW_EMPTY;
        }
    }

    public void logThrowable(Throwable throwable) {

    }
}
