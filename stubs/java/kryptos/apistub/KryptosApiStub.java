// Stands in for the Kryptos API server (KAPI), which cannot be had: a small working server on
// 127.0.0.1 that answers the app's KAPIService with real SRP-6a, sessions and AES-GCM answers.
package kryptos.apistub;

import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.UncheckedIOException;
import java.math.BigInteger;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardOpenOption;
import java.security.GeneralSecurityException;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.PublicKey;
import java.security.SecureRandom;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.security.interfaces.RSAPrivateCrtKey;
import java.security.interfaces.RSAPublicKey;
import java.time.Instant;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import org.spongycastle.asn1.ASN1OctetString;
import org.spongycastle.asn1.x509.AuthorityKeyIdentifier;
import org.spongycastle.crypto.CryptoException;
import org.spongycastle.crypto.agreement.srp.SRP6Server;
import org.spongycastle.crypto.agreement.srp.SRP6StandardGroups;
import org.spongycastle.crypto.agreement.srp.SRP6VerifierGenerator;
import org.spongycastle.crypto.digests.SHA256Digest;
import org.spongycastle.crypto.params.SRP6GroupParameters;
import org.spongycastle.util.BigIntegers;
import org.spongycastle.util.encoders.Hex;

/**
 * Stand-in for the Kryptos API server. All calls are POST with a JSON body (the app's parameter
 * data classes); answers are JSON.
 *
 * <pre>
 * /api/session/exchange      ExchangeParameter  -> {SALT, B} | {ACCOUNT_LOCKED:true} | {ACCOUNT_FREEZED:true}
 * /api/session/verify        VerifyParameter    -> {M2, ACCESS_TOKEN}             (401 when M1 is wrong)
 * /api/account/lock          AccountParameters  -> {EncryptedData}  (key/nonce: serial+guid / guid+serial)
 * /api/policy/max-try-count  GetMaxTryCountParameters -> {EncryptedData}  (same key/nonce)
 * /api/shares                StandardParameter + "Authorization: Bearer AT" -> {EncryptedData}
 * /api/groups                (same)
 * /api/shared-folders        (same)
 * /api/group-info            (same; request plain text {"GROUP_GUID": ...})
 * /api/error-report          ReportError -> {RESULT:"OK"}
 * </pre>
 *
 * SRP-6a: RFC 5054 2048-bit group, SHA-256, I = account GUID (lower case), P = token password,
 * M1/M2/K as spongycastle's SRP6Util; numbers and salt travel as hex. The session key is K as
 * 32 unsigned big-endian bytes; session answers are AES-GCM with that key and the GUID's
 * .NET-ordered bytes as nonce.
 */
public final class KryptosApiStub {

    /** Class-path resource holding the server's data. */
    public static final String DATA_RESOURCE = "/kryptos-stub/api-data.json";
    /** System property the app's KryptosVariable.BASE_URL reads. */
    public static final String CLIENT_URL_PROPERTY = "kryptos.api.url";
    /** System property for main's port (an argument wins). */
    public static final String PORT_PROPERTY = "kryptos.apistub.port";
    /** System property for the error report file. */
    public static final String ERROR_LOG_PROPERTY = "kryptos.apistub.errorlog";
    public static final String DEFAULT_ERROR_LOG = "target/kapi-error-reports.log";

    private static final SRP6GroupParameters SRP_GROUP = SRP6StandardGroups.rfc5054_2048;
    private static final long HANDSHAKE_MILLIS = 120_000;

    private final Gson gson = new Gson();
    private final SecureRandom random = new SecureRandom();
    private final Map<String, Account> accounts = new LinkedHashMap<>();   // by upper-case token serial
    private final Map<String, Handshake> handshakes = new ConcurrentHashMap<>();
    private final Map<String, Session> sessions = new ConcurrentHashMap<>();
    private final Map<String, KeyPair> groupKeys = new ConcurrentHashMap<>();
    private final List<Map<String, String>> errorReports = new CopyOnWriteArrayList<>();
    private final Path errorLog;
    private final HttpServer server;
    private final ExecutorService executor;

    private static final class Account {
        String guid;
        String email;
        String serial;
        String authorityKeyIdentifier;   // upper-case hex of the token certificate's AKI
        byte[] salt;
        BigInteger verifier;
        boolean frozen;
        volatile boolean locked;
        JsonObject policy;
        JsonArray shares = new JsonArray();        // answers of /api/shares
        JsonArray groups = new JsonArray();        // answers of /api/groups
        JsonArray folders = new JsonArray();       // answers of /api/shared-folders
        Map<String, JsonObject> groupInfo = new HashMap<>();   // by lower-case GUID, with keys
    }

    private record Handshake(Account account, SRP6Server srp, long expires) {
    }

    private record Session(Account account, byte[] key) {
    }

    private record Reply(int status, JsonObject body) {
    }

    private static final class ApiError extends Exception {
        private static final long serialVersionUID = 1L;
        final int status;

        ApiError(int status, String message) {
            super(message);
            this.status = status;
        }
    }

    private KryptosApiStub(int port, String dataResource) throws IOException, GeneralSecurityException {
        errorLog = Paths.get(System.getProperty(ERROR_LOG_PROPERTY, DEFAULT_ERROR_LOG));
        loadData(dataResource);
        server = HttpServer.create(new InetSocketAddress(InetAddress.getByName("127.0.0.1"), port), 0);
        server.createContext("/api/", this::handle);
        executor = Executors.newCachedThreadPool(r -> {
            Thread t = new Thread(r, "kryptos-apistub");
            t.setDaemon(true);
            return t;
        });
        server.setExecutor(executor);
        server.start();
    }

    /** Starts the server on 127.0.0.1 with the default data; port 0 picks a free port. */
    public static KryptosApiStub start(int port) throws IOException, GeneralSecurityException {
        return start(port, DATA_RESOURCE);
    }

    /** Starts the server with other data (a class-path resource laid out as api-data.json). */
    public static KryptosApiStub start(int port, String dataResource) throws IOException, GeneralSecurityException {
        return new KryptosApiStub(port, dataResource);
    }

    public static void main(String[] args) throws Exception {
        int port = Integer.parseInt(args.length > 0 ? args[0] : System.getProperty(PORT_PROPERTY, "8080"));
        KryptosApiStub stub = start(port);
        Runtime.getRuntime().addShutdownHook(new Thread(stub::stop));
        System.out.println("Kryptos API stand-in listening at " + stub.baseUrl()
                + "  (run the app with -D" + CLIENT_URL_PROPERTY + "=" + stub.baseUrl() + ")");
        System.out.println("Error reports go to " + stub.errorReportFile().toAbsolutePath());
        Thread.currentThread().join();
    }

    public void stop() {
        server.stop(0);
        executor.shutdownNow();
    }

    public int port() {
        return server.getAddress().getPort();
    }

    /** e.g. http://127.0.0.1:8080 — set it as system property {@value #CLIENT_URL_PROPERTY} for the app. */
    public String baseUrl() {
        return "http://127.0.0.1:" + port();
    }

    /** Error reports received so far, oldest first (field name to text). */
    public List<Map<String, String>> errorReports() {
        return Collections.unmodifiableList(new ArrayList<>(errorReports));
    }

    /** File the error reports are appended to, one JSON object per line. */
    public Path errorReportFile() {
        return errorLog;
    }

    public boolean isAccountLocked(String accountGuid) {
        return accounts.values().stream().anyMatch(a -> a.guid.equalsIgnoreCase(accountGuid) && a.locked);
    }

    /** The key pair generated at start for a group or shared folder, or null. */
    public KeyPair groupKeyPair(String groupGuid) {
        return groupKeys.get(groupGuid.toLowerCase(Locale.ROOT));
    }

    // ---------------------------------------------------------------- data

    private void loadData(String resource) throws IOException, GeneralSecurityException {
        JsonObject data;
        try (InputStream in = KryptosApiStub.class.getResourceAsStream(resource)) {
            if (in == null) {
                throw new IOException("resource not found on the class path: " + resource);
            }
            data = JsonParser.parseReader(new InputStreamReader(in, StandardCharsets.UTF_8)).getAsJsonObject();
        }
        KeyPairGenerator generator = KeyPairGenerator.getInstance("RSA");
        generator.initialize(2048, random);
        for (JsonElement element : data.getAsJsonArray("ACCOUNTS")) {
            JsonObject a = element.getAsJsonObject();
            Account account = new Account();
            account.guid = a.get("GUID").getAsString().toLowerCase(Locale.ROOT);
            account.email = a.get("EMAIL").getAsString();
            account.serial = a.get("TOKEN_SERIAL").getAsString();
            account.frozen = a.has("FROZEN") && a.get("FROZEN").getAsBoolean();
            account.locked = a.has("LOCKED") && a.get("LOCKED").getAsBoolean();
            account.policy = a.has("POLICY") ? a.getAsJsonObject("POLICY") : new JsonObject();

            X509Certificate cert = readCertificate(a.get("TOKEN_CERTIFICATE").getAsString());
            PublicKey tokenKey = cert.getPublicKey();
            byte[] aki = cert.getExtensionValue("2.5.29.35");
            if (aki != null) {
                account.authorityKeyIdentifier = Hex.toHexString(AuthorityKeyIdentifier
                        .getInstance(ASN1OctetString.getInstance(aki).getOctets()).getKeyIdentifier())
                        .toUpperCase(Locale.ROOT);
            }

            // SRP-6a verifier from the account's password, made fresh at every start.
            account.salt = new byte[32];
            random.nextBytes(account.salt);
            SRP6VerifierGenerator verifierGenerator = new SRP6VerifierGenerator();
            verifierGenerator.init(SRP_GROUP, new SHA256Digest());
            account.verifier = verifierGenerator.generateVerifier(account.salt,
                    account.guid.getBytes(StandardCharsets.UTF_8),
                    a.get("PASSWORD").getAsString().getBytes(StandardCharsets.UTF_8));

            for (JsonElement s : a.getAsJsonArray("SHARES")) {
                JsonObject share = s.getAsJsonObject();
                JsonObject out = new JsonObject();
                for (String field : new String[] {"ID", "OTHER_GUID", "DATE", "PUBLIC_KEY", "DESCRIPTION", "OTHER_EMAIL"}) {
                    out.addProperty(field, share.get(field).getAsString());
                }
                out.addProperty("MY_EMAIL", account.email);
                account.shares.add(out);
            }
            for (JsonElement g : a.getAsJsonArray("GROUPS")) {
                addGroup(account, g.getAsJsonObject(), 0, tokenKey, generator);
            }
            for (JsonElement f : a.getAsJsonArray("SHARED_FOLDERS")) {
                JsonObject folder = f.getAsJsonObject();
                boolean throughGroup = folder.has("MEMBER_FROM") && folder.get("MEMBER_FROM").getAsInt() == 1;
                PublicKey wrapKey = tokenKey;
                if (throughGroup) {
                    KeyPair parent = groupKeys.get(folder.get("MEMBER_GUID").getAsString().toLowerCase(Locale.ROOT));
                    if (parent == null) {
                        throw new IOException("MEMBER_GUID of folder " + folder.get("GUID") + " names no group before it");
                    }
                    wrapKey = parent.getPublic();
                }
                addGroup(account, folder, 1, wrapKey, generator);
            }
            accounts.put(account.serial.toUpperCase(Locale.ROOT), account);
        }
    }

    /**
     * Makes a key pair for a group (type 0) or shared folder (type 1); its private key goes out
     * RSA-encrypted to wrapKey (the token's key, or the parent group's for folders reached
     * through a group). Online groups (MODE 1) carry no keys in the list, only in group info.
     */
    private void addGroup(Account account, JsonObject source, int type, PublicKey wrapKey, KeyPairGenerator generator)
            throws GeneralSecurityException {
        KeyPair keyPair = generator.generateKeyPair();
        String guid = source.get("GUID").getAsString().toLowerCase(Locale.ROOT);
        groupKeys.put(guid, keyPair);
        String publicKey = StubCrypto.toBase64(StubCrypto.publicKeyBlob((RSAPublicKey) keyPair.getPublic()));
        String privateKey = StubCrypto.toBase64(StubCrypto.rsaEncryptBlocks(
                StubCrypto.privateKeyBlob((RSAPrivateCrtKey) keyPair.getPrivate()), wrapKey));

        JsonObject info = new JsonObject();
        info.addProperty("GUID", source.get("GUID").getAsString());
        info.addProperty("DESCRIPTION", source.get("DESCRIPTION").getAsString());
        info.addProperty("MODE", source.get("MODE").getAsInt());
        info.addProperty("ROLE", source.get("ROLE").getAsInt());
        info.addProperty("DATE", source.get("DATE").getAsString());
        info.addProperty("PUBLIC_KEY", publicKey);
        info.addProperty("PRIVATE_KEY", privateKey);
        info.addProperty("TYPE", type);
        if (type == 0) {
            info.addProperty("INTERNAL", source.has("INTERNAL") && source.get("INTERNAL").getAsBoolean());
        } else {
            info.addProperty("MEMBER_FROM", source.has("MEMBER_FROM") ? source.get("MEMBER_FROM").getAsInt() : 0);
            info.addProperty("MEMBER_GUID", source.has("MEMBER_GUID") ? source.get("MEMBER_GUID").getAsString() : "");
        }
        account.groupInfo.put(guid, info);

        JsonObject listed = info.deepCopy();
        if (info.get("MODE").getAsInt() == 1) {
            listed.addProperty("PUBLIC_KEY", "");
            listed.addProperty("PRIVATE_KEY", "");
        }
        (type == 0 ? account.groups : account.folders).add(listed);
    }

    private static X509Certificate readCertificate(String resource) throws IOException, GeneralSecurityException {
        try (InputStream in = KryptosApiStub.class.getResourceAsStream(resource)) {
            if (in == null) {
                throw new IOException("certificate not found on the class path: " + resource);
            }
            return (X509Certificate) CertificateFactory.getInstance("X.509").generateCertificate(in);
        }
    }

    // ---------------------------------------------------------------- HTTP

    private void handle(HttpExchange exchange) throws IOException {
        Reply reply;
        try {
            if (!"POST".equals(exchange.getRequestMethod())) {
                throw new ApiError(405, "POST only");
            }
            JsonObject body;
            try (InputStream in = exchange.getRequestBody()) {
                JsonElement parsed = JsonParser.parseString(new String(in.readAllBytes(), StandardCharsets.UTF_8));
                if (!parsed.isJsonObject()) {
                    throw new ApiError(400, "JSON object expected");
                }
                body = parsed.getAsJsonObject();
            }
            reply = route(exchange.getRequestURI().getPath(), body, exchange.getRequestHeaders().getFirst("Authorization"));
        } catch (ApiError e) {
            reply = error(e.status, e.getMessage());
        } catch (RuntimeException | GeneralSecurityException | CryptoException e) {
            reply = error(400, e.toString());
        }
        byte[] bytes = gson.toJson(reply.body()).getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
        exchange.sendResponseHeaders(reply.status(), bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }

    private Reply route(String path, JsonObject body, String authorization)
            throws ApiError, GeneralSecurityException, CryptoException {
        switch (path) {
            case "/api/session/exchange":
                return exchange(body);
            case "/api/session/verify":
                return verify(body);
            case "/api/account/lock":
                return lock(body);
            case "/api/policy/max-try-count":
                return policy(body);
            case "/api/shares":
            case "/api/groups":
            case "/api/shared-folders":
            case "/api/group-info":
                return sessionCall(path, body, authorization);
            case "/api/error-report":
                return errorReport(body);
            default:
                throw new ApiError(404, "no such call: " + path);
        }
    }

    private static Reply ok(JsonObject body) {
        return new Reply(200, body);
    }

    private static Reply error(int status, String message) {
        JsonObject body = new JsonObject();
        body.addProperty("ERROR", message);
        return new Reply(status, body);
    }

    private static Reply flag(String name) {
        JsonObject body = new JsonObject();
        body.addProperty(name, true);
        return ok(body);
    }

    private static String text(JsonObject body, String field) throws ApiError {
        JsonElement value = body.get(field);
        if (value == null || value.isJsonNull() || value.getAsString().isEmpty()) {
            throw new ApiError(400, "missing " + field);
        }
        return value.getAsString();
    }

    private Account account(String serial) throws ApiError {
        Account account = accounts.get(serial.toUpperCase(Locale.ROOT));
        if (account == null) {
            throw new ApiError(404, "unknown token");
        }
        return account;
    }

    /** An identifier, when sent, must be the token certificate's authority key identifier (hex). */
    private static void checkIdentifier(Account account, JsonElement identifier) throws ApiError {
        String sent = identifier == null || identifier.isJsonNull() ? "" : identifier.getAsString().replaceAll("[:\\s]", "");
        if (!sent.isEmpty() && !sent.equalsIgnoreCase(account.authorityKeyIdentifier)) {
            throw new ApiError(403, "unknown authority key identifier");
        }
    }

    // ---------------------------------------------------------------- SRP-6a login

    private Reply exchange(JsonObject body) throws ApiError, CryptoException {
        text(body, "VersionCode");
        Account account = account(text(body, "TokenSerial"));
        if (!account.email.equalsIgnoreCase(text(body, "Email"))) {
            throw new ApiError(404, "unknown account");
        }
        checkIdentifier(account, body.get("Identifier"));
        if (account.locked) {
            return flag("ACCOUNT_LOCKED");
        }
        if (account.frozen) {
            return flag("ACCOUNT_FREEZED");
        }
        SRP6Server srp = new SRP6Server();
        srp.init(SRP_GROUP, account.verifier, new SHA256Digest(), random);
        BigInteger b = srp.generateServerCredentials();
        srp.calculateSecret(new BigInteger(text(body, "A"), 16));   // checks A mod N != 0
        handshakes.put(account.serial.toUpperCase(Locale.ROOT),
                new Handshake(account, srp, System.currentTimeMillis() + HANDSHAKE_MILLIS));
        JsonObject reply = new JsonObject();
        reply.addProperty("SALT", Hex.toHexString(account.salt));
        reply.addProperty("B", b.toString(16));
        return ok(reply);
    }

    private Reply verify(JsonObject body) throws ApiError, CryptoException {
        text(body, "VersionCode");
        Handshake handshake = handshakes.remove(text(body, "TokenSerial").toUpperCase(Locale.ROOT));
        if (handshake == null || handshake.expires() < System.currentTimeMillis()) {
            throw new ApiError(401, "no key exchange pending");
        }
        if (handshake.account().locked) {
            return flag("ACCOUNT_LOCKED");
        }
        if (!handshake.srp().verifyClientEvidenceMessage(new BigInteger(text(body, "M1"), 16))) {
            throw new ApiError(401, "wrong password proof");
        }
        BigInteger m2 = handshake.srp().calculateServerEvidenceMessage();
        byte[] key = BigIntegers.asUnsignedByteArray(32, handshake.srp().calculateSessionKey());
        byte[] tokenBytes = new byte[32];
        random.nextBytes(tokenBytes);
        String accessToken = Base64.getUrlEncoder().withoutPadding().encodeToString(tokenBytes);
        sessions.put(accessToken, new Session(handshake.account(), key));
        JsonObject reply = new JsonObject();
        reply.addProperty("M2", m2.toString(16));
        reply.addProperty("ACCESS_TOKEN", accessToken);
        return ok(reply);
    }

    // ---------------------------------------------------------------- calls without session

    /** Key and nonce of the calls made before login: (serial + guid) and (guid + serial) as UTF-8. */
    private static byte[][] preLoginKey(Account account, String serialAsSent) {
        return new byte[][] {
            (serialAsSent + account.guid).getBytes(StandardCharsets.UTF_8),
            (account.guid + serialAsSent).getBytes(StandardCharsets.UTF_8)};
    }

    private Reply lock(JsonObject body) throws ApiError, GeneralSecurityException {
        String serial = text(body, "TokenSerial");
        Account account = account(serial);
        byte[][] k = preLoginKey(account, serial);
        JsonObject request = decryptJson(k[0], k[1], text(body, "EncryptedData"));
        if (!request.has("ACCOUNT_GUID") || !account.guid.equalsIgnoreCase(request.get("ACCOUNT_GUID").getAsString())) {
            throw new ApiError(403, "GUID does not match the token");
        }
        account.locked = true;
        sessions.values().removeIf(s -> s.account() == account);
        handshakes.values().removeIf(h -> h.account() == account);
        JsonObject answer = new JsonObject();
        answer.addProperty("ACCOUNT_LOCKED", true);
        return encrypted(k[0], k[1], answer);
    }

    private Reply policy(JsonObject body) throws ApiError, GeneralSecurityException {
        String serial = text(body, "TokenSerial");
        Account account = account(serial);
        checkIdentifier(account, body.get("AuthorityIdentifierKey"));
        byte[][] k = preLoginKey(account, serial);
        JsonObject request = decryptJson(k[0], k[1], text(body, "EncryptedData"));
        JsonObject answer = new JsonObject();
        if (request.has("POLICY_CODES")) {
            for (JsonElement code : request.getAsJsonArray("POLICY_CODES")) {
                if (account.policy.has(code.getAsString())) {
                    answer.add(code.getAsString(), account.policy.get(code.getAsString()));
                }
            }
        } else {
            account.policy.entrySet().forEach(e -> answer.add(e.getKey(), e.getValue()));
        }
        return encrypted(k[0], k[1], answer);
    }

    // ---------------------------------------------------------------- calls within a session

    private Reply sessionCall(String path, JsonObject body, String authorization)
            throws ApiError, GeneralSecurityException {
        String token = authorization != null && authorization.startsWith("Bearer ")
                ? authorization.substring("Bearer ".length()).trim() : "";
        Session session = sessions.get(token);
        if (session == null || session.account().locked) {
            throw new ApiError(401, "no such session");
        }
        Account account = session.account();
        byte[] nonce = StubCrypto.csharpGuidBytes(UUID.fromString(account.guid));
        byte[] plain = decrypt(session.key(), nonce, text(body, "EncryptedData"));
        JsonObject answer = new JsonObject();
        switch (path) {
            case "/api/shares":
                answer.add("SHARES", account.shares.deepCopy());
                break;
            case "/api/groups":
                answer.add("GROUP", account.groups.deepCopy());
                break;
            case "/api/shared-folders":
                answer.add("SHARED_FOLDERS", account.folders.deepCopy());
                break;
            default: {
                JsonObject request = JsonParser.parseString(new String(plain, StandardCharsets.UTF_8)).getAsJsonObject();
                JsonObject info = account.groupInfo.get(text(request, "GROUP_GUID").toLowerCase(Locale.ROOT));
                if (info == null) {
                    throw new ApiError(404, "not a member of this group");
                }
                answer = info.deepCopy();
            }
        }
        return encrypted(session.key(), nonce, answer);
    }

    private static byte[] decrypt(byte[] key, byte[] nonce, String base64) throws ApiError {
        try {
            return StubCrypto.gcmDecrypt(key, nonce, StubCrypto.fromBase64(base64));
        } catch (GeneralSecurityException | IllegalArgumentException e) {
            throw new ApiError(400, "EncryptedData does not decrypt");
        }
    }

    private static JsonObject decryptJson(byte[] key, byte[] nonce, String base64) throws ApiError {
        try {
            return JsonParser.parseString(new String(decrypt(key, nonce, base64), StandardCharsets.UTF_8)).getAsJsonObject();
        } catch (RuntimeException e) {
            throw new ApiError(400, "EncryptedData holds no JSON object");
        }
    }

    private Reply encrypted(byte[] key, byte[] nonce, JsonObject answer) throws GeneralSecurityException {
        JsonObject reply = new JsonObject();
        reply.addProperty("EncryptedData", StubCrypto.toBase64(
                StubCrypto.gcmEncrypt(key, nonce, gson.toJson(answer).getBytes(StandardCharsets.UTF_8))));
        return ok(reply);
    }

    // ---------------------------------------------------------------- error reports

    private Reply errorReport(JsonObject body) {
        Map<String, String> report = new LinkedHashMap<>();
        report.put("RECEIVED_AT", Instant.now().toString());
        for (Map.Entry<String, JsonElement> e : body.entrySet()) {
            JsonElement v = e.getValue();
            report.put(e.getKey(), v.isJsonNull() ? null : v.isJsonPrimitive() ? v.getAsString() : v.toString());
        }
        synchronized (errorReports) {
            errorReports.add(report);
            try {
                if (errorLog.toAbsolutePath().getParent() != null) {
                    Files.createDirectories(errorLog.toAbsolutePath().getParent());
                }
                Files.writeString(errorLog, gson.toJson(report) + System.lineSeparator(), StandardCharsets.UTF_8,
                        StandardOpenOption.CREATE, StandardOpenOption.APPEND);
            } catch (IOException e) {
                throw new UncheckedIOException(e);
            }
        }
        JsonObject reply = new JsonObject();
        reply.addProperty("RESULT", "OK");
        return ok(reply);
    }
}
