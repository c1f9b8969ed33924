/*
 * Static helpers for Bluetooth and runtime-permission checks that pair a test with a request.
 * checkBlueToothEnable tests the adapter, and startRequestBlueToothEnable asks the user to turn it
 * on. checkPermission tests six permissions, and startQuestPermissions requests them. Both request
 * methods take a request code from the caller, who must match it in the activity's result
 * callback.
 */
package com.evrodor.boxble.utils;

import android.Manifest;
import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Build;
import android.support.annotation.CheckResult;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;

public class BLESupportChecker {

    /**
     * The user's answer returns through the activity's onActivityResult with this requestCode.
     */
    public static void startRequestBlueToothEnable(Activity activity,int requestCode) {
        Intent enableBtIntent = new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE);
        activity.startActivityForResult(enableBtIntent, requestCode);
    }


    /**
     * Returns false on a device with no Bluetooth adapter, where getDefaultAdapter gives null.
     */
    public static boolean checkBlueToothEnable() {
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        return adapter != null && adapter.isEnabled();
    }

    /**
     * Below Android M, permissions are granted at install, so this is always true there. Otherwise
     * all six must be granted. Keep this list the same as the one in startQuestPermissions.
     */
    @CheckResult
    public static boolean checkPermission(Context context) {

        //判断版本号
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) return true;

        //判断权限
        return (ContextCompat.checkSelfPermission(context, Manifest.permission.ACCESS_COARSE_LOCATION)
                == PackageManager.PERMISSION_GRANTED)
                && (ContextCompat.checkSelfPermission(context, Manifest.permission.READ_PHONE_STATE)
                == PackageManager.PERMISSION_GRANTED)
                && (ContextCompat.checkSelfPermission(context, Manifest.permission.ACCESS_FINE_LOCATION)
                == PackageManager.PERMISSION_GRANTED)
                && (ContextCompat.checkSelfPermission(context, Manifest.permission.CAMERA)
                == PackageManager.PERMISSION_GRANTED)
                && (ContextCompat.checkSelfPermission(context, Manifest.permission.WRITE_EXTERNAL_STORAGE)
                == PackageManager.PERMISSION_GRANTED)
                && (ContextCompat.checkSelfPermission(context, Manifest.permission.RECORD_AUDIO)
                == PackageManager.PERMISSION_GRANTED);

    }

    /**
     * Asks for the same six permissions that checkPermission tests.
     */
    public static void startQuestPermissions(Activity activity, int permissionRequestCode) {
        // Despite the name, the array holds all six permissions, not only location.
        String[] PERMISSION_REQUEST_LOCATION = new String[]{Manifest.permission.ACCESS_COARSE_LOCATION,
                Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.CAMERA,
                Manifest.permission.READ_PHONE_STATE,
                Manifest.permission.WRITE_EXTERNAL_STORAGE,
                Manifest.permission.RECORD_AUDIO
        };

        // Results arrive in the activity's onRequestPermissionsResult, tagged with
        // permissionRequestCode.
        ActivityCompat.requestPermissions(
                activity,
                PERMISSION_REQUEST_LOCATION,
                permissionRequestCode);
    }

}
