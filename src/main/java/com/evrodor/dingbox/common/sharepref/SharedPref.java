/*
 * Static facade over SharePrefWrapper for the app's default preference store. Every read, write,
 * key check and removal passes the fixed store name "sp_default", so callers supply only a key
 * and, for writes, a value. initContext forwards a Context to the same wrapper.
 */
package com.evrodor.dingbox.common.sharepref;

import android.content.Context;

// 封装SharedPreferences
public class SharedPref {
    private static final boolean DEBUG = false;
    private static final String  TAG   = "dingboxSharedPref";
    /**
     * 用于保存是否注册过设备
     */
    public final static  String SP_KEY_REG = "reg";
    /**
     * 用于保存是否第一次进入
     */
    public final static  String SP_KEY_FIRST_IN = "first_in";

    /**
     * 保存上次统计上报的时间
     */
    public final static  String SP_KEY_LAST_REPORT_TIME = "last_stat";

    /**
     * Looks up the key only in the "sp_default" store.
     */
    public static boolean contains(String key) {
        return SharePrefWrapper.contains("sp_default", key);
    }

    public static final boolean getBoolean(String key, boolean defaultVaule) {
        return SharePrefWrapper.getBoolean("sp_default", key, defaultVaule);
    }

    /**
     * Delegates with null as the default, so callers that need a non-null fallback should use the
     * two-argument overload.
     */
    public static String getString(String key) {
        return getString(key, null);
    }

    public static final String getString(String key, String defaultVaule) {
        return SharePrefWrapper.getString("sp_default", key, defaultVaule);
    }

    public static final int getInt(String key, int defaultVaule) {
        return SharePrefWrapper.getInt("sp_default", key, defaultVaule);
    }

    public static final float getFloat(String key, float defaultVaule) {
        return SharePrefWrapper.getFloat("sp_default", key, defaultVaule);
    }

    public static final long getLong(String key, long defaultVaule) {
        return SharePrefWrapper.getLong("sp_default", key, defaultVaule);
    }

    /**
     * Setters write to the same "sp_default" store the getters read, so a value set here is read
     * back by the getter of matching type and key.
     */
    public static final void setBoolean(String key, boolean value) {
        SharePrefWrapper.setBoolean("sp_default", key, value);
    }

    public static final void setString(String key, String value) {
        SharePrefWrapper.setString("sp_default", key, value);
    }

    public static final void setInt(String key, int value) {
        SharePrefWrapper.setInt("sp_default", key, value);
    }

    public static final void setFloat(String key, float value) {
        SharePrefWrapper.setFloat("sp_default", key, value);
    }

    public static final void setLong(String key, long value) {
        SharePrefWrapper.setLong("sp_default", key, value);
    }

    /**
     * Deletes the key from "sp_default" only.
     */
    public static void removeKey(String key) {
        SharePrefWrapper.removeKey("sp_default", key);
    }

    /**
     * Forwards the Context to the wrapper; this is the only place this class supplies one.
     */
    public static void initContext(Context context) {
        SharePrefWrapper.initContext(context);
    }
}
