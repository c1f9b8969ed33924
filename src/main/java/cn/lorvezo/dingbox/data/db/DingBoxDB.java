/*
 * Opens and shares one writable SQLite database for the app and creates its four tables from SQL
 * strings supplied by the table controllers. getInstance builds the single instance on first use,
 * the constructor opens the database with one retry, and getDatabase hands out the handle,
 * reopening it when it has been closed. Controllers synchronize on lock around each operation.
 */
package cn.lorvezo.dingbox.data.db;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

@SuppressWarnings("ALL")
public class DingBoxDB {

    public static final Object lock = new Object();
    private static DingBoxDB instance;
    private SQLiteDatabase database;
    private DatabaseHelper dbHelper;

    /**
     * If the first open fails for any reason, the constructor waits one second and tries once
     * more; a second failure propagates out of the constructor and so out of getInstance.
     */
    public DingBoxDB(Context context) {
        dbHelper = new DatabaseHelper(this, context);
        try {
            database = dbHelper.getWritableDatabase();
        } catch (Throwable ex) {
            try {
                Thread.sleep(1000);
            } catch (Throwable t) {
            }
            database = dbHelper.getWritableDatabase();
        }
    }

    public static synchronized DingBoxDB getInstance(Context context) {
        if (instance == null) {
            instance = new DingBoxDB(context);
        }
        return instance;
    }

    public SQLiteDatabase getDatabase() {
        if(!database.isOpen()) {
            database = dbHelper.getWritableDatabase();
        }
        return database;
    }

    class DatabaseHelper extends SQLiteOpenHelper {

        final DingBoxDB db;
        private static final String DATABASE_NAME = "DingBoxDB";
        /**
         * Raising this value makes the helper call onUpgrade on devices that hold a database
         * created with an older version.
         */
        private static final int DATABASE_VERSION = 6;

        public DatabaseHelper(DingBoxDB db, Context context) {
            super(context, DATABASE_NAME, null, DATABASE_VERSION);
            this.db = db;
        }

        @Override
        public void onCreate(SQLiteDatabase sqLiteDatabase) {
            sqLiteDatabase.execSQL(BoxDBController.getCreateTableSql());
            sqLiteDatabase.execSQL(PlanDBController.createTableSql());
            sqLiteDatabase.execSQL(RecordDBController.getCreateTableSql());
            sqLiteDatabase.execSQL(DeviceInfoDBController.getCreateTableSql());
        }

        /**
         * Clears the rows of all four tables but keeps their schema, so a version bump discards
         * stored data without changing any columns.
         */
        @Override
        public void onUpgrade(SQLiteDatabase sqLiteDatabase, int oldVersion, int newVersion) {
            sqLiteDatabase.delete("tab_dingbox", null, null);
            sqLiteDatabase.delete("tab_plan", null, null);
            sqLiteDatabase.delete("tab_record", null, null);
            sqLiteDatabase.delete("tab_deviceinfo", null, null);
        }
    }
}
