// Stands in for the Kryptos API server (KAPI), which cannot be had: the crypto helpers of the
// stand-in server (AES-GCM as the app uses it, the app's RSA key layouts, block-wise RSA).
package kryptos.apistub;

import java.io.ByteArrayOutputStream;
import java.math.BigInteger;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.security.GeneralSecurityException;
import java.security.Key;
import java.security.KeyFactory;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.interfaces.RSAPrivateCrtKey;
import java.security.interfaces.RSAPublicKey;
import java.security.spec.PKCS8EncodedKeySpec;
import java.security.spec.RSAPrivateCrtKeySpec;
import java.security.spec.RSAPublicKeySpec;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.List;
import java.util.UUID;
import javax.crypto.Cipher;
import javax.crypto.spec.GCMParameterSpec;
import javax.crypto.spec.SecretKeySpec;

/** Crypto helpers shared by the stand-in server and by tests that check its answers. */
public final class StubCrypto {

    /** Plain bytes per RSA-2048 PKCS#1 v1.5 block, as the app splits them. */
    public static final int RSA_PLAIN_BLOCK = 245;
    /** Cipher bytes per RSA-2048 block. */
    public static final int RSA_CIPHER_BLOCK = 256;

    private StubCrypto() {
    }

    /** AES-GCM as the app's AESEncryption: key = first 32 bytes, nonce = first 16 bytes, 128-bit tag appended. */
    public static byte[] gcmEncrypt(byte[] key, byte[] nonce, byte[] plain) throws GeneralSecurityException {
        return gcm(Cipher.ENCRYPT_MODE, key, nonce, plain);
    }

    /** Reverses {@link #gcmEncrypt}; throws when the tag does not match. */
    public static byte[] gcmDecrypt(byte[] key, byte[] nonce, byte[] cipherText) throws GeneralSecurityException {
        return gcm(Cipher.DECRYPT_MODE, key, nonce, cipherText);
    }

    private static byte[] gcm(int mode, byte[] key, byte[] nonce, byte[] data) throws GeneralSecurityException {
        Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
        cipher.init(mode, new SecretKeySpec(Arrays.copyOfRange(key, 0, 32), "AES"),
                new GCMParameterSpec(128, Arrays.copyOfRange(nonce, 0, 16)));
        return cipher.doFinal(data);
    }

    /** The GUID's bytes in .NET order (first three fields little-endian), as the app's uuidToByteArrayForCSharp. */
    public static byte[] csharpGuidBytes(UUID guid) {
        byte[] j = ByteBuffer.allocate(16).putLong(guid.getMostSignificantBits())
                .putLong(guid.getLeastSignificantBits()).array();
        byte[] cs = j.clone();
        cs[0] = j[3];
        cs[1] = j[2];
        cs[2] = j[1];
        cs[3] = j[0];
        cs[4] = j[5];
        cs[5] = j[4];
        cs[6] = j[7];
        cs[7] = j[6];
        return cs;
    }

    /** Decodes Base64 with or without line breaks (android.util.Base64.DEFAULT breaks lines). */
    public static byte[] fromBase64(String text) {
        return Base64.getMimeDecoder().decode(text);
    }

    public static String toBase64(byte[] data) {
        return Base64.getEncoder().encodeToString(data);
    }

    /** Public key layout the app parses: length-prefixed exponent, then length-prefixed modulus. */
    public static byte[] publicKeyBlob(RSAPublicKey key) {
        return lengthPrefixed(key.getPublicExponent(), key.getModulus());
    }

    /**
     * Private key layout PresentToken.getPrivateCertKeyParameter reads: public exponent, modulus,
     * private exponent, p, q, dp, dq, qInv, each as a 16-bit little-endian length + unsigned big-endian bytes.
     */
    public static byte[] privateKeyBlob(RSAPrivateCrtKey key) {
        return lengthPrefixed(key.getPublicExponent(), key.getModulus(), key.getPrivateExponent(),
                key.getPrimeP(), key.getPrimeQ(), key.getPrimeExponentP(), key.getPrimeExponentQ(),
                key.getCrtCoefficient());
    }

    private static byte[] lengthPrefixed(BigInteger... values) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        for (BigInteger value : values) {
            byte[] bytes = unsigned(value);
            out.write(bytes.length & 0xff);
            out.write((bytes.length >> 8) & 0xff);
            out.write(bytes, 0, bytes.length);
        }
        return out.toByteArray();
    }

    private static byte[] unsigned(BigInteger value) {
        byte[] bytes = value.toByteArray();
        return bytes.length > 1 && bytes[0] == 0 ? Arrays.copyOfRange(bytes, 1, bytes.length) : bytes;
    }

    private static List<BigInteger> readLengthPrefixed(byte[] blob) {
        List<BigInteger> values = new ArrayList<>();
        ByteBuffer buffer = ByteBuffer.wrap(blob).order(ByteOrder.LITTLE_ENDIAN);
        while (buffer.remaining() >= 2) {
            byte[] bytes = new byte[buffer.getShort() & 0xffff];
            buffer.get(bytes);
            values.add(new BigInteger(1, bytes));
        }
        return values;
    }

    /** Reads the app's public key layout back (exponent first). */
    public static RSAPublicKey publicKeyFromBlob(byte[] blob) throws GeneralSecurityException {
        List<BigInteger> v = readLengthPrefixed(blob);
        return (RSAPublicKey) KeyFactory.getInstance("RSA").generatePublic(new RSAPublicKeySpec(v.get(1), v.get(0)));
    }

    /** Reads the app's private key layout back. */
    public static RSAPrivateCrtKey privateKeyFromBlob(byte[] blob) throws GeneralSecurityException {
        List<BigInteger> v = readLengthPrefixed(blob);
        return (RSAPrivateCrtKey) KeyFactory.getInstance("RSA").generatePrivate(new RSAPrivateCrtKeySpec(
                v.get(1), v.get(0), v.get(2), v.get(3), v.get(4), v.get(5), v.get(6), v.get(7)));
    }

    public static PrivateKey privateKeyFromPkcs8(String base64) throws GeneralSecurityException {
        return KeyFactory.getInstance("RSA").generatePrivate(new PKCS8EncodedKeySpec(fromBase64(base64)));
    }

    /** RSA PKCS#1 v1.5 in 245-byte plain blocks, cipher blocks (256 bytes each) concatenated. */
    public static byte[] rsaEncryptBlocks(byte[] plain, PublicKey key) throws GeneralSecurityException {
        return rsaBlocks(Cipher.ENCRYPT_MODE, key, plain, RSA_PLAIN_BLOCK);
    }

    /** Reverses {@link #rsaEncryptBlocks}. */
    public static byte[] rsaDecryptBlocks(byte[] cipherText, PrivateKey key) throws GeneralSecurityException {
        return rsaBlocks(Cipher.DECRYPT_MODE, key, cipherText, RSA_CIPHER_BLOCK);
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
