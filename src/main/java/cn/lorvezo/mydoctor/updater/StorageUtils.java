package cn.lorvezo.mydoctor.updater;

import android.content.Context;

import java.io.File;

/**
 * Where downloaded packages are kept: the app's external cache directory, which the installer can
 * read, or the internal cache when no external storage is mounted.
 */
public class StorageUtils {

    public static File getCacheDirectory(Context context) {
        File dir = context.getExternalCacheDir();
        if (dir == null) {
            dir = context.getCacheDir();
        }
        return dir;
    }
}
