package com.evrodor.dingcare.utils;

/**
 * Keeps the mobile number last typed on the login page, so register and forgot-password can
 * start with it. Held in memory only.
 */
public class CachedDataUtil {

    private static String cachedMobile = "";

    public static String getCachedMobile() {
        return cachedMobile;
    }

    public static void setCachedMobile(String mobile) {
        cachedMobile = mobile == null ? "" : mobile;
    }

    public static void clearMobileCache() {
        cachedMobile = "";
    }
}
