package com.wp.hook.server;

import static com.wp.HudFixtures.TABLE;
import static com.wp.HudFixtures.encryptedChunks;
import static com.wp.HudFixtures.local;
import static com.wp.HudFixtures.logged;
import static com.wp.HudFixtures.memberState;
import static com.wp.HudFixtures.roomData;
import static com.wp.HudFixtures.writeState;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import com.wp.hook.HudService;
import com.wp.hook.state.HudState;

import org.json.JSONArray;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ServiceController;

@RunWith(RobolectricTestRunner.class)
public class RoomDataTest {
    private ServiceController<HudService> service;

    @Before
    public void startService() throws Exception {
        writeState(memberState());
        service = Robolectric.buildService(HudService.class).create();
    }

    @After
    public void stopService() {
        service.destroy();
    }

    @Test
    public void encryptedTableSetsRoomSeatsAccountAndLiveAdvice() throws Exception {
        String[] answer = local("POST", "/wp/roomData", roomData(encryptedChunks(TABLE)));

        assertEquals("200", answer[0]);
        HudState state = HudState.get();
        assertEquals("room-88", state.currentRoomId);
        assertEquals("9001", state.account.userId);
        assertSeats(state);
        assertEquals("本手: 刚加注", state.findSeatByUserId("1001").liveAdvice);
    }

    @Test
    public void plainChunksGiveTheSameSeats() throws Exception {
        JSONArray chunks = new JSONArray().put(TABLE.substring(0, 100)).put(TABLE.substring(100));

        assertEquals("200", local("POST", "/wp/roomData", roomData(chunks))[0]);
        assertSeats(HudState.get());
    }

    @Test
    public void cutOffJsonIsStillAnsweredAndLogged() throws Exception {
        String[] answer = local("POST", "/wp/roomData", roomData(new JSONArray().put(TABLE.substring(0, TABLE.length() - 20))));

        assertEquals("200", answer[0]);
        assertTrue(answer[1], answer[1].startsWith("{\"code\":0"));
        assertTrue(logged("roomData JSON 不完整"));
    }

    @Test
    public void roomDataWithoutMembershipIsRefusedAndStopsTheService() throws Exception {
        HudState.get().vipActive = false;

        assertEquals("403", local("POST", "/wp/roomData", roomData(encryptedChunks(TABLE)))[0]);
        shadowOf(android.os.Looper.getMainLooper()).idle();
        assertTrue(shadowOf(service.get()).isStoppedBySelf());
    }

    private static void assertSeats(HudState state) {
        assertEquals(2, state.seats.size());
        assertEquals("Alice", state.findSeatByUserId("1001").nickname);
        assertEquals(1, state.findSeatByUserId("1001").seatIndex);
        assertEquals("Bob", state.findSeatByUserId("1002").nickname);
        assertEquals(4, state.findSeatByUserId("1002").seatIndex);
    }
}
