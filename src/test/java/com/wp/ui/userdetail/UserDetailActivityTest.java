package com.wp.ui.userdetail;

import static com.wp.HudFixtures.app;
import static com.wp.HudFixtures.findText;
import static com.wp.HudFixtures.memberState;
import static com.wp.HudFixtures.screenText;
import static com.wp.HudFixtures.waitFor;
import static com.wp.HudFixtures.writeState;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.view.ViewGroup;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class UserDetailActivityTest {

    @Test
    public void cachedStatisticsStayWhenTheRefreshFailsAndTabsAndCloseWork() throws Exception {
        JSONObject raw = new JSONObject().put("seatUserId", "1001").put("nickName", "Alice")
                .put("hudProfile", new JSONObject().put("hands", "37").put("vpip", "25%"));
        writeState(memberState().put("seats", new JSONArray()
                .put(new JSONObject().put("userId", "1001").put("seatIndex", 1).put("nickname", "Alice").put("statRaw", raw.toString()))));
        Intent intent = new Intent(app(), UserDetailActivity.class).putExtra("userId", "1001");
        UserDetailActivity detail = Robolectric.buildActivity(UserDetailActivity.class, intent).setup().get();
        ViewGroup content = detail.findViewById(android.R.id.content);

        waitFor("refresh failure", () -> screenText(content).contains("刷新失败: "));
        assertTrue(screenText(content).contains("Alice(1001)"));
        assertTrue(screenText(content).contains("37"));

        findText(content, "3BP").performClick();
        assertTrue(screenText(content).contains("暂无3BP分池机会样本"));
        findText(content, "关闭").performClick();
        assertTrue(detail.isFinishing());
    }
}
