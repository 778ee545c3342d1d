/*
 * Stand-in for the app's backend (not part of this project and not to be had here): a small HTTPS
 * server on 127.0.0.1 with the self-signed certificate for backend.example that the build makes.
 * It registers devices, records the room data that the app forwards, computes per-player
 * statistics from it, answers the membership check with "not a member" whatever the token, and
 * offers the release it was started with.
 *
 * Run: mvn -q test-compile exec:java -Dexec.classpathScope=test -Dexec.mainClass=backend.BackendStandIn
 *      [-Dexec.args="--port 443 --apk FILE --version-code N --version-name S --force --changelog S"]
 */
package backend;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.KeyStore;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.Executors;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

import org.json.JSONArray;
import org.json.JSONObject;

public final class BackendStandIn {
    private static final String API = "/prod-api/wepoker";
    private static final String DOWNLOAD_PATH = API + "/app/download";

    /** The release that the version endpoint offers; null offers none. */
    public static final class Release {
        public File apk;
        public int versionCode;
        public String versionName = "";
        public boolean force;
        public String changelog = "";
    }

    private static final class Player {
        String nickname = "";
        int seat;
        int hands;
        int voluntaryHands;
        int raiseHands;
        int aggressiveActions;
        int calls;
    }

    private final HttpsServer server;
    private final Release release;
    private final Map<String, String> deviceByToken = new HashMap<>();
    private final Map<String, Player> players = new LinkedHashMap<>();

    private BackendStandIn(HttpsServer server, Release release) {
        this.server = server;
        this.release = release;
    }

    public static BackendStandIn start(int port, File keystore, Release release) throws Exception {
        KeyStore store = KeyStore.getInstance("PKCS12");
        try (InputStream input = new FileInputStream(keystore)) {
            store.load(input, "changeit".toCharArray());
        }
        KeyManagerFactory keys = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        keys.init(store, "changeit".toCharArray());
        SSLContext tls = SSLContext.getInstance("TLS");
        tls.init(keys.getKeyManagers(), null, null);
        HttpsServer server = HttpsServer.create(new InetSocketAddress(InetAddress.getByName("127.0.0.1"), port), 0);
        server.setHttpsConfigurator(new HttpsConfigurator(tls));
        server.setExecutor(Executors.newFixedThreadPool(4));
        BackendStandIn standIn = new BackendStandIn(server, release);
        server.createContext("/", standIn::handle);
        server.start();
        return standIn;
    }

    public int port() {
        return server.getAddress().getPort();
    }

    public void stop() {
        server.stop(0);
    }

    private void handle(HttpExchange exchange) {
        try {
            String path = exchange.getRequestURI().getPath();
            Map<String, String> query = parseQuery(exchange.getRequestURI().getRawQuery());
            JSONObject body = readJson(exchange);
            if ((API + "/client/register").equals(path)) {
                answer(exchange, 200, new JSONObject().put("code", 200).put("data", register(body)));
            } else if ((API + "/games/data").equals(path)) {
                if (authorized(exchange)) answer(exchange, 200, ok(record(body)));
            } else if ((API + "/games/stats/batch").equals(path)) {
                if (authorized(exchange)) answer(exchange, 200, ok(stats(query.getOrDefault("seatUserIds", ""))));
            } else if ((API + "/member/info").equals(path)) {
                answer(exchange, 200, ok(new JSONObject().put("vipActive", false).put("memberStatus", "expired").put("remainingDays", 0)));
            } else if ((API + "/app/version").equals(path)) {
                answer(exchange, 200, ok(version(exchange, parseInt(query.get("versionCode")))));
            } else if (DOWNLOAD_PATH.equals(path) && release != null) {
                byte[] bytes = Files.readAllBytes(release.apk.toPath());
                exchange.getResponseHeaders().set("Content-Type", "application/vnd.android.package-archive");
                send(exchange, 200, bytes);
            } else {
                answer(exchange, 404, new JSONObject().put("code", 404).put("msg", "not found"));
            }
        } catch (Exception e) {
            try {
                answer(exchange, 500, new JSONObject().put("code", 500).put("msg", String.valueOf(e.getMessage())));
            } catch (Exception ignored) {
            }
        } finally {
            exchange.close();
        }
    }

    private synchronized String register(JSONObject body) {
        String token = UUID.randomUUID().toString().replace("-", "");
        deviceByToken.put(token, body.optString("deviceId", ""));
        return token;
    }

    /** Answers 401 itself unless the token is known and the signature is over its device id. */
    private boolean authorized(HttpExchange exchange) throws Exception {
        String token = exchange.getRequestHeaders().getFirst("Authorization");
        String timestamp = exchange.getRequestHeaders().getFirst("x-timestamp");
        String signature = exchange.getRequestHeaders().getFirst("x-signature");
        String deviceId;
        synchronized (this) {
            deviceId = token == null ? null : deviceByToken.get(token);
        }
        if (deviceId != null && timestamp != null && hex("MD5", (deviceId + ":" + timestamp).getBytes(StandardCharsets.UTF_8)).equalsIgnoreCase(signature)) {
            return true;
        }
        answer(exchange, 401, new JSONObject().put("code", 401).put("msg", "unauthorized"));
        return false;
    }

    /** One post is one hand seen by each of its players. */
    private synchronized JSONObject record(JSONObject body) throws Exception {
        Map<String, Player> seen = new LinkedHashMap<>();
        collectSeats(body.opt("decodedData"), seen);
        JSONArray actions = body.optJSONArray("extractedActions");
        Map<String, List<String>> actionsByUser = new HashMap<>();
        for (int i = 0; actions != null && i < actions.length(); i++) {
            JSONObject action = actions.optJSONObject(i);
            if (action == null) continue;
            String userId = first(action, "userId", "uid");
            Player player = seen.computeIfAbsent(userId, this::player);
            String nickname = first(action, "nickname", "name");
            if (!nickname.isEmpty()) player.nickname = nickname;
            player.seat = action.optInt("seatIndex", player.seat);
            actionsByUser.computeIfAbsent(userId, id -> new ArrayList<>()).add(action.optString("action", "").toLowerCase(Locale.US));
        }
        JSONArray users = new JSONArray();
        for (Map.Entry<String, Player> entry : seen.entrySet()) {
            Player player = entry.getValue();
            player.hands++;
            boolean voluntary = false;
            boolean raised = false;
            for (String action : actionsByUser.getOrDefault(entry.getKey(), List.of())) {
                boolean raise = action.equals("raise") || action.equals("加注") || action.equals("allin") || action.equals("all_in");
                boolean bet = action.equals("bet") || action.equals("下注");
                boolean call = action.equals("call") || action.equals("跟注");
                voluntary |= raise || bet || call;
                raised |= raise;
                if (raise || bet) player.aggressiveActions++;
                if (call) player.calls++;
            }
            if (voluntary) player.voluntaryHands++;
            if (raised) player.raiseHands++;
            users.put(new JSONObject().put("userId", entry.getKey()).put("seatIndex", player.seat).put("nickname", player.nickname));
        }
        return new JSONObject().put("users", users);
    }

    private void collectSeats(Object value, Map<String, Player> seen) {
        if (value instanceof JSONObject) {
            JSONObject object = (JSONObject) value;
            String userId = first(object, "userId", "uid", "seatUserId", "playerId");
            int seat = 0;
            for (String key : new String[] {"seatIndex", "seat_id", "seatId", "seat"}) seat = seat > 0 ? seat : object.optInt(key, 0);
            if (!userId.isEmpty() && seat > 0) {
                Player player = seen.computeIfAbsent(userId, this::player);
                player.seat = seat;
                String nickname = first(object, "nickname", "nickName", "name", "userName");
                if (!nickname.isEmpty()) player.nickname = nickname;
            }
            for (Iterator<String> keys = object.keys(); keys.hasNext(); ) collectSeats(object.opt(keys.next()), seen);
        } else if (value instanceof JSONArray) {
            for (int i = 0; i < ((JSONArray) value).length(); i++) collectSeats(((JSONArray) value).opt(i), seen);
        }
    }

    private Player player(String userId) {
        return players.computeIfAbsent(userId, id -> new Player());
    }

    private synchronized JSONArray stats(String userIds) throws Exception {
        JSONArray data = new JSONArray();
        for (String userId : userIds.split(",")) {
            if (userId.isEmpty()) continue;
            Player player = players.getOrDefault(userId, new Player());
            String hands = String.valueOf(player.hands);
            String vpip = percent(player.voluntaryHands, player.hands);
            String pfr = percent(player.raiseHands, player.hands);
            String af = String.format(Locale.US, "%.1f", player.calls == 0 ? player.aggressiveActions : (double) player.aggressiveActions / player.calls);
            data.put(new JSONObject()
                    .put("seatUserId", userId)
                    .put("nickName", player.nickname)
                    .put("hudProfile", new JSONObject().put("hands", hands).put("vpip", vpip).put("pfr", pfr).put("af", af))
                    .put("rateList", new JSONArray()
                            .put(rate("手数", hands)).put(rate("入池率", vpip)).put(rate("翻前加注率", pfr)).put(rate("AF", af))));
        }
        return data;
    }

    private JSONObject version(HttpExchange exchange, int callerVersionCode) throws Exception {
        if (release == null || release.versionCode <= callerVersionCode) {
            return new JSONObject().put("hasUpdate", false);
        }
        byte[] bytes = Files.readAllBytes(release.apk.toPath());
        return new JSONObject()
                .put("hasUpdate", true)
                .put("versionCode", release.versionCode)
                .put("versionName", release.versionName)
                .put("forceUpdate", release.force)
                .put("changelog", release.changelog)
                .put("apkUrl", "https://" + exchange.getRequestHeaders().getFirst("Host") + DOWNLOAD_PATH)
                .put("sha256", hex("SHA-256", bytes))
                .put("sizeBytes", bytes.length);
    }

    private static JSONObject rate(String name, String value) throws Exception {
        return new JSONObject().put("name", name).put("value", value);
    }

    private static String percent(int part, int whole) {
        return (whole == 0 ? 0 : Math.round(100f * part / whole)) + "%";
    }

    private static JSONObject ok(Object data) throws Exception {
        return new JSONObject().put("code", 200).put("data", data);
    }

    private static String first(JSONObject object, String... keys) {
        for (String key : keys) {
            String value = object.optString(key, "");
            if (!value.isEmpty() && !"null".equals(value)) return value;
        }
        return "";
    }

    private static JSONObject readJson(HttpExchange exchange) throws Exception {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        exchange.getRequestBody().transferTo(out);
        String text = out.toString(StandardCharsets.UTF_8);
        return text.isEmpty() ? new JSONObject() : new JSONObject(text);
    }

    private static void answer(HttpExchange exchange, int status, JSONObject body) throws Exception {
        exchange.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
        send(exchange, status, body.toString().getBytes(StandardCharsets.UTF_8));
    }

    private static void send(HttpExchange exchange, int status, byte[] bytes) throws Exception {
        exchange.sendResponseHeaders(status, bytes.length);
        try (OutputStream output = exchange.getResponseBody()) {
            output.write(bytes);
        }
    }

    private static Map<String, String> parseQuery(String raw) throws Exception {
        Map<String, String> query = new HashMap<>();
        if (raw == null) return query;
        for (String part : raw.split("&")) {
            int split = part.indexOf('=');
            if (split > 0) query.put(URLDecoder.decode(part.substring(0, split), "UTF-8"), URLDecoder.decode(part.substring(split + 1), "UTF-8"));
        }
        return query;
    }

    private static int parseInt(String value) {
        try {
            return Integer.parseInt(value);
        } catch (Exception e) {
            return 0;
        }
    }

    private static String hex(String algorithm, byte[] bytes) throws Exception {
        StringBuilder hex = new StringBuilder();
        for (byte item : MessageDigest.getInstance(algorithm).digest(bytes)) hex.append(String.format(Locale.US, "%02x", item & 0xff));
        return hex.toString();
    }

    public static void main(String[] args) throws Exception {
        int port = 443;
        Release release = new Release();
        for (int i = 0; i < args.length; i++) {
            switch (args[i]) {
                case "--port": port = Integer.parseInt(args[++i]); break;
                case "--apk": release.apk = new File(args[++i]); break;
                case "--version-code": release.versionCode = Integer.parseInt(args[++i]); break;
                case "--version-name": release.versionName = args[++i]; break;
                case "--force": release.force = true; break;
                case "--changelog": release.changelog = args[++i]; break;
                default: throw new IllegalArgumentException("unknown option " + args[i]);
            }
        }
        File keystore = new File(System.getProperty("backend.keystore", "target/tls/server.p12"));
        BackendStandIn standIn = start(port, keystore, release.apk == null ? null : release);
        System.out.println("backend stand-in: https://backend.example:" + standIn.port() + " (127.0.0.1)");
    }
}
