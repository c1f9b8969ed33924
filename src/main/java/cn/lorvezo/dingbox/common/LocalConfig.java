/*
 * Reads and writes single int and String values in the private SharedPreferences file named
 * dingbox_config, opening it again on each call. Writes use commit, so each value is saved before
 * the method returns.
 */
package cn.lorvezo.dingbox.common;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * Shared preference setting.
 * 
 */
public class LocalConfig {

    public static int getIntConfig(Context context, String key) {
        SharedPreferences mShared = context.getSharedPreferences("dingbox_config", 0);
        // Returns -1 when the key is absent, so a missing key cannot be told apart from a stored
        // -1.
        return mShared.getInt(key, -1);

    }

    public static void putIntConfig(Context context, String key, int value) {
        SharedPreferences mSharedPrefs = context.getSharedPreferences("dingbox_config", 0);
        mSharedPrefs.edit().putInt(key, value).commit();
    }
    
    public static void putStringConfig(Context context, String key, String value) {
        SharedPreferences mSharedPrefs = context.getSharedPreferences("dingbox_config", 0);
        mSharedPrefs.edit().putString(key, value).commit();
    }
    
    public static String getStringConfig(Context context, String key) {
        SharedPreferences mShared = context.getSharedPreferences("dingbox_config", 0);
        return mShared.getString(key, "");

    }

}
