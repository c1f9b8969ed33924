/*
 * Builds endpoint and device strings once, at class load. The API and web bases each take index 0
 * of their host arrays, the versioned API base and the web page URLs extend those, and two
 * suffixes come from the device model and Android release.
 */
package cn.lorvezo.dingbox.config;

import android.os.Build;

public class DingBoxConfig {

    private final static String[] apiHosts = new String[]{
            "https://sdk-api.boxvendor.example",
            "https://sdk-api.stage.boxvendor.example",
            "http://sdk-api.test.boxvendor.example"
    };
    public final static String apiBaseUrl = apiHosts[0];

    public final static String apiVersionUrl = apiBaseUrl + "/1.2/";

    public final static String deviceModel = Build.MODEL;
    public final static String androidVersion = Build.VERSION.RELEASE;
    /**
     * With an Android release of "13" this reads ";Android/13;".
     */
    public final static String userAgentSuffix = ";Android/" + androidVersion + ";";
    public final static String modelSuffix = "/" + deviceModel;

    private final static String[] webHosts = new String[]{
            "https://sdk-web.boxvendor.example",
            "https://sdk-web.stage.boxvendor.example",
            "http://sdk-web.test.boxvendor.example"
    };
    public final static String webBaseUrl = webHosts[0] + "/1.2/";

    public final static String faqUrl = webBaseUrl + "faq";
    public final static String feedbackUrl = webBaseUrl + "mdct-feedback";
    /**
     * suggestionUrl and planUrl end in an hwid query key with no value, which callers complete.
     */
    public final static String suggestionUrl = webBaseUrl + "mbox/suggestion?hwid=";
    public final static String planUrl = webBaseUrl + "mplan?hwid=";
}
