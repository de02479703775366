/*
 * Stand-in for the token SDK class SOF_DeviceLib. The token SDK is not
 * available to this build. This class is NOT the vendor library: it is a plain software
 * emulation of ONE Bluetooth security token, written against java.security / javax.crypto only,
 * that does real RSA cryptography with the key pair and certificate in
 * stubs/resources/kryptos-stub (token.properties, token-key.pem, token-cert.pem).
 *
 * What the emulated token is:
 *  - one device (name from token.properties, contains "TR", no ':'), reached with one auth code;
 *  - one application, one container with one RSA key pair (used for every key index) and its
 *    X.509 certificate;
 *  - a user password with a retry counter (wrong password counts down, the right one resets it,
 *    at 0 the password is locked); password changes and the counter live in memory for the
 *    lifetime of the process.
 *
 * Presence: the token counts as switched on and in range unless the system property
 * "kryptos.token.present" is "false". The property is read at every SOF_EnumDevices and
 * SOF_Connect; while it is "false" enumeration finds no device (returns 0 with nothing added) and
 * SOF_Connect fails with SAR_TIMEOUTERR (an open connection is dropped).
 *
 * Return values: 0 on success, otherwise one of the SAR_* codes below (the values of the public
 * GM/T 0016 smart-token interface standard). Every failure also records its code for
 * SOF_GetLastError; a success leaves the recorded code unchanged (like errno).
 *
 * Login state: the connection and the user login belong to the token, not to an SOF_AppLib
 * object. SOF_Connect makes one SOF_AppLib for the connection and SOF_GetInstance hands out that
 * same object until SOF_Disconnect; an SOF_AppLib from an earlier connection answers
 * SAR_INVALIDHANDLEERR. Disconnecting (or a failed connect while the token is out of range) logs
 * the user out.
 *
 * Only the members the app calls are public.
 */
package com.talbevel.security.plugin;

import android.content.Context;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.KeyFactory;
import java.security.MessageDigest;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.SecureRandom;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.security.interfaces.RSAPrivateKey;
import java.security.interfaces.RSAPublicKey;
import java.security.spec.PKCS8EncodedKeySpec;
import java.util.List;
import java.util.Properties;

public final class SOF_DeviceLib {

    // ---------------------------------------------------------------------------------------
    // Return codes (GM/T 0016 values). Package-private: the app only tests for 0 / nonzero.
    // ---------------------------------------------------------------------------------------
    static final int SAR_OK = 0x00000000;
    /** SOF_Connect: the device rejected the auth code. */
    static final int SAR_FAIL = 0x0A000001;
    /** Unexpected failure inside the emulation (should not happen). */
    static final int SAR_UNKNOWNERR = 0x0A000002;
    /** Algorithm, key type or hash id the token does not offer. */
    static final int SAR_NOTSUPPORTYETERR = 0x0A000003;
    /** An SOF_AppLib object from an earlier connection was used. */
    static final int SAR_INVALIDHANDLEERR = 0x0A000005;
    /** Null argument, bad length argument, malformed key blob. */
    static final int SAR_INVALIDPARAMERR = 0x0A000006;
    /** The token data (stubs/resources/kryptos-stub) could not be loaded. */
    static final int SAR_NOTINITIALIZEERR = 0x0A00000C;
    /** SOF_Connect: no such device in range (absent, switched off, or unknown name). */
    static final int SAR_TIMEOUTERR = 0x0A00000F;
    /** Input too long for the key (or a ciphertext / signature of the wrong length). */
    static final int SAR_INDATALENERR = 0x0A000010;
    /** Raw RSA input not smaller than the modulus. */
    static final int SAR_INDATAERR = 0x0A000011;
    /** Random generator failure. */
    static final int SAR_GENRANDERR = 0x0A000012;
    /** RSA public-key operation failed. */
    static final int SAR_RSAENCERR = 0x0A000018;
    /** RSA private-key operation (decrypt, sign) failed. */
    static final int SAR_RSADECERR = 0x0A000019;
    /** Signature does not verify. */
    static final int SAR_HASHNOTEQUALERR = 0x0A00001A;
    /** Unknown container name. */
    static final int SAR_KEYNOTFOUNTERR = 0x0A00001B;
    /** PKCS#1 v1.5 padding of a decrypted block is wrong. */
    static final int SAR_DECRYPTPADERR = 0x0A00001E;
    /** Output buffer too small; the needed length is written to the length array. */
    static final int SAR_BUFFER_TOO_SMALL = 0x0A000020;
    /** The key blob does not hold an RSA key. */
    static final int SAR_KEYINFOTYPEERR = 0x0A000021;
    /** No token connected (also: SOF_Disconnect without a connection). */
    static final int SAR_DEVICE_REMOVED = 0x0A000023;
    /** Wrong password, retries left. */
    static final int SAR_PIN_INCORRECT = 0x0A000024;
    /** Password locked (retry counter is 0). */
    static final int SAR_PIN_LOCKED = 0x0A000025;
    /** New password empty or too long. */
    static final int SAR_PIN_LEN_RANGE = 0x0A000027;
    /** Only the user password (user type 1) exists on this token. */
    static final int SAR_USER_TYPE_INVALID = 0x0A00002A;
    /** Private-key operation without a successful user login. */
    static final int SAR_USER_NOT_LOGGED_IN = 0x0A00002D;
    /** SOF_GetInstance with an application name the token does not have. */
    static final int SAR_APPLICATION_NOT_EXISTS = 0x0A00002E;

    /** System property that switches the emulated token "off" when it is "false". */
    static final String PRESENCE_PROPERTY = "kryptos.token.present";

    private static final String RESOURCE_DIR = "/kryptos-stub/";

    /** Guards all token state; SOF_AppLib synchronizes on it too. */
    static final Object LOCK = new Object();

    private static volatile int lastError = SAR_OK;

    // Token state (guarded by LOCK).
    private static TokenData token;
    private static String userPassword;
    private static int remainingRetries;
    private static boolean connected;
    private static boolean userLoggedIn;
    private static SOF_AppLib application;
    private static SecureRandom random;

    private SOF_DeviceLib() {
    }

    // ---------------------------------------------------------------------------------------
    // Public API used by the app
    // ---------------------------------------------------------------------------------------

    /**
     * Loads the token data (once per process). The arguments name the transport and driver of the
     * real SDK; the emulation does not need them. The context may be null.
     */
    public static int SOF_LoadLibrary(Context context, String mode, String productName,
                                      String driverClass, String appName) {
        synchronized (LOCK) {
            try {
                ensureLoaded();
                return SAR_OK;
            } catch (Failure f) {
                return fail(f.code);
            }
        }
    }

    /** Same as {@link #SOF_EnumDevices(Context, List, int)} with the default scan time. */
    public static int SOF_EnumDevices(Context context, List<String> devices) {
        return SOF_EnumDevices(context, devices, 0);
    }

    /**
     * Adds the name of every token in range to devices (the one emulated token, unless
     * "kryptos.token.present" is "false"; then nothing is added and 0 is returned). The timeout
     * is accepted for compatibility; the emulation answers at once. The context may be null.
     */
    public static int SOF_EnumDevices(Context context, List<String> devices, int timeout) {
        synchronized (LOCK) {
            try {
                if (devices == null || timeout < 0) {
                    throw new Failure(SAR_INVALIDPARAMERR);
                }
                ensureLoaded();
                if (isPresent()) {
                    devices.add(token.device);
                }
                return SAR_OK;
            } catch (Failure f) {
                return fail(f.code);
            }
        }
    }

    /**
     * Connects to the named token with the device auth code. Connecting again to the token that
     * is already connected keeps the existing connection (and login). If the token is out of range
     * the connect fails with SAR_TIMEOUTERR and an existing connection is dropped.
     */
    public static int SOF_Connect(String device, String authCode) {
        synchronized (LOCK) {
            try {
                if (device == null || authCode == null) {
                    throw new Failure(SAR_INVALIDPARAMERR);
                }
                ensureLoaded();
                if (!isPresent()) {
                    dropConnection();
                    throw new Failure(SAR_TIMEOUTERR);
                }
                if (!device.equals(token.device)) {
                    throw new Failure(SAR_TIMEOUTERR);
                }
                if (!secretEquals(authCode, token.authCode)) {
                    throw new Failure(SAR_FAIL);
                }
                if (!connected) {
                    connected = true;
                    userLoggedIn = false;
                    application = new SOF_AppLib();
                }
                return SAR_OK;
            } catch (Failure f) {
                return fail(f.code);
            }
        }
    }

    /** Ends the connection and the login. Without a connection: SAR_DEVICE_REMOVED. */
    public static int SOF_Disconnect() {
        synchronized (LOCK) {
            if (!connected) {
                return fail(SAR_DEVICE_REMOVED);
            }
            dropConnection();
            return SAR_OK;
        }
    }

    /** Adds the name of the token's one application to names. */
    public static int SOF_EnumApplication(List<String> names) {
        synchronized (LOCK) {
            if (!connected) {
                return fail(SAR_DEVICE_REMOVED);
            }
            if (names == null) {
                return fail(SAR_INVALIDPARAMERR);
            }
            names.add(token.application);
            return SAR_OK;
        }
    }

    /**
     * The application object of the connected token: null while no token is connected
     * (SAR_DEVICE_REMOVED) or for an unknown name (SAR_APPLICATION_NOT_EXISTS). A null name means
     * the connected token's application. The same object is returned until the connection ends.
     */
    public static SOF_AppLib SOF_GetInstance(String appName) {
        synchronized (LOCK) {
            if (!connected) {
                fail(SAR_DEVICE_REMOVED);
                return null;
            }
            if (appName != null && !appName.equals(token.application)) {
                fail(SAR_APPLICATION_NOT_EXISTS);
                return null;
            }
            return application;
        }
    }

    /** Code of the most recent failed call (0 if none failed yet). */
    public static int SOF_GetLastError() {
        return lastError;
    }

    /** Fills out[0..length) from a SecureRandom. Needs a connected token. */
    public static int SOF_GenRandom(int length, byte[] out) {
        synchronized (LOCK) {
            if (!connected) {
                return fail(SAR_DEVICE_REMOVED);
            }
            if (out == null || length < 0 || length > out.length) {
                return fail(SAR_INVALIDPARAMERR);
            }
            try {
                byte[] bytes = new byte[length];
                random().nextBytes(bytes);
                System.arraycopy(bytes, 0, out, 0, length);
                return SAR_OK;
            } catch (RuntimeException e) {
                return fail(SAR_GENRANDERR);
            }
        }
    }

    // ---------------------------------------------------------------------------------------
    // Token internals shared with SOF_AppLib (callers hold LOCK)
    // ---------------------------------------------------------------------------------------

    /** A failure code travelling up to the public method that reports it. */
    static final class Failure extends Exception {
        private static final long serialVersionUID = 1L;
        final int code;

        Failure(int code) {
            this.code = code;
        }
    }

    /** The fixed data of the emulated token. */
    static final class TokenData {
        final String device;
        final String authCode;
        final String application;
        final String container;
        final int maxRetries;
        final RSAPrivateKey privateKey;
        final RSAPublicKey publicKey;
        final byte[] certificateDer;
        /** Modulus length in bits (2048 for the shipped key). */
        final int keyBits;

        TokenData(Properties p, RSAPrivateKey privateKey, X509Certificate certificate)
                throws GeneralSecurityException {
            this.device = required(p, "device");
            this.authCode = required(p, "authCode");
            this.application = required(p, "application");
            this.container = required(p, "container");
            try {
                this.maxRetries = Integer.parseInt(required(p, "maxRetries").trim());
            } catch (NumberFormatException e) {
                throw new GeneralSecurityException("maxRetries is not a number");
            }
            if (maxRetries < 1) {
                throw new GeneralSecurityException("maxRetries must be at least 1");
            }
            PublicKey pub = certificate.getPublicKey();
            if (!(pub instanceof RSAPublicKey)) {
                throw new GeneralSecurityException("certificate does not hold an RSA key");
            }
            this.publicKey = (RSAPublicKey) pub;
            this.privateKey = privateKey;
            if (!publicKey.getModulus().equals(privateKey.getModulus())) {
                throw new GeneralSecurityException("private key does not match the certificate");
            }
            this.keyBits = publicKey.getModulus().bitLength();
            if (keyBits < 512 || keyBits > 2048) {
                throw new GeneralSecurityException("key must be 512..2048 bits for the key blob");
            }
            if (publicKey.getPublicExponent().bitLength() > 32) {
                throw new GeneralSecurityException("public exponent must fit the key blob");
            }
            this.certificateDer = certificate.getEncoded();
        }

        private static String required(Properties p, String key) throws GeneralSecurityException {
            String value = p.getProperty(key);
            if (value == null || value.isEmpty()) {
                throw new GeneralSecurityException("token.properties lacks " + key);
            }
            return value;
        }
    }

    static int fail(int code) {
        lastError = code;
        return code;
    }

    /** Throws unless a token is connected and app is the object of this connection. */
    static TokenData requireSession(SOF_AppLib app) throws Failure {
        if (!connected) {
            throw new Failure(SAR_DEVICE_REMOVED);
        }
        if (app != application) {
            throw new Failure(SAR_INVALIDHANDLEERR);
        }
        return token;
    }

    static boolean isUserLoggedIn() {
        return userLoggedIn;
    }

    static void setUserLoggedIn(boolean loggedIn) {
        userLoggedIn = loggedIn;
    }

    static int maxRetries() {
        return token.maxRetries;
    }

    static int remainingRetries() {
        return remainingRetries;
    }

    /**
     * Checks the user password against the retry counter: locked (counter 0) fails without
     * comparing; a wrong password counts down, fails and ends the login; the right one resets the
     * counter to its maximum. Does not log in.
     */
    static void verifyUserPassword(String password) throws Failure {
        if (remainingRetries <= 0) {
            remainingRetries = 0;
            userLoggedIn = false;
            throw new Failure(SAR_PIN_LOCKED);
        }
        if (!secretEquals(password, userPassword)) {
            remainingRetries--;
            userLoggedIn = false;
            throw new Failure(remainingRetries == 0 ? SAR_PIN_LOCKED : SAR_PIN_INCORRECT);
        }
        remainingRetries = token.maxRetries;
    }

    static void setUserPassword(String password) {
        userPassword = password;
    }

    static SecureRandom random() {
        if (random == null) {
            random = new SecureRandom();
        }
        return random;
    }

    // ---------------------------------------------------------------------------------------
    // Private helpers
    // ---------------------------------------------------------------------------------------

    private static boolean isPresent() {
        String value = System.getProperty(PRESENCE_PROPERTY);
        return value == null || !"false".equalsIgnoreCase(value.trim());
    }

    private static void dropConnection() {
        connected = false;
        userLoggedIn = false;
        application = null;
    }

    private static boolean secretEquals(String given, String expected) {
        return MessageDigest.isEqual(given.getBytes(StandardCharsets.UTF_8),
                expected.getBytes(StandardCharsets.UTF_8));
    }

    /** Loads the token data once; until it succeeds every call tries again. */
    private static void ensureLoaded() throws Failure {
        if (token != null) {
            return;
        }
        try {
            Properties properties = new Properties();
            properties.load(new ByteArrayInputStream(readResource("token.properties")));

            String keyPem = new String(readResource("token-key.pem"), StandardCharsets.US_ASCII);
            byte[] pkcs8 = pemBody(keyPem, "PRIVATE KEY");
            PrivateKey privateKey = KeyFactory.getInstance("RSA")
                    .generatePrivate(new PKCS8EncodedKeySpec(pkcs8));
            if (!(privateKey instanceof RSAPrivateKey)) {
                throw new GeneralSecurityException("token-key.pem is not an RSA key");
            }

            String certPem = new String(readResource("token-cert.pem"), StandardCharsets.US_ASCII);
            byte[] certDer = pemBody(certPem, "CERTIFICATE");
            X509Certificate certificate = (X509Certificate) CertificateFactory.getInstance("X.509")
                    .generateCertificate(new ByteArrayInputStream(certDer));

            TokenData data = new TokenData(properties, (RSAPrivateKey) privateKey, certificate);
            String password = properties.getProperty("password");
            if (password == null) {
                throw new GeneralSecurityException("token.properties lacks password");
            }
            token = data;
            userPassword = password;
            remainingRetries = data.maxRetries;
        } catch (IOException | GeneralSecurityException | RuntimeException e) {
            throw new Failure(SAR_NOTINITIALIZEERR);
        }
    }

    private static byte[] readResource(String name) throws IOException {
        InputStream in = SOF_DeviceLib.class.getResourceAsStream(RESOURCE_DIR + name);
        if (in == null) {
            throw new IOException("missing class-path resource " + RESOURCE_DIR + name);
        }
        try {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buffer = new byte[4096];
            int n;
            while ((n = in.read(buffer)) != -1) {
                out.write(buffer, 0, n);
            }
            return out.toByteArray();
        } finally {
            in.close();
        }
    }

    /** The Base64 body between the BEGIN and END lines of the given PEM label. */
    private static byte[] pemBody(String pem, String label) throws IOException {
        String begin = "-----BEGIN " + label + "-----";
        String end = "-----END " + label + "-----";
        int from = pem.indexOf(begin);
        int to = from < 0 ? -1 : pem.indexOf(end, from + begin.length());
        if (from < 0 || to < 0) {
            throw new IOException("no " + label + " block");
        }
        return base64Decode(pem.substring(from + begin.length(), to));
    }

    /**
     * Plain Base64 decoding that skips whitespace (java.util.Base64 is missing below Android API
     * 26, the app's minSdk is 21).
     */
    private static byte[] base64Decode(String text) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream(text.length() * 3 / 4);
        int buffer = 0;
        int bits = 0;
        boolean padding = false;
        for (int i = 0; i < text.length(); i++) {
            char c = text.charAt(i);
            int value;
            if (c >= 'A' && c <= 'Z') {
                value = c - 'A';
            } else if (c >= 'a' && c <= 'z') {
                value = c - 'a' + 26;
            } else if (c >= '0' && c <= '9') {
                value = c - '0' + 52;
            } else if (c == '+') {
                value = 62;
            } else if (c == '/') {
                value = 63;
            } else if (c == '=') {
                padding = true;
                continue;
            } else if (Character.isWhitespace(c)) {
                continue;
            } else {
                throw new IOException("bad Base64 character");
            }
            if (padding) {
                throw new IOException("Base64 data after padding");
            }
            buffer = ((buffer << 6) | value) & 0xFFFFFF;
            bits += 6;
            if (bits >= 8) {
                bits -= 8;
                out.write((buffer >> bits) & 0xFF);
            }
        }
        return out.toByteArray();
    }
}
