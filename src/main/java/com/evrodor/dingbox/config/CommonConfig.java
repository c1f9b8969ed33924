/*
 * Static holder for one AbstractConfigProvider shared process-wide; config overwrites any earlier
 * one, and readers get null before the first call.
 */
package com.evrodor.dingbox.config;

public class CommonConfig {

    private static AbstractConfigProvider abstractConfigProvider = null;

    public static void config(AbstractConfigProvider abstractConfigProvider) {
        CommonConfig.abstractConfigProvider = abstractConfigProvider;
    }

    public static AbstractConfigProvider getAbstractConfigProvider() {
        return abstractConfigProvider;
    }
}
