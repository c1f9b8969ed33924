package cn.lorvezo.mydoctor.base.config;

/**
 * Holds the AbstractConfigProvider the network layer reads; set once by the application.
 */
public class BaseConfig {

    private static AbstractConfigProvider provider;

    public static void setProvider(AbstractConfigProvider provider) {
        BaseConfig.provider = provider;
    }

    public static AbstractConfigProvider getProvider() {
        return provider;
    }

    /**
     * With the system property dingcare.server set (e.g. http://127.0.0.1:34567), a URL such as
     * https://user.example/ becomes <dingcare.server>/user.example/; unset, URLs are untouched.
     */
    public static String routeUrl(String url) {
        String server = System.getProperty("dingcare.server");
        return server == null || url == null ? url : server.replaceAll("/+$", "") + "/" + url.replaceFirst("^[a-zA-Z][a-zA-Z0-9+.-]*://", "");
    }
}
