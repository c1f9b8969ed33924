/*
 * Stores the first context passed to setApplicationContext and ignores later ones; getInstance
 * returns null before that.
 */
package com.evrodor.dingbox;

import android.content.Context;

public class DingApplication {
    private static Context context;

    public static Context getInstance() {
        return context;
    }

    public static void setApplicationContext(Context appContext) {

        if (context == null) {
            context = appContext;
        }
    }

}
