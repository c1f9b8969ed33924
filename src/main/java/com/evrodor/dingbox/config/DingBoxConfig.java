/*
 * Constants for the app: API and web base URLs picked from per-environment arrays by
 * CURRENT_SCIENCE, user-agent fragments built partly from the device's build info, device type and
 * firmware numbers, and page URLs that callers finish by appending a value. routeUrl can rewrite
 * any URL to pass through a local server named by a system property.
 */
package com.evrodor.dingbox.config;

import android.os.Build;

public class DingBoxConfig {
    public static final String DINGBOX_HOMEPAGE = "http://homepage.example";

    public static final boolean DEBUG = false;

    /**
     * 0: 生产环境
     * 1: STAGE环境
     * 2:测试环境
     */
    private static final String[] HOST_ARRAY = new String[] {
        "https://api.example",
        "https://api.stage.example",
        "http://api.test.example"
    };
    /**
     * CURRENT_SCIENCE and the divider strings are constant variables, so these forward references
     * get their values and are not read before initialization; index 0 picks the first array
     * entry.
     */
    public static final String BASE_HOST = HOST_ARRAY[DingBoxConfig.CURRENT_SCIENCE];

    public static final String HOST = BASE_HOST + "/2/";
    public static final int CURRENT_SCIENCE = 0;
    public static final int CONNECT_DELAY = 8;

    public static final String SDK_NAME = "DingBox";
    public static final String SDK_VERSION = "2";

    /**
     * With the values above this is DingBox/2; and each of the three AGENT fragments carries its
     * own separators.
     */
    public static final String APP_HEADER_AGENT_1 = SDK_NAME + "/" + SDK_VERSION + DingBoxConfig.APP_DIVIDER_SEMICOLON;
    public static final String APP_TYPE = "Android";

    public static final String PHONE_MODEL = android.os.Build.MODEL;
    public static final String PHONE_BUILD_VERSION = android.os.Build.VERSION.RELEASE;
    /**
     * Read from the device when the class loads; on a device running release 9 this becomes
     * ;Android/9;.
     */
    public static final String APP_HEADER_AGENT_2 = DingBoxConfig.APP_DIVIDER_SEMICOLON + APP_TYPE + DingBoxConfig.APP_DIVIDER_SPRIT + PHONE_BUILD_VERSION + DingBoxConfig.APP_DIVIDER_SEMICOLON;
    public static final String APP_HEADER_AGENT_3 = DingBoxConfig.APP_DIVIDER_SPRIT + PHONE_MODEL;
    public static final String APP_DIVIDER_SPRIT = "/";
    public static final String APP_DIVIDER_SEMICOLON = ";";
    public static final int DING_PID_TYPE_BLUE = 27;
    public static final int DING_PID_TYPE_BLUE_C = 28;
    public static final int DING_PID_TYPE_GPRS = 29;
    public static final int DING_NEW_FIRM_VERSION = 9;
    public static final String APP_NET_VERSION = "2";

    /**
     * 0: 生产环境
     * 1: STAGE环境
     * 2:测试环境
     */
    private static final String[] WEB_HOST_ARRAY = new String[] {
        "https://web.example",
        "https://web.stage.example",
        "http://web.test.example"
    };
    public static final String BASE_WEB_URL = WEB_HOST_ARRAY[CURRENT_SCIENCE] + "/2/";
    public static final String WEB_HISTORY_URL = BASE_WEB_URL + "mrecord";
    public static final String WEB_FEEDBACK_URL = BASE_WEB_URL + "mdct-feedback";
    /**
     * URLs ending in = expect the caller to append the parameter value, such as a hardware id for
     * hwid.
     */
    public static final String WEB_FAQ_URL = BASE_WEB_URL + "faq?hwid=";
    public static final String WEB_GUIDE_URL = BASE_WEB_URL + "mbox/suggestion?hwid=";
    public static final String WEB_MED_DETAIL_URL = BASE_WEB_URL + "medicine/detail?medicineId=";
    public static final String WEB_RECORD_DETAIL_URL = BASE_WEB_URL + "family-member?memberUserId=";
    public static final String WEB_SIM_URL = BASE_WEB_URL + "sim?hwid=";
    public static final String WEB_SIM_URL_INCLUDE_CONTENT = "/sim/charge ";

    /**
     * With the system property dingcare.server set (e.g. http://127.0.0.1:34567), a URL such as
     * https://api.example/2/ becomes <dingcare.server>/api.example/2/; unset, URLs are untouched.
     */
    public static String routeUrl(String url) {
        String server = System.getProperty("dingcare.server");
        // Trailing slashes on the server value are trimmed and only the scheme prefix of the url
        // is dropped, so exactly one slash joins them; a null url comes back as null even when the
        // property is set.
        return server == null || url == null ? url : server.replaceAll("/+$", "") + "/" + url.replaceFirst("^[a-zA-Z][a-zA-Z0-9+.-]*://", "");
    }
}
