package com.wp;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.os.Looper;
import android.util.Base64;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import backend.BackendStandIn;

import com.wp.hook.state.HudState;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.security.KeyFactory;
import java.security.spec.X509EncodedKeySpec;
import java.util.function.BooleanSupplier;

import javax.crypto.Cipher;

import org.json.JSONArray;
import org.json.JSONObject;
import org.robolectric.RuntimeEnvironment;

/** Shared set-up of the tests: saved state, the local server, the backend stand-in and the hook's encryption. */
public final class HudFixtures {
    /** Two players; the first has just raised. */
    public static final String TABLE = "{\"accountInfo\":{\"userId\":\"9001\",\"deviceId\":\"dev-9\"},"
            + "\"roomId\":\"room-88\",\"gamePersonNum\":6,\"players\":["
            + "{\"uid\":\"1001\",\"seat_id\":1,\"name\":\"Alice\",\"action\":\"raise\",\"amount\":200},"
            + "{\"uid\":\"1002\",\"seat_id\":4,\"name\":\"Bob\"}]}";

    private HudFixtures() {
    }

    public static Application app() {
        return RuntimeEnvironment.getApplication();
    }

    /** A usable membership and login; the backend is unreachable unless a test points it elsewhere. */
    public static JSONObject memberState() throws Exception {
        return new JSONObject().put("vipActive", true).put("memberStatus", "active")
                .put("loginToken", "login-token-0123456789").put("backendBaseUrl", "https://backend.example:9");
    }

    /** Replaces the whole saved state, as the app finds it on start. */
    public static void writeState(JSONObject state) throws Exception {
        if (!state.has("account")) {
            state.put("account", new JSONObject());
        }
        app().getSharedPreferences("aihub_state", Context.MODE_PRIVATE).edit().putString("state_json", state.toString()).commit();
        HudState.get().load(app());
    }

    public static BackendStandIn startBackend(BackendStandIn.Release release) throws Exception {
        return BackendStandIn.start(0, new File(System.getProperty("backend.keystore")), release);
    }

    public static String backendUrl(BackendStandIn backend) {
        return "https://backend.example:" + backend.port();
    }

    /** Calls the local server as the in-game hook does, with the local token that the launcher screen shows; returns status and body. */
    public static String[] local(String method, String path, String body) throws Exception {
        return local(method, path, body, HudState.get().localHttpToken);
    }

    public static String[] local(String method, String path, String body, String token) throws Exception {
        HttpURLConnection connection = (HttpURLConnection) new URL("http://127.0.0.1:8990" + path).openConnection();
        connection.setRequestMethod(method);
        if (token != null) {
            connection.setRequestProperty("x-wehud-token", token);
        }
        if (body != null) {
            connection.setDoOutput(true);
            try (OutputStream output = connection.getOutputStream()) {
                output.write(body.getBytes(StandardCharsets.UTF_8));
            }
        }
        int status = connection.getResponseCode();
        InputStream input = status >= 400 ? connection.getErrorStream() : connection.getInputStream();
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        input.transferTo(out);
        return new String[] {String.valueOf(status), out.toString(StandardCharsets.UTF_8)};
    }

    public static String roomData(JSONArray chunks) throws Exception {
        return new JSONObject().put("data", chunks).toString();
    }

    /** Splits the text on character boundaries into blocks of at most 245 bytes, each encrypted with the hook's public key. */
    public static JSONArray encryptedChunks(String text) throws Exception {
        byte[] key;
        try (InputStream input = HudFixtures.class.getResourceAsStream("/hook_public_key.b64")) {
            key = Base64.decode(new String(input.readAllBytes(), StandardCharsets.US_ASCII).trim(), Base64.DEFAULT);
        }
        Cipher cipher = Cipher.getInstance("RSA/ECB/PKCS1Padding");
        cipher.init(Cipher.ENCRYPT_MODE, KeyFactory.getInstance("RSA").generatePublic(new X509EncodedKeySpec(key)));
        JSONArray chunks = new JSONArray();
        for (int start = 0, end = 0; start < text.length(); start = end) {
            while (end < text.length() && text.substring(start, end + 1).getBytes(StandardCharsets.UTF_8).length <= 245) {
                end++;
            }
            chunks.put(Base64.encodeToString(cipher.doFinal(text.substring(start, end).getBytes(StandardCharsets.UTF_8)), Base64.NO_WRAP));
        }
        return chunks;
    }

    /** Runs the main looper until the condition holds, as the device would while threads answer. */
    public static void waitFor(String what, BooleanSupplier condition) throws Exception {
        long end = System.currentTimeMillis() + 20000;
        while (System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.getAsBoolean()) {
                return;
            }
            Thread.sleep(50);
        }
        fail("timed out waiting for " + what + "; log: " + HudState.get().logsSnapshot());
    }

    public static boolean logged(String text) {
        for (String line : HudState.get().logsSnapshot()) {
            if (line.contains(text)) {
                return true;
            }
        }
        return false;
    }

    /** All the texts under a view, a line each, as a person reads the screen. */
    public static String screenText(View view) {
        if (view instanceof TextView) {
            return ((TextView) view).getText() + "\n";
        }
        StringBuilder out = new StringBuilder();
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            out.append(screenText(((ViewGroup) view).getChildAt(i)));
        }
        return out.toString();
    }

    /** The text view or button that shows exactly this label. */
    public static TextView findText(View view, String label) {
        if (view instanceof TextView && label.contentEquals(((TextView) view).getText())) {
            return (TextView) view;
        }
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            TextView found = findText(((ViewGroup) view).getChildAt(i), label);
            if (found != null) {
                return found;
            }
        }
        return null;
    }
}
