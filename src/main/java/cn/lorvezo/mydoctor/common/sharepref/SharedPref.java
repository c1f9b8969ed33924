/*
 * Static facade that sends every string and long read or write through SharePrefWrapper under the
 * fixed store name "sp_default". init passes the Context on to SharePrefWrapper.
 */
package cn.lorvezo.mydoctor.common.sharepref;

import android.content.Context;

public class SharedPref {
    public static void init(Context context) {
        SharePrefWrapper.init(context);
    }

    public static final void putString(String key, String value) {
        SharePrefWrapper.putString("sp_default", key, value);
    }

    public static final void putLong(String key, long value) {
        SharePrefWrapper.putLong("sp_default", key, value);
    }

    public static String getString(String key) {
        // Passes null as the default, while the getters in UserInfoUtils pass an empty string.
        return getString(key, null);
    }

    public static final String getString(String key, String defaultValue) {
        return SharePrefWrapper.getString("sp_default", key, defaultValue);
    }

    public static final long getLong(String key, long defaultValue) {
        return SharePrefWrapper.getLong("sp_default", key, defaultValue);
    }
}
