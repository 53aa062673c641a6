/*
 * Stand-in for the web service's server, which is not part of this project: a small working HTTPS
 * server with the four endpoints that the app's Api.kt calls, and what a person needs to drive it.
 *
 * Start (from the project folder): java stubs/AuthServer.java [PORT]      (port 8443 by default)
 * Then, with curl -k:  /stub/pair?name=Jana&kind=adult|child   a pairing link (its code works once)
 *                      /stub/login?info=TEXT                   a sign-in link
 *                      /stub/answer?nonce=NONCE                how that sign-in was answered
 *                      /stub/revoke?device=ID                  revokes a paired device
 * Its certificate for localhost is target/localhost.p12 (made with keytool when missing, password
 * changeit); the app's JVM trusts it through -Djavax.net.ssl.trustStore, which pom.xml sets.
 */
package stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;
import java.io.FileInputStream;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.KeyStore;
import java.security.SecureRandom;
import java.util.HashMap;
import java.util.HexFormat;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

public class AuthServer {
    public static final String KEYSTORE = "target/localhost.p12";
    private static final String PASSWORD = "changeit";
    private static final String BASE32 = "ABCDEFGHIJKLMNOPQRSTUVWXYZ234567";

    public record Device(String token, String name, String kind, String secret) {}

    private final SecureRandom random = new SecureRandom();
    /** Pairing code → {name, kind}, removed when spent. */
    private final Map<String, String[]> codes = new ConcurrentHashMap<>();
    public final Map<String, Device> devices = new ConcurrentHashMap<>();
    /** Sign-in nonce → info; its answer lands in answers. */
    private final Map<String, String> signIns = new ConcurrentHashMap<>();
    private final Map<String, String> answers = new ConcurrentHashMap<>();
    private int lastDevice;
    public final String url;

    private AuthServer(int port) {
        url = "https://localhost:" + port;
    }

    public static AuthServer start(int port) throws Exception {
        HttpsServer http = HttpsServer.create(new InetSocketAddress("localhost", port), 0);
        http.setHttpsConfigurator(new HttpsConfigurator(tls()));
        AuthServer server = new AuthServer(http.getAddress().getPort());
        http.createContext("/", server::handle);
        http.start();
        return server;
    }

    public static void main(String[] args) throws Exception {
        if (args.length > 0 && args[0].equals("--certificate")) {
            tls(); // only makes target/localhost.p12 when missing (prepare.sh)
            return;
        }
        AuthServer server = start(args.length > 0 ? Integer.parseInt(args[0]) : 8443);
        System.out.println("Server stand-in on " + server.url + " (see stubs/AuthServer.java for /stub/...)");
    }

    private static SSLContext tls() throws Exception {
        Path store = Path.of(KEYSTORE);
        if (!Files.exists(store)) {
            Files.createDirectories(store.toAbsolutePath().getParent());
            String keytool = Path.of(System.getProperty("java.home"), "bin", "keytool").toString();
            Process p = new ProcessBuilder(keytool, "-genkeypair", "-keystore", KEYSTORE, "-storetype", "PKCS12",
                    "-storepass", PASSWORD, "-alias", "localhost", "-keyalg", "RSA", "-keysize", "2048",
                    "-validity", "3650", "-dname", "CN=localhost", "-ext", "SAN=dns:localhost,ip:127.0.0.1")
                    .inheritIO().start();
            if (p.waitFor() != 0) throw new IOException("keytool failed");
        }
        KeyStore keys = KeyStore.getInstance("PKCS12");
        try (FileInputStream in = new FileInputStream(store.toFile())) {
            keys.load(in, PASSWORD.toCharArray());
        }
        KeyManagerFactory managers = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        managers.init(keys, PASSWORD.toCharArray());
        SSLContext context = SSLContext.getInstance("TLS");
        context.init(managers.getKeyManagers(), null, null);
        return context;
    }

    public String pairLink(String name, String kind) {
        String code = randomText(6);
        codes.put(code, new String[] {name, kind});
        return "bsauth://pair?server=" + encode(url) + "&code=" + code;
    }

    public String signInLink(String info) {
        String nonce = HexFormat.of().formatHex(bytes(12));
        signIns.put(nonce, info);
        return "bsauth://login?server=" + encode(url) + "&nonce=" + nonce;
    }

    /** "approved by device ID" or "refused by device ID", or null while unanswered. */
    public String answer(String nonce) {
        return answers.get(nonce);
    }

    public void revoke(String deviceId) {
        devices.remove(deviceId);
        System.out.println("revoked device " + deviceId);
    }

    private void handle(HttpExchange exchange) throws IOException {
        Map<String, String> query = new HashMap<>();
        String raw = exchange.getRequestURI().getRawQuery();
        for (String pair : raw == null ? new String[0] : raw.split("&")) {
            String[] kv = pair.split("=", 2);
            query.put(kv[0], kv.length > 1 ? URLDecoder.decode(kv[1], StandardCharsets.UTF_8) : "");
        }
        String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
        String route = exchange.getRequestMethod() + " " + exchange.getRequestURI().getPath();
        String auth = exchange.getRequestHeaders().getFirst("Authorization");
        int status = 200;
        String reply;
        synchronized (this) {
            String deviceId = deviceId(auth);
            Device device = deviceId == null ? null : devices.get(deviceId);
            String id = route.startsWith("POST") ? field(body, "id") : query.get("id");
            if (route.equals("POST /api/authapp/pair")) {
                String[] issued = codes.remove(String.valueOf(field(body, "code")));
                if (issued == null) {
                    status = 400;
                    reply = error("Unknown or already used pairing code");
                } else {
                    String newId = String.valueOf(++lastDevice);
                    Device paired = new Device(HexFormat.of().formatHex(bytes(16)), issued[0], issued[1], randomText(32));
                    devices.put(newId, paired);
                    System.out.println("paired device " + newId + " (" + field(body, "name") + ") for "
                            + issued[0] + ", " + issued[1]);
                    reply = "{\"deviceId\":" + quote(newId) + ",\"token\":" + quote(paired.token())
                            + ",\"secret\":" + quote(paired.secret()) + ",\"kind\":" + quote(issued[1])
                            + ",\"account\":{\"name\":" + quote(issued[0]) + "}}";
                }
            } else if (route.startsWith("GET /stub/")) {
                reply = switch (route) {
                    case "GET /stub/pair" -> pairLink(query.getOrDefault("name", "Account"), query.getOrDefault("kind", "adult"));
                    case "GET /stub/login" -> signInLink(query.getOrDefault("info", "Sign-in"));
                    case "GET /stub/answer" -> String.valueOf(answers.getOrDefault(query.get("nonce"), "unanswered"));
                    case "GET /stub/revoke" -> {
                        revoke(query.get("device"));
                        yield "revoked";
                    }
                    default -> "unknown";
                };
                reply += "\n";
            } else if (device == null) {
                status = 401;
                reply = error("Unknown or revoked device");
            } else if (route.equals("GET /api/authapp/me")) {
                reply = "{\"kind\":" + quote(device.kind()) + ",\"account\":{\"name\":" + quote(device.name()) + "}}";
            } else if (!signIns.containsKey(String.valueOf(id))) {
                status = 404;
                reply = error("Unknown sign-in");
            } else if (route.equals("GET /api/authapp/challenge")) {
                reply = "{\"id\":" + quote(id) + ",\"info\":" + quote(signIns.get(id)) + "}";
            } else if (answers.containsKey(id)) {
                status = 409;
                reply = error("This sign-in has been answered already");
            } else {
                answers.put(id, ("true".equals(field(body, "approve")) ? "approved" : "refused") + " by device " + deviceId);
                System.out.println("sign-in " + id + " " + answers.get(id));
                reply = "{\"ok\":true}";
            }
        }
        byte[] out = reply.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", reply.startsWith("{") ? "application/json" : "text/plain");
        exchange.sendResponseHeaders(status, out.length);
        exchange.getResponseBody().write(out);
        exchange.close();
    }

    /** The id of the device named by "Device ID.TOKEN", or null when unknown, revoked or the token differs. */
    private String deviceId(String auth) {
        if (auth == null || !auth.startsWith("Device ") || !auth.contains(".")) return null;
        String id = auth.substring("Device ".length(), auth.indexOf('.'));
        Device device = devices.get(id);
        return device != null && device.token().equals(auth.substring(auth.indexOf('.') + 1)) ? id : null;
    }

    /** A string or literal field of a flat JSON object, or null. */
    private static String field(String json, String key) {
        Matcher m = Pattern.compile("\"" + key + "\"\\s*:\\s*(?:\"((?:\\\\.|[^\"\\\\])*)\"|([^,}\\s]+))").matcher(json);
        if (!m.find()) return null;
        return m.group(1) != null ? m.group(1).replaceAll("\\\\(.)", "$1") : m.group(2);
    }

    private static String quote(String s) {
        return "\"" + s.replace("\\", "\\\\").replace("\"", "\\\"") + "\"";
    }

    private static String error(String message) {
        return "{\"error\":" + quote(message) + "}";
    }

    private static String encode(String s) {
        return URLEncoder.encode(s, StandardCharsets.UTF_8);
    }

    private byte[] bytes(int n) {
        byte[] b = new byte[n];
        random.nextBytes(b);
        return b;
    }

    private String randomText(int length) {
        StringBuilder s = new StringBuilder();
        for (int i = 0; i < length; i++) s.append(BASE32.charAt(random.nextInt(BASE32.length())));
        return s.toString();
    }
}
