package com.wp.hook.state;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Log;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public final class HudState {
    private static final HudState INSTANCE = new HudState();

    private static final String PREFS = "aihub_state";
    private static final String LEGACY_PREFS = "wpkhud_state";
    private static final String KEY_STATE = "state_json";
    private static final int MAX_LOGS = 120;
    private static final int MAX_STAT_CACHE = 400;
    private static final String DEFAULT_BACKEND_BASE_URL = "https://backend.example";
    private static final String LEGACY_EMULATOR_BACKEND_BASE_URL = "http://10.0.2.2:18080";

    public final Account account = new Account();
    public final LinkedHashMap<String, Seat> seats = new LinkedHashMap<>();
    public final LinkedHashMap<String, CachedStat> statCache = new LinkedHashMap<>();
    public String currentRoomId = "";
    public int playerCount = 9;
    public long lastHeartbeatMillis = 0L;
    public String lastRoomData = "";
    public String lastDecodedRoomData = "";
    public boolean overlayHidden = false;
    public String loginAccount = "";
    public String loginToken = "";
    public boolean vipActive = false;
    public String vipUntil = "";
    public String expireDate = "";
    public String memberPhone = "";
    public String memberNickname = "";
    public int remainingDays = 0;
    public boolean memberWarning = false;
    public String memberStatus = "";
    public String captchaUuid = "";
    public String captchaImage = "";
    public String lastBackendResponse = "";
    public String backendBaseUrl = DEFAULT_BACKEND_BASE_URL;
    public String localHttpToken = "";
    public long lastVipCheckMillis = 0L;
    public int vipCheckFailureCount = 0;
    public boolean disclaimerAccepted = false;

    private final ArrayList<String> logs = new ArrayList<>();

    private HudState() {
    }

    public static HudState get() {
        return INSTANCE;
    }

    public synchronized void load(Context context) {
        SharedPreferences prefs = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
        String raw = prefs.getString(KEY_STATE, "");
        if (raw == null || raw.length() == 0) {
            raw = context.getSharedPreferences(LEGACY_PREFS, Context.MODE_PRIVATE).getString(KEY_STATE, "");
        }
        if (raw == null || raw.length() == 0) {
            return;
        }
        try {
            JSONObject object = new JSONObject(raw);
            account.fromJson(object.optJSONObject("account"));
            currentRoomId = object.optString("currentRoomId", "");
            playerCount = Math.max(1, object.optInt("playerCount", 9));
            lastHeartbeatMillis = object.optLong("lastHeartbeatMillis", 0L);
            lastRoomData = "";
            lastDecodedRoomData = "";
            overlayHidden = object.optBoolean("overlayHidden", false);
            loginAccount = object.optString("loginAccount", "");
            loginToken = object.optString("loginToken", "");
            vipActive = object.optBoolean("vipActive", false);
            vipUntil = object.optString("vipUntil", "");
            expireDate = object.optString("expireDate", "");
            memberPhone = object.optString("memberPhone", "");
            memberNickname = object.optString("memberNickname", "");
            remainingDays = object.optInt("remainingDays", 0);
            memberWarning = object.optBoolean("memberWarning", false);
            memberStatus = object.optString("memberStatus", "");
            captchaUuid = object.optString("captchaUuid", "");
            captchaImage = object.optString("captchaImage", "");
            lastBackendResponse = object.optString("lastBackendResponse", "");
            backendBaseUrl = normalizeBackendBaseUrl(object.optString("backendBaseUrl", DEFAULT_BACKEND_BASE_URL));
            localHttpToken = object.optString("localHttpToken", "");
            lastVipCheckMillis = object.optLong("lastVipCheckMillis", 0L);
            vipCheckFailureCount = object.optInt("vipCheckFailureCount", 0);
            disclaimerAccepted = object.optBoolean("disclaimerAccepted", false);
            seats.clear();
            JSONArray seatArray = object.optJSONArray("seats");
            if (seatArray != null) {
                for (int i = 0; i < seatArray.length(); i++) {
                    Seat seat = Seat.fromJson(seatArray.optJSONObject(i));
                    if (seat != null) {
                        seats.put(seat.userId, seat);
                    }
                }
            }
            statCache.clear();
            JSONArray statArray = object.optJSONArray("statCache");
            if (statArray != null) {
                for (int i = 0; i < statArray.length(); i++) {
                    CachedStat cached = CachedStat.fromJson(statArray.optJSONObject(i));
                    if (cached != null) {
                        statCache.put(cached.userId, cached);
                    }
                }
            }
            logs.clear();
            JSONArray logArray = object.optJSONArray("logs");
            if (logArray != null) {
                for (int i = 0; i < logArray.length(); i++) {
                    logs.add(logArray.optString(i));
                }
            }
        } catch (JSONException ignored) {
        }
    }

    public synchronized void save(Context context) {
        SharedPreferences prefs = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
        try {
            prefs.edit().putString(KEY_STATE, toJson().toString()).apply();
        } catch (JSONException ignored) {
        }
    }

    public synchronized JSONObject toJson() throws JSONException {
        JSONObject object = new JSONObject();
        object.put("account", account.toJson());
        object.put("currentRoomId", currentRoomId);
        object.put("playerCount", playerCount);
        object.put("lastHeartbeatMillis", lastHeartbeatMillis);
        // Room payloads are not persisted; always written as empty.
        object.put("lastRoomData", "");
        object.put("lastDecodedRoomData", "");
        object.put("overlayHidden", overlayHidden);
        object.put("loginAccount", loginAccount);
        object.put("loginToken", loginToken);
        object.put("vipActive", vipActive);
        object.put("vipUntil", vipUntil);
        object.put("expireDate", expireDate);
        object.put("memberPhone", memberPhone);
        object.put("memberNickname", memberNickname);
        object.put("remainingDays", remainingDays);
        object.put("memberWarning", memberWarning);
        object.put("memberStatus", memberStatus);
        object.put("captchaUuid", captchaUuid);
        object.put("captchaImage", captchaImage);
        object.put("lastBackendResponse", lastBackendResponse);
        object.put("backendBaseUrl", backendBaseUrl);
        object.put("localHttpToken", localHttpToken);
        object.put("lastVipCheckMillis", lastVipCheckMillis);
        object.put("vipCheckFailureCount", vipCheckFailureCount);
        object.put("disclaimerAccepted", disclaimerAccepted);
        JSONArray seatArray = new JSONArray();
        for (Seat seat : seats.values()) {
            seatArray.put(seat.toJson());
        }
        object.put("seats", seatArray);
        JSONArray statArray = new JSONArray();
        for (CachedStat cached : statCache.values()) {
            statArray.put(cached.toJson());
        }
        object.put("statCache", statArray);
        JSONArray logArray = new JSONArray();
        for (String item : logs) {
            logArray.put(item);
        }
        object.put("logs", logArray);
        return object;
    }

    public synchronized void log(Context context, String message) {
        Log.i("WeHUD", message == null ? "" : message);
        String time = new SimpleDateFormat("HH:mm:ss", Locale.US).format(new Date());
        logs.add(0, time + "  " + message);
        while (logs.size() > MAX_LOGS) {
            logs.remove(logs.size() - 1);
        }
        save(context);
    }

    public synchronized List<String> logsSnapshot() {
        return new ArrayList<>(logs);
    }

    public synchronized String ensureLocalHttpToken(Context context) {
        if (localHttpToken == null || localHttpToken.length() < 24) {
            localHttpToken = CryptoSeed.nextToken();
            save(context);
        }
        return localHttpToken;
    }

    public synchronized void applyMembershipJson(JSONObject root, long checkedAt) {
        JSONObject data = root == null ? null : root.optJSONObject("data");
        JSONObject source = data != null ? data : root;
        if (source == null) {
            return;
        }
        vipActive = source.optBoolean("vipActive", vipActive);
        vipUntil = source.optString("vipUntil", vipUntil);
        expireDate = source.optString("expireDate", vipUntil.length() >= 10 ? vipUntil.substring(0, 10) : expireDate);
        memberPhone = source.optString("phone", memberPhone);
        memberNickname = source.optString("nickname", source.optString("nickName", memberNickname));
        remainingDays = source.optInt("remainingDays", remainingDays);
        memberWarning = source.optBoolean("warning", vipActive && remainingDays <= 7);
        memberStatus = source.optString("memberStatus", vipActive ? "active" : "expired");
        if (!isVipUsableNow()) {
            vipActive = false;
            remainingDays = 0;
            memberWarning = false;
            memberStatus = "expired";
        }
        if (checkedAt > 0L) {
            lastVipCheckMillis = checkedAt;
        }
        vipCheckFailureCount = 0;
    }

    public synchronized void markVipCheckFailed(Context context) {
        vipCheckFailureCount++;
        save(context);
    }

    public synchronized void deactivateMembership(Context context) {
        vipActive = false;
        remainingDays = 0;
        memberWarning = false;
        memberStatus = "expired";
        save(context);
    }

    public synchronized boolean isVipUsableNow() {
        if (!vipActive || "expired".equalsIgnoreCase(memberStatus)) {
            return false;
        }
        long until = parseVipUntilMillis(vipUntil);
        return until <= 0L || until > System.currentTimeMillis();
    }

    public static long parseVipUntilMillis(String value) {
        if (value == null) {
            return 0L;
        }
        String item = value.trim();
        if (item.length() == 0 || "null".equals(item)) {
            return 0L;
        }
        String[] patterns = new String[] {
            "yyyy-MM-dd HH:mm:ss",
            "yyyy-MM-dd'T'HH:mm:ss",
            "yyyy-MM-dd"
        };
        for (String pattern : patterns) {
            try {
                SimpleDateFormat fmt = new SimpleDateFormat(pattern, Locale.US);
                fmt.setLenient(false);
                Date date = fmt.parse(item);
                if (date != null) {
                    return "yyyy-MM-dd".equals(pattern) ? date.getTime() + 24L * 60L * 60L * 1000L - 1L : date.getTime();
                }
            } catch (Exception ignored) {
            }
        }
        return 0L;
    }

    public static String normalizeBackendBaseUrl(String value) {
        if (value == null || value.trim().length() == 0) {
            return DEFAULT_BACKEND_BASE_URL;
        }
        String normalized = value.trim();
        while (normalized.endsWith("/") && normalized.length() > 1) {
            normalized = normalized.substring(0, normalized.length() - 1);
        }
        if (isLocalOrInsecureBackend(normalized)) {
            return DEFAULT_BACKEND_BASE_URL;
        }
        return normalized;
    }

    private static boolean isLocalOrInsecureBackend(String value) {
        String lower = value.toLowerCase(Locale.US);
        if (LEGACY_EMULATOR_BACKEND_BASE_URL.equals(value)) {
            return true;
        }
        if (lower.startsWith("http://")) {
            return true;
        }
        return lower.contains("://127.")
            || lower.contains("://localhost")
            || lower.contains("://0.0.0.0")
            || lower.contains("://10.")
            || lower.contains("://192.168.")
            || lower.matches(".*://172\\.(1[6-9]|2[0-9]|3[0-1])\\..*");
    }

    public synchronized void updateSeat(Context context, String userId, int seatIndex, String nickName) {
        if (userId == null || userId.length() == 0 || seatIndex <= 0) {
            return;
        }
        removeSeatIndexConflicts(seatIndex, userId);
        Seat previous = seats.get(userId);
        Seat seat = previous == null ? new Seat() : previous;
        seat.userId = userId;
        seat.seatIndex = seatIndex;
        if (nickName != null && nickName.length() > 0) {
            seat.nickname = nickName;
        }
        applyCachedStat(seat);
        seats.put(userId, seat);
        save(context);
    }

    public synchronized void replaceSeats(Context context, List<Seat> incoming) {
        if (incoming == null || incoming.isEmpty()) {
            return;
        }
        LinkedHashMap<String, Seat> reordered = new LinkedHashMap<>();
        for (Seat source : incoming) {
            if (source == null || source.userId.length() == 0 || source.seatIndex <= 0) {
                continue;
            }
            Seat previous = seats.get(source.userId);
            Seat target = previous != null ? previous : new Seat();
            if (previous == null) {
                target.userId = source.userId;
                applyCachedStat(target);
            }
            target.seatIndex = source.seatIndex;
            if (source.nickname.length() > 0) {
                target.nickname = source.nickname;
            }
            reordered.put(target.userId, target);
        }
        if (reordered.isEmpty()) {
            return;
        }
        seats.clear();
        seats.putAll(reordered);
        playerCount = Math.max(1, Math.min(9, reordered.size()));
        save(context);
    }

    public synchronized void updateSeatStats(Context context, String userId, String nickname, String summary, String raw) {
        if (userId == null || userId.length() == 0) {
            return;
        }
        Seat seat = seats.get(userId);
        if (seat == null) {
            rememberStat(userId, nickname, summary, raw, System.currentTimeMillis());
            save(context);
            return;
        }
        if (nickname != null && nickname.length() > 0) {
            seat.nickname = nickname;
        }
        if (summary != null && summary.length() > 0) {
            seat.statSummary = summary;
        }
        if (raw != null && raw.length() > 0) {
            seat.statRaw = raw;
        }
        seat.statUpdatedAt = System.currentTimeMillis();
        seat.statFromCache = false;
        rememberStat(userId, seat.nickname, seat.statSummary, seat.statRaw, seat.statUpdatedAt);
        save(context);
    }

    public synchronized void updateLiveAction(Context context, String userId, int seatIndex, String nickname, String action, int amount) {
        if (userId == null || userId.length() == 0 || seatIndex <= 0) {
            return;
        }
        removeSeatIndexConflicts(seatIndex, userId);
        Seat seat = seats.get(userId);
        if (seat == null) {
            seat = new Seat();
            seat.userId = userId;
            seats.put(userId, seat);
            applyCachedStat(seat);
        }
        seat.seatIndex = seatIndex;
        if (nickname != null && nickname.length() > 0) {
            seat.nickname = nickname;
        }
        String advice = liveAdvice(action, amount);
        if (advice.length() > 0) {
            seat.liveAdvice = advice;
            seat.liveAction = action == null ? "" : action;
            seat.liveAmount = amount;
            seat.liveUpdatedAt = System.currentTimeMillis();
        }
        save(context);
    }

    private void removeSeatIndexConflicts(int seatIndex, String keepUserId) {
        Iterator<Map.Entry<String, Seat>> iterator = seats.entrySet().iterator();
        while (iterator.hasNext()) {
            Map.Entry<String, Seat> item = iterator.next();
            Seat seat = item.getValue();
            if (seat != null && seat.seatIndex == seatIndex && !item.getKey().equals(keepUserId)) {
                iterator.remove();
            }
        }
    }

    public synchronized Seat findSeatByUserId(String userId) {
        if (userId == null) {
            return null;
        }
        Seat seat = seats.get(userId);
        return seat == null ? null : seat.copy();
    }

    public synchronized void clearRoom(Context context) {
        currentRoomId = "";
        seats.clear();
        lastHeartbeatMillis = 0L;
        save(context);
    }

    public synchronized String summary() {
        StringBuilder builder = new StringBuilder();
        builder.append("服务端口: 8990\n");
        builder.append("当前房间: ").append(currentRoomId.length() == 0 ? "-" : currentRoomId).append("\n");
        builder.append("玩家数: ").append(playerCount).append("\n");
        builder.append("设备ID: ").append(account.devId.length() == 0 ? "-" : account.devId).append("\n");
        builder.append("userId: ").append(account.userId.length() == 0 ? "-" : account.userId).append("\n");
        builder.append("本地接口Token: ").append(localHttpToken.length() == 0 ? "-" : localHttpToken).append("\n");
        builder.append("登录账号: ").append(loginAccount.length() == 0 ? "-" : loginAccount).append("\n");
        builder.append("昵称: ").append(memberNickname.length() == 0 ? "-" : memberNickname).append("\n");
        builder.append("loginToken: ").append(loginToken.length() == 0 ? "-" : mask(loginToken)).append("\n");
        builder.append("会员状态: ").append(vipActive ? "有效" : "未开通/已过期").append("\n");
        builder.append("剩余天数: ").append(remainingDays).append(" 天\n");
        builder.append("会员到期: ").append(vipUntil.length() == 0 ? "-" : vipUntil).append("\n");
        builder.append("后端地址: ").append(backendBaseUrl.length() == 0 ? "-" : backendBaseUrl).append("\n");
        builder.append("座位: ").append(seats.size()).append("\n");
        for (Map.Entry<String, Seat> entry : seats.entrySet()) {
            Seat seat = entry.getValue();
            builder.append("  #").append(seat.seatIndex).append(" ");
            builder.append(seat.nickname.length() == 0 ? seat.userId : seat.nickname + " / " + seat.userId);
            if (seat.liveAdvice.length() > 0) {
                builder.append(" ").append(seat.liveAdvice);
            }
            builder.append("\n");
        }
        return builder.toString();
    }

    private void applyCachedStat(Seat seat) {
        if (seat == null || seat.userId.length() == 0 || seat.statRaw.length() > 0) {
            return;
        }
        CachedStat cached = statCache.get(seat.userId);
        if (cached == null) {
            return;
        }
        if (seat.nickname.length() == 0 && cached.nickname.length() > 0) {
            seat.nickname = cached.nickname;
        }
        seat.statSummary = cached.statSummary;
        seat.statRaw = cached.statRaw;
        seat.statUpdatedAt = cached.updatedAt;
        seat.statFromCache = true;
    }

    private void rememberStat(String userId, String nickname, String summary, String raw, long updatedAt) {
        if (userId == null || userId.length() == 0 || raw == null || raw.length() == 0) {
            return;
        }
        CachedStat cached = new CachedStat();
        cached.userId = userId;
        cached.nickname = nickname == null ? "" : nickname;
        cached.statSummary = summary == null ? "" : summary;
        cached.statRaw = raw;
        cached.updatedAt = updatedAt;
        statCache.remove(userId);
        statCache.put(userId, cached);
        while (statCache.size() > MAX_STAT_CACHE) {
            Iterator<String> iterator = statCache.keySet().iterator();
            if (!iterator.hasNext()) {
                break;
            }
            String oldest = iterator.next();
            statCache.remove(oldest);
        }
    }

    private static String liveAdvice(String action, int amount) {
        if (action == null || action.length() == 0) {
            return "";
        }
        if ("ALL_IN".equals(action) || "allin".equalsIgnoreCase(action)) {
            return "本手: ALLIN";
        }
        if ("加注".equals(action) || "raise".equalsIgnoreCase(action)) {
            return amount >= 1000 ? "本手: 大额加注" : "本手: 刚加注";
        }
        if ("下注".equals(action) || "bet".equalsIgnoreCase(action)) {
            return amount >= 1000 ? "本手: 大额下注" : "本手: 刚下注";
        }
        if ("跟注".equals(action) || "call".equalsIgnoreCase(action)) {
            return amount >= 1000 ? "本手: 大额跟注" : "本手: 刚跟注";
        }
        if ("弃牌".equals(action) || "fold".equalsIgnoreCase(action)) {
            return "本手: 已弃牌";
        }
        if ("让牌".equals(action) || "check".equalsIgnoreCase(action)) {
            return "本手: 刚让牌";
        }
        if ("开牌".equals(action) || "show".equalsIgnoreCase(action)) {
            return "本手: 摊牌";
        }
        if ("小盲".equals(action) || "大盲".equals(action) || "前注".equals(action)) {
            return "";
        }
        return "本手: " + action;
    }

    private static String mask(String value) {
        if (value.length() <= 10) {
            return "***";
        }
        return value.substring(0, 5) + "..." + value.substring(value.length() - 5);
    }

    public static final class Account {
        public String devId = "";
        public String userId = "";
        public String sessionToken = "";
        public String lang = "";
        public String deviceType = "";
        public String idfa = "";
        public String platform = "";
        public String channel = "";
        public String userToken = "";

        JSONObject toJson() throws JSONException {
            JSONObject object = new JSONObject();
            object.put("devId", devId);
            object.put("userId", userId);
            // sessionToken 不持久化，始终写入空值。
            object.put("sessionToken", "");
            object.put("lang", lang);
            object.put("deviceType", deviceType);
            object.put("idfa", idfa);
            object.put("platform", platform);
            object.put("channel", channel);
            object.put("userToken", userToken);
            return object;
        }

        void fromJson(JSONObject object) {
            if (object == null) {
                return;
            }
            devId = object.optString("devId", "");
            userId = object.optString("userId", "");
            // 加载时强制清空 sessionToken。
            sessionToken = "";
            lang = object.optString("lang", "");
            deviceType = object.optString("deviceType", "");
            idfa = object.optString("idfa", "");
            platform = object.optString("platform", "");
            channel = object.optString("channel", "");
            userToken = object.optString("userToken", "");
        }

    }

    public static final class Seat {
        public String userId = "";
        public int seatIndex = 0;
        public String nickname = "";
        public String statSummary = "";
        public String statRaw = "";
        public long statUpdatedAt = 0L;
        public boolean statFromCache = false;
        public String liveAdvice = "";
        public String liveAction = "";
        public int liveAmount = 0;
        public long liveUpdatedAt = 0L;

        JSONObject toJson() throws JSONException {
            JSONObject object = new JSONObject();
            object.put("userId", userId);
            object.put("seatIndex", seatIndex);
            object.put("nickname", nickname);
            object.put("statSummary", statSummary);
            object.put("statRaw", statRaw);
            object.put("statUpdatedAt", statUpdatedAt);
            object.put("statFromCache", statFromCache);
            object.put("liveAdvice", liveAdvice);
            object.put("liveAction", liveAction);
            object.put("liveAmount", liveAmount);
            object.put("liveUpdatedAt", liveUpdatedAt);
            return object;
        }

        static Seat fromJson(JSONObject object) {
            if (object == null) {
                return null;
            }
            Seat seat = new Seat();
            seat.userId = object.optString("userId", "");
            seat.seatIndex = object.optInt("seatIndex", 0);
            seat.nickname = object.optString("nickname", "");
            seat.statSummary = object.optString("statSummary", "");
            seat.statRaw = object.optString("statRaw", "");
            seat.statUpdatedAt = object.optLong("statUpdatedAt", 0L);
            seat.statFromCache = object.optBoolean("statFromCache", false);
            seat.liveAdvice = object.optString("liveAdvice", "");
            seat.liveAction = object.optString("liveAction", "");
            seat.liveAmount = object.optInt("liveAmount", 0);
            seat.liveUpdatedAt = object.optLong("liveUpdatedAt", 0L);
            if (seat.userId.length() == 0 || seat.seatIndex <= 0) {
                return null;
            }
            return seat;
        }

        public Seat copy() {
            Seat seat = new Seat();
            seat.userId = userId;
            seat.seatIndex = seatIndex;
            seat.nickname = nickname;
            seat.statSummary = statSummary;
            seat.statRaw = statRaw;
            seat.statUpdatedAt = statUpdatedAt;
            seat.statFromCache = statFromCache;
            seat.liveAdvice = liveAdvice;
            seat.liveAction = liveAction;
            seat.liveAmount = liveAmount;
            seat.liveUpdatedAt = liveUpdatedAt;
            return seat;
        }
    }

    public static final class CachedStat {
        public String userId = "";
        public String nickname = "";
        public String statSummary = "";
        public String statRaw = "";
        public long updatedAt = 0L;

        JSONObject toJson() throws JSONException {
            JSONObject object = new JSONObject();
            object.put("userId", userId);
            object.put("nickname", nickname);
            object.put("statSummary", statSummary);
            object.put("statRaw", statRaw);
            object.put("updatedAt", updatedAt);
            return object;
        }

        static CachedStat fromJson(JSONObject object) {
            if (object == null) {
                return null;
            }
            CachedStat stat = new CachedStat();
            stat.userId = object.optString("userId", "");
            stat.nickname = object.optString("nickname", "");
            stat.statSummary = object.optString("statSummary", "");
            stat.statRaw = object.optString("statRaw", "");
            stat.updatedAt = object.optLong("updatedAt", 0L);
            if (stat.userId.length() == 0 || stat.statRaw.length() == 0) {
                return null;
            }
            return stat;
        }
    }

    private static final class CryptoSeed {
        private static String nextToken() {
            return UUID.randomUUID().toString().replace("-", "") + UUID.randomUUID().toString().replace("-", "");
        }
    }
}
