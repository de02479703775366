/*
 * Stand-in for the token SDK class SOF_DeviceLib: a software emulation of one Bluetooth token,
 * with settings, key and certificate from the class-path resources /kryptos-stub/. The token is
 * out of range while the system property kryptos.token.present is "false": it is not listed, and an
 * open connection ends wherever it is looked for.
 */
package com.talbevel.security.plugin;

import android.content.Context;

import java.io.ByteArrayInputStream;
import java.io.StringReader;
import java.security.KeyFactory;
import java.security.PrivateKey;
import java.security.SecureRandom;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.security.interfaces.RSAPublicKey;
import java.security.spec.PKCS8EncodedKeySpec;
import java.util.Base64;
import java.util.List;
import java.util.Properties;
import java.util.Scanner;

public final class SOF_DeviceLib {

    static final int ERR_FAIL = 0x0A000001, ERR_BUFFER_TOO_SMALL = 0x0A000020,
            ERR_NOT_CONNECTED = 0x0A000023, ERR_PIN_INCORRECT = 0x0A000024,
            ERR_PIN_LOCKED = 0x0A000025, ERR_NOT_LOGGED_IN = 0x0A00002D;

    // Token state; SOF_DeviceLib.class is the one lock, SOF_AppLib takes it too.
    static Properties settings;
    static PrivateKey privateKey;
    static RSAPublicKey publicKey;
    static byte[] certificate;
    static String userPassword;
    static int maxRetries;
    static int remainingRetries;
    static boolean loggedIn;
    /** The connection's application object; null while no token is connected. */
    static SOF_AppLib app;
    static int lastError;
    static final SecureRandom random = new SecureRandom();

    private SOF_DeviceLib() {
    }

    public static synchronized int SOF_LoadLibrary(Context context, String mode, String productName,
                                                   String driverClass, String appName) {
        return load() ? 0 : fail(ERR_FAIL);
    }

    public static int SOF_EnumDevices(Context context, List<String> devices) {
        return SOF_EnumDevices(context, devices, 0);
    }

    public static synchronized int SOF_EnumDevices(Context context, List<String> devices, int timeout) {
        if (!load()) {
            return fail(ERR_FAIL);
        }
        if (present()) {
            devices.add(settings.getProperty("device"));
        }
        return 0;
    }

    /** Connecting again keeps the connection and login; an absent token drops it. */
    public static synchronized int SOF_Connect(String device, String authCode) {
        if (!load()) {
            return fail(ERR_FAIL);
        }
        if (!present()) {
            app = null;
            return fail(ERR_NOT_CONNECTED);
        }
        if (!device.equals(settings.getProperty("device"))) {
            return fail(ERR_NOT_CONNECTED);
        }
        if (!authCode.equals(settings.getProperty("authCode"))) {
            return fail(ERR_FAIL);
        }
        if (app == null) {
            app = new SOF_AppLib();
            loggedIn = false;
        }
        return 0;
    }

    public static synchronized int SOF_Disconnect() {
        if (app == null) {
            return fail(ERR_NOT_CONNECTED);
        }
        app = null;
        return 0;
    }

    public static synchronized int SOF_EnumApplication(List<String> names) {
        if (SOF_GetInstance(null) == null) {
            return fail(ERR_NOT_CONNECTED);
        }
        names.add(settings.getProperty("application"));
        return 0;
    }

    /** The connection's application object (null name: the token's one application), else null; an absent token drops it. */
    public static synchronized SOF_AppLib SOF_GetInstance(String appName) {
        if (!present()) {
            app = null;
        }
        if (app == null || (appName != null && !appName.equals(settings.getProperty("application")))) {
            fail(app == null ? ERR_NOT_CONNECTED : ERR_FAIL);
            return null;
        }
        return app;
    }

    public static synchronized int SOF_GetLastError() {
        return lastError;
    }

    public static synchronized int SOF_GenRandom(int length, byte[] out) {
        if (SOF_GetInstance(null) == null) {
            return fail(ERR_NOT_CONNECTED);
        }
        byte[] bytes = new byte[length];
        random.nextBytes(bytes);
        System.arraycopy(bytes, 0, out, 0, length);
        return 0;
    }

    static int fail(int code) {
        lastError = code;
        return code;
    }

    private static boolean present() {
        return !"false".equals(System.getProperty("kryptos.token.present"));
    }

    /** Loads the token data once; until that succeeds every call tries again. */
    private static boolean load() {
        if (settings != null) {
            return true;
        }
        try {
            Properties p = new Properties();
            p.load(new StringReader(resource("token.properties")));
            privateKey = KeyFactory.getInstance("RSA")
                    .generatePrivate(new PKCS8EncodedKeySpec(pemBody("token-key.pem")));
            X509Certificate cert = (X509Certificate) CertificateFactory.getInstance("X.509")
                    .generateCertificate(new ByteArrayInputStream(pemBody("token-cert.pem")));
            publicKey = (RSAPublicKey) cert.getPublicKey();
            certificate = cert.getEncoded();
            userPassword = p.getProperty("password");
            maxRetries = remainingRetries = Integer.parseInt(p.getProperty("maxRetries").trim());
            settings = p;
            return true;
        } catch (Exception e) {
            return false;
        }
    }

    private static String resource(String name) {
        try (Scanner s = new Scanner(SOF_DeviceLib.class.getResourceAsStream("/kryptos-stub/" + name), "UTF-8")) {
            return s.useDelimiter("\\A").next();
        }
    }

    private static byte[] pemBody(String name) {
        return Base64.getMimeDecoder().decode(resource(name).replaceAll("-----[^-]*-----", ""));
    }
}
