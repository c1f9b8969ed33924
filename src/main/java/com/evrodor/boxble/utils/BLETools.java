/*
 * Static helpers converting between hex strings, text, ints and byte arrays, plus additive
 * checksums and file reading. bytesToInt and intToBytes both use little-endian order, so values
 * that fit lengths 1, 2 or 4 round-trip between them. bytes2HexString and intToHex produce
 * uppercase hex, while calcChecksum produces lowercase; checksum reparses calcChecksum results and
 * uppercases its total. data2Str, fromData and stringToHex chain these lower-level converters
 * instead of parsing on their own.
 */
package com.evrodor.boxble.utils;

import android.text.TextUtils;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.Arrays;

public class BLETools {
    private static final String TAG = BLETools.class.getSimpleName();

    /**
     * 十六进制转二进制
     */
    public static byte[] hexToBytes(String hexStr) {
        // Two hex digits make one byte, so an odd-length string loses its last digit.
        int len = hexStr.length() / 2;
        String[] sArr = new String[len];
        char[] ch = hexStr.toCharArray();
        byte[] bytes = new byte[len];
        int i = 0;
        for (int j = 0; i < len; j += 2) {
            sArr[i] = "" + ch[j] + ch[j + 1];
            // Parses as an unsigned value and then narrows it, so "FF" becomes 255 and then byte
            // -1.
            bytes[i] =  Integer
                    .valueOf(sArr[i], 16).byteValue();
            i++;
        }
        return bytes;
    }

    /**
     * ascii码转字符
     */
    public static String data2Str(String hexString) {
        // Example: "4142" splits into "41" and "42", which become 65 and 66 and give "AB". Each
        // pair goes through fromData, so the bytes are read unsigned.
        int len = hexString.length() / 2;
        String rtn_string = "";
        String tempStr = "";
        for (int i = 0; i < len; i++) {
            tempStr = hexString.substring(i * 2, i * 2 + 2);
            rtn_string += toChar(fromData(tempStr));
        }
        return rtn_string;
    }

    public static char toChar(int i) {
        char rtnChar = (char) i;
        return rtnChar;
    }

    /**
     * Gives uppercase output with two digits per byte. For example, {0x0a, (byte) 0xff} gives
     * "0AFF". An empty array gives "".
     */
    public static String bytes2HexString(byte[] b) {
        String result = "";
        for (int i = 0; i < b.length; i++) {
            // Masking with 0xFF stops negative bytes from sign-extending, so (byte) 0xFF gives
            // "ff" and not "ffffffff".
            String hex = Integer.toHexString(b[i] & 0xFF);
            if (hex.length() == 1) {
                hex = '0' + hex;
            }
            result += hex.toUpperCase();
        }
        return result;
    }

    /**
     * Little-endian: {0x34, 0x12} gives 0x1234 = 4660. Any length other than 1, 2 or 4 returns 0.
     */
    public static int bytesToInt(byte[] value) {
        int iOutcome = 0;
        if (value.length == 1) {
            byte byLoop = 0;
            iOutcome = (value[byLoop] & 0xFF);
        } else if (value.length == 2) {
            byte byLoop = 0;
            iOutcome = (value[byLoop] & 0xFF | (value[++byLoop] << 8) & 0xFF00);
        } else if (value.length == 4) {
            byte byLoop = 0;
            iOutcome = (value[byLoop] & 0xFF | (value[++byLoop] << 8) & 0xFF00
                    | (value[++byLoop] << 16) & 0xFF0000 | (value[++byLoop] << 24)
                    & 0xFF000000);
        }
        return iOutcome;
    }

    /**
     * ascii码字符串转换十六进制
     */
    public static String stringToHex(String str) {
        String tempStr = "";
        char[] chr = str.toCharArray();
        for (int index = chr.length, i = 0; i < index; i++) {
            tempStr += intToHex(asciiCode(String.valueOf(chr[i])), 1);
        }
        return tempStr;
    }

    /**
     * 获取第一个字符的ascii码
     */
    public static int asciiCode(String str) {
        // getBytes uses the platform default charset and only the first byte is kept, so non-ASCII
        // chars yield just their first encoded byte.
        return (int) str.getBytes()[0];
    }

    public static String intToHex(int value, int length) {
        String result = "";
        result = bytes2HexString(intToBytes(value, length));
        return result;
    }

    /**
     * Little-endian: intToBytes(0x12345678, 4) gives 78 56 34 12, and intToBytes(300, 1) keeps
     * only the low byte, 0x2C.
     */
    public static byte[] intToBytes(int iSource, int iArrayLen) {
        byte bLocalArr[] ;
        if (iArrayLen == 1) {
            bLocalArr = new byte[iArrayLen];
            int iLoop = 0;
            bLocalArr[iLoop]=(byte) (iSource & 0xFF);
        } else if (iArrayLen == 2) {
            bLocalArr = new byte[iArrayLen];
            int iLoop = 0;
            bLocalArr[iLoop]= (byte) (iSource & 0xFF);
            bLocalArr[++iLoop]= (byte) ((iSource & 0xFF00) >> 8);
        } else {
            bLocalArr = new byte[iArrayLen];
            int iLoop = 0;
            bLocalArr[iLoop]= (byte) (iSource & 0xFF);
            bLocalArr[++iLoop]= (byte) ((iSource & 0xFF00) >> 8);
            bLocalArr[++iLoop]= (byte) ((iSource & 0xFF0000) >> 16);
            bLocalArr[++iLoop]= (byte) ((iSource & 0xFF000000) >> 24);
        }
        return bLocalArr;
    }

    /**
     * Example: checksum("0AFF", "02"): calcChecksum gives "09" (10 + 255 = 265, and 265 mod 256 =
     * 9) and "02", so the sum is 11 and the result is "0B".
     */
    public static String checksum(String... args) {
        int result = 0, sum = 0;
        for (String thisHex : args) {
            result = Integer.parseInt(calcChecksum(thisHex), 16);
            sum += result;
        }
        if (sum >= 256) {
            sum = sum % 256;
        }
        String thisHex = Integer.toHexString(sum).toUpperCase();
        if (thisHex.length() == 1) {
            return "0" + thisHex;
        }
        return thisHex;
    }

    /**
     * 十六进制字符串各字节求和后模256，返回两位十六进制字符串
     */
    public static String calcChecksum(String hexStr) {
        if (TextUtils.isEmpty(hexStr))
            return "";
        int result = 0;
        for (int i = 0, len = hexStr.length(); i < len; i += 2) {
            String tmp = hexStr.substring(i, i + 2);
            int decimal = Integer.parseInt(tmp, 16);
            result += decimal;
        }
        // Example: "FF01" sums to 256, which becomes 0 and is then padded to "00".
        result %= 256;
        String checksum = Integer.toHexString(result);
        if (checksum.length()<2){
            checksum="0"+checksum;
        }
        return checksum;
    }

    /**
     * 连接byte数组
     */
    public static byte[] concatBytes(byte[]... bytes) {
        // Needs at least one array. Arrays.copyOf always makes a new array, so the first argument
        // is never modified.
        byte[] arrResult = bytes[0];
        int iLength = arrResult.length;
        for (int i = 1; i < bytes.length; i++) {
            iLength += bytes[i].length;
        }
        // Grows a copy of the first array to the total length; the loop below then fills the tail
        // in argument order.
        arrResult = Arrays.copyOf(arrResult, iLength);
        int pos = bytes[0].length;
        for (int i = 1; i < bytes.length; i++) {
            byte[] arrayelem = bytes[i];
            System.arraycopy(arrayelem, 0, arrResult, pos, arrayelem.length);
            pos += arrayelem.length;
        }
        return arrResult;
    }

    /**
     * Same algorithm as concatBytes, applied to String arrays.
     */
    public static String[] concatStrings(String[]... bytes) {
        String[] arrResult = bytes[0];
        int iLength = arrResult.length;
        for (int i = 1; i < bytes.length; i++) {
            iLength += bytes[i].length;
        }
        arrResult = Arrays.copyOf(arrResult, iLength);
        int pos = bytes[0].length;
        for (int i = 1; i < bytes.length; i++) {
            String[] arrayelem = bytes[i];
            System.arraycopy(arrayelem, 0, arrResult, pos, arrayelem.length);
            pos += arrayelem.length;
        }
        return arrResult;
    }

    /**
     * Hex is converted to bytes and then to a little-endian int, so "3412" gives 4660 and a single
     * pair such as "FF" gives 255.
     */
    public static int fromData(String hexString) {
        return bytesToInt(hexToBytes(hexString));
    }
    /**
     * 全部转无符号
     */
    public static byte[] toUnsigned(byte[] bytes) {
        // Writes back into the array it was given and returns that same array.
        for (int i = 0; i < bytes.length; i++) {
            bytes[i] = (byte) (bytes[i] & 0xFF);
        }
        return bytes;
    }

    /**
     * 读取文件,并返回字节
     */

    public static byte[] readFile(String filePath) {
        File file = new File(filePath);
        byte[] buffer = null;
        long length = file.length();
        // Larger files cannot fit in one byte array, so the method returns null.
        if (length > Integer.MAX_VALUE) { // 当文件的长度超过了int的最大值
            return buffer;
        }
        FileInputStream fis = null;
        try {
            fis = new FileInputStream(file);
            buffer = new byte[(int) length];
            int offset = 0;
            int numRead = 0;
            // A single read call may return fewer bytes than asked, so reading repeats until the
            // buffer is full or the stream reports end.
            while (offset < buffer.length
                    && (numRead = (fis.read(buffer, offset, buffer.length - offset))) >= 0) {
                offset += numRead;

            }
            // 确保所有数据均被读取
            if (offset != buffer.length) {
                throw new IOException("Could not completely read file "
                        + file.getName());
            }
        } catch (FileNotFoundException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
            // A partial or failed read returns null rather than a half-filled buffer.
            buffer = null;
        } finally {
            if (fis != null) {
                try {
                    fis.close();
                } catch (IOException e) {

                    e.printStackTrace();
                }
            }

        }
        return buffer;
    }

}
