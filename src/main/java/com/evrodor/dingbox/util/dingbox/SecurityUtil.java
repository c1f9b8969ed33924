package com.evrodor.dingbox.util.dingbox;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

public class SecurityUtil {


    /**
     * MD 5 byte [ ].
     *
     * @param file the file
     * @return the byte [ ]
     */
    public static byte[] MD5(final File file) {
        byte[] res = null;
        BufferedInputStream in = null;
        try {
            MessageDigest digest = java.security.MessageDigest.getInstance("MD5");
            in = new BufferedInputStream(new FileInputStream(file));
            byte[] buffer = new byte[1024];
            int len;
            while ((len = in.read(buffer)) != -1) {

                digest.update(buffer, 0, len);
            }
            in.close();
            res = digest.digest();

        } catch (Exception ignore) {

        } finally {
            try {
                if (in != null) {
                    in.close();
                }
            } catch (Exception ignore) {
                ;

            }
        }
        return res;
    }

    /**
     * MD 5 byte [ ].
     *
     * @param filePath the file path
     * @return the byte [ ]
     */
    public static byte[] MD5(final String filePath) {
        return MD5(new File(filePath));
    }


    /**
     * MD 5 byte [ ].
     *
     * @param data the data
     * @return the byte [ ]
     */
    public static byte[] MD5(final byte[] data) {
        MessageDigest digest = null;
        byte[] md5Data = null;
        try {
            digest = java.security.MessageDigest.getInstance("MD5");
        } catch (NoSuchAlgorithmException e) {
            e.printStackTrace();
        }
        if (digest != null) {
            digest.update(data);
            md5Data = digest.digest();
        }
        return md5Data;
    }

    /**
     * Gets md 5.
     *
     * @param filePath the file path
     * @return the md 5
     */
    public static String getFileMD5(final String filePath) {
        byte[] md5 = MD5(filePath);
        if (null == md5) {
            return null;
        }
        return ByteConvertor.bytesToHexString(md5);
    }

    /**
     * Gets md 5.
     *
     * @param inputStream the input stream
     * @return the md 5
     */
    public static String getMD5(final InputStream inputStream) {
        java.security.MessageDigest digest = null;
        byte[] md5Data = null;
        BufferedInputStream in = null;
        try {
            digest = java.security.MessageDigest.getInstance("MD5");
            in = new BufferedInputStream(inputStream);
            byte[] buffer = new byte[1024];
            int len;
            while ((len = in.read(buffer)) != -1) {
                digest.update(buffer, 0, len);
            }
            md5Data = digest.digest();
        } catch (Exception ignore) {
        } finally {
            //数据接收完毕，关闭
            try {
                if (in != null) {
                    in.close();
                }
            } catch (Exception ignore) {

            }
        }
        return md5Data != null ? ByteConvertor.bytesToHexString(md5Data) : null;
    }

    /**
     * Gets md 5.
     *
     * @param reseverybytes the reseverybytes
     * @return the md 5
     */
    public static String getMD5(final String reseverybytes) {
        return getMD5(reseverybytes.getBytes());
    }

    /**
     * Gets md 5.
     *
     * @param reseverybytes the reseverybytes
     * @return the md 5
     */
    public static String getMD5(final byte[] reseverybytes) {
        return ByteConvertor.bytesToHexString(MD5(reseverybytes));
    }
}
