package com.jalritec.sdk.util;

/**
 * Byte conversions for the piano's three-byte messages.
 */
public class Utils {

    /**
     * Reads a string of '0' and '1' as a binary number; "00111100" gives 0x3C.
     */
    public static byte BitToByte(String bits) {
        return (byte) Integer.parseInt(bits, 2);
    }

    /**
     * Two lower-case hex digits: 0xF5 gives "f5" and 1 gives "01".
     */
    public static String toHexString(byte b) {
        return String.format("%02x", b & 0xff);
    }
}
