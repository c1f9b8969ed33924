/*
 * Singleton SQLite helper whose onCreate makes three tables of one shape: an autoincrement id, a
 * unique text key and a text value. Each table has its own insert, delete, update and query.
 * Inserts replace any row with the same key, so each table acts as a key/value map.
 */
package cn.lorvezo.mydoctor.common.sharepref;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

/**
 * Database behind SharedPreferenceProvider: the tables value, stat and account, each a key/value
 * list where a row with an existing key replaces it.
 */
public class SpDbHelper extends SQLiteOpenHelper {

    private static final String DB_NAME = "sp_provider.db";
    private static final String TABLE_VALUE = "value";
    private static final String TABLE_STAT = "stat";
    private static final String TABLE_ACCOUNT = "account";

    /**
     * Shared by all callers; getInstance creates it once under the class lock.
     */
    private static SpDbHelper instance;

    private SpDbHelper(Context context) {
        super(context, DB_NAME, null, 1);
    }

    public static synchronized SpDbHelper getInstance(Context context) {
        if (instance == null) {
            // Stores the application context, so passing an activity does not keep that activity
            // alive.
            instance = new SpDbHelper(context.getApplicationContext());
        }
        return instance;
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        for (String table : new String[]{TABLE_VALUE, TABLE_STAT, TABLE_ACCOUNT}) {
            // The UNIQUE key is what lets insert replace an existing row instead of adding a
            // second one.
            db.execSQL("CREATE TABLE " + table
                    + " (_id INTEGER PRIMARY KEY AUTOINCREMENT, key TEXT UNIQUE, value TEXT)");
        }
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
    }

    private long insert(String table, ContentValues values) {
        // With CONFLICT_REPLACE, an insert whose key already exists deletes the old row and adds a
        // new one with a fresh _id. The result is the new row id, or -1 on failure.
        return getWritableDatabase().insertWithOnConflict(table, null, values,
                SQLiteDatabase.CONFLICT_REPLACE);
    }

    public long insertValue(ContentValues values) {
        return insert(TABLE_VALUE, values);
    }

    public long insertStat(ContentValues values) {
        return insert(TABLE_STAT, values);
    }

    public long insertAccount(ContentValues values) {
        return insert(TABLE_ACCOUNT, values);
    }

    public int deleteValue(String selection, String[] selectionArgs) {
        // selection and selectionArgs go straight to SQLite. A null selection deletes every row of
        // the table, and the result is the number of rows removed.
        return getWritableDatabase().delete(TABLE_VALUE, selection, selectionArgs);
    }

    public int deleteStat(String selection, String[] selectionArgs) {
        return getWritableDatabase().delete(TABLE_STAT, selection, selectionArgs);
    }

    public int deleteAccount(String selection, String[] selectionArgs) {
        return getWritableDatabase().delete(TABLE_ACCOUNT, selection, selectionArgs);
    }

    public int updateValue(ContentValues values, String selection, String[] selectionArgs) {
        // Applies values to each row matching the selection and returns how many rows changed.
        return getWritableDatabase().update(TABLE_VALUE, values, selection, selectionArgs);
    }

    public int updateStat(ContentValues values, String selection, String[] selectionArgs) {
        return getWritableDatabase().update(TABLE_STAT, values, selection, selectionArgs);
    }

    public int updateAccount(ContentValues values, String selection, String[] selectionArgs) {
        return getWritableDatabase().update(TABLE_ACCOUNT, values, selection, selectionArgs);
    }

    public Cursor queryValue(String[] projection, String selection, String[] selectionArgs) {
        // No grouping or ordering is requested, so row order is up to SQLite. The caller owns the
        // returned Cursor and must close it.
        return getReadableDatabase().query(TABLE_VALUE, projection, selection, selectionArgs, null, null, null);
    }

    public Cursor queryStat(String[] projection, String selection, String[] selectionArgs) {
        return getReadableDatabase().query(TABLE_STAT, projection, selection, selectionArgs, null, null, null);
    }

    public Cursor queryAccount(String[] projection, String selection, String[] selectionArgs) {
        return getReadableDatabase().query(TABLE_ACCOUNT, projection, selection, selectionArgs, null, null, null);
    }
}
