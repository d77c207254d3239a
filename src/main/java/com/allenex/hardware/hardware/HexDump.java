package com.allenex.hardware.hardware;

/**
 * Turns bytes into hex text and back. Output is upper case with no separators, e.g. {0x0A, 0xCC}
 * gives "0ACC", because callers compare it with upper-case constants such as "AACC". Input may be
 * upper or lower case (getCheckSum answers in lower case).
 */
public class HexDump {
    private static final char[] HEX_DIGITS = "0123456789ABCDEF".toCharArray();

    public static String toHexString(byte[] array) {
        char[] buf = new char[array.length * 2];
        int i = 0;
        for (byte b : array) {
            buf[i++] = HEX_DIGITS[(b >> 4) & 0x0F];
            buf[i++] = HEX_DIGITS[b & 0x0F];
        }
        return new String(buf);
    }

    /**
     * Two digits make one byte, e.g. "0a1B" gives {0x0A, 0x1B}. A trailing odd digit is dropped.
     */
    public static byte[] hexStringToByteArray(String hex) {
        byte[] buf = new byte[hex.length() / 2];
        for (int i = 0; i < buf.length; i++) {
            buf[i] = (byte) ((Character.digit(hex.charAt(i * 2), 16) << 4)
                    | Character.digit(hex.charAt(i * 2 + 1), 16));
        }
        return buf;
    }
}
