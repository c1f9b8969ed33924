/*
 * Stores medication plans for each box, keyed by hwid, in the tab_plan table and maps rows to and
 * from MedPlan objects. Each data method locks on DingBoxDB.class, opens the shared database and
 * does one insert, query, update or delete. It then closes the cursor and database in a finally
 * block, so these operations don't overlap each other and no connection stays open between calls.
 * Rows carry a status: 1 marks current plans, stopPlan sets 2, and 3 marks history. Exceptions are
 * caught, passed to logThrowable and turned into a return value: null, -1, a list or a plan.
 */
package com.evrodor.dingbox.base.database.dingboxdb;

import android.app.Application;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.support.annotation.Nullable;

import com.evrodor.dingbox.base.database.bean.MedPlan;

import java.util.ArrayList;
import java.util.List;

public class PlanDBController {

    public static final String TABLE_PLAN = "tab_plan";

    /**
     * The column is unique, so inserting a second row with the same item id is rejected and that
     * row's insert result is -1.
     */
    public static final String ID_PLANITEM = "mplanItemId";

    public static final String ID_PLAN = "mplanId";

    public static final String ID_MEDICINE = "medicineId";

    /**
     * 开始时间
     */
    public static final String TIME_ENABLEPLAN = "enableTime";

    /**
     * 服药剂量
     */
    public static final String DOSE_PER = "dosePerTime";

    /**
     * 服药剂量单位
     */
    public static final String DOSE_UNIT = "doseUnit";

    /**
     * 首次给药倍数
     */
    public static final String FIRSTDOUBLE = "firstDouble";

    /**
     * （轮询）间隔周期
     */
    public static final String TIME_LOOP = "loopTime";

    /**
     * 周期内服药次数
     */
    public static final String FREQUENCY = "frequency";

    /**
     * 服药总次数
     */
    public static final String TOTALCOUNT = "totalCount";

    /**
     * 食前食后
     */
    public static final String FASTINGTYPE = "fastingType";

    /**
     * 是否睡前
     */
    public static final String ISBEDTIME = "isBedTime";

    /**
     * 用药开始时间
     */
    public static final String TIME_MDCTSTART = "mdctStartTime";

    /**
     * 用药结束时间
     */
    public static final String TIME_MDCTEND = "mdctEndTime";

    /**
     * 用药天数
     */
    public static final String MDCTDAYS = "mdctDays";

    /**
     * 每天服药时间
     */
    public static final String PLANTIMES = "planTimes";

    /**
     * 语音ID
     */
    public static final String VOICEID = "voiceId";

    /**
     * 状态
     */
    public static final String STATUS = "status";

    /**
     * Integer primary key with autoincrement, so it serves as the SQLite rowid, and each
     * successful insert in insertPlan returns its value.
     */
    public static final String CLIENTID = "clientId";

    /**
     * 药盒HWID
     */
    public static final String HWID = "hwid";

    /**
     * insertPlan writes an empty string here and in INSTRUCTION; none of the read methods copy
     * either column into MedPlan.
     */
    public static final String TIME_DISABLEPLAN = "disableTime";

    public static final String INSTRUCTION = "instruction";

    /**
     * Equal to the value SQLiteDatabase.insert returns for a rejected row.
     */
    public static final int ROW_EMPTY = -1;

    /**
     * The STATUS column holds these numbers; getCurrentPlansWithOutDate selects 1, stopPlan moves
     * rows from 1 to 2, and callers pass any of them to getPlanByStatus.
     */
    public static final int STATUS_TYPE_CURRENT = 1;

    public static final int STATUS_TYPE_HISTORY = 3;

    public static final int STATUS_TYPE_PRE = 2;

    /**
     * Built once from the application context; it holds the shared DingBoxDB, which the methods
     * open and close per call.
     */
    private static PlanDBController instance;

    private DingBoxDB dingBoxDB;

    /**
     * Builds the CREATE TABLE statement that DingBoxDB runs on create and on upgrade; inserts and
     * reads address columns by name, so column order here affects only the schema.
     */
    public static final String getCreateTableSqlOrder() {
        StringBuilder builder = new StringBuilder();
        builder.append("create table ").append(TABLE_PLAN).append("(");

        builder.append(ID_PLANITEM).append(" integer unique,");
        builder.append(CLIENTID).append(" integer primary key autoincrement,");
        builder.append(ID_MEDICINE).append(" text,");

        builder.append(ID_PLAN).append(" integer,");
        builder.append(TIME_ENABLEPLAN).append(" integer,");

        builder.append(DOSE_PER).append(" text,");
        builder.append(DOSE_UNIT).append(" text,");

        builder.append(FIRSTDOUBLE).append(" integer,");
        builder.append(TIME_LOOP).append(" integer,");

        builder.append(FREQUENCY).append(" integer,");
        builder.append(TOTALCOUNT).append(" integer,");

        builder.append(FASTINGTYPE).append(" integer,");
        builder.append(ISBEDTIME).append(" integer,");

        builder.append(TIME_MDCTSTART).append(" integer,");
        builder.append(TIME_MDCTEND).append(" integer,");
        builder.append(MDCTDAYS).append(" integer,");

        builder.append(PLANTIMES).append(" text,");

        builder.append(VOICEID).append(" text,");
        builder.append(STATUS).append(" integer,");

        builder.append(TIME_DISABLEPLAN).append(" integer,");
        builder.append(INSTRUCTION).append(" text,");
        builder.append(HWID).append(" text");
        builder.append(")");
        return builder.toString();
    }

    private PlanDBController(Context context) {
        this.dingBoxDB = DingBoxDB.getInstance(context);
    }

    /**
     * Used by the query and delete methods; insertPlan, stopPlan and selectPlanDetail name
     * TABLE_PLAN directly, so both must change together.
     */
    protected String getTabName() {
        return TABLE_PLAN;
    }

    /**
     * The instance is kept in a static field, so it uses the application context rather than the
     * caller's.
     */
    public static PlanDBController getInstance(Context context) {
        if (instance == null) {
            if (context instanceof Application) {
                instance = new PlanDBController(context);
            } else {
                instance = new PlanDBController(context.getApplicationContext());
            }
        }
        return instance;
    }

    /**
     * Inserts every plan in one transaction, tags each with the given hwid and returns the rowids
     * in list order, or null if an exception occurs, in which case nothing is kept. A duplicate
     * item id does not throw: insert returns -1 for that slot and the other rows still commit. An
     * empty list gives an empty array.
     */
    @Nullable
    protected long[] insertPlan(List<MedPlan> planList, String hwid) {
        synchronized (DingBoxDB.class) {
            long[] row;
            try {
                SQLiteDatabase db = dingBoxDB.openDatabase();
                // No endTransaction here: closeDataBase in the finally block ends the transaction,
                // committing only if setTransactionSuccessful was reached.
                db.beginTransaction();
                int size = planList.size();
                row = new long[size];
                for (int i = 0; i < size; i++) {
                    MedPlan medPlan = planList.get(i);
                    ContentValues value = new ContentValues();
                    value.put(ID_PLANITEM, medPlan.getMplanItemId());
                    value.put(ID_PLAN, medPlan.getMplanId());
                    // If getMedicine returns null, this dereference throws, and the whole batch
                    // returns null and is rolled back.
                    value.put(ID_MEDICINE, medPlan.getMedicine().getMedicineId());
                    value.put(TIME_ENABLEPLAN, medPlan.getEnableTime());
                    value.put(DOSE_PER, medPlan.getDosePerTime());
                    // The dose unit "次" is stored as "片"; any other unit, null included, is stored
                    // as given, since equals on the literal is false for null.
                    if ("次".equals(medPlan.getDoseUnit())) {
                        value.put(DOSE_UNIT, "片");
                    } else {
                        value.put(DOSE_UNIT, medPlan.getDoseUnit());
                    }
                    value.put(FIRSTDOUBLE, medPlan.getFirstDouble());
                    value.put(TIME_LOOP, medPlan.getLoopTime());
                    value.put(FREQUENCY, medPlan.getFrequency());
                    value.put(TOTALCOUNT, medPlan.getTotalCount());
                    value.put(FASTINGTYPE, medPlan.getFastingType());
                    value.put(ISBEDTIME, medPlan.getIsBedtime());
                    value.put(TIME_MDCTSTART, medPlan.getMdctStartTime());
                    value.put(TIME_MDCTEND, medPlan.getMdctEndTime());
                    value.put(MDCTDAYS, medPlan.getMdctDays());
                    // Plan times are stored as one text value; most reads hand it back through
                    // setPlanTimesString, while getCurrentPlansWithOutDate splits it on commas and
                    // spaces.
                    value.put(PLANTIMES, medPlan.getPlanTimes2String());
                    value.put(VOICEID, medPlan.getVoiceId());
                    value.put(STATUS, medPlan.getStatus());
                    value.put(TIME_DISABLEPLAN, "");
                    value.put(INSTRUCTION, "");
                    value.put(HWID, hwid);
                    // Returns the new rowid, which equals clientId, or -1 when the row is
                    // rejected, for example by the unique item id.
                    row[i] = db.insert(TABLE_PLAN, null, value);
                }
                db.setTransactionSuccessful();
            } catch (Exception e) {
                logThrowable(e);
                // The finally block still runs after this return, and the transaction rolls back
                // because it was never marked successful.
                return null;
            } finally {
                dingBoxDB.closeDataBase();
            }
            return row;
        }
    }

    /**
     * 根据状态查询数据库记录
     * 只有进行中
     * 才可以停止
     *
     * @param status 根据状态查询数据库记录{@link #STATUS_TYPE_CURRENT}
     */
    protected List<MedPlan> getPlanByStatus(String hwid, int status) {
        synchronized (DingBoxDB.class) {
            List<MedPlan> planList = new ArrayList<MedPlan>();
            Cursor cursor = null;
            try {
                SQLiteDatabase db = dingBoxDB.openDatabase();
                // Both filters are bound as text; the integer affinity of the status column turns
                // the bound "1" into 1 for the comparison, so it matches rows stored as 1.
                cursor = db.query(
                        getTabName(),
                        null,
                        HWID + " = ? and " + STATUS + " = ? ",
                        new String[]{hwid, String.valueOf(status)},
                        null, null, null
                );
                // An empty list comes back when nothing matches or the query fails, and an error
                // part-way through the loop returns the plans read so far.
                if (cursor != null && cursor.getCount() > 0) {
                    if (cursor.moveToFirst()) {
                        do {
                            MedPlan args = new MedPlan();
                            args.setMplanItemId(cursor.getInt(cursor.getColumnIndex(PlanDBController.ID_PLANITEM)));
                            args.setMplanId(cursor.getInt(cursor.getColumnIndex(PlanDBController.ID_PLAN)));
                            args.setMedicineID(cursor.getInt(cursor.getColumnIndex(PlanDBController.ID_MEDICINE)));
                            // Integer columns such as enableTime and the medication start and end
                            // times are read as strings, so a stored 1500 becomes "1500".
                            args.setEnableTime(cursor.getString(cursor.getColumnIndex(PlanDBController.TIME_ENABLEPLAN)));
                            args.setDosePerTime(cursor.getString(cursor.getColumnIndex(PlanDBController.DOSE_PER)));
                            args.setDoseUnit(cursor.getString(cursor.getColumnIndex(PlanDBController.DOSE_UNIT)));
                            args.setFirstDouble(cursor.getInt(cursor.getColumnIndex(PlanDBController.FIRSTDOUBLE)));
                            args.setLoopTime(cursor.getInt(cursor.getColumnIndex(PlanDBController.TIME_LOOP)));
                            args.setFrequency(cursor.getInt(cursor.getColumnIndex(PlanDBController.FREQUENCY)));
                            args.setTotalCount(cursor.getInt(cursor.getColumnIndex(PlanDBController.TOTALCOUNT)));
                            args.setFastingType(cursor.getInt(cursor.getColumnIndex(PlanDBController.FASTINGTYPE)));
                            args.setIsBedtime(cursor.getInt(cursor.getColumnIndex(PlanDBController.ISBEDTIME)));
                            args.setMdctStartTime(cursor.getString(cursor.getColumnIndex(PlanDBController.TIME_MDCTSTART)));
                            args.setMdctEndTime(cursor.getString(cursor.getColumnIndex(PlanDBController.TIME_MDCTEND)));
                            args.setMdctDays(cursor.getInt(cursor.getColumnIndex(PlanDBController.MDCTDAYS)));
                            // clientId, hwid, disableTime and instruction are not copied into the
                            // MedPlan.
                            args.setPlanTimesString(cursor.getString(cursor.getColumnIndex(PlanDBController.PLANTIMES)));
                            args.setStatus(cursor.getInt(cursor.getColumnIndex(PlanDBController.STATUS)));
                            args.setVoiceId(cursor.getString(cursor.getColumnIndex(PlanDBController.VOICEID)));
                            planList.add(args);
                        } while (cursor.moveToNext());
                    }
                }
            } catch (Throwable e) {
                logThrowable(e);
            } finally {
                // The cursor is closed before the database it reads from.
                dingBoxDB.closeCursor(cursor);
                dingBoxDB.closeDataBase();
            }
            return planList;
        }
    }

    /**
     * Looks up a plan by item id, status and hwid. Because the item id column is unique, at most
     * one row can match. Null comes back when no row matches or the query fails before a plan is
     * created.
     */
    protected MedPlan getPlanByPlanItemId(int planItemId, String hwid, int statusType) {
        synchronized (DingBoxDB.class) {
            MedPlan plan = null;
            Cursor cursor = null;
            try {
                SQLiteDatabase db = dingBoxDB.openDatabase();
                // String.valueOf turns a null hwid into the text "null" instead of binding a null
                // value.
                cursor = db.query(
                        getTabName(),
                        null,
                        ID_PLANITEM + " = ? and " + PlanDBController.STATUS + " = ? and " + HWID + " = ? ",
                        new String[]{String.valueOf(planItemId), String.valueOf(statusType), String.valueOf(hwid)},
                        null, null, null
                );
                // Reads only the first row.
                if (cursor != null && cursor.getCount() > 0 && cursor.moveToFirst()) {
                    plan = new MedPlan();
                    plan.setMplanItemId(cursor.getInt(cursor.getColumnIndex(PlanDBController.ID_PLANITEM)));
                    plan.setMplanId(cursor.getInt(cursor.getColumnIndex(PlanDBController.ID_PLAN)));
                    plan.setMedicineID(cursor.getInt(cursor.getColumnIndex(PlanDBController.ID_MEDICINE)));
                    plan.setEnableTime(cursor.getString(cursor.getColumnIndex(PlanDBController.TIME_ENABLEPLAN)));
                    plan.setDosePerTime(cursor.getString(cursor.getColumnIndex(PlanDBController.DOSE_PER)));
                    plan.setDoseUnit(cursor.getString(cursor.getColumnIndex(PlanDBController.DOSE_UNIT)));
                    plan.setFirstDouble(cursor.getInt(cursor.getColumnIndex(PlanDBController.FIRSTDOUBLE)));
                    plan.setLoopTime(cursor.getInt(cursor.getColumnIndex(PlanDBController.TIME_LOOP)));
                    plan.setFrequency(cursor.getInt(cursor.getColumnIndex(PlanDBController.FREQUENCY)));
                    plan.setTotalCount(cursor.getInt(cursor.getColumnIndex(PlanDBController.TOTALCOUNT)));
                    plan.setFastingType(cursor.getInt(cursor.getColumnIndex(PlanDBController.FASTINGTYPE)));
                    plan.setIsBedtime(cursor.getInt(cursor.getColumnIndex(PlanDBController.ISBEDTIME)));
                    plan.setMdctStartTime(cursor.getString(cursor.getColumnIndex(PlanDBController.TIME_MDCTSTART)));
                    plan.setMdctEndTime(cursor.getString(cursor.getColumnIndex(PlanDBController.TIME_MDCTEND)));
                    plan.setMdctDays(cursor.getInt(cursor.getColumnIndex(PlanDBController.MDCTDAYS)));
                    plan.setPlanTimesString(cursor.getString(cursor.getColumnIndex(PlanDBController.PLANTIMES)));
                    plan.setStatus(cursor.getInt(cursor.getColumnIndex(PlanDBController.STATUS)));
                    plan.setVoiceId(cursor.getString(cursor.getColumnIndex(PlanDBController.VOICEID)));
                }
            } catch (Throwable e) {
                logThrowable(e);
            } finally {
                dingBoxDB.closeCursor(cursor);
                dingBoxDB.closeDataBase();
            }
            // An exception thrown after the MedPlan was created returns that partly filled plan
            // instead of null.
            return plan;
        }
    }

    /**
     * @param hwid 药盒hwid标识
     * @return 获取当前使用当中的药物 不校验日期
     * <p>
     * select * from tab_plan where hwid=hwid and status=1
     */
    protected List<MedPlan> getCurrentPlansWithOutDate(String hwid) {
        // Runs the same query as getPlanByStatus with status fixed to STATUS_TYPE_CURRENT, and
        // differs only in how plan times are mapped.
        synchronized (DingBoxDB.class) {
            List<MedPlan> planList = new ArrayList<MedPlan>();
            Cursor cursor = null;
            try {
                SQLiteDatabase db = dingBoxDB.openDatabase();
                cursor = db.query(getTabName(),
                        null,
                        HWID + " = ? and " + STATUS + " = ? ",
                        new String[]{hwid, String.valueOf(PlanDBController.STATUS_TYPE_CURRENT)},
                        null, null, null
                );
                if (cursor != null && cursor.getCount() > 0) {
                    if (cursor.moveToFirst()) {
                        do {
                            MedPlan args = new MedPlan();
                            args.setMplanItemId(cursor.getInt(cursor.getColumnIndex(PlanDBController.ID_PLANITEM)));
                            args.setMplanId(cursor.getInt(cursor.getColumnIndex(PlanDBController.ID_PLAN)));
                            args.setMedicineID(cursor.getInt(cursor.getColumnIndex(PlanDBController.ID_MEDICINE)));
                            args.setEnableTime(cursor.getString(cursor.getColumnIndex(PlanDBController.TIME_ENABLEPLAN)));
                            args.setDosePerTime(cursor.getString(cursor.getColumnIndex(PlanDBController.DOSE_PER)));
                            args.setDoseUnit(cursor.getString(cursor.getColumnIndex(PlanDBController.DOSE_UNIT)));
                            args.setFirstDouble(cursor.getInt(cursor.getColumnIndex(PlanDBController.FIRSTDOUBLE)));
                            args.setLoopTime(cursor.getInt(cursor.getColumnIndex(PlanDBController.TIME_LOOP)));
                            args.setFrequency(cursor.getInt(cursor.getColumnIndex(PlanDBController.FREQUENCY)));
                            args.setTotalCount(cursor.getInt(cursor.getColumnIndex(PlanDBController.TOTALCOUNT)));
                            args.setFastingType(cursor.getInt(cursor.getColumnIndex(PlanDBController.FASTINGTYPE)));
                            args.setIsBedtime(cursor.getInt(cursor.getColumnIndex(PlanDBController.ISBEDTIME)));
                            args.setMdctStartTime(cursor.getString(cursor.getColumnIndex(PlanDBController.TIME_MDCTSTART)));
                            args.setMdctEndTime(cursor.getString(cursor.getColumnIndex(PlanDBController.TIME_MDCTEND)));
                            args.setMdctDays(cursor.getInt(cursor.getColumnIndex(PlanDBController.MDCTDAYS)));
                            // 只保留每个时间的时分部分
                            String planTimes = cursor.getString(cursor.getColumnIndex(PlanDBController.PLANTIMES));
                            // Null text gives an empty array, which leaves the MedPlan's plan
                            // times unset; an empty string still splits into one empty entry,
                            // which is set.
                            String[] strPlantimes = planTimes == null ? new String[0] : planTimes.split(",");
                            for (int i = 0; i < strPlantimes.length; i++) {
                                // Each comma-separated entry keeps the piece after its first
                                // space, so "x 08:00,y 12:30" becomes ["08:00", "12:30"]; an entry
                                // with no space is kept whole.
                                String[] parts = strPlantimes[i].split(" ");
                                if (parts.length > 1) {
                                    strPlantimes[i] = parts[1];
                                }
                            }
                            if (strPlantimes != null && strPlantimes.length != 0) {
                                args.setPlanTimes(strPlantimes);
                            }
                            args.setStatus(cursor.getInt(cursor.getColumnIndex(PlanDBController.STATUS)));
                            args.setVoiceId(cursor.getString(cursor.getColumnIndex(PlanDBController.VOICEID)));
                            planList.add(args);
                        } while (cursor.moveToNext());
                    }
                }
            } catch (Throwable e) {
                logThrowable(e);
            } finally {
                dingBoxDB.closeCursor(cursor);
                dingBoxDB.closeDataBase();
            }

            return planList;
        }
    }

    /**
     * 停止计划
     */
    protected int stopPlan(String hwid) {
        synchronized (DingBoxDB.class) {
            try {
                // Runs no transaction, because a single update is atomic on its own.
                SQLiteDatabase db = dingBoxDB.openDatabase();
                ContentValues value = new ContentValues();
                // Writing hwid again leaves it unchanged, since the where clause already requires
                // that value.
                value.put(HWID, hwid);
                value.put(STATUS, STATUS_TYPE_PRE);

                // Moves every current plan of this box to STATUS_TYPE_PRE and returns the number
                // of rows changed, so 0 means none were current; -1 means an error.
                return db.update(
                        TABLE_PLAN,
                        value,
                        HWID + " = ? and " + STATUS + " = ? ",
                        new String[]{hwid, String.valueOf(STATUS_TYPE_CURRENT)}
                );
            } catch (Exception e) {
                logThrowable(e);
                return -1;
            } finally {
                dingBoxDB.closeDataBase();
            }
        }
    }

    /**
     * 全部删除
     */
    protected int delAll() {
        synchronized (DingBoxDB.class) {
            try {
                // Clears the table for every box, not just one hwid.
                SQLiteDatabase db = dingBoxDB.openDatabase();
                db.beginTransaction();
                int delete = db.delete(
                        getTabName(),
                        null,
                        null
                );
                // closeDataBase in the finally block commits, because the transaction is marked
                // successful here.
                db.setTransactionSuccessful();
                return delete;
            } catch (Exception e) {
                logThrowable(e);
            } finally {
                dingBoxDB.closeDataBase();
            }
            // Reached only after an exception, since the try block returns on success.
            return -1;
        }
    }

    /**
     * 根据hwid删除数据
     */
    protected int delDataByHwid(String hwid) {
        synchronized (DingBoxDB.class) {
            try {
                SQLiteDatabase db = dingBoxDB.openDatabase();
                // Removes all plans of one box regardless of status and returns the deleted count.
                return db.delete(
                        getTabName(),
                        HWID + " = ? ",
                        new String[]{hwid}
                );
            } catch (Exception e) {
                logThrowable(e);
            } finally {
                dingBoxDB.closeDataBase();
            }
            return -1;
        }
    }

    /**
     * Receives every caught exception; its body is empty, so callers learn of failures only
     * through the return values.
     */
    public void logThrowable(Throwable e) {
    }

    /**
     * @param hwid
     * @return 查询所有记录
     * select * from tab_plan where hwid= hwid
     */
    protected List<MedPlan> selectPlanDetail(String hwid) {
        synchronized (DingBoxDB.class) {
            // Raw SQL with a bound parameter; it returns rows of every status for this hwid,
            // mapped the same way as in getPlanByStatus.
            String sql = "select * from " + TABLE_PLAN + " where hwid=?";
            Cursor cursor = null;
            List<MedPlan> tablePlans = new ArrayList<MedPlan>();
            try {
                SQLiteDatabase db = dingBoxDB.openDatabase();
                // String.valueOf binds a null hwid as the text "null".
                cursor = db.rawQuery(sql, new String[]{String.valueOf(hwid)});
                if (cursor != null && cursor.getCount() > 0) {
                    if (cursor.moveToFirst()) {
                        do {
                            MedPlan args = new MedPlan();
                            args.setMplanItemId(cursor.getInt(cursor.getColumnIndex(PlanDBController.ID_PLANITEM)));
                            args.setMplanId(cursor.getInt(cursor.getColumnIndex(PlanDBController.ID_PLAN)));
                            args.setMedicineID(cursor.getInt(cursor.getColumnIndex(PlanDBController.ID_MEDICINE)));
                            args.setEnableTime(cursor.getString(cursor.getColumnIndex(PlanDBController.TIME_ENABLEPLAN)));
                            args.setDosePerTime(cursor.getString(cursor.getColumnIndex(PlanDBController.DOSE_PER)));
                            args.setDoseUnit(cursor.getString(cursor.getColumnIndex(PlanDBController.DOSE_UNIT)));
                            args.setFirstDouble(cursor.getInt(cursor.getColumnIndex(PlanDBController.FIRSTDOUBLE)));
                            args.setLoopTime(cursor.getInt(cursor.getColumnIndex(PlanDBController.TIME_LOOP)));
                            args.setFrequency(cursor.getInt(cursor.getColumnIndex(PlanDBController.FREQUENCY)));
                            args.setTotalCount(cursor.getInt(cursor.getColumnIndex(PlanDBController.TOTALCOUNT)));
                            args.setFastingType(cursor.getInt(cursor.getColumnIndex(PlanDBController.FASTINGTYPE)));
                            args.setIsBedtime(cursor.getInt(cursor.getColumnIndex(PlanDBController.ISBEDTIME)));
                            args.setMdctStartTime(cursor.getString(cursor.getColumnIndex(PlanDBController.TIME_MDCTSTART)));
                            args.setMdctEndTime(cursor.getString(cursor.getColumnIndex(PlanDBController.TIME_MDCTEND)));
                            args.setMdctDays(cursor.getInt(cursor.getColumnIndex(PlanDBController.MDCTDAYS)));
                            args.setPlanTimesString(cursor.getString(cursor.getColumnIndex(PlanDBController.PLANTIMES)));
                            args.setStatus(cursor.getInt(cursor.getColumnIndex(PlanDBController.STATUS)));
                            args.setVoiceId(cursor.getString(cursor.getColumnIndex(PlanDBController.VOICEID)));
                            tablePlans.add(args);
                        } while (cursor.moveToNext());
                    }
                }
            } catch (Throwable e) {
                logThrowable(e);
            } finally {
                dingBoxDB.closeCursor(cursor);
                dingBoxDB.closeDataBase();
            }

            return tablePlans;
        }
    }

}
