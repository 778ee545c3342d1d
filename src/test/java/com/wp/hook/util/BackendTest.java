package com.wp.hook.util;

import static com.wp.HudFixtures.TABLE;
import static com.wp.HudFixtures.app;
import static com.wp.HudFixtures.backendUrl;
import static com.wp.HudFixtures.encryptedChunks;
import static com.wp.HudFixtures.findText;
import static com.wp.HudFixtures.local;
import static com.wp.HudFixtures.logged;
import static com.wp.HudFixtures.memberState;
import static com.wp.HudFixtures.roomData;
import static com.wp.HudFixtures.screenText;
import static com.wp.HudFixtures.startBackend;
import static com.wp.HudFixtures.waitFor;
import static com.wp.HudFixtures.writeState;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.ViewGroup;

import backend.BackendStandIn;

import com.wp.hook.HudService;
import com.wp.hook.server.WpkHttpServer;
import com.wp.hook.state.HudState;
import com.wp.ui.userdetail.UserDetailActivity;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;

@RunWith(RobolectricTestRunner.class)
public class BackendTest {
    private BackendStandIn backend;
    private WpkHttpServer server;

    @Before
    public void startBackendAndServer() throws Exception {
        backend = startBackend(null);
        writeState(memberState().put("backendBaseUrl", backendUrl(backend)));
        // The stand-in refuses every membership, which would stop HudService first: run its server alone.
        server = new WpkHttpServer(app());
        server.start();
    }

    @After
    public void stopAll() {
        server.stop();
        backend.stop();
    }

    @Test
    public void deviceRegistrationStoresTheBackendToken() throws Exception {
        assertEquals("200", local("GET", "/wp/deviceId/dev-9?userId=9001", null)[0]);

        waitFor("userToken", () -> HudState.get().account.userToken.length() == 32);
        assertEquals("9001", HudState.get().account.userId);
    }

    @Test
    public void forwardedRoomDataComesBackAsSeatStatistics() throws Exception {
        sendTableAndWaitForStatistics();

        for (String userId : new String[] {"1001", "1002"}) {
            HudState.Seat seat = HudState.get().findSeatByUserId(userId);
            JSONObject raw = new JSONObject(seat.statRaw);
            assertTrue(seat.statRaw, raw.getJSONObject("hudProfile").getInt("hands") >= 1);
            assertTrue(seat.statSummary, seat.statSummary.contains("H:"));
        }
        JSONObject alice = new JSONObject(HudState.get().findSeatByUserId("1001").statRaw);
        assertEquals("100%", alice.getJSONObject("hudProfile").getString("pfr"));
    }

    @Test
    public void detailScreenShowsRemoteStatisticsAndRefusal() throws Exception {
        sendTableAndWaitForStatistics();
        Intent intent = new Intent(app(), UserDetailActivity.class).putExtra("userId", "1001");
        ActivityController<UserDetailActivity> detail = Robolectric.buildActivity(UserDetailActivity.class, intent).setup();
        ViewGroup content = detail.get().findViewById(android.R.id.content);

        waitFor("refreshed status", () -> screenText(content).contains("已刷新"));
        assertTrue(screenText(content).contains("Alice(1001)"));

        HudState.get().account.userToken = "unknown-token";
        findText(content, "刷新").performClick();
        waitFor("refusal", () -> screenText(content).contains("刷新失败: HTTP 401"));
        detail.pause().stop().destroy();
    }

    @Test
    public void serviceStopsWhenTheBackendSaysTheMembershipExpired() throws Exception {
        server.stop();
        ServiceController<HudService> service = Robolectric.buildService(HudService.class).create();

        waitFor("membership answer", () -> logged("后端返回会员已过期"));
        waitFor("service stop", () -> shadowOf(service.get()).isStoppedBySelf());
        assertTrue(!HudState.get().isVipUsableNow());
        service.destroy();
        server.start();
    }

    private void sendTableAndWaitForStatistics() throws Exception {
        local("GET", "/wp/deviceId/dev-9?userId=9001", null);
        waitFor("userToken", () -> HudState.get().account.userToken.length() > 0);
        local("POST", "/wp/roomData", roomData(encryptedChunks(TABLE)));
        waitFor("forward", () -> logged("roomData 转发完成"));
        // Statistics are fetched at most every 1.5 s: the next post pulls what the first one recorded.
        Thread.sleep(1600);
        local("POST", "/wp/roomData", roomData(encryptedChunks(TABLE)));
        waitFor("statistics", () -> logged("批量统计更新: 2人") && HudState.get().findSeatByUserId("1002").statRaw.contains("\"hands\":\"")
                && !HudState.get().findSeatByUserId("1002").statRaw.contains("\"hands\":\"0\""));
    }
}
