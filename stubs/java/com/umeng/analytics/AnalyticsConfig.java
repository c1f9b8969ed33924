/*
 * Stand-in for the umeng analytics SDK's AnalyticsConfig: no served version of the SDK has
 * setAppkey(Context, String). Analytics is an outside service, so this only keeps what it is told.
 */
package com.umeng.analytics;

import android.content.Context;

public class AnalyticsConfig {

    private static String appkey;
    private static String channel;

    public static void setAppkey(Context context, String key) {
        appkey = key;
    }

    public static void setChannel(String value) {
        channel = value;
    }

    public static String getAppkey(Context context) {
        return appkey;
    }

    public static String getChannel(Context context) {
        return channel;
    }
}
