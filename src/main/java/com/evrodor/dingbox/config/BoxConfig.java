/*
 * Static holder for one BoxConfigProvider; config replaces it, and the getter returns null until
 * config runs.
 */
package com.evrodor.dingbox.config;

public class BoxConfig {
    private static BoxConfigProvider boxConfigProvider = null;

    public static void config(BoxConfigProvider boxConfigProvider) {
        BoxConfig.boxConfigProvider = boxConfigProvider;
    }

    public static BoxConfigProvider getBoxConfigProvider(){
        return boxConfigProvider;
    }
}
