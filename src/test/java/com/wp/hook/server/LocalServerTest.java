package com.wp.hook.server;

import static com.wp.HudFixtures.app;
import static com.wp.HudFixtures.local;
import static com.wp.HudFixtures.memberState;
import static com.wp.HudFixtures.writeState;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.wp.hook.state.HudState;

import java.io.InputStream;
import java.io.OutputStream;
import java.net.Socket;
import java.nio.charset.StandardCharsets;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class LocalServerTest {
    private WpkHttpServer server;

    @Before
    public void startServer() throws Exception {
        writeState(memberState());
        server = new WpkHttpServer(app());
        server.start();
    }

    @After
    public void stopServer() {
        server.stop();
    }

    @Test
    public void hookEndpointsUpdateDeviceRoomAndSeats() throws Exception {
        HudState state = HudState.get();
        assertTrue(local("POST", "/?action=init", "{\"data\":{\"devId\":\"dev-3\"}}")[1].contains("\"hwnd\":true"));
        assertEquals("dev-3", state.account.devId);
        assertEquals("200", local("GET", "/wp/token/secret", null)[0]);
        assertEquals("", state.account.sessionToken);

        local("GET", "/wp/room/r1?status=enterroom", null);
        assertEquals("r1", state.currentRoomId);
        local("POST", "/wp/setCurRoomInfo", "{\"roomId\":\"r1\",\"seats\":[{\"userId\":\"7\",\"seatId\":2,\"nickName\":\"Cy\"}]}");
        assertEquals("Cy", state.findSeatByUserId("7").nickname);

        // Heartbeats of another room switch only once they repeat.
        local("GET", "/wp/room/r2?status=inroombeat", null);
        assertEquals("r1", state.currentRoomId);
        local("GET", "/wp/room/r2?status=inroombeat", null);
        local("GET", "/wp/room/r2?status=inroombeat", null);
        assertEquals("r2", state.currentRoomId);
        assertTrue(state.seats.isEmpty());

        local("GET", "/wp/room/r2?status=exitroom", null);
        assertEquals("", state.currentRoomId);
    }

    @Test
    public void everyPathNeedsTheLocalTokenAndLargeBodiesAreRefused() throws Exception {
        assertEquals("401", local("GET", "/wp/room/r1?status=enterroom", null, null)[0]);
        assertEquals("401", local("GET", "/wp/deviceId/dev-4", null, "wrong")[0]);
        assertEquals("", HudState.get().currentRoomId);
        assertEquals("", HudState.get().account.devId);
        assertEquals("200", local("GET", "/wp/room/r1?status=enterroom&wehudToken=" + HudState.get().localHttpToken, null, null)[0]);
        assertEquals("401", local("GET", "/wp/other", null, null)[0]);
        assertEquals("404", local("GET", "/wp/other", null)[0]);

        try (Socket socket = new Socket("127.0.0.1", 8990)) {
            OutputStream output = socket.getOutputStream();
            output.write("POST /wp/roomData HTTP/1.1\r\nContent-Length: 600000\r\n\r\n".getBytes(StandardCharsets.UTF_8));
            output.flush();
            InputStream input = socket.getInputStream();
            assertTrue(new String(input.readAllBytes(), StandardCharsets.UTF_8).startsWith("HTTP/1.1 413"));
        }
    }
}
