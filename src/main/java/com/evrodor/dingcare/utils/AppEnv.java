package com.evrodor.dingcare.utils;

/**
 * User-Agent values the app sends to its two API hosts.
 */
public class AppEnv {

    public static final String APP_HEADER_AGENT = "DingCare/1.0 (Android)";

    public static final String LANHAI_APP_HEADER_AGENT = "DingCare-App/1.0 (Android)";
}
