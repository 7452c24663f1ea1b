/*
 * Converts byte arrays to uppercase hex text and hex text back to bytes, two digits per byte.
 */
package com.jalbedor.cardreader.api;

public class StringUtil {

    private static final char[] HEX = "0123456789ABCDEF".toCharArray();

    /**
     * 前len个字节转为大写十六进制字符串，len不大于0时为空串
     */
    public static String byte2hex(byte[] b, int len) {
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < len; i++) {
            // The mask after the shift drops sign extension: byte 0xA5 gives indexes 10 and 5, so
            // "A5".
            sb.append(HEX[(b[i] >> 4) & 0x0F]).append(HEX[b[i] & 0x0F]);
        }
        return sb.toString();
    }

    /**
     * 十六进制字符串（大小写均可）转为字节数组，每两位一个字节
     */
    public static byte[] hexStringToBytes(String s) {
        // An odd trailing digit is ignored.
        byte[] b = new byte[s.length() / 2];
        for (int i = 0; i < b.length; i++) {
            b[i] = (byte) Integer.parseInt(s.substring(2 * i, 2 * i + 2), 16);
        }
        return b;
    }
}
