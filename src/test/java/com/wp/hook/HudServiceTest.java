package com.wp.hook;

import static com.wp.HudFixtures.app;
import static com.wp.HudFixtures.logged;
import static com.wp.HudFixtures.memberState;
import static com.wp.HudFixtures.writeState;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.TextView;

import com.wp.hook.state.HudState;
import com.wp.ui.userdetail.UserDetailActivity;

import java.lang.reflect.Field;
import java.net.ConnectException;
import java.net.Socket;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowWindowManagerImpl;

@RunWith(RobolectricTestRunner.class)
public class HudServiceTest {
    private ServiceController<HudService> service;

    @After
    public void stopService() {
        service.destroy();
    }

    @Test
    public void startIsRefusedWithoutMembershipOrLogin() throws Exception {
        writeState(new JSONObject());
        service = Robolectric.buildService(HudService.class).create();
        Intent opens = shadowOf(shadowOf(service.get()).getLastForegroundNotification().contentIntent).getSavedIntent();
        assertEquals(MainActivity.class.getName(), opens.getComponent().getClassName());
        assertTrue(shadowOf(service.get()).isStoppedBySelf());
        assertTrue(logged("会员未生效或已到期"));
        try (Socket socket = new Socket("127.0.0.1", 8990)) {
            fail("the local server was started");
        } catch (ConnectException refused) {
            // nothing listens
        }
        service.destroy();

        writeState(memberState().put("loginToken", ""));
        service = Robolectric.buildService(HudService.class).create();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(shadowOf(service.get()).isStoppedBySelf());
        assertTrue(logged("未登录"));
    }

    @Test
    public void overlayShowsSeatStatisticsTogglesAndOpensDetail() throws Exception {
        service = startWithTable();
        assertEquals(110191900, shadowOf(service.get()).getLastForegroundNotificationId());
        List<View> views = overlays();
        assertEquals(3, views.size());
        assertEquals("Alice", miniHudCells(views.get(1))[0][0]);
        assertEquals("12", miniHudCells(views.get(1))[1][1]);

        views.get(0).performClick();
        assertEquals("显示", ((TextView) views.get(0)).getText().toString());
        assertEquals(View.GONE, views.get(1).getVisibility());
        assertEquals(View.VISIBLE, views.get(0).getVisibility());
        views.get(0).performClick();
        assertEquals(View.VISIBLE, views.get(1).getVisibility());

        views.get(1).performClick();
        Intent detail = shadowOf(app()).getNextStartedActivity();
        assertEquals(UserDetailActivity.class.getName(), detail.getComponent().getClassName());
        assertEquals("1001", detail.getStringExtra("userId"));
        assertEquals(View.GONE, views.get(1).getVisibility());
        HudService.setDetailOverlayActive(false);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(View.VISIBLE, views.get(1).getVisibility());
    }

    @Test
    public void dragMovesASeatAndTheNextStartKeepsItsPlace() throws Exception {
        service = startWithTable();
        View seat = overlays().get(1);
        int x0 = ((WindowManager.LayoutParams) seat.getLayoutParams()).x;
        int y0 = ((WindowManager.LayoutParams) seat.getLayoutParams()).y;

        touch(seat, MotionEvent.ACTION_DOWN, 200, 300);
        touch(seat, MotionEvent.ACTION_MOVE, 180, 260);
        touch(seat, MotionEvent.ACTION_UP, 180, 260);
        service.destroy();

        service = startWithTable();
        WindowManager.LayoutParams moved = (WindowManager.LayoutParams) overlays().get(1).getLayoutParams();
        assertEquals(x0 - 20, moved.x);
        assertEquals(y0 - 40, moved.y);
    }

    @Test
    public void broadcastsLeaveTheRoomShowAToastAndStopStopsTheService() throws Exception {
        service = startWithTable();

        broadcast(new JSONObject().put("type", 7).put("content", "注意"));
        assertEquals("注意", ShadowToast.getTextOfLatestToast());
        broadcast(new JSONObject().put("type", 5));
        assertEquals("", HudState.get().currentRoomId);
        assertTrue(HudState.get().seats.isEmpty());
        assertFalse(shadowOf(service.get()).isStoppedBySelf());

        service.withIntent(new Intent(HudService.ACTION_STOP)).startCommand(0, 1);
        assertTrue(shadowOf(service.get()).isStoppedBySelf());
    }

    private static ServiceController<HudService> startWithTable() throws Exception {
        JSONObject raw = new JSONObject().put("seatUserId", "1001").put("nickName", "Alice")
                .put("hudProfile", new JSONObject().put("hands", "12").put("vpip", "25%").put("pfr", "17%").put("af", "2.0"));
        JSONArray seats = new JSONArray()
                .put(new JSONObject().put("userId", "1001").put("seatIndex", 1).put("nickname", "Alice").put("statRaw", raw.toString()))
                .put(new JSONObject().put("userId", "1002").put("seatIndex", 4).put("nickname", "Bob"));
        writeState(memberState().put("currentRoomId", "room-88").put("seats", seats));
        ServiceController<HudService> service = Robolectric.buildService(HudService.class).create();
        shadowOf(Looper.getMainLooper()).idle();
        return service;
    }

    private List<View> overlays() {
        WindowManager windowManager = (WindowManager) service.get().getSystemService(Context.WINDOW_SERVICE);
        return ((ShadowWindowManagerImpl) Shadow.extract(windowManager)).getViews();
    }

    private static String[][] miniHudCells(View seat) throws Exception {
        Field hudField = seat.getClass().getDeclaredField("hud");
        hudField.setAccessible(true);
        Object hud = hudField.get(seat);
        Field cells = hud.getClass().getDeclaredField("cells");
        cells.setAccessible(true);
        return (String[][]) cells.get(hud);
    }

    private static void touch(View view, int action, float x, float y) {
        long now = SystemClock.uptimeMillis();
        MotionEvent event = MotionEvent.obtain(now, now, action, x, y, 0);
        view.dispatchTouchEvent(event);
        event.recycle();
    }

    private static void broadcast(JSONObject data) {
        app().sendBroadcast(new Intent("action_to_service").putExtra("data", data.toString()), HudService.INTERNAL_BROADCAST_PERMISSION);
        shadowOf(Looper.getMainLooper()).idle();
    }
}
