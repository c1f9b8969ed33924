/*
 * Dialog click handler that requests one runtime permission for the activity whichever button is
 * pressed. Both fields must be set first, and the result comes back with request code 123.
 */
package cn.lorvezo.mydoctor.base.Permission;

import android.app.Activity;
import android.content.DialogInterface;
import android.support.v4.app.ActivityCompat;

class PermissionRequestClickListener implements DialogInterface.OnClickListener {

    Activity activity;
    String permission;

    @Override
    public void onClick(DialogInterface dialog, int which) {
        String[] permissions = new String[]{permission};
        ActivityCompat.requestPermissions(activity, permissions, 123);
    }
}
