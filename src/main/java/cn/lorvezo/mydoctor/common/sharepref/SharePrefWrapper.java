/*
 * Static helpers that read and write strings and longs in named private SharedPreferences files,
 * all through the one context saved by init.
 */
package cn.lorvezo.mydoctor.common.sharepref;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * Static access to named SharedPreferences files. init must run first (BoxApplication calls it
 * through SharedPref).
 */
public class SharePrefWrapper {

    private static Context sContext;

    public static void init(Context context) {
        // Keeps the application context when there is one, so a passed activity is not held; every
        // other method fails on a null context if init has not run.
        sContext = context.getApplicationContext() != null ? context.getApplicationContext() : context;
    }

    private static SharedPreferences sp(String name) {
        return sContext.getSharedPreferences(name, Context.MODE_PRIVATE);
    }

    public static void putString(String name, String key, String value) {
        // apply writes to disk in the background, but the new value can be read at once in this
        // process.
        sp(name).edit().putString(key, value).apply();
    }

    public static void putLong(String name, String key, long value) {
        sp(name).edit().putLong(key, value).apply();
    }

    public static String getString(String name, String key, String defaultValue) {
        return sp(name).getString(key, defaultValue);
    }

    public static long getLong(String name, String key, long defaultValue) {
        return sp(name).getLong(key, defaultValue);
    }
}
