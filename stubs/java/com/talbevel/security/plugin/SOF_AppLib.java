/*
 * Stand-in for the token SDK class SOF_AppLib: the application of the one emulated token (see
 * SOF_DeviceLib). One container holds one RSA key pair and its certificate, used for every key
 * index; private-key operations need SOF_Login. Public key blob (268 bytes): algorithm id 0x10000
 * and modulus bit length as little-endian ints, 256-byte big-endian modulus, 4-byte exponent.
 */
package com.talbevel.security.plugin;

import static com.talbevel.security.plugin.SOF_DeviceLib.*;

import java.math.BigInteger;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.security.GeneralSecurityException;
import java.security.Key;
import java.security.KeyFactory;
import java.security.PublicKey;
import java.security.Signature;
import java.security.spec.RSAPublicKeySpec;
import java.util.Arrays;
import java.util.List;

import javax.crypto.Cipher;

public final class SOF_AppLib {

    private static final int ALG_RSA = 0x10000, HASH_INPUT_AS_IS = 128, BLOB_LENGTH = 268;

    /** Made by SOF_DeviceLib.SOF_Connect, one per connection. */
    SOF_AppLib() {
    }

    private interface Op {
        int run() throws Exception;
    }

    /**
     * Runs op under the token lock when this object belongs to the open connection (gone while the
     * token is switched off), the container (if given) is the token's, and the user is logged in
     * (if needed); records failures.
     */
    private int call(String container, boolean needLogin, Op op) {
        synchronized (SOF_DeviceLib.class) {
            int rv;
            try {
                rv = this != SOF_GetInstance(null) ? ERR_NOT_CONNECTED
                        : container != null && !container.equals(settings.getProperty("container")) ? ERR_FAIL
                        : needLogin && !loggedIn ? ERR_NOT_LOGGED_IN
                        : op.run();
            } catch (Exception e) {
                rv = ERR_FAIL;
            }
            return rv == 0 ? 0 : fail(rv);
        }
    }

    public int SOF_Login(String password, int[] retryCount) {
        return SOF_Login(1, password, retryCount);
    }

    /** Wrong password counts down (0 = locked), the right one resets; retryCount[0] gets the count. */
    public int SOF_Login(int userType, String password, int[] retryCount) {
        int rv = call(null, false, () -> {
            int r = userType == 1 ? checkPassword(password) : ERR_FAIL;
            if (r == 0) {
                loggedIn = true;
            }
            return r;
        });
        retryCount[0] = remainingRetries;
        return rv;
    }

    public int SOF_Logout() {
        return call(null, false, () -> {
            loggedIn = false;
            return 0;
        });
    }

    /** The old password is checked like a login. */
    public int SOF_ChanegPassWd(String oldPassword, String newPassword, int[] retryCount) {
        int rv = call(null, false, () -> {
            int r = newPassword.isEmpty() ? ERR_FAIL : checkPassword(oldPassword);
            if (r == 0) {
                userPassword = newPassword;
            }
            return r;
        });
        retryCount[0] = remainingRetries;
        return rv;
    }

    public int SOF_GetPINInfo(int userType, int[] maxRetryCount, int[] remainingRetryCount,
                              int[] isDefaultPin) {
        return call(null, false, () -> {
            if (userType != 1) {
                return ERR_FAIL;
            }
            maxRetryCount[0] = maxRetries;
            remainingRetryCount[0] = remainingRetries;
            isDefaultPin[0] = 0;
            return 0;
        });
    }

    public int SOF_EnumContainers(List<String> names) {
        return call(null, false, () -> {
            names.add(settings.getProperty("container"));
            return 0;
        });
    }

    /** Type 1 (RSA), sign and exchange key bits, sign and exchange certificate present. */
    public int SOF_GetContainerInfo(String container, int[] containerType, int[] signKeyBits,
                                    int[] exchangeKeyBits, int[] hasSignCert,
                                    int[] hasExchangeCert) {
        return call(container, false, () -> {
            containerType[0] = hasSignCert[0] = hasExchangeCert[0] = 1;
            signKeyBits[0] = exchangeKeyBits[0] = publicKey.getModulus().bitLength();
            return 0;
        });
    }

    public int SOF_ExportUserCert(String container, int keyIndex, byte[] cert, int[] certLength) {
        return call(container, false, () -> copyOut(certificate, cert, certLength));
    }

    public int SOF_ExportPublicKeyBlob(String container, int keyIndex, byte[] blob,
                                       int[] blobLength) {
        return call(container, false, () -> copyOut(ByteBuffer.allocate(BLOB_LENGTH)
                .order(ByteOrder.LITTLE_ENDIAN).putInt(ALG_RSA).putInt(publicKey.getModulus().bitLength())
                .put(unsigned(publicKey.getModulus(), 256)).put(unsigned(publicKey.getPublicExponent(), 4))
                .array(), blob, blobLength));
    }

    /** PKCS#1 v1.5 encryption with the RSA key in a blob (algorithm 0x10000). */
    public int SOF_ExtPublicEncrypt(byte[] blob, int blobLength, int algorithm, byte[] in,
                                    int inLength, byte[] out, int[] outLength) {
        return call(null, false, () -> algorithm != ALG_RSA ? ERR_FAIL
                : crypt("RSA/ECB/PKCS1Padding", Cipher.ENCRYPT_MODE, parseBlob(blob, blobLength),
                        in, inLength, out, outLength));
    }

    public int SOF_PublicEncrypt(String container, int keyIndex, byte[] in, int inLength,
                                 byte[] out, int[] outLength) {
        return call(container, false, () -> crypt("RSA/ECB/PKCS1Padding", Cipher.ENCRYPT_MODE,
                publicKey, in, inLength, out, outLength));
    }

    /** Raw RSA with the public key; the output is a full modulus-length block. */
    public int SOF_Public(String container, int keyIndex, byte[] in, int inLength, byte[] out,
                          int[] outLength) {
        return call(container, false, () -> crypt("RSA/ECB/NoPadding", Cipher.ENCRYPT_MODE,
                publicKey, in, inLength, out, outLength));
    }

    /** Verifies a SOF_SignData signature (keyType 0x10000, hashId 128) with the key in a blob. */
    public int SOF_VerifySignedData(byte[] blob, int blobLength, int keyType, int hashId,
                                    byte[] in, int inLength, byte[] signature,
                                    int signatureLength) {
        return call(null, false, () -> {
            if (keyType != ALG_RSA || hashId != HASH_INPUT_AS_IS) {
                return ERR_FAIL;
            }
            Signature verifier = Signature.getInstance("NONEwithRSA");
            verifier.initVerify(parseBlob(blob, blobLength));
            verifier.update(in, 0, inLength);
            return verifier.verify(signature, 0, signatureLength) ? 0 : ERR_FAIL;
        });
    }

    public int SOF_PrivateDecrypt(String container, int keyIndex, byte[] in, int inLength,
                                  byte[] out, int[] outLength) {
        return call(container, true, () -> crypt("RSA/ECB/PKCS1Padding", Cipher.DECRYPT_MODE,
                privateKey, in, inLength, out, outLength));
    }

    /** Raw RSA with the private key, as SOF_Public. */
    public int SOF_Private(String container, int keyIndex, byte[] in, int inLength, byte[] out,
                           int[] outLength) {
        return call(container, true, () -> crypt("RSA/ECB/NoPadding", Cipher.DECRYPT_MODE,
                privateKey, in, inLength, out, outLength));
    }

    /** PKCS#1 v1.5 signature of the input as it is (an encoded digest); hashId must be 128. */
    public int SOF_SignData(String container, int keyIndex, int hashId, byte[] in, int inLength,
                            byte[] signature, int[] signatureLength) {
        return call(container, true, () -> {
            if (hashId != HASH_INPUT_AS_IS) {
                return ERR_FAIL;
            }
            Signature signer = Signature.getInstance("NONEwithRSA");
            signer.initSign(privateKey);
            signer.update(in, 0, inLength);
            return copyOut(signer.sign(), signature, signatureLength);
        });
    }

    /** Locked: fails without comparing; wrong: counts down and ends the login; right: resets. */
    private static int checkPassword(String given) {
        if (remainingRetries > 0 && given.equals(userPassword)) {
            remainingRetries = maxRetries;
            return 0;
        }
        loggedIn = false;
        remainingRetries = Math.max(0, remainingRetries - 1);
        return remainingRetries == 0 ? ERR_PIN_LOCKED : ERR_PIN_INCORRECT;
    }

    private static int crypt(String transformation, int mode, Key key, byte[] in, int inLength,
                             byte[] out, int[] outLength) throws GeneralSecurityException {
        Cipher cipher = Cipher.getInstance(transformation);
        cipher.init(mode, key, random);
        return copyOut(cipher.doFinal(in, 0, inLength), out, outLength);
    }

    /** Writes the length; copies data to out, or fails if out is too small. */
    private static int copyOut(byte[] data, byte[] out, int[] length) {
        length[0] = data.length;
        if (out.length < data.length) {
            return ERR_BUFFER_TOO_SMALL;
        }
        System.arraycopy(data, 0, out, 0, data.length);
        return 0;
    }

    /** value as an unsigned big-endian number of exactly length bytes. */
    private static byte[] unsigned(BigInteger value, int length) {
        byte[] bytes = value.toByteArray();
        byte[] result = new byte[length];
        int n = Math.min(bytes.length, length);
        System.arraycopy(bytes, bytes.length - n, result, length - n, n);
        return result;
    }

    private static PublicKey parseBlob(byte[] blob, int blobLength) throws GeneralSecurityException {
        if (blobLength < BLOB_LENGTH || ByteBuffer.wrap(blob).order(ByteOrder.LITTLE_ENDIAN).getInt() != ALG_RSA) {
            throw new GeneralSecurityException("not an RSA key blob");
        }
        return KeyFactory.getInstance("RSA").generatePublic(new RSAPublicKeySpec(
                new BigInteger(1, Arrays.copyOfRange(blob, 8, 264)),
                new BigInteger(1, Arrays.copyOfRange(blob, 264, BLOB_LENGTH))));
    }
}
