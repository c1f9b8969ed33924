package com.evrodor.dingbox.util;

import android.content.Context;

import java.io.File;

public class StorageUtil {

    /**
     * The app's cache folder: on external storage when there is one, else internal.
     */
    public static File getCacheDirectory(Context context) {
        File dir = context.getExternalCacheDir();
        return dir != null ? dir : context.getCacheDir();
    }
}
