package com.wp.ui.setting;

import static org.junit.Assert.assertEquals;

import android.app.Activity;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class SettingsScreensTest {

    @Test
    public void eachSettingsScreenOpensWithItsOwnTitle() {
        assertTitle(Robolectric.setupActivity(SettingsActivity.class), "设置");
        assertTitle(Robolectric.setupActivity(SetWPDomainNameActivity.class), "设置目标应用域名");
    }

    private static void assertTitle(Activity activity, String title) {
        assertEquals(title, activity.getTitle().toString());
        ViewGroup content = activity.findViewById(android.R.id.content);
        assertEquals(title, ((TextView) content.getChildAt(0)).getText().toString());
    }
}
