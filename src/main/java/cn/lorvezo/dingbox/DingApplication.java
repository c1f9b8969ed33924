/*
 * Holds one static Context; setContext stores only while none is stored, so the first non-null
 * value wins.
 */
package cn.lorvezo.dingbox;

import android.content.Context;

public class DingApplication {
    private static Context context;

    public static Context getContext() {
        return context;
    }

    public static void setContext(Context ctx) {
        if (context == null)
            context = ctx;
    }
}
