package com.wp.hook.update;

import static com.wp.HudFixtures.app;
import static com.wp.HudFixtures.backendUrl;
import static com.wp.HudFixtures.findText;
import static com.wp.HudFixtures.memberState;
import static com.wp.HudFixtures.startBackend;
import static com.wp.HudFixtures.waitFor;
import static com.wp.HudFixtures.writeState;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.provider.Settings;

import backend.BackendStandIn;

import com.wp.hook.MainActivity;

import java.io.File;
import java.io.InputStream;
import java.nio.file.Files;
import java.util.Random;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class UpdateTest {
    private BackendStandIn backend;
    private ActivityController<MainActivity> main;
    private byte[] apk;

    @After
    public void stopBackend() throws Exception {
        main.pause().stop().destroy();
        backend.stop();
        // UpdateManager ignores an install attempt within 1.5 s of the previous one.
        Thread.sleep(1600);
    }

    @Test
    public void newerReleaseIsDownloadedCheckedAndHandedToTheInstaller() throws Exception {
        open(true, true);

        Intent install = acceptUpdateAndWaitForInstaller();
        assertEquals("application/vnd.android.package-archive", install.getType());
        assertEquals("application/vnd.android.package-archive", app().getContentResolver().getType(install.getData()));
        assertArrayEquals(apk, Files.readAllBytes(new File(install.getData().getPath()).toPath()));
        try (InputStream served = app().getContentResolver().openInputStream(install.getData())) {
            assertArrayEquals(apk, served.readAllBytes());
        }
    }

    @Test
    public void withoutInstallPermissionItAsksAndRetriesThePendingApk() throws Exception {
        open(true, false);
        AlertDialog update = latestDialogWith("1.1 (2)");
        update.getButton(DialogInterface.BUTTON_POSITIVE).performClick();

        waitFor("install permission dialog", () -> ShadowAlertDialog.getLatestAlertDialog() != null
                && "需要安装权限".contentEquals(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle()));
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        assertEquals(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES, shadowOf(main.get()).getNextStartedActivity().getAction());

        shadowOf(app().getPackageManager()).setCanRequestPackageInstalls(true);
        Thread.sleep(1600);
        main.pause().resume();
        Intent install = shadowOf(main.get()).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, install.getAction());
        assertArrayEquals(apk, Files.readAllBytes(new File(install.getData().getPath()).toPath()));
    }

    @Test
    public void manualCheckWithoutNewerReleaseSaysUpToDate() throws Exception {
        open(false, true);

        waitFor("toast", () -> "当前已是最新版本".equals(ShadowToast.getTextOfLatestToast()));
    }

    @Test
    public void aForcedUpdateAlreadyInstalledIsNotHandedToTheInstallerAgain() throws Exception {
        File installed = File.createTempFile("wehud-1.0", ".apk");
        app().getSharedPreferences("aihub_update", Context.MODE_PRIVATE).edit().putString("pending_apk", installed.getAbsolutePath())
                .putInt("pending_version_code", 1).putBoolean("pending_force", true).commit();
        open(false, true);

        assertNull(shadowOf(main.get()).getNextStartedActivity());
        assertEquals("", app().getSharedPreferences("aihub_update", Context.MODE_PRIVATE).getString("pending_apk", ""));
    }

    private void open(boolean withRelease, boolean installAllowed) throws Exception {
        BackendStandIn.Release release = null;
        if (withRelease) {
            apk = new byte[4096];
            new Random(7).nextBytes(apk);
            release = new BackendStandIn.Release();
            release.apk = File.createTempFile("release", ".apk");
            Files.write(release.apk.toPath(), apk);
            release.versionCode = 2;
            release.versionName = "1.1";
        }
        backend = startBackend(release);
        writeState(memberState().put("backendBaseUrl", backendUrl(backend)));
        shadowOf(app().getPackageManager()).setCanRequestPackageInstalls(installAllowed);
        // Prompted a moment ago: the check on start stays silent, only the manual one answers.
        app().getSharedPreferences("aihub_update", Context.MODE_PRIVATE).edit().putLong("last_prompt_at", System.currentTimeMillis()).commit();
        main = Robolectric.buildActivity(MainActivity.class).setup();
        findText(main.get().findViewById(android.R.id.content), "检查更新").performClick();
    }

    private Intent acceptUpdateAndWaitForInstaller() throws Exception {
        latestDialogWith("1.1 (2)").getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        waitFor("installer", () -> shadowOf(main.get()).peekNextStartedActivity() != null);
        Intent install = shadowOf(main.get()).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, install.getAction());
        assertEquals("com.game.ai.apkFileProvider", install.getData().getAuthority());
        return install;
    }

    private static AlertDialog latestDialogWith(String text) throws Exception {
        waitFor("update dialog", () -> ShadowAlertDialog.getLatestAlertDialog() != null
                && String.valueOf(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage()).contains(text));
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(dialog.isShowing());
        return dialog;
    }
}
