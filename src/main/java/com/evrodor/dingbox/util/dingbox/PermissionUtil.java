/*
 * Handles two separate permission concerns: checking and requesting the five Android runtime
 * permissions the app needs, and verifying an IPC caller by an app key. A package's key is the
 * HMAC-SHA1, under the class's fixed key, of the package name followed by the MD5 hex of its first
 * signature, rendered as lowercase hex. verifySecret recomputes this for each package of the
 * calling Binder UID and throws SecurityException unless one matches the supplied key.
 */
package com.evrodor.dingbox.util.dingbox;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.Signature;
import android.os.Binder;
import android.os.Build;
import android.support.annotation.CheckResult;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.text.TextUtils;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

public class PermissionUtil {
    private static final boolean DEBUG = false;
    private static final String PERMISSION_KEY = "dingbox";


    private static final String TAG = "PermissionUtil";

    /**
     * 字节转为16进制
     *
     * @param b
     * @return
     */
    private static String byte2hex(byte[] b) {
        // Masks each byte to 0..255 and left-pads single digits, so the output has two lowercase
        // hex chars per byte: byte -1 becomes ff, byte 10 becomes 0a, and a 20-byte HMAC-SHA1
        // gives 40 chars. An empty array gives an empty string.
        String hs = "";
        for (int n = 0; n < b.length; n++) {
            String stmp = Integer.toHexString(b[n] & 0XFF);
            hs += ((stmp.length() == 1) ? "0" + stmp : stmp);
        }
        return hs;
    }

    /**
     * 检查权限
     *
     * @param context the context
     * @return 检查结果
     */
    @CheckResult
    public static boolean checkPermission(Context context) {
        // Runtime permissions exist from Android 6.0 (API 23); below that they are granted at
        // install, so true is returned. Otherwise all five must be granted, the same set
        // startQuestPermissions requests.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            return ContextCompat.checkSelfPermission(context, Manifest.permission.ACCESS_COARSE_LOCATION) ==
                    PackageManager.PERMISSION_GRANTED
                    && ContextCompat.checkSelfPermission(context, Manifest.permission.READ_PHONE_STATE) ==
                    PackageManager.PERMISSION_GRANTED
                    && ContextCompat.checkSelfPermission(context, Manifest.permission.ACCESS_FINE_LOCATION) ==
                    PackageManager.PERMISSION_GRANTED
                    && ContextCompat.checkSelfPermission(context, Manifest.permission.CAMERA) ==
                    PackageManager.PERMISSION_GRANTED
                    && ContextCompat.checkSelfPermission(context, Manifest.permission.WRITE_EXTERNAL_STORAGE) ==
                    PackageManager.PERMISSION_GRANTED;
        } else {
            return true;
        }
    }

    private static boolean checkSignatures(PackageManager pm, String packageName, String appKey) {
        String key = getKeyForSdk(pm, packageName);
        // Both keys must be non-empty and equal; a package whose key cannot be computed (null)
        // never matches.
        return !TextUtils.isEmpty(key) && !TextUtils.isEmpty(appKey) && appKey.equals(key);
    }

    // 只要有一个匹配签名成功，就return
    private static void ensureCallerPermissionBySignature(PackageManager pm, String appKey) {
        // Binder.getCallingUid() is the UID of the process behind the current incoming IPC call,
        // or this process's own UID outside one; several packages can share a UID, and one
        // matching package is enough.
        int callerUid = Binder.getCallingUid();
        String[] callerpkgs = pm.getPackagesForUid(callerUid);
        if (callerpkgs != null && callerpkgs.length > 0) {
            for (String packageName : callerpkgs) {
                if (checkSignatures(pm, packageName, appKey)) {
                    return;
                }
            }
        }
        // Reached when the UID has no packages or none of them yields appKey.
        throw new SecurityException("Permission denied: Please input the legal " + "AppKey of the" +
                " Dingbox.");
    }

    /**
     * 获取应用包名对应的key
     *
     * @param pm          the pm
     * @param packageName the package name
     * @return keyForSdk key for sdk
     */
    public static String getKeyForSdk(PackageManager pm, String packageName) {
        PackageInfo pi;
        String appKey = null;
        // Any failure, such as an unknown package name, is swallowed and null is returned.
        try {
            pi = pm.getPackageInfo(packageName, PackageManager.GET_SIGNATURES);
            Signature[] ss = pi.signatures;

            if (ss != null && ss.length > 0) {

                for (Signature s : ss) {
                    String md5Key = SecurityUtil.getMD5(s.toByteArray());

                    if (!TextUtils.isEmpty(md5Key)) {
                        // Only the first signature with a non-empty MD5 is used, even when the
                        // package has several.
                        appKey = hmacSha1(packageName + md5Key, PERMISSION_KEY).toString();

                        break;
                    }
                }
            }
        } catch (Exception ignore) {
        }
        return appKey;
    }

    public static String getPerssionKey() {
        return PERMISSION_KEY;
    }


    /**
     * hmacSha1
     *
     * @param value 原始串
     * @param key   密钥
     * @return string
     */
    private static String hmacSha1(String value, String key) {

        try {
            // Get an hmac_sha1 key from the raw key bytes

            byte[] keyBytes = key.getBytes();
            // The key bytes and the value bytes below use the platform default charset, so both
            // sides of a key comparison depend on the same encoding.
            SecretKeySpec signingKey = new SecretKeySpec(keyBytes, "HmacSHA1");
            // Get an hmac_sha1 Mac instance and initialize with the signing key
            Mac mac = Mac.getInstance("HmacSHA1");
            mac.init(signingKey);
            // Compute the hmac on input data bytes
            byte[] rawHmac = mac.doFinal(value.getBytes());
            // 转为16进制

            return byte2hex(rawHmac);

        } catch (Exception e) {
            // Checked crypto exceptions become an unchecked RuntimeException, which getKeyForSdk's
            // catch turns into a null key.
            throw new RuntimeException(e);
        }
    }


    /**
     * Start quest permissions 申请权限
     */
    public static void startQuestPermissions(Activity cxt, int requestCode) {
        {
            // The outcome arrives asynchronously in the Activity's onRequestPermissionsResult with
            // the same requestCode.
            ActivityCompat.requestPermissions(cxt, new String[]{
                    Manifest.permission.ACCESS_COARSE_LOCATION,
                    Manifest.permission.ACCESS_FINE_LOCATION,
                    Manifest.permission.CAMERA,
                    Manifest.permission.READ_PHONE_STATE,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE}, requestCode);
        }
    }

    /**
     * 校验  key
     *
     * @param context the context
     * @param appKey  the app key
     */
    public static void verifySecret(Context context, String appKey) {
        // Must run on the thread handling the incoming Binder call so the calling UID is the
        // client's; it returns normally on a match and throws SecurityException otherwise.
        ensureCallerPermissionBySignature(context.getPackageManager(), appKey);
    }
}
