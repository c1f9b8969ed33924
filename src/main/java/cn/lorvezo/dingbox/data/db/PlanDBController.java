/*
 * Stores and reads medication plans in the tab_plan table of the shared database, each row tagged
 * with the hwid of the device it belongs to. Every data method takes DingBoxDB.lock, fetches the
 * handle with getDatabase, runs its statement, and in finally releases cursor and handle through
 * the base class helpers. The three readers map rows to MedPlan with the same column-to-setter
 * sequence, so a new column means changing createTableSql, insertPlans and all three readers
 * together. Caught exceptions go to handleError and become a null, -1 or empty result instead of
 * being thrown.
 */
package cn.lorvezo.dingbox.data.db;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.support.annotation.Nullable;

import cn.lorvezo.dingbox.DingApplication;
import cn.lorvezo.dingbox.data.bean.MedPlan;
import cn.lorvezo.dingbox.data.db.base.BaseDBController;

import java.util.ArrayList;
import java.util.List;

public class PlanDBController extends BaseDBController {

	/**
	 * Created on the first getInstance call and kept for the life of the process.
	 */
	private static PlanDBController instance;

	/**
	 * Holds the shared DingBoxDB singleton; each operation asks it for the current handle instead
	 * of caching one, since the handle may have been closed after the previous operation.
	 */
	private DingBoxDB dbHelper;

	private PlanDBController(Context ctx) {
		dbHelper = DingBoxDB.getInstance(ctx);
	}

	/**
	 * Builds the DDL run by DatabaseHelper.onCreate. Column order here does not matter to the
	 * readers, which look every column up by name.
	 */
	public static final String createTableSql() {
		StringBuilder strCmdBld = new StringBuilder("create table ");
		strCmdBld.append("tab_plan");
		strCmdBld.append("(");

		// The unique constraint means a second row with the same mplanItemId is rejected, and
		// insertPlans then receives -1 for that row.
		strCmdBld.append("mplanItemId")
				.append(" ").append("integer").append(" unique,");
		// Never set by insertPlans, so SQLite assigns it; as an integer primary key it is the row
		// id that insert returns, and no reader loads it back.
		strCmdBld.append("clientId")
				.append(" ").append("integer").append(" primary key autoincrement,");
		strCmdBld.append("medicineName").append(" ").append("text").append(",");
		strCmdBld.append("mplanId").append(" ").append("integer").append(",");
		// Declared integer, yet the readers fetch it with getString and so receive its text form;
		// the same holds for mdctStartTime and mdctEndTime.
		strCmdBld.append("enableTime").append(" ").append("integer").append(",");
		strCmdBld.append("dosePerTime").append(" ").append("text").append(",");
		strCmdBld.append("doseUnit").append(" ").append("text").append(",");
		strCmdBld.append("firstDouble").append(" ").append("integer").append(",");
		strCmdBld.append("loopTime").append(" ").append("integer").append(",");
		strCmdBld.append("frequency").append(" ").append("integer").append(",");
		strCmdBld.append("totalCount").append(" ").append("integer").append(",");
		strCmdBld.append("usageType").append(" ").append("integer").append(",");
		strCmdBld.append("mdctStartTime").append(" ").append("integer").append(",");
		strCmdBld.append("mdctEndTime").append(" ").append("integer").append(",");
		strCmdBld.append("mdctDays").append(" ").append("integer").append(",");
		// Holds the text made by joinPlanTimes, which the readers turn back into plan times with
		// setPlanTimesFromCsv.
		strCmdBld.append("planTimes").append(" ").append("text").append(",");
		strCmdBld.append("voiceId").append(" ").append("text").append(",");
		strCmdBld.append("status").append(" ").append("integer").append(",");
		// No reader in this class loads disableTime or instruction.
		strCmdBld.append("disableTime").append(" ").append("integer").append(",");
		strCmdBld.append("instruction").append(" ").append("text").append(",");
		// Last column, so it has no trailing comma; every filtered query and delete in this class
		// keys on it.
		strCmdBld.append("hwid").append(" ").append("text");
		strCmdBld.append(")");

		return strCmdBld.toString();
	}

	/**
	 * Takes its context from DingApplication rather than from the caller.
	 */
	public static PlanDBController getInstance() {
		if (instance == null) {
			instance = new PlanDBController(DingApplication.getContext());
		}
		return instance;
	}

	/**
	 * Inserts every plan under one hwid in a single transaction and returns the new row ids in
	 * list order. For three plans where the second repeats an existing mplanItemId, ids[1] is -1
	 * while the other two rows are committed. An empty list yields a zero-length array; any
	 * exception yields null and rolls back all rows.
	 */
	@Nullable
	public long[] insertPlans(List<MedPlan> plans, String hwid) {
		synchronized (DingBoxDB.lock) {
			SQLiteDatabase db = null;
			try {
				db = dbHelper.getDatabase();
				// Begun after getDatabase succeeds, which is why finally checks inTransaction
				// before ending it.
				db.beginTransaction();
				int NUM = plans.size();
				long ids[] = new long[NUM];
				MedPlan plan;
				for (int i = 0; i < NUM; i++) {
					plan = plans.get(i);
					ContentValues values = new ContentValues();
					values.put("mplanItemId", plan.getMplanItemId());
					values.put("mplanId", plan.getMplanId());
					values.put("medicineName", plan.getMedicineName());
					values.put("enableTime", plan.getEnableTime());
					values.put("dosePerTime", plan.getDosePerTime());
					values.put("doseUnit", plan.getDoseUnit());
					values.put("firstDouble", plan.getFirstDouble());
					values.put("loopTime", plan.getLoopTime());
					values.put("frequency", plan.getFrequency());
					values.put("totalCount", plan.getTotalCount());
					values.put("usageType", plan.getUsageType());
					values.put("mdctStartTime", plan.getMdctStartTime());
					values.put("mdctEndTime", plan.getMdctEndTime());
					values.put("mdctDays", plan.getMdctDays());
					values.put("planTimes", plan.joinPlanTimes());
					values.put("voiceId", plan.getVoiceId());
					values.put("status", plan.getStatus());
					values.put("disableTime", "");
					values.put("instruction", "");
					values.put("hwid", hwid);

					// insert reports a constraint failure by returning -1 rather than throwing, so
					// the loop carries on with the remaining plans.
					ids[i] = db.insert("tab_plan", null, values);
				}
				// Marked successful only after the whole loop, so the endTransaction in finally
				// commits; if an exception skipped this line, endTransaction rolls every insert
				// back.
				db.setTransactionSuccessful();
				return ids;
			} catch (Exception e) {
				handleError(e);
				return null;
			} finally {
				if (db != null && db.inTransaction()) {
					db.endTransaction();
				}
				closeDatabase(db);
			}

		}
	}



	/**
	 * Returns all plans stored for hwid in cursor order, or an empty list when none match or the
	 * query fails. String.valueOf turns a null hwid into the text "null", so only rows holding
	 * that text would match.
	 */
	public List<MedPlan> queryAllByHwid(String hwid) {
		synchronized (DingBoxDB.lock) {
			SQLiteDatabase db = null;
			String sql = "select * from tab_plan where hwid=?";
			Cursor cursor = null;
			MedPlan plan;
			List<MedPlan> planList = new ArrayList<>();
			try {
				db = dbHelper.getDatabase();
				cursor = db.rawQuery(sql, new String[]{String.valueOf(hwid)});
				if (cursor != null && cursor.getCount() > 0) {
					// The do-while reads the row the cursor is already on before advancing, so the
					// first row is not skipped.
					if (cursor.moveToFirst()) {
						do {
							plan = new MedPlan();
							plan.setMplanItemId(cursor.getInt(cursor
									.getColumnIndex("mplanItemId")));
							plan.setMplanId(cursor.getInt(cursor
									.getColumnIndex("mplanId")));
							plan.setMedicineName(cursor.getString(cursor
									.getColumnIndex("medicineName")));
							plan.setEnableTime(cursor.getString(cursor
									.getColumnIndex("enableTime")));
							plan.setDosePerTime(cursor.getString(cursor
									.getColumnIndex("dosePerTime")));
							plan.setDoseUnit(cursor.getString(cursor
									.getColumnIndex("doseUnit")));
							plan.setFirstDouble(cursor.getInt(cursor
									.getColumnIndex("firstDouble")));
							plan.setLoopTime(cursor.getInt(cursor
									.getColumnIndex("loopTime")));
							plan.setFrequency(cursor.getInt(cursor
									.getColumnIndex("frequency")));
							plan.setTotalCount(cursor.getInt(cursor
									.getColumnIndex("totalCount")));
							plan.setUsageType(cursor.getInt(cursor
									.getColumnIndex("usageType")));
							plan.setMdctStartTime(cursor.getString(cursor
									.getColumnIndex("mdctStartTime")));
							plan.setMdctEndTime(cursor.getString(cursor
									.getColumnIndex("mdctEndTime")));
							plan.setMdctDays(cursor.getInt(cursor
									.getColumnIndex("mdctDays")));
							// Parses the joined text written by insertPlans back into the plan's
							// times.
							plan.setPlanTimesFromCsv(cursor.getString(cursor
									.getColumnIndex("planTimes")));
							plan.setStatus(cursor.getInt(cursor
									.getColumnIndex("status")));
							plan.setVoiceId(cursor.getString(cursor
									.getColumnIndex("voiceId")));

							planList.add(plan);
						} while (cursor.moveToNext());

					}
				}
			} catch (Throwable e) {
				// Plans read before the failure stay in the list, so the caller can get a partial
				// result.
				handleError(e);
			} finally {
				closeCursor(cursor);
				closeDatabase(db);
			}
			return planList;
		}
	}


	/**
	 * Moves the plans of hwid whose status is 1 to status 2 and returns how many rows changed, or
	 * -1 on error. For rows with status 1, 1 and 2 it returns 2 and all three end with status 2.
	 * The hwid put into values equals the where argument, so that column keeps its value.
	 */
	public int updateStatus(String hwid) {
		synchronized (DingBoxDB.lock) {
			SQLiteDatabase db = null;
			try {
				db = dbHelper.getDatabase();

				// content values
				ContentValues values = new ContentValues();
				values.put("hwid", hwid);

				values.put("status", 2);

				// update
				return db.update("tab_plan", values,
						"hwid = ? and status = ? ",
						new String[]{hwid,String.valueOf(1)});
			} catch (Exception e) {
				handleError(e);
				return -1;
			} finally {
				closeDatabase(db);
			}
		}
	}

	/**
	 * Deletes every plan of one device and returns the number of rows removed, 0 when there were
	 * none, or -1 on error.
	 */
	public int deleteByHwid(String hwid) {
		synchronized (DingBoxDB.lock) {
			SQLiteDatabase db = null;
			try {
				db = dbHelper.getDatabase();
				return db.delete(getTableName(),
						"hwid = ? ",
						new String[] { hwid });
			} catch (Exception e) {
				handleError(e);
				return -1;
			} finally {
				closeDatabase(db);
			}
		}
	}

	/**
	 * Used by the delete and query methods; it must match the name in createTableSql and the
	 * literal used by insertPlans, queryAllByHwid and updateStatus.
	 */
	@Override
	public String getTableName() {
		return "tab_plan";
	}

	/**
	 * Receives every exception caught in this class; with an empty body, callers learn of failures
	 * only from the null, -1 or empty results.
	 */
	public void handleError(Throwable t) {
	}


	/**
	 * Returns the plan with this mplanItemId, status and hwid, or null when no row matches or the
	 * query fails before a MedPlan is built. Because mplanItemId is unique, at most one row can
	 * match, so reading only the first row loses nothing.
	 */
	public MedPlan queryPlan(int mplanItemId,String hwid,int status) {
		synchronized (DingBoxDB.lock) {
			SQLiteDatabase db = null;
			Cursor cursor = null;
			MedPlan medPlan = null;
			try {
				db = dbHelper.getDatabase();
				cursor = db
						.query(getTableName(),
								null,
								"mplanItemId = ? and status = ? and hwid = ? ",
								new String[] { String.valueOf(mplanItemId),String.valueOf(status) ,String.valueOf(hwid)}, null, null,
								null);
				// Returning here still runs finally, so cursor and handle are released on the
				// no-match path too.
				if (cursor == null || cursor.getCount() <= 0) {
					return medPlan;
				}
				if (cursor.moveToFirst()) {
					medPlan = new MedPlan();
					medPlan.setMplanItemId(cursor.getInt(cursor
							.getColumnIndex("mplanItemId")));
					medPlan.setMplanId(cursor.getInt(cursor
							.getColumnIndex("mplanId")));
					medPlan.setMedicineName(cursor.getString(cursor
							.getColumnIndex("medicineName")));
					medPlan.setEnableTime(cursor.getString(cursor
							.getColumnIndex("enableTime")));
					medPlan.setDosePerTime(cursor.getString(cursor
							.getColumnIndex("dosePerTime")));
					medPlan.setDoseUnit(cursor.getString(cursor
							.getColumnIndex("doseUnit")));
					medPlan.setFirstDouble(cursor.getInt(cursor
							.getColumnIndex("firstDouble")));
					medPlan.setLoopTime(cursor.getInt(cursor
							.getColumnIndex("loopTime")));
					medPlan.setFrequency(cursor.getInt(cursor
							.getColumnIndex("frequency")));
					medPlan.setTotalCount(cursor.getInt(cursor
							.getColumnIndex("totalCount")));
					medPlan.setUsageType(cursor.getInt(cursor
							.getColumnIndex("usageType")));
					medPlan.setMdctStartTime(cursor.getString(cursor
							.getColumnIndex("mdctStartTime")));
					medPlan.setMdctEndTime(cursor.getString(cursor
							.getColumnIndex("mdctEndTime")));
					medPlan.setMdctDays(cursor.getInt(cursor
							.getColumnIndex("mdctDays")));
					medPlan.setPlanTimesFromCsv(cursor.getString(cursor
							.getColumnIndex("planTimes")));
					medPlan.setStatus(cursor.getInt(cursor
							.getColumnIndex("status")));
					medPlan.setVoiceId(cursor.getString(cursor
							.getColumnIndex("voiceId")));
				}
			} catch (Throwable e) {
				handleError(e);
			} finally {
				closeCursor(cursor);
				closeDatabase(db);
			}
			return medPlan;
		}
	}

	/**
	 * Like queryAllByHwid but also filtered by status; returns an empty list on no match or on
	 * error, with any plans read before an error kept.
	 */
	public List<MedPlan> queryPlansByHwidAndStatus(String hwid,int status) {
		synchronized (DingBoxDB.lock) {
			SQLiteDatabase db = null;
			Cursor cursor = null;
			List<MedPlan> medPlans = new ArrayList<>();
			MedPlan medPlan;
			try {
				db = dbHelper.getDatabase();
				cursor = db
						.query(getTableName(),
								null,
								"hwid = ? and status = ? ",
								new String[] { hwid,String.valueOf(status) }, null, null,
								null);
				if (cursor == null || cursor.getCount() <= 0) {
					return medPlans;
				}
				if (cursor.moveToFirst()) {
					do {
						medPlan = new MedPlan();
						medPlan.setMplanItemId(cursor.getInt(cursor
								.getColumnIndex("mplanItemId")));
						medPlan.setMplanId(cursor.getInt(cursor
								.getColumnIndex("mplanId")));
						medPlan.setMedicineName(cursor.getString(cursor
								.getColumnIndex("medicineName")));
						medPlan.setEnableTime(cursor.getString(cursor
								.getColumnIndex("enableTime")));
						medPlan.setDosePerTime(cursor.getString(cursor
								.getColumnIndex("dosePerTime")));
						medPlan.setDoseUnit(cursor.getString(cursor
								.getColumnIndex("doseUnit")));
						medPlan.setFirstDouble(cursor.getInt(cursor
								.getColumnIndex("firstDouble")));
						medPlan.setLoopTime(cursor.getInt(cursor
								.getColumnIndex("loopTime")));
						medPlan.setFrequency(cursor.getInt(cursor
								.getColumnIndex("frequency")));
						medPlan.setTotalCount(cursor.getInt(cursor
								.getColumnIndex("totalCount")));
						medPlan.setUsageType(cursor.getInt(cursor
								.getColumnIndex("usageType")));
						medPlan.setMdctStartTime(cursor.getString(cursor
								.getColumnIndex("mdctStartTime")));
						medPlan.setMdctEndTime(cursor.getString(cursor
								.getColumnIndex("mdctEndTime")));
						medPlan.setMdctDays(cursor.getInt(cursor
								.getColumnIndex("mdctDays")));
						medPlan.setPlanTimesFromCsv(cursor.getString(cursor
								.getColumnIndex("planTimes")));
						medPlan.setStatus(cursor.getInt(cursor
								.getColumnIndex("status")));
						medPlan.setVoiceId(cursor.getString(cursor
								.getColumnIndex("voiceId")));
						medPlans.add(medPlan);
					}while (cursor.moveToNext());
				}
			} catch (Throwable e) {
				handleError(e);
			} finally {
				closeCursor(cursor);
				closeDatabase(db);
			}
			return medPlans;
		}
	}

	/**
	 * Removes the plans of every device, not just one hwid; the single delete runs inside a
	 * transaction, and on error it rolls back and the method returns -1.
	 */
	public int deleteAll() {
		synchronized (DingBoxDB.lock) {
			SQLiteDatabase db = null;
			try {
				db = dbHelper.getDatabase();
				db.beginTransaction();
				int count = db.delete(getTableName(), null, null);
				db.setTransactionSuccessful();
				return count;
			} catch (Exception e) {
				handleError(e);
				return -1;
			} finally {
				if (db != null && db.inTransaction()) {
					db.endTransaction();
				}
				closeDatabase(db);
			}
		}
	}
}
