/*
 * Caches per-device configuration received as BoxConfigInfo in the SQLite table tab_deviceinfo,
 * keyed by the unique hwid. Every data method holds the shared DingBoxDB.lock, uses the helper's
 * database for one statement and passes it to closeDatabase afterwards. Inserts write every field,
 * while updates write only the fields that carry a real value, with -1 or an empty binding meaning
 * "leave as is". Failures are routed to the empty handleException and surface as -1 or null.
 */
package cn.lorvezo.dingbox.data.db;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.text.TextUtils;

import cn.lorvezo.boxble.modle.BoxConfigInfo;
import cn.lorvezo.dingbox.DingApplication;
import cn.lorvezo.dingbox.data.db.base.BaseDBController;

public class DeviceInfoDBController extends BaseDBController {

	private DingBoxDB dbHelper;
	private static DeviceInfoDBController instance = null;

	private DeviceInfoDBController(Context context) {
		dbHelper = DingBoxDB.getInstance(context);
	}

	public static final String getCreateTableSql() {
		// Two column names differ from the bean: protocalVersion holds the protocol version and
		// advancedTime holds the extra delay.
		return "create table tab_deviceinfo(hwid text unique,pid integer,vid integer,firmwareVersion integer,protocalVersion integer,hardwareVersion integer,isBinding text,audioSwitcher integer,normalInterval integer,earlyTime integer,delayTime integer,advancedTime integer)";
	}

	public static DeviceInfoDBController getInstance() {
		if (null == instance) {
			// Lazily created from the application context, sharing the DingBoxDB helper with
			// BoxDBController.
			instance = new DeviceInfoDBController(DingApplication.getContext());
		}
		return instance;
	}

	public String getTableName() {
		return "tab_deviceinfo";
	}

	/**
	 * 更新出现的异常
	 * 
	 * @param e
	 */
	public void handleException(Throwable e) {
	}

	/**
	 * 插入设备信息
	 * 
	 * @param info
	 * @return
	 */
	public long insertInfo(BoxConfigInfo info) {
		SQLiteDatabase db = null;
		synchronized (DingBoxDB.lock) {
			try {
				db = dbHelper.getDatabase();
				ContentValues cv = new ContentValues();
				cv.put("hwid", info.getHwid());
				cv.put("pid", info.getPid());
				cv.put("vid", info.getVid());
				cv.put("firmwareVersion", info.getFirmwareVersion());
				cv.put("protocalVersion", info.getProtocolVersion());
				cv.put("hardwareVersion", info.getHardwareVersion());
				cv.put("isBinding", info.getBinding());
				cv.put("audioSwitcher", info.getAudioSwitcher());
				cv.put("normalInterval", info.getNormalInterval());
				cv.put("earlyTime", info.getEarlyTime());
				cv.put("delayTime", info.getDelayTime());
				cv.put("advancedTime", info.getExtraDelay());
				// Because hwid is unique, inserting a device already stored makes insert return -1
				// and leaves the old row; use updateInfo for a known hwid.
				return db.insert("tab_deviceinfo", null, cv);
			} catch (Exception e) {
				handleException(e);
			} finally {
				closeDatabase(db);
			}

			return -1;
		}
	}

	/**
	 * 更新设备信息
	 * 
	 * @param info
	 * @return
	 */
	public int updateInfo(BoxConfigInfo info) {
		synchronized (DingBoxDB.lock) {
			SQLiteDatabase db = null;
			try {
				db = dbHelper.getDatabase();
				ContentValues cv = new ContentValues();
				// A field equal to -1 is left out of the update and keeps its stored value; for
				// pid 5, binding "" and everything else -1, only pid is written.
				if(info.getPid()!=-1)
					cv.put("pid", info.getPid());
				if(info.getVid()!=-1)
					cv.put("vid", info.getVid());
				if(info.getFirmwareVersion()!=-1)
					cv.put("firmwareVersion", info.getFirmwareVersion());
				if(info.getProtocolVersion()!=-1)
					cv.put("protocalVersion", info.getProtocolVersion());
				if(info.getHardwareVersion()!=-1)
					cv.put("hardwareVersion", info.getHardwareVersion());
				if(!TextUtils.isEmpty(info.getBinding()))
					cv.put("isBinding", info.getBinding());
				if(info.getAudioSwitcher()!=-1)
					cv.put("audioSwitcher", info.getAudioSwitcher());
				if(info.getNormalInterval()!=-1)
					cv.put("normalInterval", info.getNormalInterval());
				if(info.getEarlyTime()!=-1)
					cv.put("earlyTime", info.getEarlyTime());
				if(info.getDelayTime()!=-1)
					cv.put("delayTime", info.getDelayTime());
				if(info.getExtraDelay()!=-1)
					cv.put("advancedTime", info.getExtraDelay());
				String whereClause = "hwid = ? ";
				// If every field was skipped the values are empty, and SQLiteDatabase.update
				// throws on empty values, so this call then returns -1 rather than 0.
				return db.update("tab_deviceinfo", cv, whereClause, new String[]{info.getHwid()});
			} catch (Exception e) {
				handleException(e);
			} finally {
				closeDatabase(db);
			}
			return -1;
		}
	}
	
	/**
	 * 更新固件版本
	 * @param firmwareVersion
	 * @param hwid
	 * @return
	 */
	public int updateFirmwareVersion(String firmwareVersion,String hwid) {
		synchronized (DingBoxDB.lock) {
			SQLiteDatabase db = null;
			try {
				db = dbHelper.getDatabase();
				ContentValues cv = new ContentValues();
				// The value is passed as text; the integer affinity of the firmwareVersion column
				// stores numeric text such as "12" as the integer 12.
				cv.put("firmwareVersion", firmwareVersion);
				String whereClause = "hwid = ? ";
				return db.update("tab_deviceinfo", cv, whereClause, new String[]{hwid});
			} catch (Exception e) {
				handleException(e);
			} finally {
				closeDatabase(db);
			}
			return -1;
		}
	}

	/**
	 * 根据设备hwid查询设备信息
	 * 
	 * @param hwid
	 * @return
	 */
	public BoxConfigInfo queryByHwid(String hwid) {
		SQLiteDatabase db = null;
		synchronized (DingBoxDB.lock) {
			Cursor cursor = null;
			BoxConfigInfo info = null;
			try {
				db = dbHelper.getDatabase();
				String whereClause = "hwid = ? ";
				cursor = db.query(getTableName(), null, whereClause, new String[] { hwid }, null, null, null);
				if (cursor != null) {
					if (cursor.getCount() > 0 && cursor.moveToFirst()) {
						info = new BoxConfigInfo();
						info.setHwid(hwid);
						// Integer columns are read back with getString, which gives their decimal
						// text, such as 3 becoming "3", to match these setters.
						info.setPid(cursor.getString(cursor.getColumnIndex("pid")));
						info.setVid(cursor.getString(cursor.getColumnIndex("vid")));
						info.setFirmwareVersion(cursor.getString(cursor.getColumnIndex("firmwareVersion")));
						info.setProtocolVersion(cursor.getString(cursor.getColumnIndex("protocalVersion")));
						info.setHardwareVersion(cursor.getString(cursor.getColumnIndex("hardwareVersion")));
						info.setBinding(cursor.getString(cursor.getColumnIndex("isBinding")));
						info.setAudioSwitcher(cursor.getInt(cursor.getColumnIndex("audioSwitcher")));
						info.setNormalInterval(cursor.getInt(cursor.getColumnIndex("normalInterval")));
						info.setEarlyTime(cursor.getInt(cursor.getColumnIndex("earlyTime")));
						info.setDelayTime(cursor.getInt(cursor.getColumnIndex("delayTime")));
						info.setExtraDelay(cursor.getInt(cursor.getColumnIndex("advancedTime")));
					}
				}
			} catch (Throwable e) {
				handleException(e);
			} finally {
				closeCursor(cursor);
				closeDatabase(db);
			}

			// null when no row has this hwid or the query throws; the lookup is not filtered by
			// user.
			return info;
		}
	}

	/**
	 * 删除所有设备配置信息
	 * 
	 * @return
	 */
	public int deleteAll() {
		SQLiteDatabase db = null;
		synchronized (DingBoxDB.lock) {
			try {
				db = dbHelper.getDatabase();
				// Removes the cached configuration of every device, whatever box or user it
				// belongs to.
				return db.delete(getTableName(), null, null);
			} catch (Exception e) {
				handleException(e);
			} finally {
				closeDatabase(db);
			}
			return -1;
		}
	}

}
