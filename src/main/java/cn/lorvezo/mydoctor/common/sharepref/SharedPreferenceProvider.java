/*
 * Content provider that maps three paths under a configurable authority, value, stat and account,
 * to the matching SpDbHelper methods. Each insert, delete, update or query call matches the URI,
 * gets the helper through SpDbHelper.getInstance with the context, and hands its arguments to the
 * method for that path. URIs that match no path fall through the switch and return null or zero.
 * Only the value path notifies content observers.
 */
package cn.lorvezo.mydoctor.common.sharepref;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.UriMatcher;
import android.database.Cursor;
import android.net.Uri;

import cn.lorvezo.mydoctor.common.config.CommonConfig;

public class SharedPreferenceProvider extends ContentProvider {
    /**
     * Read while the class initializes, so CommonConfig must already hold a provider; if it does
     * not, loading this class throws.
     */
    public static final String authority = CommonConfig.getConfigProvider().getAuthority();
    private static final int VALUE_CODE = 0x01;
    private static final int STAT_CODE = 0x02;
    private static final int ACCOUNT_CODE = 0x03;

    /**
     * Built with NO_MATCH, so an unregistered URI matches to -1 and hits no switch case.
     */
    private final static UriMatcher uriMatcher = new UriMatcher(UriMatcher.NO_MATCH);

    private static void registerUris() {
        uriMatcher.addURI(authority, "value", VALUE_CODE);
        uriMatcher.addURI(authority, "stat", STAT_CODE);
        uriMatcher.addURI(authority, "account", ACCOUNT_CODE);
    }

    @Override
    public boolean onCreate() {
        // Paths are registered here rather than statically, so the matcher knows no URIs until
        // onCreate has run.
        registerUris();
        return true;
    }


    @Override
    public String getType(Uri uri) {
        // Returns no MIME type for any URI.
        return null;
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        int matchCode = uriMatcher.match(uri);
        Uri changedUri = null;
        SpDbHelper helper = SpDbHelper.getInstance(getContext());
        switch (matchCode) {
            case VALUE_CODE:
                helper.insertValue(values);
                changedUri = uri;
                // Only value inserts notify observers; stat and account inserts change data
                // without notifying.
                getContext().getContentResolver().notifyChange(uri, null);
                break;
            case STAT_CODE:
                helper.insertStat(values);
                changedUri = uri;
                break;
            case ACCOUNT_CODE:
                helper.insertAccount(values);
                changedUri = uri;
                break;

        }
        // Null when the URI matched no path; otherwise the incoming URI is returned as is, not a
        // URI for the new row.
        return changedUri;
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        int matchCode = uriMatcher.match(uri);
        SpDbHelper helper = SpDbHelper.getInstance(getContext());
        int delete = 0;
        switch (matchCode) {
            case VALUE_CODE:
                delete = helper.deleteValue(selection, selectionArgs);
                // Notifies even when zero rows were deleted, whereas update notifies only when at
                // least one row changed.
                getContext().getContentResolver().notifyChange(uri, null);
                break;
            case STAT_CODE:
                delete = helper.deleteStat(selection, selectionArgs);
                break;
            case ACCOUNT_CODE:
                delete = helper.deleteAccount(selection, selectionArgs);
                break;
        }
        return delete;
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        int matchCode = uriMatcher.match(uri);
        int update = 0;
        SpDbHelper helper = SpDbHelper.getInstance(getContext());
        switch (matchCode) {
            case VALUE_CODE:
                update = helper.updateValue(values, selection, selectionArgs);
                // For example, an update that changes 0 rows skips the notification, so observers
                // are not woken for no-op updates.
                if (update > 0) {
                    getContext().getContentResolver().notifyChange(uri, null);
                }
                break;
            case STAT_CODE:
                update = helper.updateStat(values, selection, selectionArgs);
                break;
            case ACCOUNT_CODE:
                update = helper.updateAccount(values, selection, selectionArgs);
                break;

        }
        return update;
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        Cursor cursor = null;
        int matchCode = uriMatcher.match(uri);
        SpDbHelper helper = SpDbHelper.getInstance(getContext());
        switch (matchCode) {
            case VALUE_CODE:
                cursor = helper.queryValue(projection, selection, selectionArgs);
                break;
            case STAT_CODE:
                cursor = helper.queryStat(projection, selection, selectionArgs);
                break;
            case ACCOUNT_CODE:
                cursor = helper.queryAccount(projection, selection, selectionArgs);
                break;
        }
        // Null for unmatched URIs. sortOrder is not passed to the helper, so it has no effect
        // here.
        return cursor;
    }
}
