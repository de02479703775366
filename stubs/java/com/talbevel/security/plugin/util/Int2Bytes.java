/*
 * Stand-in for the token SDK class Int2Bytes. The token SDK is not
 * available to this build; this file belongs to a plain software emulation of one Bluetooth
 * security token (see SOF_DeviceLib) and is not the vendor's code.
 *
 * Only the member the app calls is provided. The callers (PKCS11Token.getPublicKey and
 * PKCS11ObjectMgr.getPublicKey) read the two leading 32-bit fields of the token's public key blob
 * with bigEndian == false. The emulated token writes those fields in the native (little-endian)
 * byte order of a C structure, while the modulus and exponent that follow are big-endian byte
 * strings.
 */
package com.talbevel.security.plugin.util;

public final class Int2Bytes {

    private Int2Bytes() {
    }

    /**
     * Reads up to four bytes as an unsigned-to-int value.
     *
     * @param bytes     one to four bytes (the callers always pass four)
     * @param bigEndian true: bytes[0] is the most significant byte; false: bytes[0] is the least
     *                  significant byte (little-endian)
     * @return the value; four bytes with the top bit set give a negative int
     * @throws IllegalArgumentException if bytes is null, empty or longer than four bytes
     */
    public static int bytes2int(byte[] bytes, boolean bigEndian) {
        if (bytes == null || bytes.length == 0 || bytes.length > 4) {
            throw new IllegalArgumentException("bytes2int needs 1 to 4 bytes");
        }
        int value = 0;
        for (int i = 0; i < bytes.length; i++) {
            int b = bytes[bigEndian ? i : bytes.length - 1 - i] & 0xFF;
            value = (value << 8) | b;
        }
        return value;
    }
}
