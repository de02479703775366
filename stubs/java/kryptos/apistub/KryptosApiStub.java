// Stands in for the Kryptos API server: a small local server for the app's KAPIService with real SRP-6a login,
// sessions, AES-GCM answers, account lock, password policy and error reports.
package kryptos.apistub;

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
import java.math.BigInteger;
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
import java.security.interfaces.RSAPrivateCrtKey;
import java.util.Base64;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.CopyOnWriteArrayList;
import javax.crypto.Cipher;
import org.spongycastle.crypto.agreement.srp.SRP6Server;
import org.spongycastle.crypto.agreement.srp.SRP6StandardGroups;
import org.spongycastle.crypto.agreement.srp.SRP6VerifierGenerator;
import org.spongycastle.crypto.digests.SHA256Digest;
import org.spongycastle.util.BigIntegers;
import org.spongycastle.util.encoders.Hex;

/** Serves the first account of a data file laid out as api-data.json; every call is a JSON POST. */
public final class KryptosApiStub {

    public static final String DATA_RESOURCE = "/kryptos-stub/api-data.json";
    /** System property the app's KryptosVariable.BASE_URL reads. */
    public static final String CLIENT_URL_PROPERTY = "kryptos.api.url";

    private final SecureRandom random = new SecureRandom();
    private final Path errorLog = Paths.get(System.getProperty("kryptos.apistub.errorlog", "target/kapi-error-reports.log"));
    private final List<Map<String, String>> errorReports = new CopyOnWriteArrayList<>();
    private final Map<String, byte[]> sessions = new HashMap<>();   // session key by access token
    private final Map<String, JsonObject> lists = new HashMap<>();   // answer by path
    private final Map<String, JsonObject> groupInfo = new HashMap<>();   // groups and folders with keys, by GUID
    private final String guid;
    private final byte[] salt = new byte[32];
    private final BigInteger verifier;
    private final boolean frozen;
    private final JsonObject policy;
    private volatile boolean locked;
    private SRP6Server handshake;   // requests are served one at a time, on the server's thread
    private final HttpServer server;

    private KryptosApiStub(int port, String dataResource) throws IOException, GeneralSecurityException {
        JsonObject a;
        try (InputStream in = KryptosApiStub.class.getResourceAsStream(dataResource)) {
            a = JsonParser.parseReader(new InputStreamReader(in, StandardCharsets.UTF_8))
                    .getAsJsonObject().getAsJsonArray("ACCOUNTS").get(0).getAsJsonObject();
        }
        guid = a.get("GUID").getAsString();
        frozen = a.has("FROZEN") && a.get("FROZEN").getAsBoolean();
        policy = a.getAsJsonObject("POLICY");
        random.nextBytes(salt);
        SRP6VerifierGenerator srp = new SRP6VerifierGenerator();
        srp.init(SRP6StandardGroups.rfc5054_2048, new SHA256Digest());
        verifier = srp.generateVerifier(salt, guid.getBytes(StandardCharsets.UTF_8),
                a.get("PASSWORD").getAsString().getBytes(StandardCharsets.UTF_8));

        JsonArray shares = a.getAsJsonArray("SHARES").deepCopy();
        for (JsonElement share : shares) {
            share.getAsJsonObject().remove("PRIVATE_KEY_PKCS8");
            share.getAsJsonObject().add("MY_EMAIL", a.get("EMAIL"));
        }
        lists.put("/api/shares", listed("SHARES", shares));

        // Groups (TYPE 0) and shared folders (TYPE 1) get new key pairs; the private key goes out RSA-encrypted to
        // the token's key, or to the group's for a folder reached through a group (MEMBER_FROM 1). Online ones
        // (MODE 1) carry their keys only in group info.
        PublicKey tokenKey;
        try (InputStream in = KryptosApiStub.class.getResourceAsStream(a.get("TOKEN_CERTIFICATE").getAsString())) {
            tokenKey = CertificateFactory.getInstance("X.509").generateCertificate(in).getPublicKey();
        }
        KeyPairGenerator generator = KeyPairGenerator.getInstance("RSA");
        generator.initialize(2048, random);
        Map<String, PublicKey> groupKeys = new HashMap<>();
        String[][] kinds = {{"GROUPS", "/api/groups", "GROUP"}, {"SHARED_FOLDERS", "/api/shared-folders", "SHARED_FOLDERS"}};
        for (int type = 0; type < 2; type++) {
            JsonArray list = new JsonArray();
            for (JsonElement element : a.getAsJsonArray(kinds[type][0])) {
                JsonObject info = element.getAsJsonObject().deepCopy();
                KeyPair pair = generator.generateKeyPair();
                RSAPrivateCrtKey k = (RSAPrivateCrtKey) pair.getPrivate();
                boolean throughGroup = info.has("MEMBER_FROM") && info.get("MEMBER_FROM").getAsInt() == 1;
                PublicKey wrapKey = throughGroup ? groupKeys.get(info.get("MEMBER_GUID").getAsString()) : tokenKey;
                groupKeys.put(info.get("GUID").getAsString(), pair.getPublic());
                info.addProperty("PUBLIC_KEY", base64(StubCrypto.blob(k.getPublicExponent(), k.getModulus())));
                info.addProperty("PRIVATE_KEY", base64(StubCrypto.rsaEncryptBlocks(StubCrypto.blob(k.getPublicExponent(),
                        k.getModulus(), k.getPrivateExponent(), k.getPrimeP(), k.getPrimeQ(), k.getPrimeExponentP(),
                        k.getPrimeExponentQ(), k.getCrtCoefficient()), wrapKey)));
                info.addProperty("TYPE", type);
                groupInfo.put(info.get("GUID").getAsString(), info);
                JsonObject item = info.deepCopy();
                if (info.get("MODE").getAsInt() == 1) {
                    item.addProperty("PUBLIC_KEY", "");
                    item.addProperty("PRIVATE_KEY", "");
                }
                list.add(item);
            }
            lists.put(kinds[type][1], listed(kinds[type][2], list));
        }

        server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext("/api/", this::handle);
        server.start();
    }

    /** Starts the server on 127.0.0.1 with the default data; port 0 picks a free port. */
    public static KryptosApiStub start(int port) throws IOException, GeneralSecurityException {
        return new KryptosApiStub(port, DATA_RESOURCE);
    }

    /** Starts the server with other data (a class-path resource laid out as api-data.json). */
    public static KryptosApiStub start(int port, String dataResource) throws IOException, GeneralSecurityException {
        return new KryptosApiStub(port, dataResource);
    }

    public static void main(String[] args) throws Exception {
        KryptosApiStub stub = start(Integer.getInteger("kryptos.apistub.port", 8080));
        System.out.println("Kryptos API stand-in at " + stub.baseUrl() + ", error reports to " + stub.errorLog.toAbsolutePath());
        Thread.currentThread().join();
    }

    public void stop() {
        server.stop(0);
    }

    public String baseUrl() {
        return "http://127.0.0.1:" + server.getAddress().getPort();
    }

    /** Error reports received so far, oldest first (field name to text); each is also appended to the log file. */
    public List<Map<String, String>> errorReports() {
        return errorReports;
    }

    public boolean isAccountLocked(String accountGuid) {
        return locked && guid.equalsIgnoreCase(accountGuid);
    }

    private void handle(HttpExchange exchange) throws IOException {
        int status = 200;
        JsonObject reply = new JsonObject();
        try (InputStream in = exchange.getRequestBody()) {
            JsonObject body = JsonParser.parseString(new String(in.readAllBytes(), StandardCharsets.UTF_8)).getAsJsonObject();
            answer(exchange.getRequestURI().getPath(), body, exchange.getRequestHeaders().getFirst("Authorization"), reply);
        } catch (Exception e) {
            status = 400;
            reply = new JsonObject();
            reply.addProperty("ERROR", e.toString());
        }
        byte[] bytes = reply.toString().getBytes(StandardCharsets.UTF_8);
        exchange.sendResponseHeaders(status, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }

    private void answer(String path, JsonObject body, String authorization, JsonObject reply) throws Exception {
        switch (path) {
            case "/api/session/exchange":   // SRP-6a: RFC 5054 2048-bit group, SHA-256, I = GUID; numbers in hex
                if (locked || frozen) {
                    reply.addProperty(locked ? "ACCOUNT_LOCKED" : "ACCOUNT_FREEZED", true);
                    return;
                }
                handshake = new SRP6Server();
                handshake.init(SRP6StandardGroups.rfc5054_2048, verifier, new SHA256Digest(), random);
                reply.addProperty("B", handshake.generateServerCredentials().toString(16));
                handshake.calculateSecret(new BigInteger(body.get("A").getAsString(), 16));
                reply.addProperty("SALT", Hex.toHexString(salt));
                return;
            case "/api/session/verify": {
                SRP6Server srp = handshake;
                handshake = null;
                if (!srp.verifyClientEvidenceMessage(new BigInteger(body.get("M1").getAsString(), 16))) {
                    throw new IllegalArgumentException("wrong password proof");
                }
                reply.addProperty("M2", srp.calculateServerEvidenceMessage().toString(16));   // before the key
                String accessToken = UUID.randomUUID().toString();
                sessions.put(accessToken, BigIntegers.asUnsignedByteArray(32, srp.calculateSessionKey()));
                reply.addProperty("ACCESS_TOKEN", accessToken);
                return;
            }
            case "/api/account/lock":   // before login: key = serial + GUID, nonce = GUID + serial
            case "/api/policy/max-try-count": {
                String serial = body.get("TokenSerial").getAsString();
                byte[] key = (serial + guid).getBytes(StandardCharsets.UTF_8);
                byte[] nonce = (guid + serial).getBytes(StandardCharsets.UTF_8);
                JsonObject request = JsonParser.parseString(open(key, nonce, body)).getAsJsonObject();
                JsonObject answer = new JsonObject();
                if (path.endsWith("lock")) {
                    locked = true;
                    sessions.clear();
                    answer.addProperty("ACCOUNT_LOCKED", true);
                } else {
                    request.getAsJsonArray("POLICY_CODES").forEach(code -> answer.add(code.getAsString(), policy.get(code.getAsString())));
                }
                seal(key, nonce, answer, reply);
                return;
            }
            case "/api/shares":
            case "/api/groups":
            case "/api/shared-folders":
            case "/api/group-info": {   // key from SRP, nonce = the GUID's .NET-ordered bytes
                byte[] key = sessions.get(authorization.substring("Bearer ".length()));
                byte[] nonce = StubCrypto.csharpGuidBytes(UUID.fromString(guid));
                String request = open(key, nonce, body);
                seal(key, nonce, path.equals("/api/group-info")
                        ? groupInfo.get(JsonParser.parseString(request).getAsJsonObject().get("GROUP_GUID").getAsString())
                        : lists.get(path), reply);
                return;
            }
            case "/api/error-report":
                Map<String, String> report = new LinkedHashMap<>();
                body.entrySet().forEach(e -> report.put(e.getKey(), e.getValue().getAsString()));
                errorReports.add(report);
                Files.writeString(errorLog, body + System.lineSeparator(), StandardOpenOption.CREATE, StandardOpenOption.APPEND);
                reply.addProperty("RESULT", "OK");
                return;
            default:
                throw new IllegalArgumentException("no such call: " + path);
        }
    }

    private static JsonObject listed(String name, JsonArray items) {
        JsonObject list = new JsonObject();
        list.add(name, items);
        return list;
    }

    private static String base64(byte[] data) {
        return Base64.getEncoder().encodeToString(data);
    }

    private static String open(byte[] key, byte[] nonce, JsonObject body) throws GeneralSecurityException {
        byte[] data = StubCrypto.fromBase64(body.get("EncryptedData").getAsString());
        return new String(StubCrypto.gcm(Cipher.DECRYPT_MODE, key, nonce, data), StandardCharsets.UTF_8);
    }

    private static void seal(byte[] key, byte[] nonce, JsonObject answer, JsonObject reply) throws GeneralSecurityException {
        byte[] data = answer.toString().getBytes(StandardCharsets.UTF_8);
        reply.addProperty("EncryptedData", base64(StubCrypto.gcm(Cipher.ENCRYPT_MODE, key, nonce, data)));
    }
}
