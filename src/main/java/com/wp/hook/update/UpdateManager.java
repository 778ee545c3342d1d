/*
 * Checks a backend for a newer build of the running app, prompts the user, downloads and verifies
 * the APK, and hands it to the system installer. check runs the network call on a background
 * thread and posts the parsed result to handleResult on the UI thread. handleResult uses
 * preference state (ignored version, last prompt time, pending download) to decide whether to show
 * the update dialog. Accepting it downloads on a second thread, checks the SHA-256 when one is
 * given, and records the file as a pending install; install then launches the installer or asks
 * for the unknown-sources permission, and retryPendingInstall lets a later call resume that
 * pending install. Static flags keep one update dialog and one permission dialog at a time and
 * debounce install launches.
 */
package com.wp.hook.update;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.provider.Settings;
import android.view.View;
import android.widget.Toast;

import com.wp.hook.util.BackendApi;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.security.MessageDigest;
import java.util.Locale;

import org.json.JSONObject;

public final class UpdateManager {
    /**
     * Preference file shared by every method here; the three pending keys are always written
     * together by savePendingInstall and removed together by clearPendingInstall.
     */
    private static final String PREFS = "aihub_update";
    private static final String KEY_IGNORED_VERSION = "ignored_version_code";
    private static final String KEY_LAST_PROMPT = "last_prompt_at";
    private static final String KEY_PENDING_APK = "pending_apk";
    private static final String KEY_PENDING_VERSION = "pending_version_code";
    private static final String KEY_PENDING_FORCE = "pending_force";
    /**
     * One day: 24 * 60 * 60 * 1000 = 86,400,000 ms, the minimum gap between two automatic,
     * non-forced prompts.
     */
    private static final long AUTO_POPUP_INTERVAL_MS = 24L * 60L * 60L * 1000L;
    /**
     * Install calls less than 1.5 s apart collapse into one, so two quick triggers don't launch
     * the installer twice.
     */
    private static final long INSTALL_ATTEMPT_DEBOUNCE_MS = 1500L;

    /**
     * Keeps dialogs from stacking; each flag is reset in its dialog's dismiss listener, and the
     * update flag also when show() throws.
     */
    private static boolean updateDialogShowing = false;
    private static boolean installDialogShowing = false;
    /**
     * Time of the last install call that passed the debounce; starting at 0, the first call always
     * passes because now minus 0 far exceeds 1500.
     */
    private static long lastInstallAttemptMillis = 0L;

    private UpdateManager() {
    }

    /**
     * manual marks a user-started check: failures and "already latest" then show toasts, and the
     * 24-hour and ignored-version suppressions are skipped.
     */
    public static void check(final Activity activity, final boolean manual) {
        if (activity == null || activity.isFinishing()) {
            return;
        }
        new Thread(new Runnable() {
            public void run() {
                try {
                    // A failed package lookup here throws into the catch below like a network or
                    // parse error.
                    int versionCode = currentVersionCode(activity);
                    String response = BackendApi.appVersion(activity.getPackageName(), versionCode);
                    // A missing "data" object yields a default UpdateInfo with hasUpdate false,
                    // which handleResult treats as no update; a non-JSON response throws into the
                    // catch.
                    final UpdateInfo info = UpdateInfo.from(new JSONObject(response).optJSONObject("data"));
                    // Dialogs and toasts need the UI thread, so the decision is posted back to it.
                    activity.runOnUiThread(new Runnable() {
                        public void run() {
                            handleResult(activity, info, manual);
                        }
                    });
                } catch (final Exception e) {
                    // Automatic checks fail silently; only a manual check reports the error
                    // message.
                    activity.runOnUiThread(new Runnable() {
                        public void run() {
                            if (manual) {
                                Toast.makeText(activity, "检查更新失败: " + e.getMessage(), Toast.LENGTH_SHORT).show();
                            }
                        }
                    });
                }
            }
        }, "WeHUD-update-check").start();
    }

    /**
     * Does nothing when no APK path is recorded; otherwise it validates the record and either
     * installs or asks for permission.
     */
    public static void retryPendingInstall(Activity activity) {
        if (activity == null || activity.isFinishing()) {
            return;
        }
        SharedPreferences prefs = activity.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
        String path = prefs.getString(KEY_PENDING_APK, "");
        if (path == null || path.length() == 0) {
            return;
        }
        File file = new File(path);
        // If the lookup fails this stays 0, so any recorded pending version above 0 counts as not
        // yet installed.
        int installedVersion = 0;
        try {
            installedVersion = currentVersionCode(activity);
        } catch (Exception ignored) {
        }
        // Missing, or already installed: nothing is left to install
        if (!file.exists() || prefs.getInt(KEY_PENDING_VERSION, 0) <= installedVersion) {
            // Example: pending version 12 and installed version 12 gives 12 <= 12, so the record
            // is dropped and the APK is not offered again.
            clearPendingInstall(activity);
            return;
        }
        boolean force = prefs.getBoolean(KEY_PENDING_FORCE, false);
        // Without the permission, a non-forced pending install stays recorded but silent until a
        // later call finds the permission granted.
        if (!activity.getPackageManager().canRequestPackageInstalls()) {
            // Only forced updates nag again for the install permission
            if (force) {
                showInstallPermissionDialog(activity, file, true);
            }
            return;
        }
        // install applies the debounce and, for non-forced updates, clears the pending record once
        // the installer is launched.
        install(activity, file, force);
    }

    /**
     * Decides in a fixed order: no update gives a toast on manual checks; an already downloaded
     * version resumes installing; then the ignored version and the 24-hour window can suppress;
     * otherwise the dialog is shown.
     */
    private static void handleResult(Activity activity, UpdateInfo info, boolean manual) {
        if (activity.isFinishing()) {
            return;
        }
        SharedPreferences prefs = activity.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
        long now = System.currentTimeMillis();
        if (info == null || !info.hasUpdate) {
            if (manual) {
                Toast.makeText(activity, "当前已是最新版本", Toast.LENGTH_SHORT).show();
            }
            return;
        }

        int ignoredVersion = prefs.getInt(KEY_IGNORED_VERSION, 0);
        int pendingVersion = prefs.getInt(KEY_PENDING_VERSION, 0);
        // This version was already downloaded; resume its installation instead of prompting
        if (pendingVersion == info.versionCode) {
            // This path runs for manual checks too, so the user sees the installer or the
            // permission dialog instead of the update dialog again.
            retryPendingInstall(activity);
            return;
        }

        long lastPrompt = prefs.getLong(KEY_LAST_PROMPT, 0L);
        // Manual and forced checks are never throttled. Example: last prompt at 10:00, automatic
        // check at 20:00 the same day is 10 h, under 24 h, so it returns below.
        boolean promptedWithin24h = !manual && !info.forceUpdate && now - lastPrompt < AUTO_POPUP_INTERVAL_MS;
        // The ignored version suppresses only automatic, non-forced prompts; a newer release has a
        // different version code and prompts again.
        if (!manual && !info.forceUpdate && ignoredVersion == info.versionCode) {
            return;
        }
        if (promptedWithin24h) {
            return;
        }
        showUpdateDialog(activity, info);
    }

    /**
     * Forced updates get no "later" button and cannot be cancelled with back or an outside tap.
     */
    private static void showUpdateDialog(final Activity activity, final UpdateInfo info) {
        if (activity == null || activity.isFinishing()) {
            return;
        }
        if (updateDialogShowing) {
            return;
        }
        updateDialogShowing = true;
        // Only non-forced prompts start the 24-hour window, since forced prompts are never
        // throttled.
        if (!info.forceUpdate) {
            activity.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
                    .edit()
                    .putLong(KEY_LAST_PROMPT, System.currentTimeMillis())
                    .apply();
        }

        // An empty title from the backend falls back to a generic heading plus the version name.
        String title = info.title.length() == 0 ? "发现新版本 " + info.versionName : info.title;
        StringBuilder text = new StringBuilder();
        text.append("版本: ").append(info.versionName).append(" (").append(info.versionCode).append(")");
        if (info.sizeBytes > 0) {
            text.append("\n大小: ").append(formatSize(info.sizeBytes));
        }
        if (info.changelog.length() > 0) {
            text.append("\n\n").append(info.changelog);
        }

        // The buttons are created with null listeners; their handlers are attached in onShow via
        // getButton, which returns the buttons only once the dialog is shown, and each handler
        // dismisses explicitly.
        AlertDialog.Builder builder = new AlertDialog.Builder(activity)
                .setTitle(title)
                .setMessage(text.toString())
                .setPositiveButton("立即更新", null)
                .setCancelable(!info.forceUpdate);
        if (!info.forceUpdate) {
            builder.setNegativeButton("稍后再说", null);
        }

        final AlertDialog dialog = builder.create();
        // The single reset point after normal closing, covering both buttons and cancellation.
        dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
            public void onDismiss(DialogInterface dialog) {
                updateDialogShowing = false;
            }
        });
        dialog.setOnShowListener(new DialogInterface.OnShowListener() {
            public void onShow(DialogInterface input) {
                dialog.getButton(DialogInterface.BUTTON_POSITIVE).setOnClickListener(new View.OnClickListener() {
                    public void onClick(View v) {
                        dialog.dismiss();
                        downloadAndInstall(activity, info);
                    }
                });
                if (!info.forceUpdate) {
                    dialog.getButton(DialogInterface.BUTTON_NEGATIVE).setOnClickListener(new View.OnClickListener() {
                        public void onClick(View v) {
                            // "Later" stores this version as ignored, so automatic checks skip it
                            // until a different version code arrives.
                            activity.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
                                    .edit()
                                    .putInt(KEY_IGNORED_VERSION, info.versionCode)
                                    .apply();
                            dialog.dismiss();
                        }
                    });
                }
            }
        });
        // If showing fails the flag is reset first, so later prompts are not blocked for good, and
        // the error still propagates.
        try {
            dialog.show();
        } catch (RuntimeException e) {
            updateDialogShowing = false;
            throw e;
        }
    }

    /**
     * A non-cancellable progress dialog covers the screen while the download and hash run off the
     * UI thread.
     */
    private static void downloadAndInstall(final Activity activity, final UpdateInfo info) {
        if (activity == null || activity.isFinishing()) {
            return;
        }
        final AlertDialog progress = new AlertDialog.Builder(activity)
                .setTitle("正在下载更新")
                .setMessage("请稍候...")
                .setCancelable(false)
                .create();
        progress.show();

        new Thread(new Runnable() {
            public void run() {
                try {
                    final File file = download(activity, info);
                    // The hash is checked only when the backend supplied one; the comparison
                    // ignores case because sha256 returns lowercase hex, and a mismatched file is
                    // deleted before the error is reported.
                    if (info.sha256.length() > 0) {
                        String actual = sha256(file);
                        if (!info.sha256.equalsIgnoreCase(actual)) {
                            file.delete();
                            throw new Exception("安装包校验失败");
                        }
                    }
                    activity.runOnUiThread(new Runnable() {
                        public void run() {
                            // The progress dialog is dismissed before the finishing check, so it
                            // is closed in every case.
                            safeDismiss(progress);
                            if (activity.isFinishing()) {
                                return;
                            }
                            // Recorded before installing so that, if the user leaves for the
                            // permission screen, retryPendingInstall can find the file later.
                            savePendingInstall(activity, file, info);
                            install(activity, file, info.forceUpdate);
                        }
                    });
                } catch (final Exception e) {
                    activity.runOnUiThread(new Runnable() {
                        public void run() {
                            safeDismiss(progress);
                            if (activity.isFinishing()) {
                                return;
                            }
                            Toast.makeText(activity, "更新失败: " + e.getMessage(), Toast.LENGTH_LONG).show();
                            // A failed forced update reopens the update dialog, leaving no path
                            // forward except retrying.
                            if (info.forceUpdate) {
                                showUpdateDialog(activity, info);
                            }
                        }
                    });
                }
            }
        }, "WeHUD-update-download").start();
    }

    /**
     * Swallows any exception from the check or the dismiss, so both the success and failure paths
     * can call it unconditionally.
     */
    private static void safeDismiss(AlertDialog dialog) {
        if (dialog == null) {
            return;
        }
        try {
            if (dialog.isShowing()) {
                dialog.dismiss();
            }
        } catch (Exception ignored) {
        }
    }

    /**
     * Uses the app-specific external "updates" directory and falls back to internal storage when
     * that returns null; the name comes from the sanitized version name, so downloading the same
     * version again overwrites the file.
     */
    private static File download(Context context, UpdateInfo info) throws Exception {
        File dir = context.getExternalFilesDir("updates");
        if (dir == null) {
            dir = new File(context.getFilesDir(), "updates");
        }
        if (!dir.exists() && !dir.mkdirs()) {
            throw new Exception("无法创建下载目录");
        }
        File file = new File(dir, "wehud-" + safeName(info.versionName) + ".apk");
        HttpURLConnection connection = null;
        InputStream input = null;
        FileOutputStream output = null;
        try {
            connection = (HttpURLConnection) new URL(info.apkUrl).openConnection();
            connection.setConnectTimeout(15000);
            connection.setReadTimeout(60000);
            int code = connection.getResponseCode();
            // Any status below 400 is treated as success and its body is saved.
            if (code >= 400) {
                throw new Exception("HTTP " + code);
            }
            input = connection.getInputStream();
            output = new FileOutputStream(file);
            byte[] buffer = new byte[8192];
            int read;
            // read returns -1 at end of stream, which ends the copy; a zero-length read just
            // writes nothing.
            while ((read = input.read(buffer)) >= 0) {
                output.write(buffer, 0, read);
            }
            // The finally block closes the output before the caller hashes or installs the file.
            return file;
        } finally {
            if (output != null) {
                try {
                    output.close();
                } catch (Exception ignored) {
                }
            }
            if (input != null) {
                try {
                    input.close();
                } catch (Exception ignored) {
                }
            }
            if (connection != null) {
                connection.disconnect();
            }
        }
    }

    /**
     * Builds a content URI whose authority is the package name plus ".apkFileProvider" and whose
     * path is the file's absolute path, and grants the installer read access to it.
     */
    private static void install(Activity activity, File file, boolean force) {
        // Returns silently when called within 1.5 s of the last accepted attempt.
        if (installAttemptDebounced()) {
            return;
        }
        if (!activity.getPackageManager().canRequestPackageInstalls()) {
            showInstallPermissionDialog(activity, file, force);
            return;
        }
        Uri uri = new Uri.Builder()
                .scheme("content")
                .authority(activity.getPackageName() + ".apkFileProvider")
                .path(file.getAbsolutePath())
                .build();
        Intent intent = new Intent(Intent.ACTION_VIEW);
        intent.setDataAndType(uri, "application/vnd.android.package-archive");
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        activity.startActivity(intent);
        // Forced updates keep the pending APK so installation can be retried
        if (!force) {
            clearPendingInstall(activity);
        }
    }

    /**
     * "Go to settings" opens the per-app unknown-sources screen; the forced variant has no "later"
     * button and cannot be cancelled.
     */
    private static void showInstallPermissionDialog(final Activity activity, final File file, final boolean force) {
        if (installDialogShowing) {
            return;
        }
        installDialogShowing = true;
        AlertDialog.Builder builder = new AlertDialog.Builder(activity)
                .setTitle("需要安装权限")
                .setMessage("请允许 WeHUD 安装未知应用，返回后会继续安装更新。")
                .setPositiveButton("去设置", null)
                .setCancelable(!force);
        if (!force) {
            builder.setNegativeButton("稍后再说", null);
        }
        final AlertDialog dialog = builder.create();
        dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
            public void onDismiss(DialogInterface input) {
                installDialogShowing = false;
            }
        });
        dialog.setOnShowListener(new DialogInterface.OnShowListener() {
            public void onShow(DialogInterface input) {
                dialog.getButton(DialogInterface.BUTTON_POSITIVE).setOnClickListener(new View.OnClickListener() {
                    public void onClick(View v) {
                        // Nothing in this dialog installs afterwards; the pending record lets a
                        // later retryPendingInstall call do it.
                        Intent intent = new Intent(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES, Uri.parse("package:" + activity.getPackageName()));
                        activity.startActivity(intent);
                        dialog.dismiss();
                    }
                });
                if (!force) {
                    dialog.getButton(DialogInterface.BUTTON_NEGATIVE).setOnClickListener(new View.OnClickListener() {
                        public void onClick(View v) {
                            dialog.dismiss();
                        }
                    });
                }
            }
        });
        dialog.show();
    }

    /**
     * Example: an attempt at t = 10,000 ms passes and stores 10,000; t = 11,000 returns true
     * (1,000 < 1,500) without updating; t = 11,600 passes again.
     */
    private static boolean installAttemptDebounced() {
        long now = System.currentTimeMillis();
        if (now - lastInstallAttemptMillis < INSTALL_ATTEMPT_DEBOUNCE_MS) {
            return true;
        }
        lastInstallAttemptMillis = now;
        return false;
    }

    /**
     * Saves path, version code and force flag as one record that retryPendingInstall and
     * handleResult read back.
     */
    private static void savePendingInstall(Context context, File file, UpdateInfo info) {
        context.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
                .edit()
                .putString(KEY_PENDING_APK, file.getAbsolutePath())
                .putInt(KEY_PENDING_VERSION, info.versionCode)
                .putBoolean(KEY_PENDING_FORCE, info.forceUpdate)
                .apply();
    }

    private static void clearPendingInstall(Context context) {
        context.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
                .edit()
                .remove(KEY_PENDING_APK)
                .remove(KEY_PENDING_VERSION)
                .remove(KEY_PENDING_FORCE)
                .apply();
    }

    /**
     * Throws when the package lookup fails; check then reports an error, while retryPendingInstall
     * falls back to 0.
     */
    private static int currentVersionCode(Context context) throws Exception {
        return context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionCode;
    }

    private static String sha256(File file) throws Exception {
        MessageDigest digest = MessageDigest.getInstance("SHA-256");
        FileInputStream input = null;
        try {
            input = new FileInputStream(file);
            byte[] buffer = new byte[8192];
            int read;
            while ((read = input.read(buffer)) >= 0) {
                digest.update(buffer, 0, read);
            }
        } finally {
            if (input != null) {
                try {
                    input.close();
                } catch (Exception ignored) {
                }
            }
        }
        // Each byte is masked to 0..255 and printed as two lowercase hex digits, giving 64
        // characters for SHA-256.
        byte[] bytes = digest.digest();
        StringBuilder builder = new StringBuilder();
        for (byte value : bytes) {
            builder.append(String.format(Locale.US, "%02x", value & 0xff));
        }
        return builder.toString();
    }

    private static String safeName(String value) {
        // Example: "1.2 beta/3" becomes "1.2-beta-3"; a null or empty name becomes "update".
        String result = (value == null ? "" : value).replaceAll("[^0-9A-Za-z._-]", "-");
        return result.length() == 0 ? "update" : result;
    }

    /**
     * Thresholds are powers of 1024. Example: 1,572,864 bytes gives "1.5 MB", 2,048 gives "2.0
     * KB", 500 gives "500 B".
     */
    private static String formatSize(long bytes) {
        if (bytes >= 1024 * 1024) {
            return String.format(Locale.US, "%.1f MB", bytes / 1024f / 1024f);
        }
        if (bytes >= 1024) {
            return String.format(Locale.US, "%.1f KB", bytes / 1024f);
        }
        return bytes + " B";
    }

    /**
     * String fields default to "" rather than null, so callers use length() without null checks.
     */
    private static final class UpdateInfo {
        boolean hasUpdate;
        int versionCode;
        String versionName = "";
        boolean forceUpdate;
        int minSupportedCode;
        String title = "";
        String changelog = "";
        String apkUrl = "";
        String sha256 = "";
        long sizeBytes;

        /**
         * Missing keys take the defaults given to each opt call; null data returns an all-default
         * record with hasUpdate false.
         */
        static UpdateInfo from(JSONObject data) {
            UpdateInfo info = new UpdateInfo();
            if (data == null) {
                return info;
            }
            info.hasUpdate = data.optBoolean("hasUpdate", false);
            info.versionCode = data.optInt("versionCode", 0);
            info.versionName = data.optString("versionName", "");
            info.forceUpdate = data.optBoolean("forceUpdate", false);
            info.minSupportedCode = data.optInt("minSupportedCode", 0);
            info.title = data.optString("title", "");
            info.changelog = data.optString("changelog", "");
            info.apkUrl = data.optString("apkUrl", "");
            info.sha256 = data.optString("sha256", "");
            info.sizeBytes = data.optLong("sizeBytes", 0L);
            // An update without a download URL cannot be offered
            info.hasUpdate = info.hasUpdate && info.apkUrl.length() > 0;
            return info;
        }
    }
}
