package com.wp.ui.userdetail;

import android.app.Activity;
import android.content.Context;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.GradientDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import com.wp.hook.HudService;
import com.wp.hook.state.HudState;
import com.wp.hook.util.BackendApi;

import org.json.JSONArray;
import org.json.JSONObject;

public class UserDetailActivity extends Activity {
    private static final int BG = Color.rgb(10, 24, 47);
    private static final int PANEL = Color.rgb(24, 43, 78);
    private static final int PANEL_2 = Color.rgb(33, 55, 92);
    private static final int LINE = Color.argb(95, 114, 211, 220);
    private static final int TEXT = Color.rgb(218, 238, 244);
    private static final int MUTED = Color.rgb(133, 168, 186);
    private static final int ACCENT = Color.rgb(111, 248, 245);
    private static final int GREEN = Color.rgb(94, 230, 169);
    private static final int YELLOW = Color.rgb(255, 211, 92);
    private static final int RED = Color.rgb(255, 111, 111);
    private final Handler handler = new Handler();
    private LinearLayout detailRoot;
    private TextView statusView;
    private TextView titleView;
    private TextView srpTab;
    private TextView bpTab;
    private LinearLayout poolContent;
    private JSONObject renderedData;
    private String userId = "";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        userId = getIntent() == null ? "" : getIntent().getStringExtra("userId");
        if (userId == null) {
            userId = "";
        }
        setContentView(buildContent());
        sizeWindow();
        refreshLocal();
        fetchRemote();
    }

    @Override
    protected void onStart() {
        super.onStart();
        HudService.setDetailOverlayActive(true);
    }

    @Override
    protected void onStop() {
        HudService.setDetailOverlayActive(false);
        super.onStop();
    }

    private View buildContent() {
        ScrollView scroll = new MaxHeightScrollView(this);
        scroll.setFillViewport(false);
        scroll.setBackground(panelBg(Color.argb(225, 8, 20, 38), Color.argb(110, 111, 248, 245), 10));

        LinearLayout content = new LinearLayout(this);
        content.setOrientation(LinearLayout.VERTICAL);
        content.setPadding(dp(6), dp(6), dp(6), dp(6));
        scroll.addView(content, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));

        LinearLayout header = new LinearLayout(this);
        header.setGravity(Gravity.CENTER_VERTICAL);
        header.setPadding(dp(10), dp(4), dp(10), dp(4));
        header.setBackground(panelBg(PANEL, LINE, 8));
        content.addView(header, matchWrap());

        titleView = label("玩家数据", 15, ACCENT, true);
        titleView.setGravity(Gravity.CENTER_VERTICAL);
        titleView.setSingleLine(true);
        titleView.setEllipsize(TextUtils.TruncateAt.END);
        header.addView(titleView, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f));

        Button refresh = actionButton("刷新");
        refresh.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                fetchRemote();
            }
        });
        LinearLayout.LayoutParams refreshLp = new LinearLayout.LayoutParams(dp(52), dp(28));
        refreshLp.setMargins(dp(6), 0, 0, 0);
        header.addView(refresh, refreshLp);

        Button close = actionButton("关闭");
        close.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                finish();
            }
        });
        LinearLayout.LayoutParams closeLp = new LinearLayout.LayoutParams(dp(52), dp(28));
        closeLp.setMargins(dp(6), 0, 0, 0);
        header.addView(close, closeLp);

        statusView = label("", 9, MUTED, false);
        statusView.setPadding(dp(3), dp(3), dp(3), dp(4));
        content.addView(statusView, matchWrap());

        detailRoot = new LinearLayout(this);
        detailRoot.setOrientation(LinearLayout.VERTICAL);
        detailRoot.setBackground(panelBg(BG, Color.argb(110, 42, 92, 132), 8));
        content.addView(detailRoot, matchWrap());
        return scroll;
    }

    private void refreshLocal() {
        HudState state = HudState.get();
        state.load(this);
        HudState.Seat seat = state.findSeatByUserId(userId);
        String name = seat == null || seat.nickname.length() == 0 ? "玩家" : seat.nickname;
        titleView.setText(name + "(" + (userId.length() == 0 ? "-" : userId) + ")");
        if (seat != null && seat.statRaw.length() > 0 && renderRemote(seat.statRaw, false)) {
            statusView.setText("已加载本地缓存分析 · 点击刷新同步最新数据");
        } else {
            statusView.setText("等待远端分析数据");
            renderEmpty(name, seat == null ? 0 : seat.seatIndex);
        }
    }

    private void fetchRemote() {
        if (userId.length() == 0) {
            return;
        }
        statusView.setText("正在刷新玩家分析...");
        new Thread(new Runnable() {
            @Override
            public void run() {
                String result;
                try {
                    result = BackendApi.wePokerUserStats(HudState.get(), userId);
                    HudState.get().updateSeatStats(UserDetailActivity.this, userId, "", "", result);
                } catch (Exception e) {
                    result = "刷新失败: " + e.getMessage();
                }
                final String finalResult = result;
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        if (!renderRemote(finalResult, true)) {
                            refreshLocal();
                            statusView.setText(finalResult.startsWith("刷新失败") ? finalResult : "暂无可展示的玩家分析数据");
                        }
                    }
                });
            }
        }, "WeHUD-user-detail").start();
    }

    private boolean renderRemote(String raw, boolean refresh) {
        try {
            JSONObject root = new JSONObject(raw);
            JSONObject data = root.optJSONObject("data");
            if (data == null) {
                JSONArray arr = root.optJSONArray("data");
                data = arr == null || arr.length() == 0 ? root : arr.optJSONObject(0);
            }
            if (data == null || (!data.has("seatUserId") && !data.has("hudProfile") && !data.has("styleMetrics"))) {
                return false;
            }
            renderedData = data;
            detailRoot.removeAllViews();
            String name = first(data, "nickname", "nickName", "name");
            if (name.length() == 0) name = "玩家";
            String uid = first(data, "seatUserId", "userId", "uid");
            if (uid.length() == 0) uid = userId;
            titleView.setText(name + "(" + uid + ")");
            addDashboard(data);
            statusView.setText(refresh ? "WeHUD · 玩家数据分析已刷新" : "WeHUD · 玩家数据分析");
            return true;
        } catch (Exception ignored) {
            return false;
        }
    }

    private void addDashboard(JSONObject data) {
        LinearLayout row = new LinearLayout(this);
        row.setOrientation(dashboardStacked() ? LinearLayout.VERTICAL : LinearLayout.HORIZONTAL);
        row.setPadding(dp(5), dp(5), dp(5), dp(5));
        detailRoot.addView(row, matchWrap());

        LinearLayout left = panel("PRE-FLOP");
        if (dashboardStacked()) {
            row.addView(left, matchWrap());
        } else {
            row.addView(left, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f));
        }

        LinearLayout right = panel("");
        LinearLayout.LayoutParams rightLp = dashboardStacked() ? matchWrap() : new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f);
        rightLp.setMargins(dashboardStacked() ? 0 : dp(6), dashboardStacked() ? dp(6) : 0, 0, 0);
        row.addView(right, rightLp);

        addPreflopGrid(left, data);
        addPoolTabs(right, data);
        addInsight(data);
    }

    private boolean dashboardStacked() {
        return dashboardWidth() < dp(520);
    }

    private int dashboardWidth() {
        DisplayMetrics metrics = new DisplayMetrics();
        getWindowManager().getDefaultDisplay().getMetrics(metrics);
        int windowWidth = metrics.widthPixels - dp(10) * 2;
        return Math.min(windowWidth, dp(760));
    }

    private int metricColumns() {
        return dashboardWidth() < dp(330) ? 2 : 3;
    }

    private void addPreflopGrid(LinearLayout parent, JSONObject data) {
        int columns = metricColumns();
        addMetricRows(parent, new String[][]{
                {"玩家类型", value(data, "playerType", "styleLabel", "style")},
                {"手数", value(data, "hands", "handCount")},
                {"大盲/百手", value(data, "bb100", "bbPer100", "bigBlindPer100")},
                {"入池率", value(data, "vpip")},
                {"翻前加注率", value(data, "pfr")},
                {"激进度", value(data, "af", "agg", "aggression")},
                {"3B率", value(data, "threeBet", "threeBetRate")},
                {"弃给3B率", value(data, "foldTo3Bet")},
                {"摊牌率", value(data, "wtsd", "showdownRate")},
        }, columns);
        sectionLabel(parent, "激进 / 防守");
        addMetricRows(parent, new String[][]{
                {"翻牌激进", streetImage(data, "flopImage", "flopAggression")},
                {"转牌激进", streetImage(data, "turnImage", "turnAggression")},
                {"河牌倾向", streetImage(data, "riverImage", "riverAggression")},
                {"翻F2B", defenseText(data, "flop")},
                {"转F2B", defenseText(data, "turn")},
                {"河F2B", defenseText(data, "river")},
        }, columns);
        sectionLabel(parent, "综合参考");
        addMetricRows(parent, new String[][]{
                {"AF", value(data, "af")},
                {"综合激进", value(data, "aggressionLabel", "agg", "aggression")},
                {"防守参考", defenseReference(data)},
        }, columns);
    }

    private void addPoolTabs(LinearLayout right, JSONObject data) {
        LinearLayout tabs = new LinearLayout(this);
        tabs.setOrientation(LinearLayout.HORIZONTAL);
        tabs.setPadding(0, 0, 0, dp(4));
        right.addView(tabs, matchWrap());
        srpTab = tab("SRP", true);
        bpTab = tab("3BP", false);
        tabs.addView(srpTab, new LinearLayout.LayoutParams(0, dp(28), 1f));
        tabs.addView(bpTab, new LinearLayout.LayoutParams(0, dp(28), 1f));

        poolContent = new LinearLayout(this);
        poolContent.setOrientation(LinearLayout.VERTICAL);
        right.addView(poolContent, matchWrap());

        srpTab.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                showPoolTable("srp");
            }
        });
        bpTab.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                showPoolTable("3bp");
            }
        });
        showPoolTable("srp");
    }

    private void showPoolTable(String pool) {
        if (poolContent == null || renderedData == null) return;
        poolContent.removeAllViews();
        boolean srp = !"3bp".equals(pool);
        styleTab(srpTab, srp);
        styleTab(bpTab, !srp);
        if (!hasPoolDetail(renderedData, srp)) {
            TextView empty = label("暂无" + (srp ? "SRP" : "3BP") + "分池机会样本，先以综合指标辅助判断", 10, MUTED, false);
            empty.setGravity(Gravity.CENTER);
            empty.setPadding(dp(2), 0, dp(2), dp(6));
            poolContent.addView(empty, matchWrap());
        }
        addPoolGroup(poolContent, renderedData, srp, "单挑池");
        addPoolGroup(poolContent, renderedData, srp, "多人池");
    }

    private void addPoolGroup(LinearLayout parent, JSONObject data, boolean srp, String title) {
        TextView sub = label(title, 10, TEXT, true);
        sub.setPadding(dp(4), dp(3), 0, dp(2));
        parent.addView(sub, matchWrap());

        addTableRow(parent, new String[]{"", "翻牌", "转牌", "河牌"}, true);
        String pool = srp ? "srp" : "threeBetPot";
        addTableRow(parent, new String[]{"CB", poolValue(data, pool, title, "cb", "flop"), poolValue(data, pool, title, "cb", "turn"), poolValue(data, pool, title, "cb", "river")}, false);
        addTableRow(parent, new String[]{"Donk", poolValue(data, pool, title, "donk", "flop"), poolValue(data, pool, title, "donk", "turn"), poolValue(data, pool, title, "donk", "river")}, false);
        addTableRow(parent, new String[]{"Raise", poolValue(data, pool, title, "raise", "flop"), poolValue(data, pool, title, "raise", "turn"), poolValue(data, pool, title, "raise", "river")}, false);
        addTableRow(parent, new String[]{"F2B", poolValue(data, pool, title, "f2b", "flop"), poolValue(data, pool, title, "f2b", "turn"), poolValue(data, pool, title, "f2b", "river")}, false);
    }

    private void addInsight(JSONObject data) {
        JSONObject advice = data.optJSONObject("exploitSummary");
        JSONObject quality = data.optJSONObject("dataQuality");

        LinearLayout box = new LinearLayout(this);
        box.setOrientation(dashboardStacked() ? LinearLayout.VERTICAL : LinearLayout.HORIZONTAL);
        box.setGravity(Gravity.CENTER_VERTICAL);
        box.setPadding(dp(10), dp(5), dp(10), dp(6));
        box.setBackground(panelBg(PANEL, LINE, 8));
        LinearLayout.LayoutParams lp = matchWrap();
        lp.setMargins(dp(5), 0, dp(5), dp(5));
        detailRoot.addView(box, lp);

        String adviceText = advice == null ? "AI 建议" : first(advice, "shortText", "summary", "display");
        if (adviceText.length() == 0) adviceText = "继续观察样本";
        TextView adviceView = label(adviceText, 12, ACCENT, true);
        adviceView.setSingleLine(true);
        adviceView.setEllipsize(TextUtils.TruncateAt.END);
        if (dashboardStacked()) {
            box.addView(adviceView, matchWrap());
        } else {
            box.addView(adviceView, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f));
        }

        StringBuilder tags = new StringBuilder();
        tags.append(quality == null ? value(data, "qualityLabel") : first(quality, "label", "text"));
        tags.append("  H").append(value(data, "hands", "handCount"));
        tags.append("  C").append(value(data, "styleConfidence", "confidence"));
        TextView tagView = label(tags.toString(), 9, MUTED, false);
        tagView.setGravity(dashboardStacked() ? Gravity.LEFT : Gravity.RIGHT);
        tagView.setSingleLine(true);
        tagView.setEllipsize(TextUtils.TruncateAt.END);
        LinearLayout.LayoutParams tagLp = dashboardStacked() ? matchWrap() : new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 0.7f);
        tagLp.setMargins(dashboardStacked() ? 0 : dp(10), dashboardStacked() ? dp(4) : 0, 0, 0);
        box.addView(tagView, tagLp);
    }

    private void renderEmpty(String name, int seatIndex) {
        detailRoot.removeAllViews();
        renderedData = emptyData(name, seatIndex);
        addDashboard(renderedData);
    }

    private JSONObject emptyData(String name, int seatIndex) {
        JSONObject data = new JSONObject();
        try {
            data.put("nickname", name == null || name.length() == 0 ? "玩家" : name);
            data.put("seatIndex", seatIndex <= 0 ? "-" : "#" + seatIndex);
            data.put("playerType", "等待统计");
            data.put("hands", "-");
            data.put("bb100", "-");
            data.put("vpip", "-");
            data.put("pfr", "-");
            data.put("af", "-");
            data.put("threeBet", "-");
            data.put("foldTo3Bet", "-");
            data.put("winRate", "-");
            data.put("flopImage", "-");
            data.put("turnImage", "-");
            data.put("riverImage", "-");
            data.put("foldToBet", "-");
            JSONObject dataQuality = new JSONObject();
            dataQuality.put("label", "等待统计");
            dataQuality.put("hands", "-");
            dataQuality.put("confidence", "-");
            data.put("dataQuality", dataQuality);
            JSONObject exploitSummary = new JSONObject();
            exploitSummary.put("shortText", "等待 roomData 上传");
            data.put("exploitSummary", exploitSummary);
        } catch (Exception ignored) {
        }
        return data;
    }

    private LinearLayout panel(String title) {
        LinearLayout panel = new LinearLayout(this);
        panel.setOrientation(LinearLayout.VERTICAL);
        panel.setPadding(dp(5), dp(5), dp(5), dp(5));
        panel.setBackground(panelBg(PANEL, Color.argb(75, 113, 178, 211), 7));
        if (title.length() > 0) {
            sectionLabel(panel, title);
        }
        return panel;
    }

    private void sectionLabel(LinearLayout parent, String text) {
        TextView tv = label(text, 10, TEXT, true);
        tv.setPadding(dp(2), 0, 0, dp(3));
        parent.addView(tv, matchWrap());
    }

    private void addMetricRows(LinearLayout parent, String[][] metrics, int columns) {
        LinearLayout row = null;
        for (int i = 0; i < metrics.length; i++) {
            if (i % columns == 0) {
                row = new LinearLayout(this);
                row.setOrientation(LinearLayout.HORIZONTAL);
                parent.addView(row, matchWrap());
            }
            if (row == null) return;
            LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(0, dp(34), 1f);
            lp.setMargins(dp(2), dp(2), dp(2), dp(2));
            row.addView(metricTile(metrics[i][0], metrics[i][1]), lp);
        }
    }

    private LinearLayout metricTile(String name, String value) {
        String shown = display(value);
        LinearLayout tile = new LinearLayout(this);
        tile.setOrientation(LinearLayout.VERTICAL);
        tile.setGravity(Gravity.CENTER);
        tile.setPadding(dp(4), dp(3), dp(4), dp(3));
        tile.setBackground(panelBg(PANEL_2, Color.argb(40, 255, 255, 255), 6));

        TextView nameView = label(name, 8, Color.rgb(182, 202, 216), false);
        nameView.setGravity(Gravity.CENTER);
        nameView.setSingleLine(true);
        nameView.setEllipsize(TextUtils.TruncateAt.END);
        tile.addView(nameView, matchWrap());

        TextView valueView = label(shown, shown.length() > 7 ? 10 : 12, metricColor(shown), true);
        valueView.setGravity(Gravity.CENTER);
        valueView.setSingleLine(true);
        valueView.setEllipsize(TextUtils.TruncateAt.END);
        tile.addView(valueView, matchWrap());
        return tile;
    }

    private void addTableRow(LinearLayout parent, String[] cells, boolean header) {
        LinearLayout row = new LinearLayout(this);
        row.setOrientation(LinearLayout.HORIZONTAL);
        parent.addView(row, matchWrap());
        for (int i = 0; i < cells.length; i++) {
            TextView cell = label(display(cells[i]), header ? 8 : 9, header ? Color.rgb(204, 219, 230) : metricColor(cells[i]), header);
            cell.setGravity(Gravity.CENTER);
            cell.setPadding(dp(2), dp(3), dp(2), dp(3));
            cell.setSingleLine(true);
            cell.setEllipsize(TextUtils.TruncateAt.END);
            cell.setMinHeight(dp(20));
            cell.setBackground(panelBg(header ? Color.rgb(55, 74, 107) : Color.rgb(29, 49, 83), Color.argb(40, 255, 255, 255), 0));
            // First column is a fixed-width row label; the street columns share the rest
            row.addView(cell, new LinearLayout.LayoutParams(i == 0 ? dp(44) : 0, ViewGroup.LayoutParams.WRAP_CONTENT, i == 0 ? 0f : 1f));
        }
    }

    private TextView tab(String text, boolean active) {
        TextView tv = label(text, 14, active ? ACCENT : TEXT, true);
        tv.setGravity(Gravity.CENTER);
        styleTab(tv, active);
        return tv;
    }

    private void styleTab(TextView tab, boolean active) {
        if (tab == null) return;
        tab.setTextColor(active ? ACCENT : Color.rgb(190, 211, 224));
        tab.setBackground(panelBg(active ? Color.rgb(72, 86, 116) : Color.rgb(26, 43, 76), Color.argb(60, 255, 255, 255), 0));
    }

    private Button actionButton(String text) {
        Button button = new Button(this);
        button.setText(text);
        button.setTextSize(13);
        button.setTextColor(ACCENT);
        button.setAllCaps(false);
        button.setPadding(0, 0, 0, 0);
        button.setBackground(panelBg(Color.argb(80, 111, 248, 245), Color.argb(150, 111, 248, 245), 16));
        return button;
    }

    private void sizeWindow() {
        Window window = getWindow();
        if (window == null) {
            return;
        }
        window.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        window.setGravity(Gravity.CENTER);
        DisplayMetrics metrics = new DisplayMetrics();
        getWindowManager().getDefaultDisplay().getMetrics(metrics);
        int windowWidth = metrics.widthPixels - dp(10) * 2;
        int width = Math.min(windowWidth, dp(760));
        window.setLayout(Math.max(dp(320), width), ViewGroup.LayoutParams.WRAP_CONTENT);
    }

    private int dp(float value) {
        return Math.round(value * getResources().getDisplayMetrics().density);
    }

    private TextView label(String text, float size, int color, boolean bold) {
        TextView tv = new TextView(this);
        tv.setText(text == null || text.length() == 0 ? "-" : text);
        tv.setTextSize(size);
        tv.setTextColor(color);
        tv.setIncludeFontPadding(false);
        tv.setLineSpacing(dp(2), 1f);
        if (bold) {
            tv.setTypeface(Typeface.DEFAULT_BOLD);
        }
        return tv;
    }

    private GradientDrawable panelBg(int fill, int stroke, float radius) {
        GradientDrawable drawable = new GradientDrawable();
        drawable.setColor(fill);
        drawable.setCornerRadius(dp(radius));
        drawable.setStroke(Math.max(1, dp(1)), stroke);
        return drawable;
    }

    private LinearLayout.LayoutParams matchWrap() {
        return new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
    }

    private String value(JSONObject data, String... keys) {
        JSONObject hudProfile = data.optJSONObject("hudProfile");
        JSONObject styleMetrics = data.optJSONObject("styleMetrics");
        JSONObject quality = data.optJSONObject("dataQuality");
        for (String key : keys) {
            String v = first(hudProfile, key);
            if (v.length() > 0 && valueSupported(data, key)) return normalizeValue(key, v);
            v = first(styleMetrics, key);
            if (v.length() > 0 && valueSupported(data, key)) return normalizeValue(key, v);
            v = first(quality, key);
            if (v.length() > 0 && valueSupported(data, key)) return normalizeValue(key, v);
            v = first(data, key);
            if (v.length() > 0 && valueSupported(data, key)) return normalizeValue(key, v);
        }
        JSONArray rateList = data.optJSONArray("rateList");
        for (String key : keys) {
            String rate = rateValue(rateList, key);
            if (rate.length() > 0) return normalizeValue(key, rate);
        }
        return "-";
    }

    // A rate is only shown once the matching opportunity counter is positive
    private boolean valueSupported(JSONObject data, String key) {
        String lower = key == null ? "" : key.toLowerCase();
        if (lower.startsWith("threebetpot_") || lower.startsWith("srp_")) {
            return true;
        }
        if (lower.contains("foldto3bet")) {
            return metricInt(data, "foldTo3BetOpportunities") > 0;
        }
        if ("cbrate".equals(lower)) {
            return metricInt(data, "cbRateOpportunities") > 0;
        }
        if ("foldtobet".equals(lower)) {
            return metricInt(data, "foldToBetOpportunities") > 0;
        }
        if ("raiserate".equals(lower)) {
            return metricInt(data, "raiseRateOpportunities") > 0;
        }
        if ("defense".equals(lower)) {
            return metricInt(data, "defenseOpportunities") > 0;
        }
        if (lower.contains("threebet") || lower.contains("three_bet")) {
            return metricInt(data, "threeBetOpportunities") > 0;
        }
        return true;
    }

    private int metricInt(JSONObject data, String key) {
        String value = first(data.optJSONObject("hudProfile"), key);
        if (value.length() == 0) {
            value = first(data.optJSONObject("styleMetrics"), key);
        }
        if (value.length() == 0) {
            value = first(data.optJSONObject("dataQuality"), key);
        }
        if (value.length() == 0) {
            value = first(data, key);
        }
        return parseInt(value);
    }

    private String normalizeValue(String key, String value) {
        if (value == null || value.length() == 0 || "null".equals(value)) return "-";
        if (("vpip".equalsIgnoreCase(key) || "pfr".equalsIgnoreCase(key)
                || key.toLowerCase().startsWith("srp_")
                || key.toLowerCase().startsWith("threebetpot_")
                || key.toLowerCase().contains("rate")
                || key.toLowerCase().contains("threebet")
                || key.toLowerCase().contains("fold")
                || key.toLowerCase().contains("wtsd")
                || key.toLowerCase().contains("agg"))
                && value.indexOf('%') < 0 && isNumber(value)) {
            return value + "%";
        }
        return value;
    }

    private String rateValue(JSONArray rateList, String key) {
        if (rateList == null) return "";
        for (int i = 0; i < rateList.length(); i++) {
            JSONObject item = rateList.optJSONObject(i);
            if (item != null && matchesRateName(item.optString("name", ""), key)) return item.optString("value", "");
        }
        return "";
    }

    private boolean matchesRateName(String name, String key) {
        if ("hands".equalsIgnoreCase(key) || "handCount".equalsIgnoreCase(key)) return name.contains("手数");
        if ("vpip".equalsIgnoreCase(key)) return name.contains("入池") || "VPIP".equalsIgnoreCase(name);
        if ("pfr".equalsIgnoreCase(key)) return name.contains("翻前加注") || "PFR".equalsIgnoreCase(name);
        if (key.toLowerCase().contains("threebet")) return name.contains("3B") && !name.contains("弃");
        if (key.toLowerCase().contains("foldto3bet")) return name.contains("弃给3B") || name.contains("F23B");
        if (key.toLowerCase().contains("cb")) return name.contains("持续下注") || "CB".equalsIgnoreCase(name);
        if (key.toLowerCase().contains("wtsd")) return name.contains("摊牌") || "WTSD".equalsIgnoreCase(name);
        return name.equalsIgnoreCase(key);
    }

    private String streetImage(JSONObject data, String key, String agg) {
        String image = value(data, key);
        if (!"-".equals(image)) return image;
        String aggValue = imageWord(value(data, agg));
        if (!"-".equals(aggValue)) return aggValue;
        return "样本少";
    }

    private String streetImage(JSONObject data, String key, String agg, String af) {
        String image = value(data, key);
        if (!"-".equals(image)) return image;
        String aggValue = value(data, agg);
        if (!"-".equals(aggValue)) return imageWord(aggValue);
        return imageWord(value(data, af));
    }

    private String defenseText(JSONObject data, String street) {
        String defense = value(data, street + "Defense");
        if (!"-".equals(defense)) return defense;
        String f2b = f2bValue(data, street);
        if (!"-".equals(f2b)) return f2b;
        return "样本少";
    }

    private String defenseReference(JSONObject data) {
        String defense = value(data, "defenseLabel", "defense");
        if (!"-".equals(defense)) return defense;
        String f2b = value(data, "foldToBet");
        if (!"-".equals(f2b)) return "F2B" + f2b.replace("%", "");
        String fold = value(data, "foldRate");
        if (!"-".equals(fold)) return "弃" + fold.replace("%", "");
        return "-";
    }

    private String f2bValue(JSONObject data, String street) {
        JSONArray list = data.optJSONArray("f2bList");
        if (list == null) return "-";
        String token = "flop".equals(street) ? "翻牌" : "turn".equals(street) ? "转牌" : "河牌";
        for (int i = 0; i < list.length(); i++) {
            JSONObject item = list.optJSONObject(i);
            if (item == null) continue;
            String name = item.optString("name", "");
            if (name.contains(token) && name.toUpperCase().contains("F2B")) return display(item.optString("value", ""));
        }
        return "-";
    }

    private String imageWord(String value) {
        int v = parseInt(value);
        if (v <= 0) return "-";
        if (v >= 55) return "凶";
        if (v >= 28) return "普";
        return "弱";
    }

    private String poolValue(JSONObject data, String pool, String group, String key, String street) {
        String base = pool + "_" + (group.indexOf("多人") >= 0 ? "multi" : "single") + "_" + key + "_" + street;
        if (metricInt(data, base + "Opportunities") <= 0) {
            return "样本少";
        }
        String value = value(data, base);
        return "-".equals(value) ? "样本少" : value;
    }

    private boolean hasPoolDetail(JSONObject data, boolean srp) {
        String pool = srp ? "srp" : "threeBetPot";
        String[] groups = new String[]{"single", "multi"};
        String[] keys = new String[]{"cb", "donk", "raise", "f2b"};
        String[] streets = new String[]{"flop", "turn", "river"};
        for (String group : groups) {
            for (String key : keys) {
                for (String street : streets) {
                    if (metricInt(data, pool + "_" + group + "_" + key + "_" + street + "Opportunities") > 0) {
                        return true;
                    }
                }
            }
        }
        return false;
    }

    private String first(JSONObject obj, String... keys) {
        if (obj == null) return "";
        for (String key : keys) {
            Object value = obj.opt(key);
            if (value == null) continue;
            String text = String.valueOf(value);
            if (text.length() > 0 && !"null".equals(text)) return text;
        }
        return "";
    }

    private String display(String value) {
        return value == null || value.length() == 0 || "null".equals(value) ? "-" : value;
    }

    private int metricColor(String value) {
        if (value == null || value.length() == 0 || "-".equals(value) || value.contains("样本少")) return MUTED;
        if (value.contains("凶") || value.contains("高")) return RED;
        if (value.contains("弱") || value.contains("低")) return ACCENT;
        int n = parseInt(value);
        if (n >= 55) return RED;
        if (n >= 30) return GREEN;
        if (n > 0) return YELLOW;
        return ACCENT;
    }

    private int parseInt(String value) {
        try {
            if (value == null) return 0;
            String clean = value.replace("%", "").replace("+", "").trim();
            int dot = clean.indexOf('.');
            if (dot >= 0) clean = clean.substring(0, dot);
            return Integer.parseInt(clean);
        } catch (Exception e) {
            return 0;
        }
    }

    private boolean isNumber(String value) {
        if (value == null || value.length() == 0) return false;
        try {
            Double.parseDouble(value);
            return true;
        } catch (Exception e) {
            return false;
        }
    }

    // Caps the dialog height to the screen so long content scrolls instead of overflowing
    private final class MaxHeightScrollView extends ScrollView {
        MaxHeightScrollView(Context context) {
            super(context);
        }

        @Override
        protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
            DisplayMetrics metrics = new DisplayMetrics();
            getWindowManager().getDefaultDisplay().getMetrics(metrics);
            int maxH = Math.max(dp(240), metrics.heightPixels - dp(16));
            heightMeasureSpec = MeasureSpec.makeMeasureSpec(maxH, MeasureSpec.AT_MOST);
            super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        }
    }
}
