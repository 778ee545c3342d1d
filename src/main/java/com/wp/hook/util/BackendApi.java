package com.wp.hook.util;

import com.wp.hook.server.WpkHttpServer;
import com.wp.hook.state.HudState;

import java.net.URLEncoder;
import java.util.HashMap;
import java.util.Map;

public final class BackendApi {
    private BackendApi() {
    }

    public static String accountInfo(String loginToken) throws Exception {
        Map<String, String> headers = new HashMap<String, String>();
        headers.put("Authorization", loginToken);
        return HttpUtils.get(WpkHttpServer.backendBase() + "/prod-api/wepoker/member/info", headers);
    }

    public static String appVersion(String packageName, int versionCode) throws Exception {
        return HttpUtils.get(WpkHttpServer.backendBase() + "/prod-api/wepoker/app/version?packageName="
                + encode(packageName) + "&versionCode=" + versionCode, new HashMap<String, String>());
    }

    public static String wePokerUserStats(HudState state, String userId) throws Exception {
        String timestamp = String.valueOf(System.currentTimeMillis() / 1000L * 1000L);
        Map<String, String> headers = new HashMap<String, String>();
        headers.put("Authorization", state.account.userToken);
        headers.put("x-timestamp", timestamp);
        headers.put("x-app", "wepoker");
        headers.put("x-signature", CryptoUtils.wpkSignature(WpkHttpServer.effectiveDeviceId(state), timestamp));
        return HttpUtils.get(WpkHttpServer.backendBase() + "/prod-api/wepoker/games/stats/batch?seatUserIds=" + encode(userId), headers);
    }

    private static String encode(String value) throws Exception {
        return URLEncoder.encode(value == null ? "" : value, "UTF-8");
    }
}
