/*
 * Computes MD5 digests of files and byte arrays, as raw bytes or as lowercase hex text. A file
 * path goes through md5FileBytes to md5File, which streams the file in 1 KB chunks. getFileMd5 and
 * md5Hex then pass the digest to toHexString.
 */
package cn.lorvezo.mydoctor.updater.code;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

public class SecurityUtil {

    public static String getFileMd5(String filename) {
        byte[] digest = md5FileBytes(filename);
        // Null when the file could not be hashed; otherwise 32 lowercase hex chars.
        return digest == null ? null : toHexString(digest);
    }

    /**
     * Returns null if the file is missing or a read fails.
     */
    public static byte[] md5File(File filename) {
        BufferedInputStream bis = null;
        byte[] digest = null;
        try {
            MessageDigest digester = MessageDigest.getInstance("MD5");
            bis = new BufferedInputStream(new FileInputStream(filename));
            byte[] buffer = new byte[1024];
            int length;
            // Only the first length bytes of the buffer go into the digest, because the last read
            // may fill it only partly: a 2500-byte file gives reads of 1024, 1024 and 452.
            while ((length = bis.read(buffer)) != -1) {
                digester.update(buffer, 0, length);
            }
            bis.close();
            // Cleared so the finally block does not close the stream again.
            bis = null;

            digest = digester.digest();
        } catch (Exception e) {
            // do nothing
        } finally {
            if (bis != null) {
                try {
                    bis.close();
                } catch (Exception e) {

                }
            }
        }
        // digest is set only after the whole file has been read, so any exception before that
        // leaves it null.
        return digest;
    }

    public static byte[] md5Bytes(byte[] data) {
        MessageDigest messageDigest = null;
        try {
            messageDigest = MessageDigest.getInstance("MD5");
        } catch (NoSuchAlgorithmException e1) {
            e1.printStackTrace();
        }
        byte[] digest = null;

        if (messageDigest != null) {
            messageDigest.update(data);
            digest = messageDigest.digest();
        }
        // Null only when MD5 is unavailable.
        return digest;
    }

    public static String md5Hex(byte[] data) {
        byte[] digest = md5Bytes(data);
        return toHexString(digest);
    }

    public static byte[] md5FileBytes(String filename) {
        File file = new File(filename);
        return md5File(file);
    }

    private static String toHexString(byte[] bytes) {
        StringBuilder hex = new StringBuilder();
        for (byte b : bytes) {
            // The mask widens the byte to an int from 0 to 255, and %02x pads it to two digits, so
            // 10 gives 0a and -1 gives ff.
            hex.append(String.format("%02x", b & 0xff));
        }
        return hex.toString();
    }
}
