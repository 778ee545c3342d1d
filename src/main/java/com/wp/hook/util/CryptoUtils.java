package com.wp.hook.util;

import android.util.Base64;

import java.nio.charset.StandardCharsets;
import java.security.KeyFactory;
import java.security.MessageDigest;
import java.security.PrivateKey;
import java.security.spec.PKCS8EncodedKeySpec;
import java.util.Locale;

import javax.crypto.Cipher;

public final class CryptoUtils {
    /** The app's RSA private key (PKCS#8); the in-game hook encrypts room data with its public half. */
    private static final String ROOM_DATA_PRIVATE_KEY =
            "MIIEvgIBADANBgkqhkiG9w0BAQEFAASCBKgwggSkAgEAAoIBAQC22c8v2C3slqeyfdTi2zADa/sT" +
            "oA1OyKDytL4Tjy1u3375R9LabcRYTs+C0h3yibkIl0Fx0qXRGiGKePoU3hRRJaCQhnEMUnAr3VS2" +
            "rkU9f99M33sz14HRgtXrLPAOFHRr+ikKN0ORYbm7wIdbTTziNgLOtEIbs4vgxV4Z+ijVHiDGTGDI" +
            "8sbxhkSkygUc9rJ/ELtoqUFfOHNc6HnxOacLt1H/aUIXF10+SMEDMo8JLaP7NYPoHMQpJF8QrND3" +
            "fjInmfIZVJfmVwuG7lwOEg0dOfMs2uFtfTCpVmvkvkEOL4p+LFH1zP5iQIj6CbvY+qA+leSEU2as" +
            "hSdKJgAUYmBfAgMBAAECggEAC5gQ+pQnCU7eMEOpSX8jcrwYjfyCi4HOLsWGHeBgvZx/RRgoRwBZ" +
            "yE2q+70N+BCCgohwtmJocDNLeCfGl6cjO6f6n99ecK0TfryIgBLZwhYHFy0+dyGNkjbNEJ3nVMU4" +
            "QpZ4nrS1XJUJPV3uVzw1BZTuJaQpYu9GCckJ9/S0PRsR8+HI0V8w+/xrpruQXbHjkL8shtHYUIAl" +
            "K4mlifB0brkzuRkh/jS8SQEFk/UyeGxPABh9cO9ayPQXFhcruoR2BRuRb1eFrUx2ngu59opJWiWV" +
            "B7RxWuB+GZWaLXC3pIecfAWT+DeA6O19MYftISgiZOhggIAiNIu4DcBYMDvNCQKBgQDmgfZ9QWGJ" +
            "cbOz8uCq6znaEOw4towL9DlgEjLIWe/7ZvDfsp3M5qdRJn/b+OdOboIWPP1A57Ogog3PxY62bd+q" +
            "hYQaBJfiD3zBviTLUyN9VZG9FwDL6IVXwLbeEw+GFpsgjjSI3Dus+GTQsTcd2qOyR4FwRA5PuT01" +
            "n4Zi5lW7hwKBgQDLEpsHOFe1vdV7pbs0Oscl87APXxQNUpKMJlfdS2QDulwG517vTOp86Gwcw2Z8" +
            "ehg61BcVyb+uLonZ6rh3ZUqXLyfUg3G0dtUeWid7VjkUY5VpK0rJcr4QKemGjAthGdEISPvCdYu0" +
            "Q1x/c9i0yEPMS52/I70FqLZ1GlHfPx1aaQKBgQC/ZlbX9rwYtnLzDs+C3MMy0S50gQ+UtXwWy8Wj" +
            "Gxrr87Q660Ogaj2wYnl0nB7kv1oBQS9A/6Pl0+oIBhDUZjN8klT4javYJ+f9r/c5ZZVocu8KxdkB" +
            "d9eQ4BJ4H/eZ7Zdt1ubEZaqfm7mKmDwd6/hVBo7yO3Buvm+W4RljccLqbQKBgQC5XgdzhMPTmzB3" +
            "SOZkm87T3uj0bxbPvnMVSZ7k2v+1w3RjvOnUyMI3OLYPX3J657ycXqOf+ORmrAabi/3MxwJalOnn" +
            "vACb+ek6ZpMpq6A481ocgS8oSfwipw+LCOUOQtGjnXNqo3/eEasqkGXdR/1TTCb3pjjSJJpAtMDN" +
            "Z0B1GQKBgDifA8r31r5vMt+QE42MeQQx+izpnanpfyNjMdtthQlFCnzRJj4vYByigKyL37kZc4hH" +
            "1JkaG768WKmLhiPOsiV+7x1DskIu89NiGgjV+xUN286y6sW5VIoVX524ELqHobt47xHWKYdkAYad" +
            "7WYTUmSDAdncjqlre8/mEvF/euVZ";

    private static PrivateKey privateKey;

    private CryptoUtils() {
    }

    public static String md5(String value) {
        try {
            MessageDigest digest = MessageDigest.getInstance("MD5");
            byte[] bytes = digest.digest((value == null ? "" : value).getBytes(StandardCharsets.UTF_8));
            StringBuilder builder = new StringBuilder();
            for (byte item : bytes) {
                builder.append(String.format(Locale.US, "%02x", item & 0xff));
            }
            return builder.toString();
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    public static String wpkSignature(String deviceId, String timestamp) {
        return md5(deviceId + ":" + timestamp);
    }

    public static String rsaDecryptOrRaw(String chunk) {
        if (chunk == null || chunk.length() == 0) {
            return "";
        }
        try {
            byte[] encrypted = Base64.decode(chunk, Base64.DEFAULT);
            Cipher cipher = Cipher.getInstance("RSA/ECB/PKCS1Padding");
            cipher.init(Cipher.DECRYPT_MODE, roomDataKey());
            return new String(cipher.doFinal(encrypted), StandardCharsets.UTF_8);
        } catch (Exception e) {
            return chunk;
        }
    }

    private static synchronized PrivateKey roomDataKey() throws Exception {
        if (privateKey == null) {
            byte[] encoded = Base64.decode(ROOM_DATA_PRIVATE_KEY, Base64.DEFAULT);
            privateKey = KeyFactory.getInstance("RSA").generatePrivate(new PKCS8EncodedKeySpec(encoded));
        }
        return privateKey;
    }
}
