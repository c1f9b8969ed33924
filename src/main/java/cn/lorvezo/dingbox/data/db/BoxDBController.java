/*
 * Stores and reads the bound boxes of the signed-in user in the SQLite table tab_dingbox,
 * converting between ResBindBox objects and rows column by column. Each public data method takes
 * the shared DingBoxDB.lock, gets the database from the DingBoxDB helper, does one statement or
 * one transaction, and hands the database to closeDatabase in a finally block. Reads, inserts and
 * full-row updates are scoped to the user id stored in LocalConfig under "user_id", while token,
 * time and delete operations match on hwid alone. Failures go to handleException, whose body is
 * empty, and show up only as a -1, null or empty result.
 */
package cn.lorvezo.dingbox.data.db;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.util.Log;

import cn.lorvezo.dingbox.DingApplication;
import cn.lorvezo.dingbox.common.LocalConfig;
import cn.lorvezo.dingbox.data.bean.BoxInfo;
import cn.lorvezo.dingbox.data.db.base.BaseDBController;
import cn.lorvezo.dingbox.data.response.ResBindBox;

import java.util.ArrayList;
import java.util.List;

/**
 * Single shared accessor for tab_dingbox; obtain it through getInstance rather than constructing
 * it.
 */
public class BoxDBController extends BaseDBController {

	/**
	 * Database helper shared with the other table controllers, which synchronize on the same
	 * DingBoxDB.lock.
	 */
	private DingBoxDB dbHelper;
	private static BoxDBController instance = null;

	private BoxDBController(Context context) {
		dbHelper = DingBoxDB.getInstance(context);
	}
	/**
	 * The hwid column is unique across the whole table, not per user, so one box row can belong to
	 * only one ding_userID at a time.
	 */
	public static final String getCreateTableSql() {
		return "create table tab_dingbox(hwid text unique,nickname text,mboxToken text,hwProdId text,mplanId integer,mplanStartTime text,mplanEndTime text,updateTime text,fwVer text,soundSwitch integer,remindTimeLength integer,ding_userID text )";
	}

	/**
	 * 获取单例
	 * 
	 * @return
	 */
	public static BoxDBController getInstance() {
		// Created lazily on first use from the application context, so the controller does not
		// hold on to an activity context.
		if (null == instance) {
			instance = new BoxDBController(DingApplication.getContext());
		}
		return instance;
	}

	/**
	 * 获取表名
	 * 
	 * @return
	 */
	public String getTableName() {
		return "tab_dingbox";
	}

	/**
	 * 向表中插入数据
	 * 
	 * @return
	 */
	public long[] insertBoxes(List<ResBindBox> boxes) {
		SQLiteDatabase db = null;
		// Holding the shared lock keeps other controller calls from using or closing the database
		// while this batch is in its transaction.
		synchronized (DingBoxDB.lock) {
			int len = 0;
			long[] ids = null;
			try {
				len = boxes.size();
				ids = new long[len];
				db = dbHelper.getDatabase();
				// Runs every insert in one transaction, so the batch is written together or, if an
				// exception escapes, not at all.
				db.beginTransaction();
				// Every inserted row is tagged with the currently signed-in user, read once for
				// the whole batch.
				String userId = LocalConfig.getStringConfig(DingApplication.getContext(), "user_id");
				for (int i = 0; i < len; i++) {
					ResBindBox box = boxes.get(i);
					ContentValues cv = new ContentValues();
					cv.put("hwid", box.getHwid());
					cv.put("nickname", box.getNickname());
					cv.put("mboxToken", box.getMboxToken());
					cv.put("hwProdId",box.getHwProdId());
					cv.put("mplanId", box.getMplanId());
					cv.put("mplanStartTime",box.getMplanStartTime());
					cv.put("mplanEndTime",box.getMplanEndTime());
					cv.put("updateTime", box.getUpdateTime());
					cv.put("fwVer", box.getFwVer());
					cv.put("soundSwitch", box.getSoundSwitch());
					cv.put("remindTimeLength", box.getRemindTimeLength());
					cv.put("ding_userID", userId);
					// SQLiteDatabase.insert returns -1 instead of throwing when a row is rejected,
					// for example a duplicate hwid, so the batch still commits; inserting two
					// boxes whose second hwid already exists gives ids {newRowId, -1}.
					ids[i] = db.insert("tab_dingbox", null, cv);
					Log.d("qq", "inserDevices: ids[" + i + "]" + ids[i]);
				}
				db.setTransactionSuccessful();
				// The finally block runs before this value is returned, so the transaction is
				// committed and the database handed to closeDatabase first.
				return ids;
			} catch (Exception e) {
				handleException(e);
			} finally {
				// If an exception skipped setTransactionSuccessful, endTransaction rolls back
				// every insert of the batch; the inTransaction check avoids ending a transaction
				// that never began.
				if (db != null && db.inTransaction()) {
					db.endTransaction();
				}
				closeDatabase(db);
			}

			// Reached only after an exception: null if boxes was null, otherwise the array filled
			// up to the failing row, with 0 for the rows never reached.
			return ids;
		}
	}

	/**
	 * 更新出现的异常
	 * 
	 * @param e
	 */
	public void handleException(Throwable e) {
	}

	/**
	 * 更新设备信息
	 * 
	 * @param box
	 * @return
	 */
	public long updateBox(ResBindBox box) {
		synchronized (DingBoxDB.lock) {
			SQLiteDatabase db = null;
			try {
				String userId = LocalConfig.getStringConfig(DingApplication.getContext(), "user_id");
				db = dbHelper.getDatabase();
				ContentValues cv = new ContentValues();
				cv.put("nickname", box.getNickname());
				cv.put("mboxToken", box.getMboxToken());
				cv.put("hwProdId",box.getHwProdId());
				cv.put("mplanId", box.getMplanId());
				cv.put("mplanStartTime",box.getMplanStartTime());
				cv.put("mplanEndTime",box.getMplanEndTime());
				cv.put("updateTime", box.getUpdateTime());
				cv.put("fwVer", box.getFwVer());
				cv.put("soundSwitch", box.getSoundSwitch());
				cv.put("remindTimeLength", box.getRemindTimeLength());
				String whereClause = "hwid = ? and ding_userID = ? ";
				// hwid and ding_userID are left out of the values, so a box is never moved to
				// another id or user; returns the number of rows changed, 0 when the current user
				// has no box with that hwid.
				return db.update("tab_dingbox", cv, whereClause, new String[] { box.getHwid(), userId });
			} catch (Exception e) {
				handleException(e);
			} finally {
				closeDatabase(db);
			}
			return -1;
		}
	}

	/**
	 * 更新令牌
	 *
	 * @param hwid
	 * @param token
	 * @return
	 */
	public long updateToken(String hwid, String token) {
		synchronized (DingBoxDB.lock) {
			SQLiteDatabase db = null;
			try {
				db = dbHelper.getDatabase();
				ContentValues cv = new ContentValues();
				cv.put("mboxToken", token);
				// Matches on hwid only, without the user filter, so the token changes for
				// whichever user's row holds that hwid.
				String whereClause = "hwid = ? ";
				return db.update("tab_dingbox", cv, whereClause, new String[] { hwid });
			} catch (Exception e) {
				handleException(e);
			} finally {
				closeDatabase(db);
			}
			return -1;
		}
	}

	/**
	 * 更新限制时间相关字段
	 * @param mplanStartTime
	 * @param mplanEndTime
	 * @param updateTime
	 * @param hwid
     * @return
     */
	public long updateTimes(String mplanStartTime, String mplanEndTime, String updateTime, String hwid) {
		synchronized (DingBoxDB.lock) {
			SQLiteDatabase db = null;
			try {
				db = dbHelper.getDatabase();
				ContentValues cv = new ContentValues();
				cv.put("updateTime", updateTime);
				cv.put("mplanStartTime", mplanStartTime);
				cv.put("mplanEndTime", mplanEndTime);
				// Like updateToken, this is not limited to the current user's rows.
				String whereClause = "hwid = ? ";
				return db.update("tab_dingbox", cv, whereClause, new String[] { hwid });
			} catch (Exception e) {
				handleException(e);
			} finally {
				closeDatabase(db);
			}
			return -1;
		}
	}

	/**
	 * 查找所有盒子信息
	 * 
	 * @return
	 */
	public List<ResBindBox> queryAll() {
		SQLiteDatabase db = null;
		synchronized (DingBoxDB.lock) {
			// The list is created before the query, so callers get an empty list, never null, when
			// there are no rows or the query throws.
			List<ResBindBox> list = new ArrayList<ResBindBox>();
			Cursor cursor = null;
			try {
				db = dbHelper.getDatabase();
				String userId = LocalConfig.getStringConfig(DingApplication.getContext(), "user_id");
				// Only boxes bound to the current user are returned; with no ORDER BY the order is
				// whatever SQLite produces.
				cursor = db.query(getTableName(), null, "ding_userID = ? ",  new String[] { userId }, null, null, null);
				if (cursor != null) {
					// The getCount check skips the do-while entirely for an empty result, which
					// would otherwise read from a cursor with no row.
					if (cursor.getCount() > 0 && cursor.moveToFirst()) {
						do {
							ResBindBox box = new ResBindBox();
							box.setHwid(cursor.getString(cursor.getColumnIndex("hwid")));
							box.setNickname(cursor.getString(cursor.getColumnIndex("nickname")));
							box.setMboxToken(cursor.getString(cursor.getColumnIndex("mboxToken")));
							box.setHwProdId(cursor.getString(cursor.getColumnIndex("hwProdId")));
							box.setMplanId(cursor.getInt(cursor.getColumnIndex("mplanId")));
							box.setMplanEndTime(cursor.getString(cursor.getColumnIndex("mplanEndTime")));
							box.setUpdateTime(cursor.getString(cursor.getColumnIndex("updateTime")));
							box.setMplanStartTime(cursor.getString(cursor.getColumnIndex("mplanStartTime")));
							box.setFwVer(cursor.getString(cursor.getColumnIndex("fwVer")));
							box.setSoundSwitch(cursor.getInt(cursor.getColumnIndex("soundSwitch")));
							box.setRemindTimeLength(cursor.getInt(cursor.getColumnIndex("remindTimeLength")));
							list.add(box);
						} while (cursor.moveToNext());
					}
					cursor.close();
				}
			} catch (Throwable e) {
				e.printStackTrace();
			} finally {
				closeCursor(cursor);
				closeDatabase(db);
			}

			return list;
		}
	}

	/**
	 * 查询当前用户的第一个盒子信息
	 * 
	 * @return
	 */
	public ResBindBox queryFirst(){
		SQLiteDatabase db = null;
		ResBindBox box = null;
		synchronized (DingBoxDB.lock) {
			Cursor cursor = null;
			try {
				db = dbHelper.getDatabase();
				String userId = LocalConfig.getStringConfig(DingApplication.getContext(), "user_id");
				// Same user-scoped query as queryAll, but only the first row is mapped; with no
				// ORDER BY, "first" is SQLite's natural row order.
				cursor = db.query(getTableName(), null, "ding_userID = ? ",  new String[] { userId }, null, null, null);
				if (cursor != null) {
					if (cursor.getCount() > 0 && cursor.moveToFirst()) {
						box = new ResBindBox();
						box.setHwid(cursor.getString(cursor.getColumnIndex("hwid")));
						box.setNickname(cursor.getString(cursor.getColumnIndex("nickname")));
						box.setMboxToken(cursor.getString(cursor.getColumnIndex("mboxToken")));
						box.setHwProdId(cursor.getString(cursor.getColumnIndex("hwProdId")));
						box.setMplanId(cursor.getInt(cursor.getColumnIndex("mplanId")));
						box.setMplanStartTime(cursor.getString(cursor.getColumnIndex("mplanStartTime")));
						box.setMplanEndTime(cursor.getString(cursor.getColumnIndex("mplanEndTime")));
						box.setUpdateTime(cursor.getString(cursor.getColumnIndex("updateTime")));
						box.setFwVer(cursor.getString(cursor.getColumnIndex("fwVer")));
						box.setSoundSwitch(cursor.getInt(cursor.getColumnIndex("soundSwitch")));
						box.setRemindTimeLength(cursor.getInt(cursor.getColumnIndex("remindTimeLength")));
					}
					cursor.close();
				}
			} catch (Throwable e) {
				e.printStackTrace();
			} finally {
				closeCursor(cursor);
				closeDatabase(db);
			}

			// null when the current user has no boxes or the query failed.
			return box;
		}
	}

	/**
	 * 根据盒子hwid查询盒子信息
	 * 
	 * @param hwid
	 * @return
	 */
	public ResBindBox queryByHwid(String hwid) {
		SQLiteDatabase db = null;
		synchronized (DingBoxDB.lock) {
			ResBindBox box = null;
			Cursor cursor = null;
			try {
				db = dbHelper.getDatabase();
				String userId = LocalConfig.getStringConfig(DingApplication.getContext(), "user_id");
				String whereClause = "hwid = ? and ding_userID = ? "  ;
				cursor = db.query(getTableName(), null, whereClause, new String[] { hwid, userId }, null, null, null);
				if (cursor != null) {
					if (cursor.getCount() > 0 && cursor.moveToFirst()) {
						box = new ResBindBox();
						// The hwid is copied from the argument rather than the cursor; the where
						// clause guarantees they are equal.
						box.setHwid(hwid);
						box.setNickname(cursor.getString(cursor.getColumnIndex("nickname")));
						box.setMboxToken(cursor.getString(cursor.getColumnIndex("mboxToken")));
						box.setHwProdId(cursor.getString(cursor.getColumnIndex("hwProdId")));
						box.setMplanId(cursor.getInt(cursor.getColumnIndex("mplanId")));
						box.setMplanEndTime(cursor.getString(cursor.getColumnIndex("mplanEndTime")));
						box.setUpdateTime(cursor.getString(cursor.getColumnIndex("updateTime")));
						box.setMplanStartTime(cursor.getString(cursor.getColumnIndex("mplanStartTime")));
						box.setFwVer(cursor.getString(cursor.getColumnIndex("fwVer")));
						box.setSoundSwitch(cursor.getInt(cursor.getColumnIndex("soundSwitch")));
						box.setRemindTimeLength(cursor.getInt(cursor.getColumnIndex("remindTimeLength")));
					}
				}
			} catch (Throwable e) {
				handleException(e);
			} finally {
				closeCursor(cursor);
				closeDatabase(db);
			}

			// null both when no row matches this hwid for the current user and when the query
			// throws.
			return box;
		}
	}

	/**
	 * 根据盒子hwid删除盒子信息
	 * 
	 * @param hwid
	 * @return
	 */
	public int deleteByHwid(String hwid) {
		synchronized (DingBoxDB.lock) {
			SQLiteDatabase db = null;
			try {
				db = dbHelper.getDatabase();
				// Deletes the row for this hwid regardless of which user it is tagged with;
				// returns the number of rows removed.
				String whereClause = "hwid = ? ";
				return db.delete("tab_dingbox", whereClause, new String[] { hwid });
			} catch (Exception e) {
				handleException(e);
			} finally {
				closeDatabase(db);
			}
			return -1;
		}
	}

	/**
	 * 删除表中所有盒子信息
	 * 
	 * @return
	 */
	public int deleteAll() {
		SQLiteDatabase db = null;
		synchronized (DingBoxDB.lock) {
			try {
				db = dbHelper.getDatabase();
				// A null where clause deletes every row of every user and returns the count
				// removed.
				return db.delete(getTableName(), null, null);
			} catch (Exception e) {
				handleException(e);
			} finally {
				closeDatabase(db);
			}
			return -1;
		}
	}

	/**
	 * 由当前用户的第一个盒子生成盒子信息
	 * 
	 * @return
	 */
	public BoxInfo getBoxInfo() {
		// Goes through queryAll, so it sees only the current user's boxes and takes the lock
		// indirectly.
		BoxInfo boxInfo = null;
		List<ResBindBox> boxes = queryAll();
		if (null != boxes && !boxes.isEmpty()) {
			// Only the first box is used; any further boxes of the user are ignored here.
			ResBindBox ding = boxes.get(0);
			boxInfo  = new  BoxInfo();
			boxInfo .setBoxToken(ding.getMboxToken());
			// Status is fixed at 1 and the box hwid is reused as the formatted address; a user
			// with no boxes gets null back.
			boxInfo .setStatus(1);
			boxInfo .setFormattedAddress(ding.getHwid());
			boxInfo .setBoxName(ding.getNickname());
			boxInfo .setExtraInfo(null);
		}
		return boxInfo;
	}

}
