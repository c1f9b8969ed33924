/*
 * Stores and reads medication records per device hwid in the SQLite table tab_record, through one
 * lazily created instance that gets its database from DingBoxDB. Each data method takes
 * DingBoxDB.lock, opens the database with getDatabase, and closes any cursor and the database in a
 * finally block, so calls that go through this lock never overlap. Times are written as int
 * seconds from MedRecord.toEpochSeconds and turned back with MedRecord.formatTime when rows are
 * read. Inserts and updates set tongBuStatus to 0, markRecordsSynced sets it to 1, and
 * queryByTongBuStatus selects on it. A caught exception goes to handleException, and the method
 * then returns its fallback value.
 */
package cn.lorvezo.dingbox.data.db;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.util.Log;

import cn.lorvezo.dingbox.DingApplication;
import cn.lorvezo.dingbox.data.bean.MedRecord;
import cn.lorvezo.dingbox.data.db.base.BaseDBController;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

public class RecordDBController extends BaseDBController{
	private static final String TAG = "RecordDBController";

	/**
	 * Created on the first getInstance call and reused for every later call.
	 */
	private static RecordDBController instance;

	private DingBoxDB db;

	/**
	 * Private so that instances come only from getInstance, which passes the application context.
	 */
	private RecordDBController(Context context){
		db= DingBoxDB.getInstance(context);
	}

	/**
	 * clientId is the autoincrement row key that markRecordsSynced updates by; planTime and
	 * medicationTime hold int seconds, so the time filters in the queries compare numbers.
	 */
	public static final String getCreateTableSql(){
		return "create table "
				+ "tab_record"
				+ "("
				+ "mplanItemId integer,"
				+ "clientId integer primary key autoincrement,"
				+ "planTime integer,"
				+ "medicationTime integer,"
				+ "medicationStatus integer,"
				+ "tongBuStatus integer,"
				+ "hwid text"
				+ ")";
	}

	/**
	 * The first call builds the controller from DingApplication.getContext(); later calls return
	 * the same object.
	 */
	public static RecordDBController getInstance(){
		if (instance==null) {
			instance=new RecordDBController(DingApplication.getContext());
		}
		return instance;
	}

	/**
	 * Finds the row by hwid, planTime and plan item id; planTime must already be in the stored int
	 * form, while the record supplies only the new medication time and status.
	 */
	public int updateRecord(int planId, int planTime, String hwid, MedRecord record){
		synchronized (DingBoxDB.lock){
			SQLiteDatabase database = null;
			try {
				database = db.getDatabase();
				ContentValues values = new ContentValues();
				values.put("medicationTime", MedRecord.toEpochSeconds(record.getMedicationTime()));
				values.put("medicationStatus", record.getMedicationStatus());
				// Clearing the flag to 0 makes the edited row show up again in
				// queryByTongBuStatus(0, hwid) once its medicationStatus is non-zero.
				values.put("tongBuStatus", 0);
				// Returns the number of rows changed, which is 0 when no row matches; -1 is
				// returned below only after an exception.
				return database.update(getTableName(), values, "hwid = ? and planTime = ? and mplanItemId = ? ", new String[]{
						hwid, String.valueOf(planTime), String.valueOf(planId)
				});

			} catch (Throwable e){
				handleException(e);
			}finally {
				closeDatabase(database);
			}
			return -1;
		}
	}

	/**
	 * Removes the matching rows in one transaction and returns how many were deleted, or 0 after
	 * an exception.
	 */
	public int deleteExpired(String hwid){
		synchronized (DingBoxDB.lock){
			SQLiteDatabase database = null;
			try {
				database = db.getDatabase();
				database.beginTransaction();
				long time=new Date().getTime()/1000L-1800L;//删除计划时间在半小时前之后、未服药且未同步的记录
				// Example: at 1,700,000,000 s the bound is 1,699,998,200, so unsynced rows with
				// medicationStatus 0 and a plan time after that second are deleted.
				int result=database.delete(getTableName(),"planTime > ? and hwid = ? and medicationStatus = 0 and tongBuStatus = 0", new String[]{
						String.valueOf(time),hwid
				});
				database.setTransactionSuccessful();
				return result;
			} catch (Exception e){
				handleException(e);
			} finally {
				// If setTransactionSuccessful was not reached, ending the transaction here rolls
				// the delete back.
				if (database != null && database.inTransaction()) {
					database.endTransaction();
				}
				closeDatabase(database);
			}

			return 0;
		}
	}

	/**
	 * Returns the first row matching hwid, plan item id and planTime, with every field including
	 * clientId filled in, or null when nothing matches or the query throws.
	 */
	public MedRecord queryRecord(int planId, int planTime, String hwid){
		synchronized (DingBoxDB.lock){
			SQLiteDatabase database = null;
			Cursor cursor = null;
			try {
				database = db.getDatabase();
				cursor = database.query(getTableName(), null, "hwid = ? and mplanItemId = ? and planTime = ? ", new String[]{
						hwid, String.valueOf(planId),String.valueOf(planTime)
				}, null, null, null);
				if (cursor!=null&&cursor.getCount()>0&&cursor.moveToFirst()) {
					MedRecord record = new MedRecord();
					record.setId(cursor.getInt(cursor.getColumnIndex("clientId")));
					record.setMplanItemId(cursor.getInt(cursor.getColumnIndex("mplanItemId")));
					record.setPlanTime(MedRecord.formatTime(cursor.getInt(cursor.getColumnIndex("planTime"))));
					record.setMedicationTime(MedRecord.formatTime(cursor.getInt(cursor.getColumnIndex("medicationTime"))));
					record.setMedicationStatus(cursor.getInt(cursor.getColumnIndex("medicationStatus")));
					record.setTongBuStatus(cursor.getInt(cursor.getColumnIndex("tongBuStatus")));
					return record;
				}
			} catch (Throwable e) {
				handleException(e);
			}finally {
				closeCursor(cursor);
				closeDatabase(database);
			}
			return null;
		}
	}

	/**
	 * Returns all rows for one plan item of the device; these records do not get their id set, and
	 * an exception yields null instead of a list.
	 */
	public List<MedRecord> queryByPlanItem(int planItem, String hwid){
		synchronized (DingBoxDB.lock){
			SQLiteDatabase database = null;
			Cursor cursor = null;
			try {
				List<MedRecord> lists = new ArrayList<>();
				database = db.getDatabase();
				cursor = database.query(getTableName(), null, "hwid = ? and mplanItemId = ? ", new String[]{
						hwid, String.valueOf(planItem)
				}, null, null, null);
				// With no rows the loop is skipped and the empty list is returned.
				if (cursor!=null&&cursor.getCount()>0) {
					while (cursor.moveToNext()) {
						MedRecord record = new MedRecord();
						record.setMplanItemId(cursor.getInt(cursor.getColumnIndex("mplanItemId")));
						record.setPlanTime(MedRecord.formatTime(cursor.getInt(cursor.getColumnIndex("planTime"))));
						record.setMedicationTime(MedRecord.formatTime(cursor.getInt(cursor.getColumnIndex("medicationTime"))));
						record.setMedicationStatus(cursor.getInt(cursor.getColumnIndex("medicationStatus")));
						record.setTongBuStatus(cursor.getInt(cursor.getColumnIndex("tongBuStatus")));
						lists.add(record);
					}
				}
				return lists;
			} catch (Throwable e) {
				handleException(e);
			}finally {
				closeCursor(cursor);
				closeDatabase(database);
			}
			return null;
		}
	}

	/**
	 * Returns the device's rows whose plan time falls on the given day and whose plan item id is
	 * in the comma-separated items string; failures leave the list empty.
	 */
	public List<MedRecord> queryByDate(String hwid, String date, String items){
		synchronized (DingBoxDB.lock){
			Cursor cursor = null;
			List<MedRecord> lists = new ArrayList<>();
			SQLiteDatabase database = null;
			try {
				// The day range runs from the date at 00:00 up to, but not including, the date at
				// 23:59.
				int min=MedRecord.toEpochSeconds(date+" 00:00");
				int max=MedRecord.toEpochSeconds(date+" 23:59");
				// Example: items "3, 7" gives ids "3" and " 7", placeholders "?,?" and arguments
				// hwid, "3", "7"; an empty string still yields one empty id and one placeholder.
				String[] ids = items.split(",");
				StringBuilder placeholders = new StringBuilder();
				List<String> args = new ArrayList<>();
				args.add(hwid);
				for (int i = 0; i < ids.length; i++) {
					if (i > 0) {
						placeholders.append(",");
					}
					placeholders.append("?");
					args.add(ids[i].trim());
				}
				// The time bounds are written into the SQL text, while hwid and the ids are bound
				// in the same order as args.
				String sql="select * from "+ getTableName() + " where "
						+"(planTime < '"+max+"' and planTime >= '"+min+"' )"
						+"and hwid=? and mplanItemId in ("+placeholders +")";

				database = db.getDatabase();
				cursor = database.rawQuery(sql, args.toArray(new String[args.size()]));

				if (cursor!=null) {
					while (cursor.moveToNext()) {
						MedRecord record = new MedRecord();
						record.setId(cursor.getInt(cursor.getColumnIndex("clientId")));
						record.setMplanItemId(cursor.getInt(cursor.getColumnIndex("mplanItemId")));
						record.setPlanTime(MedRecord.formatTime(cursor.getInt(cursor.getColumnIndex("planTime"))));
						record.setMedicationTime(MedRecord.formatTime(cursor.getInt(cursor.getColumnIndex("medicationTime"))));
						record.setMedicationStatus(cursor.getInt(cursor.getColumnIndex("medicationStatus")));
						record.setTongBuStatus(cursor.getInt(cursor.getColumnIndex("tongBuStatus")));
						lists.add(record);
					}
				}
			} catch (Throwable e) {
				handleException(e);
			}finally {
				closeCursor(cursor);
				closeDatabase(database);
			}
			return lists;
		}
	}

	/**
	 * Sets tongBuStatus to 1 and rewrites medicationStatus for each record, matching by clientId,
	 * all in one transaction.
	 */
	public long[] markRecordsSynced(List<MedRecord> records){
		synchronized (DingBoxDB.lock) {
			SQLiteDatabase database = null;
			try {
				database = db.getDatabase();
				database.beginTransaction();
				int count = records.size();
				long[] result = new long[count];
				for (int i = 0; i < count; i++) {
					MedRecord record = records.get(i);
					ContentValues values = new ContentValues();
					values.put("medicationStatus", record.getMedicationStatus());
					values.put("tongBuStatus", 1);
					// Each entry holds the count of rows changed for that record, 1 when its
					// clientId exists and 0 otherwise.
					result[i] = database.update(getTableName(), values,
							"clientId = ? ",
							new String[]{
									"" + record.getId()
							}
					);
				}
				database.setTransactionSuccessful();
				return result;
			} catch (Exception e) {
				// After an exception the finally block ends the transaction without success, so
				// none of the updates stay and null is returned.
				handleException(e);
			} finally {
				if (database != null && database.inTransaction()) {
					database.endTransaction();
				}
				closeDatabase(database);
			}
			return null;
		}
	}

	/**
	 * Inserts all records for the device in one transaction and returns the new row ids in list
	 * order, or null if any step throws, in which case no row is kept.
	 */
	public long[] insertRecords(List<MedRecord> records, String hwid){
		Log.e(TAG, "insertRecords: pre"+records.size() );
		synchronized (DingBoxDB.lock){
			SQLiteDatabase database = null;
			try {
				database = db.getDatabase();
				database.beginTransaction();
				int count = records.size();
				long[] result = new long[count];
				for (int i = 0; i < count; i++) {
					MedRecord record=records.get(i);
					ContentValues values = new ContentValues();
					values.put("mplanItemId",record.getMplanItemId());
					values.put("planTime", MedRecord.toEpochSeconds(record.getPlanTime()));
					values.put("medicationTime", MedRecord.toEpochSeconds(record.getMedicationTime()));
					values.put("medicationStatus",record.getMedicationStatus());
					// New rows always start unsynced, whatever tongBuStatus the record carries.
					values.put("tongBuStatus",0);
					values.put("hwid", hwid);
					// SQLiteDatabase.insert returns -1 for a row it could not insert, so callers
					// can spot single failures in the array.
					result[i]=database.insert(getTableName(), null, values);
				}
				Log.e(TAG, "insertRecords: result"+result.length );
				database.setTransactionSuccessful();
				return result;
			} catch (Exception e) {
				handleException(e);
			} finally {
				if (database != null && database.inTransaction()) {
					database.endTransaction();
				}
				closeDatabase(database);
			}
			return null;
		}

	}

	/**
	 * Returns the device's rows with the given tongBuStatus, leaving out rows whose
	 * medicationStatus is 0; an exception leaves the list empty.
	 */
	public List<MedRecord> queryByTongBuStatus(int status, String hwid){
		synchronized (DingBoxDB.lock){
			SQLiteDatabase database = null;
			List<MedRecord> lists = new ArrayList<>();
			Cursor cursor = null;
			try {
				database = db.getDatabase();
				cursor = database.query(getTableName(), null, "hwid = ? and tongBuStatus = ? and medicationStatus != ? ", new String[]{
						hwid, String.valueOf(status), String.valueOf(0)
				}, null, null, null);
				if (cursor !=null && cursor.getCount() > 0 ) {
					while (cursor.moveToNext()) {
						MedRecord record = new MedRecord();
						record.setId(cursor.getInt(cursor.getColumnIndex("clientId")));
						record.setMplanItemId(cursor.getInt(cursor.getColumnIndex("mplanItemId")));
						record.setPlanTime(MedRecord.formatTime(cursor.getInt(cursor.getColumnIndex("planTime"))));
						record.setMedicationTime(MedRecord.formatTime(cursor.getInt(cursor.getColumnIndex("medicationTime"))));
						record.setMedicationStatus(cursor.getInt(cursor.getColumnIndex("medicationStatus")));
						record.setTongBuStatus(cursor.getInt(cursor.getColumnIndex("tongBuStatus")));
						lists.add(record);
					}

				}
			} catch (Throwable e) {
				handleException(e);
			}finally {
				closeCursor(cursor);
				closeDatabase(database);
			}
			return lists;
		}
	}

	public List<MedRecord> queryRecent(String hwid){
		synchronized (DingBoxDB.lock){
			SQLiteDatabase database = null;
			List<MedRecord> results = new ArrayList<>();
			Cursor cursor = null;
			try {
				// 半小时前起的记录
				int time = (int)((System.currentTimeMillis()-1800000L)/1000L);
				// The bound is half an hour ago in whole seconds, so rows planned after that
				// moment, including future ones, are returned; for example at 1,700,000,000,000 ms
				// the bound is 1,699,998,200.
				database = db.getDatabase();
				cursor = database.query(getTableName(), null, "planTime > ? and hwid = ? ", new String[]{
						String.valueOf(time), hwid
				}, null, null, null, null);
				if (null != cursor) {
					while (cursor.moveToNext()) {
						MedRecord result = new MedRecord();
						result.setId(cursor.getInt(cursor.getColumnIndex("clientId")));
						result.setMplanItemId(cursor.getInt(cursor.getColumnIndex("mplanItemId")));
						result.setPlanTime(MedRecord.formatTime(cursor.getInt(cursor.getColumnIndex("planTime"))));
						result.setMedicationTime(MedRecord.formatTime(cursor.getInt(cursor.getColumnIndex("medicationTime"))));
						result.setMedicationStatus(cursor.getInt(cursor.getColumnIndex("medicationStatus")));
						result.setTongBuStatus(cursor.getInt(cursor.getColumnIndex("tongBuStatus")));
						results.add(result);
					}
				}
			} catch (Throwable e) {
				handleException(e);
			} finally {
				closeCursor(cursor);
				closeDatabase(database);
			}
			return results;
		}
	}

	/**
	 * Deletes every row of the table for every device and returns the count, or -1 after an
	 * exception.
	 */
	public int deleteAll(){
		SQLiteDatabase database=null;
		synchronized (DingBoxDB.lock){
			try {
				database=db.getDatabase();
				int result=database.delete(getTableName(),null,null);
				return result;
			} catch (Exception e) {
				handleException(e);
			} finally {
				closeDatabase(database);
			}
			return -1;
		}
	}

	/**
	 * Deletes all rows of one device and returns how many were removed, or -1 after an exception.
	 */
	public int deleteByHwid(String hwid){
		synchronized (DingBoxDB.lock){
			SQLiteDatabase database=null;
			try {
				database=db.getDatabase();
				int result = database.delete(getTableName(), "hwid = ? ", new String[]{
						hwid
				});
				return result;
			} catch (Exception e) {
				handleException(e);
			} finally {
				closeDatabase(database);
			}
			return -1;
		}
	}

	/**
	 * Takes every exception caught by the methods above and does nothing with it, so callers see
	 * failures only as null, -1, 0 or an empty list.
	 */
	@Override
	public void handleException(Throwable throwable) {
	}

	/**
	 * The name returned here must match the table created by getCreateTableSql, since every query
	 * and update uses it.
	 */
	@Override
	public String getTableName() {
		return "tab_record";
	}

}
