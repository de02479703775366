/* Stand-in for the token SDK class Int2Bytes (part of the emulated token, see SOF_DeviceLib). */
package com.talbevel.security.plugin.util;

public final class Int2Bytes {

    private Int2Bytes() {
    }

    /** Up to four bytes as an int; bigEndian false: bytes[0] is the least significant. */
    public static int bytes2int(byte[] bytes, boolean bigEndian) {
        int value = 0;
        for (int i = 0; i < bytes.length; i++) {
            value = (value << 8) | (bytes[bigEndian ? i : bytes.length - 1 - i] & 0xFF);
        }
        return value;
    }
}
