/*
 * Checks whether a caller holds the right app key. For each package that shares the calling binder
 * uid, it hashes the package's signing certificate, runs HMAC-SHA1 over the package name plus that
 * hash, and compares the hex result with the given key. verifyAppKey is the entry point: a match
 * returns quietly, and otherwise a SecurityException is thrown.
 */
package cn.lorvezo.dingbox.common;

import android.content.Context;
import android.content.pm.PackageManager;
import android.content.pm.Signature;
import android.os.Binder;
import android.text.TextUtils;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

public class PermissionUtil {

    /**
     * This method can get app signature key.
     * 
     * @param packageManager
     *            must not null
     * @param pkgName
     *            must not null
     * @return the key, or null if it cannot be computed
     */
    public static String getAppSignatureKey(PackageManager packageManager, String pkgName) {
        String appSignatureKey = null;
        try {
            Signature[] signs = packageManager.getPackageInfo(pkgName, PackageManager.GET_SIGNATURES).signatures;

            if (signs != null && signs.length > 0) {
                for (Signature sign : signs) {
                    // Only the first signature whose hash is non-empty is used, because the method
                    // returns from inside the loop.
                    String appSignatureHash = SecurityUtil.md5Hex(sign.toByteArray());
                    if (!TextUtils.isEmpty(appSignatureHash)) {
                        return hmacSha1(pkgName + appSignatureHash, "HMAC_KEY_PLACEHOLDER").toString();
                    }
                }
            }
        } catch (Exception e) {
            // unknown package or hashing failure: no key
        }
        // Reached only when no signature gave a hash or an exception was caught, including one
        // wrapped by hmacSha1, so the result here is null.
        return appSignatureKey;
    }

    private static String hmacSha1(String value, String key) {
        String type = "HmacSHA1";
        try {
            // getBytes uses the platform default charset for both the key and the value; any
            // failure below is rethrown as a RuntimeException.
            byte[] data = key.getBytes();
            // Create a secret key
            SecretKeySpec secretKey = new SecretKeySpec(data, type);
            // Get a Mac instance
            Mac mac = Mac.getInstance(type);
            // Inject that key into the Mac object
            mac.init(secretKey);
            // Calculate Hash Bytes
            byte[] rawHmac = mac.doFinal(value.getBytes());
            // encode bytes using HEX notation
            String hexBytes = bytesToHex(rawHmac);
            return hexBytes;
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }

    private static String bytesToHex(byte[] bytes) {
        String stmp = "";
        String recvhmac = "";
        for (int n = 0; n < bytes.length; n++) {
            // Masking with 0xFF turns negative bytes into 0-255, and single digits get a leading
            // zero, e.g. -1 gives ff and 10 gives 0a.
            stmp = (Integer.toHexString(bytes[n] & 0XFF));
            recvhmac += ((stmp.length() == 1) ? "0" + stmp : stmp);
        }
        return recvhmac;
    }

    public static void verifyAppKey(Context context, String appKey) {
        PackageManager packageManager = context.getPackageManager();
        enforceLegalAppKey(packageManager, appKey);
    }

    private static boolean matchesAppKey(PackageManager packageManager, String pkgName, String appKey) {
        String securityKey = PermissionUtil.getAppSignatureKey(packageManager, pkgName);
        // An empty computed key or an empty appKey never matches, so a null key from a failed hash
        // denies access.
        return !TextUtils.isEmpty(securityKey) && !TextUtils.isEmpty(appKey) && appKey.equals(securityKey);
    }

    private static void enforceLegalAppKey(PackageManager packageManager, String appKey) {
        // Several packages can share one uid, and a match from any one of them is enough.
        String[] packages = packageManager.getPackagesForUid(Binder.getCallingUid());
        if (packages != null && packages.length > 0) {
            for (String pkgName : packages) {
                if (matchesAppKey(packageManager, pkgName, appKey))
                    return;
            }
        }
        throw new SecurityException("Permission denied: Please input the legal AppKey of the Dingbox.");
    }

}
