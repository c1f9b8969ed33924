/*
 * Reports the device's network state through Android ConnectivityManager queries: whether mobile
 * or Wi-Fi is connected, whether the active network is connected, whether it is Wi-Fi, and which
 * of the public NET_ codes it maps to. Each static method fetches the manager from the given
 * Context on every call and keeps no state between calls.
 */
package com.evrodor.dingbox.util.dingbox;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.NetworkInfo.State;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

public class NetUtil {
    /**
     * Mobile subtype numbers as reported by NetworkInfo.getSubtype(); getNetType groups the same
     * numbers into 2G, 3G and 4G.
     */
    private static final int MOBILE_NETTYPE_3G1_CDMA = 6;
    private static final int MOBILE_NETTYPE_3G1_GSM = 10;
    private static final int MOBILE_NETTYPE_3G1_UNKNOW = 12;
    private static final int MOBILE_NETTYPE_3G2_UNKNOW = 8;
    private static final int MOBILE_NETTYPE_3G3_UNKNOW = 9;
    private static final int MOBILE_NETTYPE_3G4_UNKNOW = 14;
    private static final int MOBILE_NETTYPE_3G5_UNKNOW = 15;
    private static final int MOBILE_NETTYPE_3G_CDMA = 5;
    private static final int MOBILE_NETTYPE_3G_GSM = 3;
    private static final int MOBILE_NETTYPE_4G_LTE = 13;
    private static final int MOBILE_NETTYPE_GPRS = 1;
    private static final int MOBILE_NETTYPE_GPRS1_CMDA = 7;
    private static final int MOBILE_NETTYPE_GPRS_CDMA = 4;
    private static final int MOBILE_NETTYPE_GPRS_EDGE = 2;
    private static final int MOBILE_NETTYPE_GPRS_UNKNOW = 11;
    /**
     * Result codes of getNetType; they are not ordered by speed (NET_3G is 0, NET_4G is 6), so
     * only equality checks against these constants are meaningful.
     */
    public static final int NET_2G = 1;
    public static final int NET_3G = 0;
    public static final int NET_4G = 6;
    public static final int NET_GPRS = 2;
    public static final int NET_NOTCONNECT = 4;
    public static final int NET_UNKNOW = 5;
    public static final int NET_WIFI = 3;

    @Retention(RetentionPolicy.SOURCE)
    public @interface NetType {
    }

    /**
     * Checks the mobile and Wi-Fi interfaces separately instead of the active network, so it
     * returns true if either is connected; a null NetworkInfo for an interface counts as not
     * connected.
     */
    public static boolean checkNetValid(Context context) {
        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(
                Context.CONNECTIVITY_SERVICE);
        NetworkInfo gprs = cm.getNetworkInfo(ConnectivityManager.TYPE_MOBILE);
        NetworkInfo wifi = cm.getNetworkInfo(ConnectivityManager.TYPE_WIFI);
        return (gprs != null && gprs.isConnected()) || (wifi != null && wifi.isConnected());
    }

    /**
     * Returns one of the NET_ codes, partly written as literals: 4 is NET_NOTCONNECT, 3 is
     * NET_WIFI, 1 is NET_2G and 0 is NET_3G. Only the active network is examined.
     */
    public static int getNetType(Context context) {
        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(
                Context.CONNECTIVITY_SERVICE);
        // No connectivity service and no active network both give NET_NOTCONNECT.
        if (cm == null) {
            return 4;
        }
        NetworkInfo networkInfo = cm.getActiveNetworkInfo();
        if (networkInfo == null) {
            return 4;
        }
        int type = networkInfo.getType();
        switch (type) {
            // Type 0 is ConnectivityManager.TYPE_MOBILE and its subtype selects the generation:
            // subtype 13 returns NET_4G, subtype 2 returns NET_2G, and an unlisted subtype such as
            // 16 returns NET_UNKNOW.
            case 0:
                switch (networkInfo.getSubtype()) {
                    case 1:
                    case 2:
                    case 4:
                    case 7:
                    case 11:
                        return 1;
                    case 3:
                    case 5:
                    case 6:
                    case 8:
                    case 9:
                    case 10:
                    case 12:
                    case 14:
                    case 15:
                        return 0;
                    case 13:
                        return NET_4G;
                    default:
                        return NET_UNKNOW;
                }
            // Type 1 is TYPE_WIFI; every other network type falls to NET_UNKNOW.
            case 1:
                return 3;
            default:
                return NET_UNKNOW;
        }
    }

    /**
     * Only the active network is inspected, so this is false whenever no network is active or the
     * active one is not Wi-Fi.
     */
    public static boolean isWifi(Context context) {
        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(
                Context.CONNECTIVITY_SERVICE);
        if (cm == null) {
            return false;
        }
        NetworkInfo info = cm.getActiveNetworkInfo();
        if (info == null) {
            return false;
        }
        return info.getType() == ConnectivityManager.TYPE_WIFI;
    }

    /**
     * Stricter than checkNetValid: the active network must report both isConnected() and
     * State.CONNECTED; a missing service or no active network gives false.
     */
    public static boolean netAvailable(Context context) {
        NetworkInfo info;
        ConnectivityManager connectivity = (ConnectivityManager) context.getSystemService(
                Context.CONNECTIVITY_SERVICE);
        if (connectivity != null && (info = connectivity.getActiveNetworkInfo()) != null &&
                info.isConnected() && info.getState() == State.CONNECTED) {
            return true;
        }
        return false;
    }
}
