package com.wp.hook;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.GradientDrawable;
import android.os.Bundle;
import android.provider.Settings;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import com.wp.hook.state.HudState;
import com.wp.hook.update.UpdateManager;

import org.json.JSONObject;

public class MainActivity extends Activity {
    private static final int BG = Color.rgb(10, 24, 47);
    private static final int TEXT = Color.rgb(218, 238, 244);
    private static final int MUTED = Color.rgb(133, 168, 186);
    private static final int ACCENT = Color.rgb(111, 248, 245);
    private static final int YELLOW = Color.rgb(255, 211, 92);

    private TextView noticeView;
    private TextView summaryView;
    private TextView logView;
    private BroadcastReceiver mainReceiver;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        HudState.get().load(this);
        setContentView(buildContent());
        registerMainReceiver();
        UpdateManager.check(this, false);
    }

    @Override
    protected void onResume() {
        super.onResume();
        refresh();
        UpdateManager.retryPendingInstall(this);
    }

    @Override
    protected void onDestroy() {
        if (mainReceiver != null) {
            unregisterReceiver(mainReceiver);
            mainReceiver = null;
        }
        super.onDestroy();
    }

    private View buildContent() {
        ScrollView scroll = new ScrollView(this);
        scroll.setBackgroundColor(BG);
        LinearLayout content = new LinearLayout(this);
        content.setOrientation(LinearLayout.VERTICAL);
        content.setPadding(dp(12), dp(12), dp(12), dp(12));
        scroll.addView(content, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));

        content.addView(label("WeHUD", 20, ACCENT, true), matchWrap());
        LinearLayout buttons = new LinearLayout(this);
        buttons.setOrientation(LinearLayout.HORIZONTAL);
        buttons.setPadding(0, dp(8), 0, dp(8));
        content.addView(buttons, matchWrap());
        addButton(buttons, "启动服务", new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                startHud();
            }
        });
        addButton(buttons, "停止服务", new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                startService(new Intent(MainActivity.this, HudService.class).setAction(HudService.ACTION_STOP));
            }
        });
        addButton(buttons, "检查更新", new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                UpdateManager.check(MainActivity.this, true);
            }
        });

        noticeView = label("暂无通知", 12, YELLOW, false);
        content.addView(noticeView, matchWrap());
        summaryView = label("", 12, TEXT, false);
        summaryView.setPadding(0, dp(8), 0, dp(8));
        content.addView(summaryView, matchWrap());
        content.addView(label("日志", 14, ACCENT, true), matchWrap());
        logView = label("", 11, MUTED, false);
        content.addView(logView, matchWrap());
        return scroll;
    }

    private void startHud() {
        if (!Settings.canDrawOverlays(this)) {
            startActivity(HudService.overlaySettingsIntent(this));
        }
        startForegroundService(new Intent(this, HudService.class));
    }

    private void registerMainReceiver() {
        mainReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                try {
                    JSONObject notice = new JSONObject(intent.getStringExtra("data"));
                    if (notice.optInt("type", 0) == 6) {
                        noticeView.setText(notice.optString("content", ""));
                    }
                } catch (Exception ignored) {
                }
                refresh();
            }
        };
        registerReceiver(mainReceiver, new IntentFilter("action_to_main"), HudService.INTERNAL_BROADCAST_PERMISSION, null);
    }

    private void refresh() {
        HudState state = HudState.get();
        summaryView.setText(state.summary());
        logView.setText(TextUtils.join("\n", state.logsSnapshot()));
    }

    private void addButton(LinearLayout parent, String text, View.OnClickListener listener) {
        Button button = new Button(this);
        button.setText(text);
        button.setTextSize(13);
        button.setTextColor(ACCENT);
        button.setAllCaps(false);
        GradientDrawable background = new GradientDrawable();
        background.setColor(Color.argb(80, 111, 248, 245));
        background.setCornerRadius(dp(16));
        background.setStroke(Math.max(1, dp(1)), Color.argb(150, 111, 248, 245));
        button.setBackground(background);
        button.setOnClickListener(listener);
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(0, dp(36), 1f);
        params.setMargins(dp(3), 0, dp(3), 0);
        parent.addView(button, params);
    }

    private TextView label(String text, float size, int color, boolean bold) {
        TextView tv = new TextView(this);
        tv.setText(text);
        tv.setTextSize(size);
        tv.setTextColor(color);
        if (bold) {
            tv.setTypeface(Typeface.DEFAULT_BOLD);
        }
        return tv;
    }

    private LinearLayout.LayoutParams matchWrap() {
        return new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
    }

    private int dp(float value) {
        return Math.round(value * getResources().getDisplayMetrics().density);
    }
}
