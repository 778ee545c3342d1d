package com.wp.hook.server;

import android.content.Context;
import android.content.Intent;

import com.wp.hook.HudService;
import com.wp.hook.state.HudState;
import com.wp.hook.util.CryptoUtils;
import com.wp.hook.util.HttpUtils;

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URLDecoder;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Map;
import java.util.StringJoiner;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.RejectedExecutionException;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * HUD 内置本地 HTTP 服务。
 *
 * WeHUD 通过 127.0.0.1:8990 接收局部状态、账号信息、房间信息与加密牌局数据。
 */
public final class WpkHttpServer {
    public static final int PORT = 8990;
    private static final int MAX_BODY_BYTES = 512 * 1024;
    private static final long STATS_FETCH_MIN_INTERVAL_MS = 1500L;

    private final Context context;
    private volatile boolean running;
    private ServerSocket serverSocket;
    private Thread serverThread;
    private ThreadPoolExecutor clientExecutor;
    private ThreadPoolExecutor taskExecutor;
    private volatile boolean statsFetchRunning;
    private volatile long lastStatsFetchStartedMillis;
    private volatile long lastWePokerRefreshMillis;

    public WpkHttpServer(Context context) {
        this.context = context.getApplicationContext();
    }

    public synchronized void start() throws Exception {
        if (running) return;
        running = true;
        clientExecutor = newBoundedExecutor("WeHUD-HTTP-client", 4, 32);
        taskExecutor = newBoundedExecutor("WeHUD-bg", 3, 48);
        HudState.get().ensureLocalHttpToken(context);
        try {
            serverSocket = new ServerSocket();
            serverSocket.bind(new InetSocketAddress(InetAddress.getByName("127.0.0.1"), PORT));
            serverThread = new Thread(new Runnable() {
                @Override
                public void run() {
                    acceptLoop();
                }
            }, "WeHUD-HTTP");
            serverThread.start();
            HudState.get().log(context, "本地服务已启动: 127.0.0.1:" + PORT + "，已启用本地 token 鉴权");
        } catch (Exception e) {
            running = false;
            closeServerSocket();
            shutdownExecutors();
            throw e;
        }
    }

    public synchronized void stop() {
        running = false;
        closeServerSocket();
        shutdownExecutors();
        HudState.get().log(context, "本地服务已停止");
    }

    private void acceptLoop() {
        while (running) {
            try {
                final Socket socket = serverSocket.accept();
                executeClient(socket);
            } catch (Exception e) {
                if (running) HudState.get().log(context, "HTTP accept 异常: " + e.getMessage());
            }
        }
    }

    private void executeClient(final Socket socket) {
        final ThreadPoolExecutor executor = clientExecutor;
        if (executor == null || executor.isShutdown()) {
            closeSocket(socket);
            return;
        }
        try {
            executor.execute(new Runnable() {
                @Override
                public void run() {
                    handle(socket);
                }
            });
        } catch (RejectedExecutionException e) {
            try {
                write(socket.getOutputStream(), json(503, "{\"code\":503,\"msg\":\"server busy\"}"));
            } catch (Exception ignored) {}
            closeSocket(socket);
            HudState.get().log(context, "HTTP 请求过多，已拒绝新连接");
        }
    }

    private boolean executeTask(String taskName, Runnable task) {
        ThreadPoolExecutor executor = taskExecutor;
        if (!running || executor == null || executor.isShutdown()) return false;
        try {
            executor.execute(task);
            return true;
        } catch (RejectedExecutionException e) {
            HudState.get().log(context, taskName + "任务过多，已跳过");
            return false;
        }
    }

    private static ThreadPoolExecutor newBoundedExecutor(String threadPrefix, int size, int queueSize) {
        return new ThreadPoolExecutor(
                size,
                size,
                30L,
                TimeUnit.SECONDS,
                new ArrayBlockingQueue<Runnable>(queueSize),
                new NamedThreadFactory(threadPrefix),
                new ThreadPoolExecutor.AbortPolicy()
        );
    }

    private void shutdownExecutors() {
        if (clientExecutor != null) {
            clientExecutor.shutdownNow();
            clientExecutor = null;
        }
        if (taskExecutor != null) {
            taskExecutor.shutdownNow();
            taskExecutor = null;
        }
        synchronized (this) {
            statsFetchRunning = false;
        }
    }

    private void closeServerSocket() {
        try {
            if (serverSocket != null) serverSocket.close();
        } catch (Exception ignored) {}
        serverSocket = null;
    }

    private static void closeSocket(Socket socket) {
        if (socket == null) return;
        try {
            socket.close();
        } catch (Exception ignored) {}
    }

    private void handle(Socket socket) {
        try {
            socket.setSoTimeout(10000);
            BufferedInputStream in = new BufferedInputStream(socket.getInputStream());
            String rawHeaders = readHeaders(in);
            if (rawHeaders.length() == 0) {
                socket.close();
                return;
            }
            String[] lines = rawHeaders.split("\r\n");
            String[] first = lines[0].split(" ");
            String method = first.length > 0 ? first[0] : "GET";
            String path = first.length > 1 ? first[1] : "/";
            Map<String, String> requestHeaders = parseHeaders(lines);
            int contentLength = 0;
            for (int i = 1; i < lines.length; i++) {
                int split = lines[i].indexOf(':');
                if (split > 0) {
                    String key = lines[i].substring(0, split).trim().toLowerCase(Locale.US);
                    if ("content-length".equals(key)) contentLength = Integer.parseInt(lines[i].substring(split + 1).trim());
                }
            }
            if (!socket.getInetAddress().isLoopbackAddress()) {
                write(socket.getOutputStream(), json(403, "{\"code\":403,\"msg\":\"loopback only\"}"));
                return;
            }
            if (contentLength < 0 || contentLength > MAX_BODY_BYTES) {
                write(socket.getOutputStream(), json(413, "{\"code\":413,\"msg\":\"request body too large\"}"));
                return;
            }
            byte[] bodyBytes = readBody(in, contentLength);
            String body = new String(bodyBytes, "UTF-8");
            Response response = dispatch(method, path, body, requestHeaders);
            write(socket.getOutputStream(), response);
        } catch (Exception e) {
            try {
                write(socket.getOutputStream(), json(500, "{\"code\":500,\"msg\":\"" + escape(e.getMessage()) + "\"}"));
            } catch (Exception ignored) {}
            HudState.get().log(context, "HTTP 处理异常: " + e.getMessage());
        } finally {
            try {
                socket.close();
            } catch (Exception ignored) {}
        }
    }

    private Response dispatch(String method, String rawPath, String body, Map<String, String> headers) throws Exception {
        String query = "";
        int queryStart = rawPath.indexOf('?');
        if (queryStart >= 0) {
            query = rawPath.substring(queryStart + 1);
            rawPath = rawPath.substring(0, queryStart);
        }
        String path = decode(rawPath);
        Map<String, String> q = parseQuery(query);
        if (!isAuthorized(headers, q)) {
            HudState.get().log(context, "HTTP 拒绝未授权请求: " + method + " " + path);
            return json(401, "{\"code\":401,\"msg\":\"missing or invalid local token\"}");
        }

        if ("/".equals(path)) {
            return handleRoot(method, q, body);
        }
        if (path.startsWith("/wp/deviceId/")) {
            return handleDevice(stripPathValue(path, "/wp/deviceId/"), q);
        }
        if (path.startsWith("/wp/token/")) {
            return handleToken(stripPathValue(path, "/wp/token/"));
        }
        if (path.startsWith("/wp/room/")) {
            return handleRoom(stripPathValue(path, "/wp/room/"), q);
        }
        if ("/wp/setCurRoomInfo".equals(path) || "/wp/setCurRoomInfo/".equals(path)) {
            return handleSetCurRoom(q, body);
        }
        if ("/wp/roomData".equals(path) || "/wp/roomData/".equals(path)) {
            return handleRoomData(body);
        }
        HudState.get().log(context, method + " " + path + " 未匹配");
        return json(404, "{\"code\":404,\"msg\":\"not found\"}");
    }

    private Response handleRoot(String method, Map<String, String> query, String body) {
        HudState state = HudState.get();
        try {
            JSONObject json = body.length() == 0 ? new JSONObject() : new JSONObject(body);
            String action = firstNonEmpty(query.get("action"), json.optString("action", ""));
            String devId = firstNonEmpty(
                    query.get("devId"),
                    query.get("deviceId"),
                    json.optString("devId", ""),
                    json.optString("deviceId", "")
            );
            if (devId.length() == 0) {
                JSONObject data = json.optJSONObject("data");
                if (data != null) {
                    devId = firstNonEmpty(data.optString("devId", ""), data.optString("deviceId", ""));
                }
            }
            if (devId.length() > 0) {
                state.account.devId = devId;
                state.save(context);
            }
            state.log(context, "root " + method + " action=" + action + "，设备标识已脱敏");
        } catch (Exception e) {
            state.log(context, "root " + method + " 请求体解析失败，原始内容未记录");
        }
        HudService.requestOverlayRefresh();
        return json(200, "{\"code\":0,\"msg\":\"ok\",\"success\":true,\"hwnd\":true,\"data\":{\"hwnd\":true,\"success\":true}}");
    }

    private Response handleDevice(String devId, Map<String, String> query) {
        HudState state = HudState.get();
        synchronized (state) {
            state.account.devId = devId;
            state.account.userId = value(query, "userId", state.account.userId);
            // 目标应用的 sessionToken 不再持久化，避免在 HUD 侧保存可复用的应用凭据。
            state.account.sessionToken = "";
            state.account.lang = value(query, "lang", state.account.lang);
            state.account.deviceType = value(query, "deviceType", state.account.deviceType);
            state.account.idfa = value(query, "idfa", state.account.idfa);
            state.account.platform = value(query, "platform", state.account.platform);
            state.account.channel = value(query, "channel", state.account.channel);
            state.save(context);
        }
        state.log(context, "设备初始化完成，账号标识已脱敏");
        asyncRegisterDevice(effectiveDeviceId(state), state.account.userId);
        HudService.requestOverlayRefresh();
        return ok();
    }

    private Response handleToken(String token) {
        HudState state = HudState.get();
        state.account.sessionToken = "";
        state.save(context);
        state.log(context, "已忽略目标应用 sessionToken，避免保存或复用账号凭据");
        HudService.requestOverlayRefresh();
        return ok();
    }

    private synchronized Response handleRoom(String roomId, Map<String, String> query) {
        HudState state = HudState.get();
        String status = query.get("status");
        if ("exitroom".equals(status)) {
            resetPendingHeartbeatRoom();
            state.clearRoom(context);
            state.log(context, "退出房间");
        } else {
            if ("inroombeat".equals(status) && state.currentRoomId.length() > 0 && roomId.length() > 0 && !roomId.equals(state.currentRoomId) && !state.seats.isEmpty()) {
                long now = System.currentTimeMillis();
                boolean recentDataForCurrentRoom = state.lastHeartbeatMillis > 0L && now - state.lastHeartbeatMillis <= HEARTBEAT_CURRENT_ROOM_STALE_MS;
                if (!recentDataForCurrentRoom && shouldSwitchRoomFromHeartbeat(roomId)) {
                    state.clearRoom(context);
                } else {
                    HudService.requestOverlayRefresh();
                    return ok();
                }
            }
            if (!"inroombeat".equals(status) && state.currentRoomId.length() > 0 && roomId.length() > 0 && !roomId.equals(state.currentRoomId)) {
                state.clearRoom(context);
            }
            resetPendingHeartbeatRoom();
            state.currentRoomId = roomId;
            if ("inroombeat".equals(status)) state.lastHeartbeatMillis = System.currentTimeMillis();
            state.save(context);
            state.log(context, "房间事件 status=" + status);
        }
        HudService.requestOverlayRefresh();
        return ok();
    }

    private static final long HEARTBEAT_CURRENT_ROOM_STALE_MS = 3000L;
    private static final long HEARTBEAT_ROOM_SWITCH_MS = 2000L;
    private static final int HEARTBEAT_ROOM_SWITCH_COUNT = 3;
    private String pendingHeartbeatRoomId = "";
    private int pendingHeartbeatCount = 0;
    private long pendingHeartbeatFirstMillis = 0L;

    private synchronized boolean shouldSwitchRoomFromHeartbeat(String roomId) {
        long now = System.currentTimeMillis();
        if (!roomId.equals(pendingHeartbeatRoomId)) {
            pendingHeartbeatRoomId = roomId;
            pendingHeartbeatCount = 1;
            pendingHeartbeatFirstMillis = now;
            return false;
        }
        pendingHeartbeatCount++;
        return pendingHeartbeatCount >= HEARTBEAT_ROOM_SWITCH_COUNT || now - pendingHeartbeatFirstMillis >= HEARTBEAT_ROOM_SWITCH_MS;
    }

    private synchronized void resetPendingHeartbeatRoom() {
        pendingHeartbeatRoomId = "";
        pendingHeartbeatCount = 0;
        pendingHeartbeatFirstMillis = 0L;
    }

    private Response handleSetCurRoom(Map<String, String> query, String body) {
        HudState state = HudState.get();
        if (query.containsKey("data")) body = query.get("data");
        try {
            JSONObject json = body == null || body.length() == 0 ? new JSONObject() : new JSONObject(body);
            updateRoomFromJson(json);
            syncSeatsFromJson(json);
            state.log(context, "setCurRoomInfo 已处理，原始内容未记录");
        } catch (Exception e) {
            state.log(context, "setCurRoomInfo 解析失败，原始内容未记录");
        }
        HudService.requestOverlayRefresh();
        return ok();
    }

    private Response handleRoomData(String body) {
        HudState state = HudState.get();
        if (!HudService.isLocalMembershipAllowed()) {
            state.deactivateMembership(context);
            state.log(context, "roomData 已拒绝: 会员未生效或已到期");
            HudService.stopForMembershipExpired("roomData 会员拦截");
            return json(403, "{\"code\":403,\"msg\":\"membership expired\"}");
        }
        HudService.requestMembershipCheck("roomData 触发会员复核");
        state.lastRoomData = "";
        state.save(context);
        state.log(context, "接收 roomData: " + body.length() + " bytes，原始内容未记录");
        try {
            JSONObject json = new JSONObject(body);
            DecodedRoomData decoded = decodeRoomData(json);
            state.lastDecodedRoomData = "";
            if (decoded.json != null) {
                updateAccountFromJson(decoded.json);
                updateRoomFromJson(decoded.json);
                syncSeatsFromJson(decoded.json);
            }
            applyExtractedActions(decoded.actions);
            state.save(context);
            archiveRoomData(decoded.archiveText());
            notifyMain("上报数据:" + roomDataCount(json, decoded) + "条");
            asyncFetchStats();
            asyncForwardRoomData(body, decoded);
        } catch (Exception e) {
            state.log(context, "roomData 解析失败: " + e.getMessage());
        }
        HudService.requestOverlayRefresh();
        return ok();
    }

    private void archiveRoomData(String content) {
        HudState state = HudState.get();
        state.log(context, "牌局明文归档已关闭");
    }

    private void notifyMain(String content) {
        try {
            JSONObject notice = new JSONObject();
            notice.put("type", 6);
            notice.put("content", new SimpleDateFormat("HH:mm:ss", Locale.US).format(new Date()) + ":" + content);
            Intent intent = new Intent("action_to_main");
            intent.putExtra("data", notice.toString());
            context.sendBroadcast(intent, HudService.INTERNAL_BROADCAST_PERMISSION);
        } catch (Exception ignored) {}
    }

    private static int roomDataCount(JSONObject json, DecodedRoomData decoded) {
        JSONArray data = json.optJSONArray("data");
        if (data != null) return data.length();
        if (decoded.json != null) {
            JSONArray decodedData = decoded.json.optJSONArray("data");
            if (decodedData != null) return decodedData.length();
            JSONArray users = decoded.json.optJSONArray("users");
            if (users != null) return users.length();
            JSONObject decodedObject = decoded.json.optJSONObject("data");
            if (decodedObject != null) {
                JSONArray nestedUsers = decodedObject.optJSONArray("users");
                if (nestedUsers != null) return nestedUsers.length();
            }
        }
        if (decoded.actions.length() > 0) return decoded.actions.length();
        return 1;
    }

    private DecodedRoomData decodeRoomData(JSONObject json) throws Exception {
        DecodedRoomData decoded = new DecodedRoomData();
        JSONArray data = json.optJSONArray("data");
        if (data != null) {
            StringBuilder sb = new StringBuilder();
            for (int i = 0; i < data.length(); i++) sb.append(CryptoUtils.rsaDecryptOrRaw(data.optString(i, "")));
            decoded.text = sb.toString();
            decoded.actions = extractActionsFromText(decoded.text);
            try {
                if (decoded.text.trim().startsWith("{")) decoded.json = new JSONObject(decoded.text);
                else if (decoded.text.trim().startsWith("[")) {
                    JSONObject wrapped = new JSONObject();
                    wrapped.put("data", new JSONArray(decoded.text));
                    decoded.json = wrapped;
                }
            } catch (Exception e) {
                HudState.get().log(context, "roomData JSON 不完整，启用容错提取: " + e.getMessage());
            }
            return decoded;
        }
        decoded.json = json;
        decoded.text = json.toString();
        decoded.actions = extractActionsFromText(decoded.text);
        return decoded;
    }

    private static JSONArray extractActionsFromText(String text) {
        JSONArray actions = new JSONArray();
        if (text == null || text.length() == 0) return actions;
        Matcher uidMatcher = Pattern.compile("\\\"(?:uid|userId|seatUserId)\\\"\\s*:\\s*\\\"?\\d+\\\"?").matcher(text);
        int[] starts = new int[256];
        int count = 0;
        while (uidMatcher.find() && count < starts.length) starts[count++] = uidMatcher.start();
        for (int i = 0; i < count; i++) {
            try {
                int start = starts[i];
                int end = i + 1 < count ? starts[i + 1] : Math.min(text.length(), start + 1600);
                String block = text.substring(start, end);
                String uid = extractStringOrInt(block, "uid", "userId", "seatUserId");
                String name = extractString(block, "name", "nickname", "nickName", "userName");
                int seat = extractInt(block, "seat_id", "seatIndex", "seatId", "seat");
                if (uid.length() == 0 || name.length() == 0 || seat <= 0) continue;
                JSONObject action = new JSONObject();
                action.put("userId", uid);
                action.put("uid", uid);
                action.put("nickname", name);
                action.put("name", name);
                action.put("seatIndex", seat);
                action.put("seat_id", seat);
                String operate = extractString(block, "action", "operate", "event");
                if (operate.length() > 0) action.put("action", operate);
                putIntIfPresent(action, "total_amount", block, "total_amount", "totalAmount", "stack");
                putIntIfPresent(action, "amount", block, "amount", "betAmount");
                putIntIfPresent(action, "profit", block, "profit", "winLose");
                actions.put(action);
            } catch (Exception ignored) {}
        }
        return actions;
    }

    private static void putIntIfPresent(JSONObject target, String outKey, String text, String... keys) throws Exception {
        String value = extractStringOrInt(text, keys);
        if (value.length() > 0) target.put(outKey, Integer.parseInt(value));
    }

    private static String extractString(String text, String... keys) {
        for (String key : keys) {
            Matcher matcher = Pattern.compile("\\\"" + Pattern.quote(key) + "\\\"\\s*:\\s*\\\"([^\\\"]*)\\\"").matcher(text);
            if (matcher.find()) return matcher.group(1);
        }
        return "";
    }

    private static String extractStringOrInt(String text, String... keys) {
        for (String key : keys) {
            Matcher matcher = Pattern.compile("\\\"" + Pattern.quote(key) + "\\\"\\s*:\\s*\\\"?(-?\\d+)\\\"?").matcher(text);
            if (matcher.find()) return matcher.group(1);
        }
        return "";
    }

    private static int extractInt(String text, String... keys) {
        String value = extractStringOrInt(text, keys);
        if (value.length() == 0) return 0;
        try { return Integer.parseInt(value); } catch (Exception e) { return 0; }
    }

    private void applyExtractedActions(JSONArray actions) {
        if (actions == null) return;
        for (int i = 0; i < actions.length(); i++) {
            JSONObject action = actions.optJSONObject(i);
            if (action == null) continue;
            String userId = firstString(action, "userId", "uid");
            int seatIndex = firstInt(action, "seatIndex", "seat_id");
            String nickname = firstString(action, "nickname", "name");
            String operate = firstString(action, "action", "operate", "event");
            int amount = firstInt(action, "amount", "betAmount");
            if (userId.length() > 0 && seatIndex > 0) HudState.get().updateLiveAction(context, userId, seatIndex, nickname, operate, amount);
        }
    }

    private synchronized void updateRoomFromJson(JSONObject json) {
        HudState state = HudState.get();
        String roomId = firstStringDeep(json, "roomId", "room_id", "roomID");
        if (roomId.length() > 0) {
            if (state.currentRoomId.length() > 0 && !roomId.equals(state.currentRoomId)) state.clearRoom(context);
            state.currentRoomId = roomId;
        }
        int count = firstIntDeep(json, "gamePersonNum", "playerCount", "personNum", "seatNum", "maxPlayerCount");
        if (count > 0) state.playerCount = count;
        state.save(context);
    }

    private void updateAccountFromJson(Object value) {
        if (value instanceof JSONObject) {
            JSONObject object = (JSONObject) value;
            JSONObject accountInfo = object.optJSONObject("accountInfo");
            if (accountInfo != null) applyAccountInfo(accountInfo);
            JSONArray names = object.names();
            if (names == null) return;
            for (int i = 0; i < names.length(); i++) {
                Object child = object.opt(names.optString(i));
                if (child instanceof JSONObject || child instanceof JSONArray) updateAccountFromJson(child);
            }
        } else if (value instanceof JSONArray) {
            JSONArray array = (JSONArray) value;
            for (int i = 0; i < array.length(); i++) {
                Object child = array.opt(i);
                if (child instanceof JSONObject || child instanceof JSONArray) updateAccountFromJson(child);
            }
        }
    }

    private void applyAccountInfo(JSONObject accountInfo) {
        HudState state = HudState.get();
        synchronized (state) {
            state.account.userId = firstNonEmpty(accountInfo.optString("userId", ""), accountInfo.optString("uid", ""), state.account.userId);
            // 不保存也不复用目标应用 sessionToken。
            state.account.sessionToken = "";
            state.account.lang = firstNonEmpty(accountInfo.optString("lang", ""), state.account.lang);
            state.account.deviceType = firstNonEmpty(accountInfo.optString("deviceType", ""), state.account.deviceType);
            state.account.devId = firstNonEmpty(accountInfo.optString("deviceId", ""), accountInfo.optString("devId", ""), state.account.devId);
            state.account.idfa = firstNonEmpty(accountInfo.optString("idfa", ""), state.account.idfa);
            state.account.platform = firstNonEmpty(accountInfo.optString("platform", ""), state.account.platform);
            state.account.channel = firstNonEmpty(accountInfo.optString("channel", ""), state.account.channel);
            state.save(context);
        }
    }

    private void extractSeats(Object value) {
        if (value instanceof JSONObject) {
            JSONObject object = (JSONObject) value;
            String userId = firstString(object, "userId", "uid", "seatUserId", "playerId");
            int seatIndex = firstInt(object, "seatIndex", "seat_id", "seatId", "seat");
            String nickname = firstString(object, "nickname", "nickName", "name", "userName");
            if (userId.length() > 0 && seatIndex > 0) HudState.get().updateSeat(context, userId, seatIndex, nickname);
            JSONArray names = object.names();
            if (names == null) return;
            for (int i = 0; i < names.length(); i++) {
                Object child = object.opt(names.optString(i));
                if (child instanceof JSONObject || child instanceof JSONArray) extractSeats(child);
            }
        } else if (value instanceof JSONArray) {
            JSONArray array = (JSONArray) value;
            for (int i = 0; i < array.length(); i++) {
                Object child = array.opt(i);
                if (child instanceof JSONObject || child instanceof JSONArray) extractSeats(child);
            }
        }
    }

    private void syncSeatsFromJson(Object value) {
        ArrayList<HudState.Seat> collected = new ArrayList<HudState.Seat>();
        collectSeats(value, collected);
        if (collected.isEmpty()) {
            extractSeats(value);
            return;
        }
        HudState.get().replaceSeats(context, collected);
    }

    private void collectSeats(Object value, ArrayList<HudState.Seat> seats) {
        if (value instanceof JSONObject) {
            JSONObject object = (JSONObject) value;
            String userId = firstString(object, "userId", "uid", "seatUserId", "playerId");
            int seatIndex = firstInt(object, "seatIndex", "seat_id", "seatId", "seat");
            String nickname = firstString(object, "nickname", "nickName", "name", "userName");
            if (userId.length() > 0 && seatIndex > 0) {
                HudState.Seat seat = new HudState.Seat();
                seat.userId = userId;
                seat.seatIndex = seatIndex;
                seat.nickname = nickname;
                seats.add(seat);
            }
            JSONArray names = object.names();
            if (names == null) return;
            for (int i = 0; i < names.length(); i++) {
                Object child = object.opt(names.optString(i));
                if (child instanceof JSONObject || child instanceof JSONArray) collectSeats(child, seats);
            }
        } else if (value instanceof JSONArray) {
            JSONArray array = (JSONArray) value;
            for (int i = 0; i < array.length(); i++) {
                Object child = array.opt(i);
                if (child instanceof JSONObject || child instanceof JSONArray) collectSeats(child, seats);
            }
        }
    }

    private void asyncRegisterDevice(final String devId, final String userId) {
        executeTask("设备注册", new Runnable() {
            @Override
            public void run() {
                try {
                    registerDevice(HudState.get(), devId, userId, "注册设备");
                } catch (Exception e) {
                    HudState.get().log(context, "设备注册失败: " + e.getMessage());
                }
            }
        });
    }

    private String registerDevice(HudState state, String devId, String userId, String remark) throws Exception {
        if (devId == null || devId.length() == 0) return "";
        JSONObject registerBody = new JSONObject();
        registerBody.put("deviceId", devId);
        registerBody.put("userId", userId == null ? "" : userId);
        registerBody.put("lang", state.account.lang);
        registerBody.put("deviceType", state.account.deviceType);
        registerBody.put("idfa", state.account.idfa);
        registerBody.put("platform", state.account.platform);
        registerBody.put("channel", state.account.channel);
        registerBody.put("remark", remark);
        Map<String, String> headers = new HashMap<String, String>();
        headers.put("x-app", "wepoker");
        String text = HttpUtils.postJson(backendBase() + "/prod-api/wepoker/client/register", registerBody.toString(), headers);
        String registerToken = new JSONObject(text).optString("data", "");
        if (registerToken.length() > 0) {
            state.account.userToken = registerToken;
            state.save(context);
        }
        state.log(context, "设备注册完成，响应内容未记录");
        return registerToken;
    }

    private void asyncForwardRoomData(final String rawRoomData, final DecodedRoomData decoded) {
        executeTask("roomData 转发", new Runnable() {
            @Override
            public void run() {
                HudState state = HudState.get();
                if (state.account.userToken.length() == 0) {
                    try {
                        String token = registerDevice(state, effectiveDeviceId(state), state.account.userId, "roomData自动注册");
                        if (token.length() == 0) {
                            state.log(context, "roomData 未转发: userToken 为空，设备注册未返回 token");
                            return;
                        }
                    } catch (Exception e) {
                        state.log(context, "roomData 未转发: userToken 为空且自动注册失败: " + e.getMessage() + " backend=" + backendBase());
                        return;
                    }
                }
                String response;
                try {
                    JSONObject forwardBody = new JSONObject(rawRoomData);
                    String forwardDeviceId = effectiveDeviceId(state);
                    forwardBody.put("deviceId", forwardDeviceId);
                    forwardBody.put("token", state.account.userToken);
                    if (state.currentRoomId.length() > 0) forwardBody.put("currentRoomId", state.currentRoomId);
                    if (decoded != null) {
                        forwardBody.put("decodedText", decoded.text == null ? "" : decoded.text);
                        forwardBody.put("extractedActions", decoded.actions);
                        if (decoded.json != null) forwardBody.put("decodedData", decoded.json);
                    }
                    String reqText = forwardBody.toString();
                    String timestamp = String.valueOf(System.currentTimeMillis() / 1000L * 1000L);
                    Map<String, String> forwardHeaders = new HashMap<String, String>();
                    forwardHeaders.put("Authorization", state.account.userToken);
                    forwardHeaders.put("x-timestamp", timestamp);
                    forwardHeaders.put("x-app", "wepoker");
                    forwardHeaders.put("x-signature", CryptoUtils.wpkSignature(forwardDeviceId, timestamp));
                    response = HttpUtils.postJson(backendBase() + "/prod-api/wepoker/games/data", reqText, forwardHeaders);
                    state.log(context, "roomData 转发完成，响应内容未记录");
                } catch (Exception e) {
                    state.log(context, "roomData 转发失败: " + e.getMessage());
                    return;
                }
                try {
                    JSONObject responseJson = new JSONObject(response);
                    extractSeats(responseJson);
                    state.save(context);
                    asyncFetchStats();
                    HudService.requestOverlayRefresh();
                } catch (Exception ignored) {}
            }
        });
    }

    private void asyncRefreshWePokerRoom(final String reason) {
        HudState.get().log(context, "目标应用线上房间刷新已禁用: " + reason);
    }

    private void asyncFetchStats() {
        long now = System.currentTimeMillis();
        synchronized (this) {
            if (statsFetchRunning || now - lastStatsFetchStartedMillis < STATS_FETCH_MIN_INTERVAL_MS) return;
            statsFetchRunning = true;
            lastStatsFetchStartedMillis = now;
        }
        boolean accepted = executeTask("批量统计", new Runnable() {
            @Override
            public void run() {
                try {
                    HudState state = HudState.get();
                    if (state.account.userToken.length() == 0 || state.seats.isEmpty()) return;
                    StringJoiner ids = new StringJoiner(",");
                    String sourceRoomId;
                    synchronized (state) {
                        sourceRoomId = state.currentRoomId;
                        for (HudState.Seat seat : state.seats.values()) {
                            if (seat.userId.length() > 0 && seat.seatIndex > 0) ids.add(seat.userId);
                        }
                    }
                    String userIds = ids.toString();
                    if (userIds.length() == 0) return;
                    String timestamp = String.valueOf(System.currentTimeMillis() / 1000L * 1000L);
                    Map<String, String> statsHeaders = new HashMap<String, String>();
                    statsHeaders.put("Authorization", state.account.userToken);
                    statsHeaders.put("x-timestamp", timestamp);
                    statsHeaders.put("x-app", "wepoker");
                    statsHeaders.put("x-signature", CryptoUtils.wpkSignature(effectiveDeviceId(state), timestamp));
                    String text = HttpUtils.get(backendBase() + "/prod-api/wepoker/games/stats/batch?seatUserIds=" + userIds, statsHeaders);
                    JSONArray data = new JSONObject(text).optJSONArray("data");
                    if (data == null) return;
                    synchronized (state) {
                        if (!sourceRoomId.equals(state.currentRoomId)) {
                            state.log(context, "丢弃过期统计回包");
                            return;
                        }
                    }
                    for (int i = 0; i < data.length(); i++) {
                        JSONObject item = data.optJSONObject(i);
                        if (item == null) continue;
                        String userId = firstString(item, "userId", "seatUserId", "uid");
                        String nickname = firstString(item, "nickName", "nickname", "name");
                        state.updateSeatStats(context, userId, nickname, summarizeStats(item), item.toString());
                    }
                    state.log(context, "批量统计更新: " + data.length() + "人");
                    HudService.requestOverlayRefresh();
                } catch (Exception e) {
                    HudState.get().log(context, "批量统计失败: " + e.getMessage());
                } finally {
                    synchronized (WpkHttpServer.this) {
                        statsFetchRunning = false;
                    }
                }
            }
        });
        if (!accepted) {
            synchronized (this) {
                statsFetchRunning = false;
            }
        }
    }

    private static String summarizeStats(JSONObject item) {
        StringBuilder sb = new StringBuilder();
        JSONArray rateList = item.optJSONArray("rateList");
        if (rateList == null) rateList = item.optJSONArray("aggList");
        String hands = "", vpip = "", pfr = "", threeBet = "", foldToThreeBet = "", cbet = "", wtsd = "", af = "";
        if (rateList != null) {
            for (int i = 0; i < rateList.length(); i++) {
                JSONObject row = rateList.optJSONObject(i);
                if (row == null) continue;
                String name = row.optString("name", "");
                String value = row.optString("value", "");
                if (name.contains("手数")) hands = value;
                else if (name.contains("入池")) vpip = value;
                else if (name.contains("翻前加注") || "PFR".equalsIgnoreCase(name)) pfr = value;
                else if ((name.contains("弃给3B") || name.contains("F23B")) && foldToThreeBet.length() == 0) foldToThreeBet = value;
                else if (name.contains("3B")) threeBet = value;
                else if (name.contains("持续下注") || "CB".equalsIgnoreCase(name)) cbet = value;
                else if (name.contains("摊牌") || "WTSD".equalsIgnoreCase(name)) wtsd = value;
                else if (name.contains("激进比") || "AF".equalsIgnoreCase(name)) af = value;
            }
        }

        JSONObject hudProfile = item.optJSONObject("hudProfile");
        JSONObject styleMetrics = item.optJSONObject("styleMetrics");
        String style = hudProfile != null ? firstString(hudProfile, "playerType", "styleLabel", "style") : "";
        if (style.length() == 0 && styleMetrics != null) style = firstString(styleMetrics, "playerType", "styleLabel", "style");
        if (style.length() == 0) style = firstString(item, "playerType", "styleLabel", "style");

        if (hands.length() == 0) hands = item.optString("hands", item.optString("handCount", ""));
        if (vpip.length() == 0) vpip = item.optString("vpip", "");
        if (pfr.length() == 0) pfr = item.optString("pfr", "");
        if (threeBet.length() == 0) threeBet = item.optString("threeBet", item.optString("threeBetRate", ""));

        if (hudProfile != null) {
            if (foldToThreeBet.length() == 0) foldToThreeBet = hudProfile.optString("foldTo3Bet", "");
            if (cbet.length() == 0) cbet = hudProfile.optString("cbRate", "");
            if (wtsd.length() == 0) wtsd = hudProfile.optString("wtsd", "");
            if (af.length() == 0) af = hudProfile.optString("af", "");
        }
        if (styleMetrics != null) {
            if (foldToThreeBet.length() == 0 && styleMetrics.optInt("foldTo3BetOpportunities", 0) > 0) foldToThreeBet = percentString(styleMetrics.optString("foldTo3Bet", ""));
            if (cbet.length() == 0) cbet = percentString(styleMetrics.optString("cbRate", ""));
            if (wtsd.length() == 0) wtsd = percentString(styleMetrics.optString("wtsd", styleMetrics.optString("showdownRate", "")));
            if (af.length() == 0) af = styleMetrics.optString("af", "");
        }

        appendStat(sb, "TY", style);
        appendStat(sb, "H", hands);
        appendStat(sb, "V", vpip);
        appendStat(sb, "P", pfr);
        appendStat(sb, "3B", threeBet);
        appendStat(sb, "F3B", foldToThreeBet);
        appendStat(sb, "CB", cbet);
        appendStat(sb, "WT", wtsd);
        appendStat(sb, "AF", af);
        return sb.toString();
    }

    private static String percentString(String value) {
        if (value == null || value.length() == 0 || "null".equals(value)) return "";
        return value.endsWith("%") ? value : value + "%";
    }

    private static void appendStat(StringBuilder sb, String label, String value) {
        if (value == null || value.length() == 0 || "null".equals(value)) return;
        if (sb.length() > 0) sb.append(" ");
        sb.append(label).append(":").append(value);
    }

    private static String readHeaders(BufferedInputStream in) throws Exception {
        ByteArrayOutputStream headerBytes = new ByteArrayOutputStream();
        int state = 0;
        while (true) {
            int value = in.read();
            if (value == -1) break;
            headerBytes.write(value);
            if (state == 0 && value == '\r') state = 1;
            else if (state == 1 && value == '\n') state = 2;
            else if (state == 2 && value == '\r') state = 3;
            else if (state == 3 && value == '\n') break;
            else state = 0;
        }
        return headerBytes.toString("UTF-8");
    }

    private static byte[] readBody(BufferedInputStream in, int length) throws Exception {
        byte[] body = new byte[length];
        int offset = 0;
        while (offset < length) {
            int read = in.read(body, offset, length - offset);
            if (read < 0) break;
            offset += read;
        }
        return body;
    }

    private static Map<String, String> parseHeaders(String[] lines) {
        Map<String, String> headers = new LinkedHashMap<String, String>();
        if (lines == null) return headers;
        for (int i = 1; i < lines.length; i++) {
            int split = lines[i].indexOf(':');
            if (split > 0) {
                String key = lines[i].substring(0, split).trim().toLowerCase(Locale.US);
                headers.put(key, lines[i].substring(split + 1).trim());
            }
        }
        return headers;
    }

    private static boolean isAuthorized(Map<String, String> headers, Map<String, String> query) {
        String expected = HudState.get().localHttpToken;
        if (expected == null || expected.length() == 0) return false;
        String received = "";
        if (headers != null) {
            received = firstNonEmpty(headers.get("x-wehud-token"), headers.get("x-aihub-token"));
            if ((received == null || received.length() == 0) && headers.containsKey("authorization")) {
                String auth = headers.get("authorization");
                if (auth != null && auth.toLowerCase(Locale.US).startsWith("bearer ")) received = auth.substring(7).trim();
            }
        }
        if ((received == null || received.length() == 0) && query != null) {
            received = firstNonEmpty(query.get("wehudToken"), query.get("aihubToken"), query.get("hudToken"));
        }
        return expected.equals(received);
    }

    private static void write(OutputStream out, Response response) throws Exception {
        byte[] body = response.body.getBytes("UTF-8");
        StringBuilder sb = new StringBuilder();
        sb.append("HTTP/1.1 ").append(response.status).append(" OK\r\n");
        sb.append("Content-Type: application/json; charset=utf-8\r\n");
        sb.append("Content-Length: ").append(body.length).append("\r\n");
        sb.append("Connection: close\r\n");
        sb.append("\r\n");
        out.write(sb.toString().getBytes("UTF-8"));
        out.write(body);
        out.flush();
    }

    private static Response ok() {
        return json(200, "{\"code\":0,\"msg\":\"ok\"}");
    }

    private static Response json(int status, String body) {
        return new Response(status, body);
    }

    private static Map<String, String> parseQuery(String query) throws Exception {
        Map<String, String> result = new LinkedHashMap<String, String>();
        if (query == null || query.length() == 0) return result;
        String[] parts = query.split("&");
        for (String part : parts) {
            int split = part.indexOf('=');
            if (split >= 0) result.put(decode(part.substring(0, split)), decode(part.substring(split + 1)));
            else result.put(decode(part), "");
        }
        return result;
    }

    private static String stripPathValue(String path, String prefix) throws Exception {
        String value = path.substring(prefix.length());
        while (value.endsWith("/") && value.length() > 0) value = value.substring(0, value.length() - 1);
        return decode(value);
    }

    private static String decode(String value) throws Exception {
        return URLDecoder.decode(value, "UTF-8");
    }

    private static String value(Map<String, String> q, String key, String fallback) {
        String v = q.get(key);
        return v == null || v.length() == 0 ? fallback : v;
    }

    private static String firstNonEmpty(String... values) {
        for (String value : values) {
            if (value != null && value.length() > 0 && !"null".equals(value)) return value;
        }
        return "";
    }

    private static String firstString(JSONObject json, String... keys) {
        for (String key : keys) {
            String value = json.optString(key, "");
            if (value.length() > 0 && !"null".equals(value)) return value;
        }
        return "";
    }

    private static int firstInt(JSONObject json, String... keys) {
        for (String key : keys) {
            int value = json.optInt(key, 0);
            if (value > 0) return value;
        }
        return 0;
    }

    private static String firstStringDeep(Object value, String... keys) {
        if (value instanceof JSONObject) {
            JSONObject object = (JSONObject) value;
            String direct = firstString(object, keys);
            if (direct.length() > 0) return direct;
            JSONArray names = object.names();
            if (names == null) return "";
            for (int i = 0; i < names.length(); i++) {
                Object child = object.opt(names.optString(i));
                if (child instanceof JSONObject || child instanceof JSONArray) {
                    String found = firstStringDeep(child, keys);
                    if (found.length() > 0) return found;
                }
            }
            return "";
        }
        if (value instanceof JSONArray) {
            JSONArray array = (JSONArray) value;
            for (int i = 0; i < array.length(); i++) {
                String found = firstStringDeep(array.opt(i), keys);
                if (found.length() > 0) return found;
            }
            return "";
        }
        return "";
    }

    private static int firstIntDeep(Object value, String... keys) {
        if (value instanceof JSONObject) {
            JSONObject object = (JSONObject) value;
            int direct = firstInt(object, keys);
            if (direct > 0) return direct;
            JSONArray names = object.names();
            if (names == null) return 0;
            for (int i = 0; i < names.length(); i++) {
                Object child = object.opt(names.optString(i));
                if (child instanceof JSONObject || child instanceof JSONArray) {
                    int found = firstIntDeep(child, keys);
                    if (found > 0) return found;
                }
            }
            return 0;
        }
        if (value instanceof JSONArray) {
            JSONArray array = (JSONArray) value;
            for (int i = 0; i < array.length(); i++) {
                int found = firstIntDeep(array.opt(i), keys);
                if (found > 0) return found;
            }
            return 0;
        }
        return 0;
    }

    private static String escape(String value) {
        if (value == null) return "";
        return value.replace("\\", "\\\\").replace("\"", "\\\"");
    }

    private static String compact(String value) {
        if (value == null) return "";
        value = value.replace('\n', ' ').replace('\r', ' ');
        return value.length() > 260 ? value.substring(0, 260) + "..." : value;
    }

    public static String backendBase() {
        String configured = HudState.get().backendBaseUrl;
        if (configured == null || configured.trim().length() == 0) configured = "https://backend.example";
        String out = configured.trim();
        while (out.endsWith("/")) out = out.substring(0, out.length() - 1);
        return out;
    }

    public static String effectiveDeviceId(HudState state) {
        if (state.loginAccount != null && state.loginAccount.length() > 0) return CryptoUtils.md5(state.loginAccount);
        return state.account.devId == null ? "" : state.account.devId;
    }

    private static final class Response {
        final int status;
        final String body;

        Response(int status, String body) {
            this.status = status;
            this.body = body;
        }
    }

    private static final class NamedThreadFactory implements ThreadFactory {
        private final String name;
        private final AtomicInteger index = new AtomicInteger(1);

        NamedThreadFactory(String name) {
            this.name = name;
        }

        @Override
        public Thread newThread(Runnable runnable) {
            return new Thread(runnable, name + "-" + index.getAndIncrement());
        }
    }

    private static final class DecodedRoomData {
        JSONObject json;
        String text = "";
        JSONArray actions = new JSONArray();

        String archiveText() {
            if (json != null) return json.toString();
            try {
                JSONObject out = new JSONObject();
                out.put("decodedText", text == null ? "" : text);
                out.put("extractedActions", actions);
                return out.toString();
            } catch (Exception ignored) {
                return text == null ? "" : text;
            }
        }
    }
}
