package com.wp.hook;

import static com.wp.HudFixtures.app;
import static com.wp.HudFixtures.findText;
import static com.wp.HudFixtures.memberState;
import static com.wp.HudFixtures.screenText;
import static com.wp.HudFixtures.writeState;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.provider.Settings;
import android.widget.TextView;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowApplication;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    private MainActivity activity;

    @Before
    public void openLauncher() throws Exception {
        writeState(memberState());
        activity = Robolectric.setupActivity(MainActivity.class);
    }

    @Test
    public void launcherIntentResolvesToMainActivity() {
        Intent launch = app().getPackageManager().getLaunchIntentForPackage(app().getPackageName());

        assertEquals(MainActivity.class.getName(), launch.getComponent().getClassName());
    }

    @Test
    public void startAsksForOverlayPermissionThenStartsServiceAndStopSendsStop() {
        ShadowApplication shadowApp = shadowOf(app());

        button("启动服务").performClick();
        assertEquals(Settings.ACTION_MANAGE_OVERLAY_PERMISSION, shadowOf(activity).getNextStartedActivity().getAction());
        assertEquals(HudService.class.getName(), shadowApp.getNextStartedService().getComponent().getClassName());

        button("停止服务").performClick();
        Intent stop = shadowApp.getNextStartedService();
        assertEquals(HudService.ACTION_STOP, stop.getAction());
        assertEquals(HudService.class.getName(), stop.getComponent().getClassName());
    }

    @Test
    public void noticeBroadcastShowsOnTheScreen() throws Exception {
        Intent notice = new Intent("action_to_main").putExtra("data", new JSONObject().put("type", 6).put("content", "12:00:00:上报数据:2条").toString());

        app().sendBroadcast(notice, HudService.INTERNAL_BROADCAST_PERMISSION);
        shadowOf(Looper.getMainLooper()).idle();

        assertTrue(screenText(activity.findViewById(android.R.id.content)).contains("12:00:00:上报数据:2条"));
    }

    private TextView button(String label) {
        return findText(activity.findViewById(android.R.id.content), label);
    }
}
