package com.evrodor.dingbox.util;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Intent;

/**
 * Jumps from the box screens to pages of the host app.
 */
public class IntentUtils {

    /**
     * Opens the host app's account page.
     */
    public static void IntentUserInfo(Activity activity) {
        Intent intent = new Intent(Intent.ACTION_MAIN);
        intent.setComponent(new ComponentName("com.evrodor.dingcare",
                "com.evrodor.dingcare.user.ui.activity.UserInfoActivity"));
        activity.startActivity(intent);
    }
}
