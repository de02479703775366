// Stands in for the Kryptos API server: its crypto helpers (the app's AES-GCM, GUID bytes, RSA key layout and
// block-wise RSA), shared with the tests that check its answers.
package kryptos.apistub;

import java.io.ByteArrayOutputStream;
import java.math.BigInteger;
import java.nio.ByteBuffer;
import java.security.GeneralSecurityException;
import java.security.Key;
import java.security.KeyFactory;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.spec.PKCS8EncodedKeySpec;
import java.util.Arrays;
import java.util.Base64;
import java.util.UUID;
import javax.crypto.Cipher;
import javax.crypto.spec.GCMParameterSpec;
import javax.crypto.spec.SecretKeySpec;

public final class StubCrypto {

    private StubCrypto() {
    }

    /** AES-GCM as the app's AESEncryption: key = first 32 bytes, nonce = first 16 bytes, 128-bit tag appended. */
    public static byte[] gcm(int mode, byte[] key, byte[] nonce, byte[] data) throws GeneralSecurityException {
        Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
        cipher.init(mode, new SecretKeySpec(Arrays.copyOf(key, 32), "AES"), new GCMParameterSpec(128, Arrays.copyOf(nonce, 16)));
        return cipher.doFinal(data);
    }

    /** The GUID's bytes in .NET order (first three fields little-endian), as the app's uuidToByteArrayForCSharp. */
    public static byte[] csharpGuidBytes(UUID guid) {
        ByteBuffer b = ByteBuffer.allocate(16).putLong(guid.getMostSignificantBits()).putLong(guid.getLeastSignificantBits());
        b.putInt(0, Integer.reverseBytes(b.getInt(0))).putShort(4, Short.reverseBytes(b.getShort(4)))
                .putShort(6, Short.reverseBytes(b.getShort(6)));
        return b.array();
    }

    /** Decodes Base64 with or without line breaks (android.util.Base64.DEFAULT breaks lines). */
    public static byte[] fromBase64(String text) {
        return Base64.getMimeDecoder().decode(text);
    }

    /** The app's RSA key layout: each number as a 16-bit little-endian length + unsigned big-endian bytes. */
    public static byte[] blob(BigInteger... values) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        for (BigInteger value : values) {
            byte[] bytes = value.toByteArray();
            int skip = bytes.length > 1 && bytes[0] == 0 ? 1 : 0;
            out.write((bytes.length - skip) & 0xff);
            out.write((bytes.length - skip) >> 8);
            out.write(bytes, skip, bytes.length - skip);
        }
        return out.toByteArray();
    }

    public static PrivateKey privateKeyFromPkcs8(String base64) throws GeneralSecurityException {
        return KeyFactory.getInstance("RSA").generatePrivate(new PKCS8EncodedKeySpec(fromBase64(base64)));
    }

    /** RSA PKCS#1 v1.5 in 245-byte plain blocks, cipher blocks (256 bytes each) concatenated. */
    public static byte[] rsaEncryptBlocks(byte[] plain, PublicKey key) throws GeneralSecurityException {
        return rsaBlocks(Cipher.ENCRYPT_MODE, key, plain, 245);
    }

    public static byte[] rsaDecryptBlocks(byte[] cipherText, PrivateKey key) throws GeneralSecurityException {
        return rsaBlocks(Cipher.DECRYPT_MODE, key, cipherText, 256);
    }

    private static byte[] rsaBlocks(int mode, Key key, byte[] data, int blockSize) throws GeneralSecurityException {
        Cipher cipher = Cipher.getInstance("RSA/ECB/PKCS1Padding");
        cipher.init(mode, key);
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        for (int offset = 0; offset < data.length; offset += blockSize) {
            out.writeBytes(cipher.doFinal(data, offset, Math.min(blockSize, data.length - offset)));
        }
        return out.toByteArray();
    }
}
