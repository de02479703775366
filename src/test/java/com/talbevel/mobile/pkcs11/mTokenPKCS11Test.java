/*
 * Robolectric tests that drive the `BasicPKCS11` from `mTokenPKCS11.getInstance()` against an
 * emulated Bluetooth token. They cover initialization, slot and token info, sessions, PIN login
 * and lockout, object search and editing, and RSA encryption and signing. Each test first enables
 * the shadow Bluetooth adapter; most then call `open()` to initialize with the application context
 * and open a session on the first present slot. After each test, `close()` closes that session if
 * one is recorded and then finalizes. Errors are asserted through `ckr`, which expects a
 * `PKCS11Exception` with a given code. Tests that change the PIN or exhaust the retries restore
 * them before ending, so later tests can log in with `PIN`.
 */
package com.talbevel.mobile.pkcs11;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertThrows;
import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothManager;
import android.content.Context;

import com.talbevel.security.plugin.SOF_DeviceLib;

import iaik.pkcs.pkcs11.wrapper.CK_ATTRIBUTE;
import iaik.pkcs.pkcs11.wrapper.CK_MECHANISM;
import iaik.pkcs.pkcs11.wrapper.PKCS11Constants;
import iaik.pkcs.pkcs11.wrapper.PKCS11Exception;

import java.io.ByteArrayInputStream;
import java.lang.reflect.Field;
import java.math.BigInteger;
import java.security.cert.CertificateFactory;
import java.security.interfaces.RSAPublicKey;
import java.util.Arrays;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.function.ThrowingRunnable;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowBluetoothAdapter;

@RunWith(RobolectricTestRunner.class)
public class mTokenPKCS11Test implements PKCS11Constants {
    /**
     * Declared as fields, so inside this class these names resolve to the values given here.
     */
    static final long CKU_USER = 1, CKO_DATA = 0, CKA_LABEL = 3, CKA_ID = 0x102, CKF_TOKEN_PRESENT = 1;
    static final long CKM_RSA_PKCS_KEY_PAIR_GEN = 0, CKM_RSA_PKCS = 1, CKM_RSA_X_509 = 3, CKM_SHA_1 = 0x220;
    static final char[] PIN = "Kryptos-2026".toCharArray(), WRONG = "wrong".toCharArray();
    static final byte[] DATA = "data to protect".getBytes();

    final BasicPKCS11 p = mTokenPKCS11.getInstance();
    final Context ctx = RuntimeEnvironment.getApplication();
    /**
     * Session handle of the open session; 0 means none, and `close()` then skips closing.
     */
    long s;

    ShadowBluetoothAdapter adapter() {
        return shadowOf(((BluetoothManager) ctx.getSystemService(Context.BLUETOOTH_SERVICE)).getAdapter());
    }

    @Before
    public void bluetoothOn() {
        adapter().setEnabled(true);
    }

    @After
    public void close() throws Exception {
        if (s != 0) p.C_CloseSession(s);
        p.C_Finalize(null);
    }

    void open() throws Exception {
        p.C_Initialize(ctx);
        // `C_GetSlotList(true)` lists only slots with a token present;
        // `initInfoSlotsAndMechanisms` expects just slot 0.
        s = p.C_OpenSession(p.C_GetSlotList(true)[0], 6, null, null);
    }

    static void ckr(long code, ThrowingRunnable call) {
        // `assertThrows` returns the exception, so its code can be compared with the expected one.
        assertEquals(code, assertThrows(PKCS11Exception.class, call).getErrorCode());
    }

    static CK_ATTRIBUTE attr(long type, Object value) {
        CK_ATTRIBUTE a = new CK_ATTRIBUTE();
        a.type = type;
        // A null value in a template asks `C_GetAttributeValue` to fill `pValue`, which
        // `objectsFromTheToken` then reads.
        a.pValue = value;
        return a;
    }

    static CK_MECHANISM mech(long type) {
        CK_MECHANISM m = new CK_MECHANISM();
        m.mechanism = type;
        return m;
    }

    long[] find(long cls, long type, String value) throws Exception {
        p.C_FindObjectsInit(s, new CK_ATTRIBUTE[]{attr(CKA_CLASS, cls), attr(type, value.toCharArray())});
        // Returns at most 10 handles. `C_FindObjectsFinal` ends the search so the session can
        // start another.
        long[] found = p.C_FindObjects(s, 10);
        p.C_FindObjectsFinal(s);
        return found;
    }

    /** The token names its objects "container:key usage" in CKA_ID. */
    long key(long cls, String id) throws Exception {
        long[] found = find(cls, CKA_ID, id);
        // Each id must match exactly one object of the class.
        assertEquals(1, found.length);
        return found[0];
    }

    @Test
    public void initInfoSlotsAndMechanisms() throws Exception {
        p.C_Initialize(ctx);
        assertEquals("Talbevel Technology", new String(p.C_GetInfo().manufacturerID).trim());
        assertArrayEquals(new long[]{0}, p.C_GetSlotList(true));
        assertEquals(CKF_TOKEN_PRESENT, p.C_GetSlotInfo(0).flags);
        assertEquals("TR5K-00412", new String(p.C_GetTokenInfo(0).serialNumber));
        long[] mechanisms = p.C_GetMechanismList(0);
        assertArrayEquals(new long[]{CKM_RSA_PKCS_KEY_PAIR_GEN, CKM_RSA_X_509}, mechanisms);
        // Both listed mechanisms report a maximum key size of 2048 bits.
        for (long m : mechanisms) assertEquals(2048, p.C_GetMechanismInfo(0, m).ulMaxKeySize);
    }

    @Test
    public void initNeedsContextBluetoothAndToken() throws Exception {
        ckr(CKR_ARGUMENTS_BAD, () -> p.C_Initialize(null));
        adapter().setEnabled(false);
        // With Bluetooth off, initialization fails with 0x80000002. With Bluetooth unsupported it
        // fails with 0x80000001.
        ckr(0x80000002L, () -> p.C_Initialize(ctx));
        ShadowBluetoothAdapter.setIsBluetoothSupported(false);
        ckr(0x80000001L, () -> p.C_Initialize(ctx));
        // With this property set to "false", the slot list with a present token is empty.
        System.setProperty("kryptos.token.present", "false");
        try {
            assertEquals(0, p.C_GetSlotList(true).length);
        } finally {
            System.clearProperty("kryptos.token.present");
        }
    }

    @Test
    public void sessionLoginSetPinLogout() throws Exception {
        open();
        long priv = key(CKO_PRIVATE_KEY, "KRYPTOS:2");
        char[] newPin = "New-4321".toCharArray();
        p.C_Login(s, CKU_USER, PIN);
        // The PIN is changed while logged in; the `finally` block below changes it back.
        p.C_SetPIN(s, PIN, newPin);
        try {
            p.C_Logout(s);
            p.C_SignInit(s, mech(CKM_RSA_PKCS), priv);
            ckr(CKR_DEVICE_ERROR, () -> p.C_Sign(s, DATA)); // the private key needs a login
            p.C_Login(s, CKU_USER, newPin);
            p.C_SignInit(s, mech(CKM_RSA_PKCS), priv);
            // A 2048-bit key yields a 256-byte signature.
            assertEquals(256, p.C_Sign(s, DATA).length);
        } finally {
            p.C_SetPIN(s, newPin, PIN);
        }
        // Sets `s` to 0 after closing, so `close()` does not close the session a second time.
        p.C_CloseAllSessions(0);
        p.C_CloseSession(s);
        s = 0;
    }

    @Test
    public void wrongPinCountsDownAndLocks() throws Exception {
        open();
        try {
            ckr(CKR_PIN_INCORRECT, () -> p.C_Login(s, CKU_USER, WRONG));
            ckr(CKR_PIN_INCORRECT, () -> p.C_SetPIN(s, WRONG, PIN));
            p.C_Login(s, CKU_USER, PIN); // resets the 10 retries
            // Nine more wrong attempts fail as `CKR_PIN_INCORRECT`. The tenth locks the PIN, and
            // from then on even the correct PIN is refused.
            for (int i = 1; i < 10; i++) ckr(CKR_PIN_INCORRECT, () -> p.C_Login(s, CKU_USER, WRONG));
            ckr(CKR_PIN_LOCKED, () -> p.C_Login(s, CKU_USER, WRONG));
            ckr(CKR_PIN_LOCKED, () -> p.C_Login(s, CKU_USER, PIN));
        } finally { // the emulated token stays locked for the JVM: unblock it as its administrator would
            Field retries = SOF_DeviceLib.class.getDeclaredField("remainingRetries");
            retries.setAccessible(true);
            // Writes 10 into the static retry counter through reflection, since it is not
            // accessible otherwise.
            retries.setInt(null, 10);
        }
    }

    @Test
    public void unknownHandlesAreRejected() throws Exception {
        open();
        // Only slot 0 exists, so slot 7 is rejected. Handles of -1 are unknown for both sessions
        // and objects, and SHA-1 is not a listed mechanism.
        ckr(CKR_SLOT_ID_INVALID, () -> p.C_OpenSession(7, 6, null, null));
        ckr(CKR_SESSION_HANDLE_INVALID, () -> p.C_Login(-1, CKU_USER, PIN));
        ckr(CKR_OBJECT_HANDLE_INVALID, () -> p.C_SignInit(s, mech(CKM_RSA_PKCS), -1));
        ckr(CKR_MECHANISM_INVALID, () -> p.C_GetMechanismInfo(0, CKM_SHA_1));
    }

    @Test
    public void objectsFromTheToken() throws Exception {
        open();
        CK_ATTRIBUTE[] pub = {attr(CKA_MODULUS, null), attr(CKA_PUBLIC_EXPONENT, null)};
        p.C_GetAttributeValue(s, key(CKO_PUBLIC_KEY, "KRYPTOS:2"), pub);
        CK_ATTRIBUTE[] cert = {attr(CKA_VALUE, null)};
        p.C_GetAttributeValue(s, key(CKO_CERTIFICATE, "KRYPTOS:2"), cert);
        RSAPublicKey certKey = (RSAPublicKey) CertificateFactory.getInstance("X.509")
                .generateCertificate(new ByteArrayInputStream((byte[]) cert[0].pValue)).getPublicKey();
        // `new BigInteger(byte[])` reads the bytes as signed big-endian, so these asserts pass
        // only if the token's bytes decode to the certificate's positive values.
        assertEquals(certKey.getModulus(), new BigInteger((byte[]) pub[0].pValue));
        assertEquals(certKey.getPublicExponent(), new BigInteger((byte[]) pub[1].pValue));

        p.C_FindObjectsInit(s, new CK_ATTRIBUTE[]{attr(CKA_CLASS, CKO_PRIVATE_KEY)});
        assertEquals(1, p.C_FindObjects(s, 1).length); // two private keys, one per call
        assertEquals(1, p.C_FindObjects(s, 1).length);
        // The third call returns nothing, showing the search ends after both keys rather than
        // starting over.
        assertEquals(0, p.C_FindObjects(s, 1).length);
        p.C_FindObjectsFinal(s);

        long data = p.C_CreateObject(s, new CK_ATTRIBUTE[]{attr(CKA_CLASS, CKO_DATA), attr(CKA_LABEL, "a".toCharArray())});
        p.C_SetAttributeValue(s, data, new CK_ATTRIBUTE[]{attr(CKA_LABEL, "note".toCharArray())});
        // An empty template makes the copy keep the label "note", so the search then finds two
        // objects.
        long copy = p.C_CopyObject(s, data, new CK_ATTRIBUTE[0]);
        assertEquals(2, find(CKO_DATA, CKA_LABEL, "note").length);
        p.C_GetObjectSize(s, copy);
        p.C_DestroyObject(s, copy);
        assertArrayEquals(new long[]{data}, find(CKO_DATA, CKA_LABEL, "note"));
        // After destruction, the copy's handle is no longer valid.
        ckr(CKR_OBJECT_HANDLE_INVALID, () -> p.C_GetObjectSize(s, copy));
    }

    @Test
    public void rsaCryptoOnTheToken() throws Exception {
        open();
        p.C_Login(s, CKU_USER, PIN);
        long pub = key(CKO_PUBLIC_KEY, "KRYPTOS:1"), priv = key(CKO_PRIVATE_KEY, "KRYPTOS:1");
        byte[] block = new byte[256]; // a raw block below the modulus
        // Byte 0 stays zero, so the 256-byte block stays below a 2048-bit modulus. Raw decryption
        // must return all 256 bytes for the arrays to match.
        block[1] = 42;
        for (long m : new long[]{CKM_RSA_PKCS, CKM_RSA_X_509}) {
            byte[] in = m == CKM_RSA_PKCS ? DATA : block;
            p.C_EncryptInit(s, mech(m), pub);
            byte[] encrypted = p.C_Encrypt(s, in);
            p.C_DecryptInit(s, mech(m), priv);
            assertArrayEquals(in, p.C_Decrypt(s, encrypted));
            p.C_SignInit(s, mech(m), priv);
            byte[] signature = p.C_Sign(s, in);
            p.C_VerifyInit(s, mech(m), pub);
            // `C_Verify` signals failure by throwing, so returning normally is the check.
            p.C_Verify(s, in, signature);
        }
        p.C_SignInit(s, mech(CKM_RSA_PKCS), priv);
        // The signature is built in parts split at byte 4 and verified in parts split at byte 9.
        // Verification passing shows the result does not depend on how the data is divided.
        p.C_SignUpdate(s, Arrays.copyOf(DATA, 4));
        p.C_SignUpdate(s, Arrays.copyOfRange(DATA, 4, DATA.length));
        byte[] signature = p.C_SignFinal(s);
        p.C_VerifyInit(s, mech(CKM_RSA_PKCS), pub);
        p.C_VerifyUpdate(s, Arrays.copyOf(DATA, 9));
        p.C_VerifyUpdate(s, Arrays.copyOfRange(DATA, 9, DATA.length));
        p.C_VerifyFinal(s, signature);

        byte[] random = new byte[32];
        p.C_GenerateRandom(s, random);
        // Asserts only that the 32 bytes are not all zero.
        assertFalse(Arrays.equals(new byte[32], random));
        ckr(CKR_MECHANISM_INVALID, () -> p.C_DigestInit(s, mech(CKM_SHA_1)));
        // Key pair generation is refused with `CKR_MECHANISM_INVALID` even though its mechanism
        // appears in the mechanism list.
        ckr(CKR_MECHANISM_INVALID, () -> p.C_GenerateKeyPair(s, mech(CKM_RSA_PKCS_KEY_PAIR_GEN), new CK_ATTRIBUTE[0], new CK_ATTRIBUTE[0]));
    }

    @Test
    public void changedSignatureIsInvalid() throws Exception {
        open();
        p.C_Login(s, CKU_USER, PIN);
        long pub = key(CKO_PUBLIC_KEY, "KRYPTOS:2"), priv = key(CKO_PRIVATE_KEY, "KRYPTOS:2");
        byte[] block = new byte[256];
        block[255] = 7;
        for (long m : new long[]{CKM_RSA_PKCS, CKM_RSA_X_509}) {
            byte[] in = m == CKM_RSA_PKCS ? DATA : block;
            p.C_SignInit(s, mech(m), priv);
            byte[] signature = p.C_Sign(s, in);
            // Flips the lowest bit of the last signature byte, for both padded and raw signatures.
            signature[signature.length - 1] ^= 1;
            p.C_VerifyInit(s, mech(m), pub);
            ckr(CKR_SIGNATURE_INVALID, () -> p.C_Verify(s, in, signature));
        }
    }
}
