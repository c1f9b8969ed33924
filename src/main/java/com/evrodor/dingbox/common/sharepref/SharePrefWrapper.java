/*
 * Every getter and setter reopens the named preferences file in private mode from the context
 * stored by initContext, reads or writes one key, and returns; no other state is kept. Writes use
 * apply, so later reads see the value at once while the disk write happens in the background. A
 * missing key returns the caller's default.
 */
package com.evrodor.dingbox.common.sharepref;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * Static access to named SharedPreferences files. initContext must run first (DingManager and
 * DingBoxDirector call it through SharedPref).
 */
public class SharePrefWrapper {
    private static Context sContext;

    public static void initContext(Context context) {
        // Keeps the application context when there is one, so the stored reference is not tied to
        // an activity that was passed in.
        sContext = context.getApplicationContext() != null ? context.getApplicationContext() : context;
    }

    private static SharedPreferences sp(String name) {
        // If initContext has not run, sContext is null and this throws NullPointerException.
        return sContext.getSharedPreferences(name, Context.MODE_PRIVATE);
    }

    public static boolean contains(String name, String key) {
        return sp(name).contains(key);
    }

    public static boolean getBoolean(String name, String key, boolean defaultValue) {
        return sp(name).getBoolean(key, defaultValue);
    }

    public static String getString(String name, String key, String defaultValue) {
        return sp(name).getString(key, defaultValue);
    }

    public static int getInt(String name, String key, int defaultValue) {
        return sp(name).getInt(key, defaultValue);
    }

    public static float getFloat(String name, String key, float defaultValue) {
        return sp(name).getFloat(key, defaultValue);
    }

    public static long getLong(String name, String key, long defaultValue) {
        return sp(name).getLong(key, defaultValue);
    }

    public static void setBoolean(String name, String key, boolean value) {
        sp(name).edit().putBoolean(key, value).apply();
    }

    public static void setString(String name, String key, String value) {
        sp(name).edit().putString(key, value).apply();
    }

    public static void setInt(String name, String key, int value) {
        sp(name).edit().putInt(key, value).apply();
    }

    public static void setFloat(String name, String key, float value) {
        sp(name).edit().putFloat(key, value).apply();
    }

    public static void setLong(String name, String key, long value) {
        sp(name).edit().putLong(key, value).apply();
    }

    public static void removeKey(String name, String key) {
        // Removes only this key; the file and its other keys stay.
        sp(name).edit().remove(key).apply();
    }
}
