/*
 * Stand-in for the token SDK class SOF_AppLib. The token SDK is not available
 * to this build. This class is NOT the vendor library: it is the application part of a
 * plain software emulation of ONE Bluetooth security token (see SOF_DeviceLib), doing real RSA
 * cryptography with java.security / javax.crypto.
 *
 * The token has one container holding one RSA key pair (2048 bits with the shipped data) and its
 * X.509 certificate; that key pair and certificate serve every key index (0 = exchange,
 * 1 = signature, any other value alike).
 *
 * Access rules (every method returns 0 on success, a SOF_DeviceLib.SAR_* code otherwise):
 *  - every method needs a connected token and this connection's SOF_AppLib object;
 *  - private-key operations (SOF_PrivateDecrypt, SOF_SignData, SOF_Private) also need a
 *    successful SOF_Login (SAR_USER_NOT_LOGGED_IN otherwise); the login lasts until SOF_Logout,
 *    a failed password check, or SOF_Disconnect;
 *  - everything else (container and PIN information, certificate and public key export, public-key
 *    operations, verification) works without a login.
 *
 * Public key blob (268 bytes): int algorithm id 0x10000 (RSA), int modulus bit length, 256-byte
 * modulus field (big-endian, right-aligned), 4-byte public exponent (big-endian). The two ints are
 * little-endian, i.e. read by Int2Bytes.bytes2int(bytes, false).
 *
 * Only the members the app calls are public.
 */
package com.talbevel.security.plugin;

import com.talbevel.security.plugin.SOF_DeviceLib.Failure;
import com.talbevel.security.plugin.SOF_DeviceLib.TokenData;
import com.talbevel.security.plugin.util.Int2Bytes;

import java.math.BigInteger;
import java.security.GeneralSecurityException;
import java.security.KeyFactory;
import java.security.Signature;
import java.security.interfaces.RSAPublicKey;
import java.security.spec.RSAPublicKeySpec;
import java.util.Arrays;
import java.util.List;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;

public final class SOF_AppLib {

    /** Algorithm id of an RSA key (blob header, SOF_ExtPublicEncrypt / SOF_VerifySignedData). */
    static final int ALG_RSA = 0x00010000;
    /** Algorithm id of an SM2 key; the emulated token holds none. */
    static final int ALG_SM2 = 0x00020100;
    /**
     * The hash id the callers pass to SOF_SignData / SOF_VerifySignedData (the PKCS#1 mechanism of
     * the app's PKCS#11 provider): the token hashes nothing, the input (an already encoded digest,
     * at most modulus length - 11 bytes) is signed as it is with PKCS#1 v1.5 block type 1 - the
     * CKM_RSA_PKCS signature.
     */
    static final int HASH_ID_INPUT_AS_IS = 128;
    /** User type of SOF_Login / SOF_GetPINInfo (the administrator type 0 does not exist here). */
    static final int USER_TYPE = 1;

    static final int BLOB_LENGTH = 268;
    private static final int BLOB_MODULUS_FIELD = 256;
    private static final int MAX_PASSWORD_LENGTH = 64;

    /** Made by SOF_DeviceLib.SOF_Connect, one per connection. */
    SOF_AppLib() {
    }

    // ---------------------------------------------------------------------------------------
    // Password
    // ---------------------------------------------------------------------------------------

    /** User login; see {@link #SOF_Login(int, String, int[])}. */
    public int SOF_Login(String password, int[] retryCount) {
        return SOF_Login(USER_TYPE, password, retryCount);
    }

    /**
     * Checks the user password (userType 1). A wrong password counts the retry counter down and
     * fails with SAR_PIN_INCORRECT, or SAR_PIN_LOCKED once it reaches 0; at 0 every login fails
     * with SAR_PIN_LOCKED. The right password resets the counter and logs in. retryCount[0]
     * (if given) always receives the remaining count afterwards, so 0 means locked.
     */
    public int SOF_Login(int userType, String password, int[] retryCount) {
        synchronized (SOF_DeviceLib.LOCK) {
            try {
                SOF_DeviceLib.requireSession(this);
                if (userType != USER_TYPE) {
                    throw new Failure(SOF_DeviceLib.SAR_USER_TYPE_INVALID);
                }
                if (password == null) {
                    throw new Failure(SOF_DeviceLib.SAR_INVALIDPARAMERR);
                }
                SOF_DeviceLib.verifyUserPassword(password);
                SOF_DeviceLib.setUserLoggedIn(true);
                return SOF_DeviceLib.SAR_OK;
            } catch (Failure f) {
                return SOF_DeviceLib.fail(f.code);
            } finally {
                reportRetries(retryCount);
            }
        }
    }

    /** Ends the user login (also when nobody is logged in). */
    public int SOF_Logout() {
        synchronized (SOF_DeviceLib.LOCK) {
            try {
                SOF_DeviceLib.requireSession(this);
                SOF_DeviceLib.setUserLoggedIn(false);
                return SOF_DeviceLib.SAR_OK;
            } catch (Failure f) {
                return SOF_DeviceLib.fail(f.code);
            }
        }
    }

    /**
     * Changes the user password. The old password is checked like a login (wrong: counts down,
     * SAR_PIN_INCORRECT / SAR_PIN_LOCKED; right: counter reset); the login state is otherwise left
     * as it is. The new password (1..64 characters, else SAR_PIN_LEN_RANGE) is kept in memory for
     * the rest of the process. retryCount[0] always receives the remaining count afterwards.
     */
    public int SOF_ChanegPassWd(String oldPassword, String newPassword, int[] retryCount) {
        synchronized (SOF_DeviceLib.LOCK) {
            try {
                SOF_DeviceLib.requireSession(this);
                if (oldPassword == null || newPassword == null) {
                    throw new Failure(SOF_DeviceLib.SAR_INVALIDPARAMERR);
                }
                if (newPassword.isEmpty() || newPassword.length() > MAX_PASSWORD_LENGTH) {
                    throw new Failure(SOF_DeviceLib.SAR_PIN_LEN_RANGE);
                }
                SOF_DeviceLib.verifyUserPassword(oldPassword);
                SOF_DeviceLib.setUserPassword(newPassword);
                return SOF_DeviceLib.SAR_OK;
            } catch (Failure f) {
                return SOF_DeviceLib.fail(f.code);
            } finally {
                reportRetries(retryCount);
            }
        }
    }

    /**
     * Retry information of the user password (userType 1): maximum, remaining (0 = locked), and
     * isDefault = 0 (the password is the owner's, not a factory default).
     */
    public int SOF_GetPINInfo(int userType, int[] maxRetryCount, int[] remainingRetryCount,
                              int[] isDefaultPin) {
        synchronized (SOF_DeviceLib.LOCK) {
            try {
                SOF_DeviceLib.requireSession(this);
                if (userType != USER_TYPE) {
                    throw new Failure(SOF_DeviceLib.SAR_USER_TYPE_INVALID);
                }
                requireOutInt(maxRetryCount);
                requireOutInt(remainingRetryCount);
                requireOutInt(isDefaultPin);
                maxRetryCount[0] = SOF_DeviceLib.maxRetries();
                remainingRetryCount[0] = SOF_DeviceLib.remainingRetries();
                isDefaultPin[0] = 0;
                return SOF_DeviceLib.SAR_OK;
            } catch (Failure f) {
                return SOF_DeviceLib.fail(f.code);
            }
        }
    }

    // ---------------------------------------------------------------------------------------
    // Container, certificate, public key
    // ---------------------------------------------------------------------------------------

    /** Adds the name of the token's one container to names. */
    public int SOF_EnumContainers(List<String> names) {
        synchronized (SOF_DeviceLib.LOCK) {
            try {
                TokenData token = SOF_DeviceLib.requireSession(this);
                if (names == null) {
                    throw new Failure(SOF_DeviceLib.SAR_INVALIDPARAMERR);
                }
                names.add(token.container);
                return SOF_DeviceLib.SAR_OK;
            } catch (Failure f) {
                return SOF_DeviceLib.fail(f.code);
            }
        }
    }

    /**
     * type = 1 (RSA), signature and exchange key bit lengths (2048), and 1 / 1 for "holds a
     * signature certificate" / "holds an exchange certificate".
     */
    public int SOF_GetContainerInfo(String container, int[] containerType, int[] signKeyBits,
                                    int[] exchangeKeyBits, int[] hasSignCert,
                                    int[] hasExchangeCert) {
        synchronized (SOF_DeviceLib.LOCK) {
            try {
                TokenData token = requireContainer(container);
                requireOutInt(containerType);
                requireOutInt(signKeyBits);
                requireOutInt(exchangeKeyBits);
                requireOutInt(hasSignCert);
                requireOutInt(hasExchangeCert);
                containerType[0] = 1;
                signKeyBits[0] = token.keyBits;
                exchangeKeyBits[0] = token.keyBits;
                hasSignCert[0] = 1;
                hasExchangeCert[0] = 1;
                return SOF_DeviceLib.SAR_OK;
            } catch (Failure f) {
                return SOF_DeviceLib.fail(f.code);
            }
        }
    }

    /**
     * Copies the DER certificate into cert and its length into certLength[0]. The capacity is
     * cert.length; if it is too small the call fails with SAR_BUFFER_TOO_SMALL (certLength[0]
     * still tells the needed length); a null cert only asks for the length.
     */
    public int SOF_ExportUserCert(String container, int keyIndex, byte[] cert, int[] certLength) {
        synchronized (SOF_DeviceLib.LOCK) {
            try {
                TokenData token = requireContainer(container);
                requireOutInt(certLength);
                return copyOut(token.certificateDer, cert, certLength);
            } catch (Failure f) {
                return SOF_DeviceLib.fail(f.code);
            }
        }
    }

    /**
     * Copies the 268-byte public key blob (layout in the file comment) into blob and its length
     * into blobLength[0]; buffer handling as in SOF_ExportUserCert.
     */
    public int SOF_ExportPublicKeyBlob(String container, int keyIndex, byte[] blob,
                                       int[] blobLength) {
        synchronized (SOF_DeviceLib.LOCK) {
            try {
                TokenData token = requireContainer(container);
                requireOutInt(blobLength);
                return copyOut(publicKeyBlob(token.publicKey), blob, blobLength);
            } catch (Failure f) {
                return SOF_DeviceLib.fail(f.code);
            }
        }
    }

    // ---------------------------------------------------------------------------------------
    // Public-key operations (no login needed)
    // ---------------------------------------------------------------------------------------

    /**
     * RSA PKCS#1 v1.5 encryption of in[0..inLength) with the key in the given blob. algorithm
     * must be 0x10000 (RSA). At most modulus length - 11 bytes; the output (modulus length) goes
     * to out, its length to outLength[0].
     */
    public int SOF_ExtPublicEncrypt(byte[] blob, int blobLength, int algorithm, byte[] in,
                                    int inLength, byte[] out, int[] outLength) {
        synchronized (SOF_DeviceLib.LOCK) {
            try {
                SOF_DeviceLib.requireSession(this);
                requireAlgorithm(algorithm);
                RSAPublicKey key = parsePublicKeyBlob(blob, blobLength);
                return pkcs1Encrypt(key, input(in, inLength), out, outLength);
            } catch (Failure f) {
                return SOF_DeviceLib.fail(f.code);
            }
        }
    }

    /** RSA PKCS#1 v1.5 encryption with the container's public key (as SOF_ExtPublicEncrypt). */
    public int SOF_PublicEncrypt(String container, int keyIndex, byte[] in, int inLength,
                                 byte[] out, int[] outLength) {
        synchronized (SOF_DeviceLib.LOCK) {
            try {
                TokenData token = requireContainer(container);
                return pkcs1Encrypt(token.publicKey, input(in, inLength), out, outLength);
            } catch (Failure f) {
                return SOF_DeviceLib.fail(f.code);
            }
        }
    }

    /**
     * Raw RSA (no padding) with the container's public key, for the X.509 mechanism: the input
     * (at most modulus length bytes, read as a big-endian number smaller than the modulus) is
     * raised to the public exponent; the output is the full modulus-length block.
     */
    public int SOF_Public(String container, int keyIndex, byte[] in, int inLength, byte[] out,
                          int[] outLength) {
        synchronized (SOF_DeviceLib.LOCK) {
            try {
                TokenData token = requireContainer(container);
                return rawRsa(token, false, input(in, inLength), out, outLength);
            } catch (Failure f) {
                return SOF_DeviceLib.fail(f.code);
            }
        }
    }

    /**
     * Verifies a signature made by SOF_SignData, with the RSA key in the given blob. keyType must
     * be 0x10000 (RSA) and hashId 128 (the input is the already encoded digest, as signed). Bad
     * signature: SAR_HASHNOTEQUALERR.
     */
    public int SOF_VerifySignedData(byte[] blob, int blobLength, int keyType, int hashId,
                                    byte[] in, int inLength, byte[] signature,
                                    int signatureLength) {
        synchronized (SOF_DeviceLib.LOCK) {
            try {
                SOF_DeviceLib.requireSession(this);
                requireAlgorithm(keyType);
                RSAPublicKey key = parsePublicKeyBlob(blob, blobLength);
                requireHashId(hashId);
                byte[] data = input(in, inLength);
                byte[] sig = input(signature, signatureLength);
                int k = modulusBytes(key);
                if (data.length > k - 11 || sig.length != k) {
                    throw new Failure(SOF_DeviceLib.SAR_INDATALENERR);
                }
                boolean valid;
                try {
                    Signature verifier = Signature.getInstance("NONEwithRSA");
                    verifier.initVerify(key);
                    verifier.update(data);
                    valid = verifier.verify(sig);
                } catch (java.security.SignatureException e) {
                    valid = false;
                } catch (GeneralSecurityException e) {
                    throw new Failure(SOF_DeviceLib.SAR_RSAENCERR);
                }
                if (!valid) {
                    throw new Failure(SOF_DeviceLib.SAR_HASHNOTEQUALERR);
                }
                return SOF_DeviceLib.SAR_OK;
            } catch (Failure f) {
                return SOF_DeviceLib.fail(f.code);
            }
        }
    }

    // ---------------------------------------------------------------------------------------
    // Private-key operations (login needed)
    // ---------------------------------------------------------------------------------------

    /**
     * RSA PKCS#1 v1.5 decryption with the container's private key. The input must be one block of
     * modulus length; the plaintext goes to out (capacity out.length), its length to
     * outLength[0]. Wrong padding: SAR_DECRYPTPADERR.
     */
    public int SOF_PrivateDecrypt(String container, int keyIndex, byte[] in, int inLength,
                                  byte[] out, int[] outLength) {
        synchronized (SOF_DeviceLib.LOCK) {
            try {
                TokenData token = requireContainer(container);
                byte[] data = input(in, inLength);
                requireOutput(out, outLength);
                requireLogin();
                if (data.length != modulusBytes(token.publicKey)) {
                    throw new Failure(SOF_DeviceLib.SAR_INDATALENERR);
                }
                byte[] plain;
                try {
                    Cipher cipher = Cipher.getInstance("RSA/ECB/PKCS1Padding");
                    cipher.init(Cipher.DECRYPT_MODE, token.privateKey);
                    plain = cipher.doFinal(data);
                } catch (BadPaddingException e) {
                    throw new Failure(SOF_DeviceLib.SAR_DECRYPTPADERR);
                } catch (GeneralSecurityException e) {
                    throw new Failure(SOF_DeviceLib.SAR_RSADECERR);
                }
                return copyOut(plain, out, outLength);
            } catch (Failure f) {
                return SOF_DeviceLib.fail(f.code);
            }
        }
    }

    /**
     * Raw RSA (no padding) with the container's private key, for the X.509 mechanism; input and
     * output as in SOF_Public.
     */
    public int SOF_Private(String container, int keyIndex, byte[] in, int inLength, byte[] out,
                           int[] outLength) {
        synchronized (SOF_DeviceLib.LOCK) {
            try {
                TokenData token = requireContainer(container);
                byte[] data = input(in, inLength);
                requireOutput(out, outLength);
                requireLogin();
                return rawRsa(token, true, data, out, outLength);
            } catch (Failure f) {
                return SOF_DeviceLib.fail(f.code);
            }
        }
    }

    /**
     * PKCS#1 v1.5 signature (block type 1) with the container's private key. hashId must be 128:
     * the input, at most modulus length - 11 bytes, is signed as it is (it is expected to be an
     * encoded digest, as for CKM_RSA_PKCS). The signature (modulus length) goes to signature, its
     * length to signatureLength[0]. SOF_VerifySignedData checks it.
     */
    public int SOF_SignData(String container, int keyIndex, int hashId, byte[] in, int inLength,
                            byte[] signature, int[] signatureLength) {
        synchronized (SOF_DeviceLib.LOCK) {
            try {
                TokenData token = requireContainer(container);
                requireHashId(hashId);
                byte[] data = input(in, inLength);
                requireOutput(signature, signatureLength);
                requireLogin();
                if (data.length > modulusBytes(token.publicKey) - 11) {
                    throw new Failure(SOF_DeviceLib.SAR_INDATALENERR);
                }
                byte[] sig;
                try {
                    Signature signer = Signature.getInstance("NONEwithRSA");
                    signer.initSign(token.privateKey);
                    signer.update(data);
                    sig = signer.sign();
                } catch (GeneralSecurityException e) {
                    throw new Failure(SOF_DeviceLib.SAR_RSADECERR);
                }
                return copyOut(sig, signature, signatureLength);
            } catch (Failure f) {
                return SOF_DeviceLib.fail(f.code);
            }
        }
    }

    // ---------------------------------------------------------------------------------------
    // Helpers (callers hold SOF_DeviceLib.LOCK)
    // ---------------------------------------------------------------------------------------

    private TokenData requireContainer(String container) throws Failure {
        TokenData token = SOF_DeviceLib.requireSession(this);
        if (container == null) {
            throw new Failure(SOF_DeviceLib.SAR_INVALIDPARAMERR);
        }
        if (!container.equals(token.container)) {
            throw new Failure(SOF_DeviceLib.SAR_KEYNOTFOUNTERR);
        }
        return token;
    }

    private static void requireLogin() throws Failure {
        if (!SOF_DeviceLib.isUserLoggedIn()) {
            throw new Failure(SOF_DeviceLib.SAR_USER_NOT_LOGGED_IN);
        }
    }

    private static void requireAlgorithm(int algorithm) throws Failure {
        if (algorithm == ALG_SM2) {
            throw new Failure(SOF_DeviceLib.SAR_NOTSUPPORTYETERR);
        }
        if (algorithm != ALG_RSA) {
            throw new Failure(SOF_DeviceLib.SAR_INVALIDPARAMERR);
        }
    }

    private static void requireHashId(int hashId) throws Failure {
        if (hashId != HASH_ID_INPUT_AS_IS) {
            throw new Failure(SOF_DeviceLib.SAR_NOTSUPPORTYETERR);
        }
    }

    private static void requireOutInt(int[] value) throws Failure {
        if (value == null || value.length < 1) {
            throw new Failure(SOF_DeviceLib.SAR_INVALIDPARAMERR);
        }
    }

    private static void requireOutput(byte[] out, int[] outLength) throws Failure {
        if (out == null) {
            throw new Failure(SOF_DeviceLib.SAR_INVALIDPARAMERR);
        }
        requireOutInt(outLength);
    }

    /** in[0..length) as its own array, after checking the arguments. */
    private static byte[] input(byte[] in, int length) throws Failure {
        if (in == null || length < 0 || length > in.length) {
            throw new Failure(SOF_DeviceLib.SAR_INVALIDPARAMERR);
        }
        return Arrays.copyOf(in, length);
    }

    private static void reportRetries(int[] retryCount) {
        if (retryCount != null && retryCount.length > 0) {
            retryCount[0] = SOF_DeviceLib.remainingRetries();
        }
    }

    /**
     * Writes data.length to length[0]; copies data into out if out is given and large enough
     * (SAR_BUFFER_TOO_SMALL otherwise). A null out only reports the length.
     */
    private static int copyOut(byte[] data, byte[] out, int[] length) throws Failure {
        length[0] = data.length;
        if (out == null) {
            return SOF_DeviceLib.SAR_OK;
        }
        if (out.length < data.length) {
            throw new Failure(SOF_DeviceLib.SAR_BUFFER_TOO_SMALL);
        }
        System.arraycopy(data, 0, out, 0, data.length);
        return SOF_DeviceLib.SAR_OK;
    }

    private static int modulusBytes(RSAPublicKey key) {
        return (key.getModulus().bitLength() + 7) / 8;
    }

    private static int pkcs1Encrypt(RSAPublicKey key, byte[] data, byte[] out, int[] outLength)
            throws Failure {
        requireOutput(out, outLength);
        if (data.length > modulusBytes(key) - 11) {
            throw new Failure(SOF_DeviceLib.SAR_INDATALENERR);
        }
        byte[] cipherText;
        try {
            Cipher cipher = Cipher.getInstance("RSA/ECB/PKCS1Padding");
            cipher.init(Cipher.ENCRYPT_MODE, key, SOF_DeviceLib.random());
            cipherText = cipher.doFinal(data);
        } catch (GeneralSecurityException e) {
            throw new Failure(SOF_DeviceLib.SAR_RSAENCERR);
        }
        return copyOut(fixedLength(cipherText, modulusBytes(key)), out, outLength);
    }

    /** Raw RSA on one block; the result is always modulus length (leading zeros kept). */
    private static int rawRsa(TokenData token, boolean usePrivateKey, byte[] data, byte[] out,
                              int[] outLength) throws Failure {
        requireOutput(out, outLength);
        int k = modulusBytes(token.publicKey);
        if (data.length == 0 || data.length > k) {
            throw new Failure(SOF_DeviceLib.SAR_INDATALENERR);
        }
        if (new BigInteger(1, data).compareTo(token.publicKey.getModulus()) >= 0) {
            throw new Failure(SOF_DeviceLib.SAR_INDATAERR);
        }
        byte[] result;
        try {
            Cipher cipher = Cipher.getInstance("RSA/ECB/NoPadding");
            if (usePrivateKey) {
                cipher.init(Cipher.DECRYPT_MODE, token.privateKey);
            } else {
                cipher.init(Cipher.ENCRYPT_MODE, token.publicKey);
            }
            result = cipher.doFinal(fixedLength(data, k));
        } catch (GeneralSecurityException e) {
            throw new Failure(usePrivateKey ? SOF_DeviceLib.SAR_RSADECERR
                    : SOF_DeviceLib.SAR_RSAENCERR);
        }
        return copyOut(fixedLength(result, k), out, outLength);
    }

    /** The unsigned big-endian number in value as exactly length bytes (left-padded / trimmed). */
    private static byte[] fixedLength(byte[] value, int length) {
        if (value.length == length) {
            return value;
        }
        byte[] result = new byte[length];
        int skip = 0;
        while (value.length - skip > length && value[skip] == 0) {
            skip++;
        }
        int n = value.length - skip;
        if (n > length) {
            throw new IllegalArgumentException("number does not fit in " + length + " bytes");
        }
        System.arraycopy(value, skip, result, length - n, n);
        return result;
    }

    /** The 268-byte blob of an RSA public key (modulus at most 2048 bits, exponent at most 32). */
    static byte[] publicKeyBlob(RSAPublicKey key) {
        int bits = key.getModulus().bitLength();
        byte[] blob = new byte[BLOB_LENGTH];
        putLittleEndianInt(blob, 0, ALG_RSA);
        putLittleEndianInt(blob, 4, bits);
        byte[] modulus = fixedLength(key.getModulus().toByteArray(), BLOB_MODULUS_FIELD);
        System.arraycopy(modulus, 0, blob, 8, BLOB_MODULUS_FIELD);
        byte[] exponent = fixedLength(key.getPublicExponent().toByteArray(), 4);
        System.arraycopy(exponent, 0, blob, 8 + BLOB_MODULUS_FIELD, 4);
        return blob;
    }

    private static void putLittleEndianInt(byte[] target, int offset, int value) {
        for (int i = 0; i < 4; i++) {
            target[offset + i] = (byte) (value >>> (8 * i));
        }
    }

    /** The RSA key in a blob of the layout above; malformed blobs fail with a SAR code. */
    private static RSAPublicKey parsePublicKeyBlob(byte[] blob, int blobLength) throws Failure {
        if (blob == null || blobLength < BLOB_LENGTH || blobLength > blob.length) {
            throw new Failure(SOF_DeviceLib.SAR_INVALIDPARAMERR);
        }
        int algorithm = Int2Bytes.bytes2int(Arrays.copyOfRange(blob, 0, 4), false);
        if (algorithm != ALG_RSA) {
            throw new Failure(SOF_DeviceLib.SAR_KEYINFOTYPEERR);
        }
        int bits = Int2Bytes.bytes2int(Arrays.copyOfRange(blob, 4, 8), false);
        if (bits < 512 || bits > BLOB_MODULUS_FIELD * 8) {
            throw new Failure(SOF_DeviceLib.SAR_INVALIDPARAMERR);
        }
        BigInteger modulus = new BigInteger(1,
                Arrays.copyOfRange(blob, 8, 8 + BLOB_MODULUS_FIELD));
        BigInteger exponent = new BigInteger(1,
                Arrays.copyOfRange(blob, 8 + BLOB_MODULUS_FIELD, BLOB_LENGTH));
        if (modulus.bitLength() != bits || exponent.signum() <= 0) {
            throw new Failure(SOF_DeviceLib.SAR_INVALIDPARAMERR);
        }
        try {
            return (RSAPublicKey) KeyFactory.getInstance("RSA")
                    .generatePublic(new RSAPublicKeySpec(modulus, exponent));
        } catch (GeneralSecurityException | ClassCastException e) {
            throw new Failure(SOF_DeviceLib.SAR_INVALIDPARAMERR);
        }
    }
}
