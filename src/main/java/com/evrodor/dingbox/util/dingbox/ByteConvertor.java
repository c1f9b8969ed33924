package com.evrodor.dingbox.util.dingbox;

/**
 * This provide the conversion between byte array and other primary data.
 */
public class ByteConvertor {

    private static final char[] HEX_DIGITS = "0123456789abcdef".toCharArray();

    /**
     * Convert the byte array to a lower-case hex string.
     * 
     * @param in
     * @return the hex string, or null if in is null
     */
    public static String bytesToHexString(byte[] in) {
        if (in == null) {
            return null;
        }
        // Two hex chars per byte, so the capacity is exact.
        final StringBuilder out = new StringBuilder(in.length << 1);
        for (int i = 0; i < in.length; i++) {
            // Mask after the shift because bytes sign-extend: (byte)0xA5 >> 4 is -6, and & 0x0f
            // gives 10, so 'a'.
            out.append(HEX_DIGITS[(in[i] >> 4) & 0x0f]);
            out.append(HEX_DIGITS[in[i] & 0x0f]);
        }

        return out.toString();
    }

}
