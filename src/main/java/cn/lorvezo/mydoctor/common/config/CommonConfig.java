/*
 * Holds one process-wide AbstractConfigProvider in a static field. setConfigProvider must run
 * before SharedPreferenceProvider loads, because that class reads its authority from here during
 * class initialization.
 */
package cn.lorvezo.mydoctor.common.config;

public class CommonConfig {

    private static AbstractConfigProvider configProvider = null;

    public static AbstractConfigProvider getConfigProvider() {
        return configProvider;
    }


    public static void setConfigProvider(AbstractConfigProvider configProvider) {
        CommonConfig.configProvider = configProvider;
    }

}
