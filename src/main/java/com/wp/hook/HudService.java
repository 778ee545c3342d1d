package com.wp.hook;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.PixelFormat;
import android.graphics.Typeface;
import android.graphics.drawable.GradientDrawable;
import android.net.Uri;
import android.os.Handler;
import android.os.IBinder;
import android.provider.Settings;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.style.ForegroundColorSpan;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.TextView;
import android.widget.Toast;

import com.game.ai.R;
import com.wp.hook.server.WpkHttpServer;
import com.wp.hook.state.HudState;
import com.wp.hook.util.BackendApi;
import com.wp.ui.userdetail.UserDetailActivity;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class HudService extends Service {
    /** Permission required to send broadcasts to this service. */
    public static final String INTERNAL_BROADCAST_PERMISSION = "com.game.ai.permission.INTERNAL_BROADCAST";

    private static final long VIP_CHECK_INTERVAL_MS = 15L * 60L * 1000L;
    private static final long VIP_CHECK_RETRY_MS = 60L * 1000L;
    private static final long VIP_CHECK_MAX_STALE_MS = 24L * 60L * 60L * 1000L;
    private static final String CHANNEL_ID = "aihub";
    private static final String POSITION_PREFS = "aihub_overlay_positions";
    public static final String ACTION_STOP = "com.game.ai.STOP";

    private static final int CONTROL_WIDTH_DP = 76;
    private static final int CONTROL_HEIGHT_DP = 28;
    private static final int SEAT_WIDTH_DP = 116;
    private static final int SEAT_HEIGHT_DP = 78;
    private static final int EDGE_MARGIN_DP = 12;

    private static HudService instance;

    private final Handler handler = new Handler();
    private WindowManager windowManager;
    private WpkHttpServer server;
    private boolean detailOverlayActive = false;
    private volatile boolean membershipCheckRunning = false;

    private TextView controlView;
    private final ArrayList<SeatHudView> seatViews = new ArrayList<SeatHudView>();
    private BroadcastReceiver serviceReceiver;

    private final Runnable refreshRunnable = new Runnable() {
        @Override public void run() {
            try {
                refreshOverlay();
            } catch (Exception e) {
                HudState.get().log(HudService.this, "刷新悬浮窗失败: " + e.getMessage());
                removeOverlay();
            } finally {
                handler.postDelayed(this, 1000);
            }
        }
    };

    private final Runnable membershipCheckRunnable = new Runnable() {
        @Override public void run() {
            verifyMembershipAsync("定时会员复核", false);
            handler.postDelayed(this, VIP_CHECK_INTERVAL_MS);
        }
    };

    public static void requestOverlayRefresh() {
        final HudService service = instance;
        if (service != null) {
            service.handler.post(new Runnable() { @Override public void run() { service.safeRefreshOverlay("请求刷新悬浮窗"); } });
        }
    }

    public static void setDetailOverlayActive(boolean active) {
        HudService service = instance;
        if (service == null) return;
        service.detailOverlayActive = active;
        service.handler.post(new Runnable() { @Override public void run() { service.safeRefreshOverlay("详情页切换悬浮窗"); } });
    }

    public static boolean isLocalMembershipAllowed() {
        return HudState.get().isVipUsableNow();
    }

    public static void requestMembershipCheck(String reason) {
        HudService service = instance;
        if (service != null) {
            service.verifyMembershipAsync(reason, false);
        }
    }

    public static void stopForMembershipExpired(String reason) {
        HudService service = instance;
        if (service != null) {
            service.stopForMembership(reason);
        }
    }

    @Override
    public void onCreate() {
        super.onCreate();
        instance = this;
        HudState.get().load(this);
        startForeground(110191900, buildNotification());
        if (!ensureLocalMembershipAllowed("服务启动")) {
            stopSelf();
            return;
        }
        server = new WpkHttpServer(this);
        try {
            server.start();
        } catch (Exception e) {
            HudState.get().log(this, "启动 8990 失败: " + e.getMessage());
        }
        windowManager = (WindowManager) getSystemService(WINDOW_SERVICE);
        registerServiceReceiver();
        createOverlayIfAllowed();
        handler.post(refreshRunnable);
        handler.post(membershipCheckRunnable);
        verifyMembershipAsync("服务启动复核", true);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null && ACTION_STOP.equals(intent.getAction())) {
            stopSelf();
            return START_NOT_STICKY;
        }
        HudState.get().load(this);
        if (!ensureLocalMembershipAllowed("服务启动命令")) {
            stopSelf();
            return START_NOT_STICKY;
        }
        createOverlayIfAllowed();
        verifyMembershipAsync("服务启动命令复核", false);
        return START_STICKY;
    }

    @Override
    public void onDestroy() {
        handler.removeCallbacksAndMessages(null);
        removeOverlay();
        unregisterServiceReceiver();
        if (server != null) server.stop();
        instance = null;
        super.onDestroy();
    }

    private boolean ensureLocalMembershipAllowed(String reason) {
        HudState state = HudState.get();
        if (state.isVipUsableNow()) return true;
        state.deactivateMembership(this);
        state.log(this, reason + ": 会员未生效或已到期，HUD 服务已停止");
        return false;
    }

    private void verifyMembershipAsync(final String reason, final boolean forceCheck) {
        final HudState state = HudState.get();
        if (!ensureLocalMembershipAllowed(reason)) { stopSelf(); return; }
        if (state.loginToken.length() == 0) { stopForMembership(reason + ": 未登录"); return; }
        long now = System.currentTimeMillis();
        if (!forceCheck && state.lastVipCheckMillis > 0 && now - state.lastVipCheckMillis < VIP_CHECK_INTERVAL_MS) return;
        if (membershipCheckRunning) return;
        membershipCheckRunning = true;
        new Thread(new Runnable() {
            @Override public void run() {
                try {
                    String accountResp = BackendApi.accountInfo(state.loginToken);
                    state.lastBackendResponse = accountResp;
                    state.applyMembershipJson(new JSONObject(accountResp), System.currentTimeMillis());
                    state.save(HudService.this);
                    membershipCheckRunning = false;
                    if (!state.isVipUsableNow()) stopForMembership(reason + ": 后端返回会员已过期");
                } catch (Exception e) {
                    membershipCheckRunning = false;
                    if (isSessionExpired(e.getMessage())) {
                        stopForMembership(reason + ": 登录失效");
                    } else {
                        state.markVipCheckFailed(HudService.this);
                        state.log(HudService.this, reason + "失败: " + e.getMessage());
                        long last = state.lastVipCheckMillis;
                        if (last <= 0 || System.currentTimeMillis() - last > VIP_CHECK_MAX_STALE_MS) {
                            handler.postDelayed(new Runnable() { @Override public void run() { verifyMembershipAsync("会员复核重试", true); } }, VIP_CHECK_RETRY_MS);
                        }
                    }
                }
            }
        }, "WeHUD-member-service-check").start();
    }

    private void stopForMembership(String reason) {
        HudState state = HudState.get();
        state.deactivateMembership(this);
        state.log(this, reason + "，HUD 服务已停止");
        handler.post(new Runnable() { @Override public void run() { stopSelf(); } });
    }

    private static boolean isSessionExpired(String message) {
        if (message == null) return false;
        String lower = message.toLowerCase();
        return lower.contains("401") || lower.contains("unauthorized") || message.contains("重新登录") || message.contains("其他设备");
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    private void registerServiceReceiver() {
        if (serviceReceiver != null) return;
        serviceReceiver = new BroadcastReceiver() {
            @Override public void onReceive(Context context, Intent intent) {
                if (intent == null) return;
                if ("action_to_service".equalsIgnoreCase(intent.getAction())) {
                    try {
                        JSONObject outer = new JSONObject(intent.getStringExtra("data"));
                        int type = outer.optInt("type", 0);
                        if (type == 5) {
                            HudState.get().clearRoom(HudService.this);
                            HudState.get().log(HudService.this, "广播退出房间");
                            refreshOverlay();
                        } else if (type == 7) {
                            String content = outer.optString("content", "");
                            if (content.length() > 0) {
                                Toast.makeText(HudService.this, content, Toast.LENGTH_SHORT).show();
                                HudState.get().log(HudService.this, "广播提示: " + content);
                            }
                        }
                    } catch (Exception e) {
                        HudState.get().log(HudService.this, "action_to_service 解析失败: " + e.getMessage());
                    }
                    return;
                }
            }
        };
        IntentFilter filter = new IntentFilter("action_to_service");
        registerReceiver(serviceReceiver, filter, INTERNAL_BROADCAST_PERMISSION, null);
    }

    private void unregisterServiceReceiver() {
        if (serviceReceiver == null) return;
        try { unregisterReceiver(serviceReceiver); } catch (Exception ignore) { }
        serviceReceiver = null;
    }

    private Notification buildNotification() {
        NotificationManager manager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
        NotificationChannel channel = new NotificationChannel(CHANNEL_ID, "WeHUD", NotificationManager.IMPORTANCE_LOW);
        manager.createNotificationChannel(channel);
        PendingIntent pi = PendingIntent.getActivity(this, 0, new Intent(this, MainActivity.class), pendingFlags());
        Notification.Builder builder = new Notification.Builder(this)
                .setContentTitle("WeHUD")
                .setContentText("WeHUD 正在运行")
                .setSmallIcon(R.drawable.ic_launcher)
                .setContentIntent(pi)
                .setOngoing(true);
        builder.setChannelId(CHANNEL_ID);
        return builder.build();
    }

    private int pendingFlags() {
        return PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE;
    }

    private void createOverlayIfAllowed() {
        if (windowManager == null || controlView != null) return;
        if (!Settings.canDrawOverlays(this)) {
            HudState.get().log(this, "悬浮窗权限未确认，尝试创建悬浮窗");
        }
        try {
            controlView = makeControlView();
            int[] pos = initialPosition("ctrl", dp(24), dp(120), controlWidth(), controlHeight());
            windowManager.addView(controlView, params(pos[0], pos[1], controlWidth(), controlHeight(), Gravity.TOP | Gravity.START));
            syncSeatViewCount(desiredSeatCount(HudState.get()));
            refreshOverlay();
        } catch (Exception e) {
            HudState.get().log(this, "创建悬浮窗失败，请授权悬浮窗权限: " + e.getMessage());
            removeOverlay();
        }
    }

    private TextView makeControlView() {
        TextView tv = new TextView(this);
        tv.setTextColor(Color.WHITE);
        tv.setTextSize(12);
        tv.setGravity(Gravity.CENTER);
        tv.setTypeface(Typeface.DEFAULT_BOLD);
        tv.setBackground(pillBackground(Color.argb(220, 13, 53, 72), Color.argb(210, 78, 227, 207), 18));
        tv.setText("WeHUD");
        tv.setTag(new OverlayTag("ctrl", ""));
        tv.setOnClickListener(new View.OnClickListener() {
            @Override public void onClick(View v) {
                HudState state = HudState.get();
                state.overlayHidden = !state.overlayHidden;
                state.save(HudService.this);
                refreshOverlay();
            }
        });
        attachDrag(tv);
        return tv;
    }

    private SeatHudView makeSeatView(int number) {
        SeatHudView view = new SeatHudView(this);
        view.setBackground(seatBackground(false, false));
        view.setHud(MiniHud.placeholder(number));
        view.setTag(new OverlayTag(positionKey(number - 1), ""));
        view.setOnClickListener(new View.OnClickListener() {
            @Override public void onClick(View v) {
                Object tag = v.getTag();
                String uid = tag instanceof OverlayTag ? ((OverlayTag) tag).userId : (tag instanceof String ? (String) tag : "");
                if (uid.length() > 0) openUserDetail(uid);
            }
        });
        attachDrag(view);
        return view;
    }

    private WindowManager.LayoutParams params(int x, int y, int width, int height, int gravity) {
        WindowManager.LayoutParams params = new WindowManager.LayoutParams(
                width,
                height,
                WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY,
                WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE,
                PixelFormat.TRANSLUCENT);
        params.gravity = gravity;
        params.x = clampX(x, width);
        params.y = clampY(y, height);
        return params;
    }

    private int[] initialPosition(String key, int defaultX, int defaultY, int width, int height) {
        SharedPreferences prefs = getSharedPreferences(POSITION_PREFS, MODE_PRIVATE);
        if (prefs.contains(key + "_x") && prefs.contains(key + "_y")) {
            return new int[] { clampX(prefs.getInt(key + "_x", defaultX), width), clampY(prefs.getInt(key + "_y", defaultY), height) };
        }
        return new int[] { defaultX, defaultY };
    }

    private void savePosition(View view) {
        try {
            Object tag = view.getTag();
            if (!(tag instanceof OverlayTag)) return;
            WindowManager.LayoutParams params = (WindowManager.LayoutParams) view.getLayoutParams();
            getSharedPreferences(POSITION_PREFS, MODE_PRIVATE).edit()
                    .putInt(((OverlayTag) tag).key + "_x", params.x)
                    .putInt(((OverlayTag) tag).key + "_y", params.y)
                    .apply();
        } catch (Exception ignore) { }
    }

    private static String positionKey(int index) {
        return "seat_" + index;
    }

    private int desiredSeatCount(HudState state) {
        return Math.max(1, Math.min(9, state != null ? state.playerCount : 9));
    }

    private int desiredSeatCount(HudState state, List<HudState.Seat> sortedSeats) {
        if (sortedSeats != null && !sortedSeats.isEmpty()) return Math.max(1, Math.min(9, sortedSeats.size()));
        return desiredSeatCount(state);
    }

    private void syncSeatViewCount(int count) {
        if (windowManager == null) return;
        int desired = Math.max(1, Math.min(9, count));
        while (seatViews.size() > desired) {
            SeatHudView view = seatViews.remove(seatViews.size() - 1);
            try { windowManager.removeView(view); } catch (Exception ignore) { }
        }
        while (seatViews.size() < desired) {
            int index = seatViews.size();
            SeatHudView view = makeSeatView(index + 1);
            int[] base = defaultSeatPosition(index);
            int[] pos = initialPosition(positionKey(index), base[0], base[1], seatWidth(), seatHeight());
            try {
                windowManager.addView(view, params(pos[0], pos[1], seatWidth(), seatHeight(), Gravity.TOP | Gravity.START));
                seatViews.add(view);
            } catch (Exception e) {
                HudState.get().log(this, "添加座位悬浮窗失败: " + e.getMessage());
                break;
            }
        }
    }

    private int[] defaultSeatPosition(int index) {
        int screenWidth = screenWidth();
        int screenHeight = screenHeight();
        int width = seatWidth();
        int height = seatHeight();
        int margin = edgeMargin();
        int right = Math.max(margin, screenWidth - width - margin);
        int centerX = Math.max(margin, (screenWidth - width) / 2);
        int left = Math.max(margin, Math.round(screenWidth * 0.05f));
        int leftCenterX = clampX(Math.round(screenWidth * 0.34f), width);
        int rightCenterX = clampX(Math.round(screenWidth * 0.72f), width);
        int centerMidX = clampX(Math.round(screenWidth * 0.53f), width);
        int topY = clampY(Math.round(screenHeight * 0.16f), height);
        int upperY = clampY(Math.round(screenHeight * 0.28f), height);
        int mainY = clampY(Math.round(screenHeight * 0.50f), height);
        int lowerY = clampY(Math.round(screenHeight * 0.74f), height);
        int heroY = clampY(Math.round(screenHeight * 0.84f), height);

        int[][] defaults = new int[][] {
                new int[] { centerX, heroY },        // 底部中央
                new int[] { left, lowerY },          // 左下
                new int[] { margin, mainY },         // 左侧中部
                new int[] { left, upperY },          // 左侧偏上
                new int[] { leftCenterX, topY },     // 上方偏左
                new int[] { centerMidX, topY },      // 上方中间
                new int[] { rightCenterX, upperY },  // 右侧偏上
                new int[] { right, mainY },          // 右侧中部
                new int[] { rightCenterX, lowerY },  // 右下
        };
        return defaults[Math.min(index, defaults.length - 1)];
    }

    private int screenWidth() {
        DisplayMetrics dm = new DisplayMetrics();
        if (windowManager != null) windowManager.getDefaultDisplay().getMetrics(dm);
        else dm = getResources().getDisplayMetrics();
        return Math.max(seatWidth() + edgeMargin() * 2, dm.widthPixels);
    }

    private int screenHeight() {
        DisplayMetrics dm = new DisplayMetrics();
        if (windowManager != null) windowManager.getDefaultDisplay().getMetrics(dm);
        else dm = getResources().getDisplayMetrics();
        return Math.max(seatHeight() + edgeMargin() * 2, dm.heightPixels);
    }

    private int controlWidth() { return dp(CONTROL_WIDTH_DP); }
    private int controlHeight() { return dp(CONTROL_HEIGHT_DP); }
    private int seatWidth() { return dp(SEAT_WIDTH_DP); }
    private int seatHeight() { return dp(SEAT_HEIGHT_DP); }
    private int edgeMargin() { return dp(EDGE_MARGIN_DP); }

    private int dp(float value) {
        return Math.round(value * getResources().getDisplayMetrics().density);
    }

    private int clampX(int x, int width) {
        int max = Math.max(0, screenWidth() - width);
        return Math.max(0, Math.min(max, x));
    }

    private int clampY(int y, int height) {
        int max = Math.max(0, screenHeight() - height);
        return Math.max(0, Math.min(max, y));
    }

    private void attachDrag(View view) {
        view.setOnTouchListener(new View.OnTouchListener() {
            float downX;
            float downY;
            int x0;
            int y0;
            long downTime;
            @Override public boolean onTouch(View v, MotionEvent e) {
                try {
                    WindowManager.LayoutParams p = (WindowManager.LayoutParams) v.getLayoutParams();
                    if (e.getAction() == MotionEvent.ACTION_DOWN) {
                        downX = e.getRawX();
                        downY = e.getRawY();
                        x0 = p.x;
                        y0 = p.y;
                        downTime = System.currentTimeMillis();
                        return true;
                    }
                    if (e.getAction() == MotionEvent.ACTION_MOVE) {
                        p.x = clampX(x0 + (int) (e.getRawX() - downX), p.width);
                        p.y = clampY(y0 + (int) (e.getRawY() - downY), p.height);
                        windowManager.updateViewLayout(v, p);
                        return true;
                    }
                    if (e.getAction() == MotionEvent.ACTION_UP) {
                        savePosition(v);
                        long now = System.currentTimeMillis();
                        boolean clickLike = now - downTime < 180
                                && Math.abs(e.getRawX() - downX) < 8f
                                && Math.abs(e.getRawY() - downY) < 8f;
                        if (clickLike) {
                            v.performClick();
                        }
                        return true;
                    }
                } catch (Exception e2) {
                    HudState.get().log(HudService.this, "拖动悬浮窗失败: " + e2.getMessage());
                }
                return false;
            }
        });
    }

    private void safeRefreshOverlay(String label) {
        try {
            refreshOverlay();
        } catch (Exception e) {
            HudState.get().log(this, label + "失败: " + e.getMessage());
            removeOverlay();
        }
    }

    private void refreshOverlay() {
        if (controlView == null) {
            createOverlayIfAllowed();
            return;
        }
        HudState state = HudState.get();
        boolean hideForDetail = detailOverlayActive;
        controlView.setVisibility(hideForDetail ? View.GONE : View.VISIBLE);
        controlView.setText(state.overlayHidden ? "显示" : "隐藏");

        int desiredCount;
        List<HudState.Seat> sorted;
        synchronized (state) {
            sorted = new ArrayList<HudState.Seat>(state.seats.values());
            desiredCount = desiredSeatCount(state, sorted);
        }
        syncSeatViewCount(desiredCount);
        sorted.sort(new Comparator<HudState.Seat>() {
            @Override public int compare(HudState.Seat a, HudState.Seat b) {
                return a.seatIndex - b.seatIndex;
            }
        });

        for (int i = 0; i < seatViews.size(); i++) {
            SeatHudView view = seatViews.get(i);
            HudState.Seat seat = i < sorted.size() ? sorted.get(i) : null;
            boolean visible = !state.overlayHidden && !hideForDetail;
            view.setVisibility(visible ? View.VISIBLE : View.GONE);
            if (!visible) continue;
            keepViewInBounds(view);
            if (seat == null) {
                setOverlayTag(view, positionKey(i), "");
                view.setBackground(seatBackground(false, false));
                view.setHud(MiniHud.placeholder(i + 1));
            } else {
                setOverlayTag(view, positionKey(i), seat.userId);
                MiniHud mini = MiniHud.fromSeat(seat);
                view.setBackground(seatBackground(mini.positiveProfit, mini.negativeProfit));
                view.setHud(mini);
            }
        }
    }

    private void setOverlayTag(View view, String key, String userId) {
        Object oldTag = view.getTag();
        if (oldTag instanceof OverlayTag) {
            OverlayTag tag = (OverlayTag) oldTag;
            tag.key = key;
            tag.userId = userId == null ? "" : userId;
        } else {
            view.setTag(new OverlayTag(key, userId == null ? "" : userId));
        }
    }

    private void keepViewInBounds(View view) {
        try {
            WindowManager.LayoutParams params = (WindowManager.LayoutParams) view.getLayoutParams();
            int clampedX = clampX(params.x, params.width);
            int clampedY = clampY(params.y, params.height);
            if (clampedX != params.x || clampedY != params.y) {
                params.x = clampedX;
                params.y = clampedY;
                windowManager.updateViewLayout(view, params);
            }
        } catch (Exception ignore) { }
    }

    private void openUserDetail(String userId) {
        try {
            detailOverlayActive = true;
            refreshOverlay();
            Intent intent = new Intent(this, UserDetailActivity.class);
            intent.setAction("com.wp.10010.UserDetailActivity_action");
            intent.putExtra("userId", userId);
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            startActivity(intent);
        } catch (Exception e) {
            detailOverlayActive = false;
            refreshOverlay();
            HudState.get().log(this, "打开用户详情失败: " + e.getMessage());
        }
    }

    private GradientDrawable seatBackground(boolean win, boolean loss) {
        int fill = Color.argb(224, 15, 42, 65);
        int stroke = Color.argb(190, 89, 166, 192);
        if (loss) {
            fill = Color.argb(224, 70, 29, 43);
            stroke = Color.argb(225, 255, 116, 116);
        } else if (win) {
            fill = Color.argb(224, 9, 75, 67);
            stroke = Color.argb(225, 78, 227, 178);
        }
        GradientDrawable drawable = new GradientDrawable();
        drawable.setColor(fill);
        drawable.setCornerRadius(dp(9));
        drawable.setStroke(Math.max(1, dp(1)), stroke);
        return drawable;
    }

    private GradientDrawable pillBackground(int fill, int stroke, float radiusDp) {
        GradientDrawable drawable = new GradientDrawable();
        drawable.setColor(fill);
        drawable.setCornerRadius(dp(radiusDp));
        drawable.setStroke(Math.max(1, dp(1)), stroke);
        return drawable;
    }

    private float sp(float value) {
        return value * getResources().getDisplayMetrics().scaledDensity;
    }

    private void removeOverlay() {
        if (windowManager == null) return;
        if (controlView != null) {
            try { windowManager.removeView(controlView); } catch (Exception ignore) { }
            controlView = null;
        }
        for (SeatHudView view : seatViews) {
            try { windowManager.removeView(view); } catch (Exception ignore) { }
        }
        seatViews.clear();
    }

    private static final class OverlayTag {
        String key;
        String userId;
        OverlayTag(String key, String userId) {
            this.key = key;
            this.userId = userId;
        }
    }

    private static final class MiniHud {
        final String[][] cells;
        final boolean positiveProfit;
        final boolean negativeProfit;
        MiniHud(String[][] cells, boolean positiveProfit, boolean negativeProfit) {
            this.cells = cells;
            this.positiveProfit = positiveProfit;
            this.negativeProfit = negativeProfit;
        }

        static MiniHud placeholder(int seat) {
            String name = seat > 0 ? "#" + seat : "#";
            return new MiniHud(new String[][] {
                    new String[] { name, "", "" },
                    new String[] { "观察", "-", "-" },
                    new String[] { "V-", "P-", "A-" },
                    new String[] { "3B-", "F-", "W-" },
                    new String[] { "F-", "T-", "R-" }
            }, false, false);
        }

        static MiniHud fromSeat(HudState.Seat seat) {
            String name = ellipsize(seat.nickname.length() == 0 ? "玩家" : seat.nickname, 18);
            boolean hasStat = seat.statRaw.length() > 0;
            String type = "", hands = "", vpip = "", pfr = "", threeB = "", foldTo3B = "", cb = "", wtsd = "", bb100 = "";
            String threeBOpp = "", foldTo3BOpp = "", af = "", advice = "", confidence = "", primaryExploit = "";
            String flopImage = "", turnImage = "", riverImage = "", aggressionLabel = "", defenseLabel = "", qualityLabel = "";
            String foldToBet = "", threeBCount = "", foldTo3BCount = "", winRate = "", callRate = "", agg = "", defense = "", afLabel = "";
            if (hasStat) {
                try {
                    JSONObject raw = new JSONObject(seat.statRaw);
                    JSONObject stats = statsObject(raw);
                    JSONObject hudProfile = stats.optJSONObject("hudProfile");
                    JSONObject qualityObj = stats.optJSONObject("dataQuality");
                    JSONObject exploitSummary = stats.optJSONObject("exploitSummary");
                    if (hudProfile != null) {
                        type = first(hudProfile, "playerType", "styleLabel", "style");
                        hands = first(hudProfile, "hands", "handCount");
                        bb100 = first(hudProfile, "bb100", "bbPer100", "bigBlindPer100");
                        vpip = first(hudProfile, "vpip");
                        pfr = first(hudProfile, "pfr");
                        threeB = first(hudProfile, "threeBet", "threeBetRate");
                        foldTo3B = first(hudProfile, "foldTo3Bet");
                        cb = first(hudProfile, "cbRate");
                        foldToBet = first(hudProfile, "foldToBet");
                        wtsd = first(hudProfile, "wtsd", "showdownRate");
                        af = first(hudProfile, "af");
                        threeBCount = first(hudProfile, "threeBetCount");
                        threeBOpp = first(hudProfile, "threeBetOpportunities");
                        foldTo3BCount = first(hudProfile, "foldTo3BetCount");
                        foldTo3BOpp = first(hudProfile, "foldTo3BetOpportunities");
                        advice = first(hudProfile, "quickAdvice", "advice");
                        primaryExploit = first(hudProfile, "primaryExploit");
                        qualityLabel = first(hudProfile, "qualityLabel");
                        flopImage = first(hudProfile, "flopImage");
                        turnImage = first(hudProfile, "turnImage");
                        riverImage = first(hudProfile, "riverImage");
                    }
                    if (qualityObj != null) {
                        qualityLabel = coalesce(qualityLabel, first(qualityObj, "label", "text"));
                        hands = coalesce(hands, first(qualityObj, "hands"));
                        confidence = coalesce(confidence, first(qualityObj, "confidence"));
                    }
                    if (exploitSummary != null) {
                        primaryExploit = coalesce(primaryExploit, first(exploitSummary, "shortText", "summary", "display"));
                        confidence = coalesce(confidence, first(exploitSummary, "confidence"));
                    }
                    JSONObject styleMetrics = stats.optJSONObject("styleMetrics");
                    if (styleMetrics != null) {
                        type = coalesce(type, first(styleMetrics, "playerType", "styleLabel", "style"));
                        hands = coalesce(hands, first(styleMetrics, "hands"));
                        vpip = coalesce(vpip, pct(first(styleMetrics, "vpip")));
                        pfr = coalesce(pfr, pct(first(styleMetrics, "pfr")));
                        threeB = coalesce(threeB, pct(first(styleMetrics, "threeBet")));
                        foldTo3B = coalesce(foldTo3B, pct(first(styleMetrics, "foldTo3Bet")));
                        cb = coalesce(cb, pct(first(styleMetrics, "cbRate")));
                        foldToBet = coalesce(foldToBet, pct(first(styleMetrics, "foldToBet")));
                        wtsd = coalesce(wtsd, pct(first(styleMetrics, "wtsd", "showdownRate")));
                        af = coalesce(af, first(styleMetrics, "af"));
                        bb100 = coalesce(bb100, first(styleMetrics, "bb100", "bbPer100", "bigBlindPer100"));
                        winRate = coalesce(winRate, pct(first(styleMetrics, "winRate")));
                        callRate = coalesce(callRate, pct(first(styleMetrics, "callRate")));
                        threeBCount = coalesce(threeBCount, first(styleMetrics, "threeBetCount"));
                        threeBOpp = coalesce(threeBOpp, first(styleMetrics, "threeBetOpportunities"));
                        foldTo3BCount = coalesce(foldTo3BCount, first(styleMetrics, "foldTo3BetCount"));
                        foldTo3BOpp = coalesce(foldTo3BOpp, first(styleMetrics, "foldTo3BetOpportunities"));
                        agg = coalesce(agg, pct(first(styleMetrics, "agg", "aggression")));
                        defense = coalesce(defense, pct(first(styleMetrics, "defense")));
                        aggressionLabel = coalesce(aggressionLabel, first(styleMetrics, "aggressionLabel"));
                        defenseLabel = coalesce(defenseLabel, first(styleMetrics, "defenseLabel"));
                        afLabel = coalesce(afLabel, first(styleMetrics, "afLabel"));
                    }
                    type = coalesce(type, first(stats, "styleLabel", "playerType", "style"));
                    confidence = coalesce(confidence, first(stats, "styleConfidence"));
                    hands = coalesce(hands, first(stats, "hands", "handCount"));
                    vpip = coalesce(vpip, first(stats, "vpip"));
                    pfr = coalesce(pfr, first(stats, "pfr"));
                    threeB = coalesce(threeB, first(stats, "threeBet", "threeBetRate"));
                    JSONArray rates = stats.optJSONArray("rateList");
                    String[] fromList = valuesFromRates(rates, hands, vpip, pfr, threeB, foldTo3B, cb, wtsd);
                    hands = fromList[0]; vpip = fromList[1]; pfr = fromList[2]; threeB = fromList[3]; foldTo3B = fromList[4]; cb = fromList[5]; wtsd = fromList[6];
                } catch (Exception ignore) { }
            }
            if (seat.statSummary.length() > 0) {
                type = coalesce(type, tokenValue(seat.statSummary, "TY"));
                hands = coalesce(hands, tokenValue(seat.statSummary, "H"));
                vpip = coalesce(vpip, tokenValue(seat.statSummary, "V"));
                pfr = coalesce(pfr, tokenValue(seat.statSummary, "P"));
                threeB = coalesce(threeB, tokenValue(seat.statSummary, "3B"));
                foldTo3B = coalesce(foldTo3B, tokenValue(seat.statSummary, "F3B"));
                cb = coalesce(cb, tokenValue(seat.statSummary, "CB"));
                wtsd = coalesce(wtsd, tokenValue(seat.statSummary, "WT"));
                af = coalesce(af, tokenValue(seat.statSummary, "AF"));
            }
            if (type.length() == 0 && (hasStat || seat.statSummary.length() > 0)) {
                type = inferType(hands, vpip, pfr, af, agg);
            }
            if (type.length() == 0) type = "观察";
            if (hands.length() == 0) hands = "-";
            boolean enough = parseInt(hands) > 0;
            int bbValue = parseInt(bb100);
            boolean win = bbValue > 0;
            boolean loss = bbValue < 0;
            String adviceText = coalesce(primaryExploit, coalesce(advice, advice(type, hands, vpip, pfr, threeB, threeBOpp, foldTo3B, foldTo3BOpp, cb, wtsd, agg, foldToBet, callRate)));
            boolean needsCheck = qualityLabel.length() == 0 && confidenceMark(confidence, hands).equals("?");
            String freshness = freshnessMark(seat, confidence, hands);
            String[][] rows = new String[5][];
            rows[0] = new String[] { name, "", "" };
            rows[1] = new String[] { compact(type.replace("型", "") + freshness, 3), cleanNumber(hands), signed(cleanNumber(bb100)) };
            rows[2] = new String[] { "V" + (enough ? cleanPct(vpip) : "-"), "P" + (enough ? cleanPct(pfr) : "-"), "A" + cleanNumber(af) };
            rows[3] = new String[] { "3B" + rateForOpportunity(threeB, threeBOpp), "F" + rateForOpportunity(foldTo3B, foldTo3BOpp), "WT" + cleanPct(wtsd) };
            rows[4] = new String[] {
                    metricCell("F", flopImage, "AF", coalesce(afLabel, cleanNumber(af))),
                    metricCell("T", turnImage, "AG", coalesce(aggressionLabel, cleanPct(agg))),
                    metricCell("R", riverImage, "DF", coalesce(defenseLabel, cleanPct(defense)))
            };
            return new MiniHud(rows, win, loss);
        }

        private static String[] valuesFromRates(JSONArray rates, String hands, String vpip, String pfr, String threeB, String foldTo3B, String cb, String wtsd) {
            if (rates == null) return new String[] { hands, vpip, pfr, threeB, foldTo3B, cb, wtsd };
            for (int i = 0; i < rates.length(); i++) {
                JSONObject item = rates.optJSONObject(i);
                if (item == null) continue;
                String name = item.optString("name", "");
                String value = item.optString("value", "");
                if (name.contains("手数")) hands = coalesce(hands, value);
                else if (name.contains("入池") || "VPIP".equalsIgnoreCase(name)) vpip = coalesce(vpip, value);
                else if (name.contains("翻前加注") || "PFR".equalsIgnoreCase(name)) pfr = coalesce(pfr, value);
                else if (name.contains("3B") && !name.contains("弃")) threeB = coalesce(threeB, value);
                else if (name.contains("弃给3B") || name.contains("F23B")) foldTo3B = coalesce(foldTo3B, value);
                else if (name.contains("持续下注") || "CB".equalsIgnoreCase(name)) cb = coalesce(cb, value);
                else if (name.contains("摊牌") || "WTSD".equalsIgnoreCase(name)) wtsd = coalesce(wtsd, value);
            }
            return new String[] { hands, vpip, pfr, threeB, foldTo3B, cb, wtsd };
        }

        private static String imageLine(String f, String t, String r, String af, String ag, String df) {
            StringBuilder sb = new StringBuilder();
            if (f.length() > 0 || t.length() > 0 || r.length() > 0) {
                appendShort(sb, "F", f);
                appendShort(sb, "T", t);
                appendShort(sb, "R", r);
            }
            appendShort(sb, "AF", af);
            if (sb.length() == 0) {
                appendShort(sb, "AG", ag);
                appendShort(sb, "DF", df);
            }
            return sb.length() == 0 ? "点按查看详情" : sb.toString();
        }

        private static SpannableString colorize(String text) {
            SpannableString spannable = new SpannableString(text);
            for (int i = 0; i < text.length(); i++) {
                char ch = text.charAt(i);
                int color = 0;
                if (ch == '凶' || ch == '高') color = Color.rgb(255, 114, 114);
                else if (ch == '弱' || ch == '低') color = Color.rgb(111, 248, 245);
                else if (ch == '普' || ch == '稳' || ch == '中') color = Color.rgb(143, 226, 183);
                else if (Character.isDigit(ch)) color = Color.rgb(97, 246, 214);
                else if (ch == '-' || ch == '?') color = Color.rgb(148, 173, 188);
                if (color != 0) {
                    spannable.setSpan(new ForegroundColorSpan(color), i, i + 1, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                }
            }
            return spannable;
        }

        private static String imageWord(String value, String low, String mid, String high) {
            int n = parseInt(value);
            if (n >= 55) return high;
            if (n >= 28) return mid;
            return low;
        }

        private static String fitCell(String text, int width) {
            String value = text == null || text.length() == 0 || "null".equals(text) ? "-" : text;
            value = compact(value, width);
            StringBuilder out = new StringBuilder(value);
            while (out.length() < width) out.append(' ');
            return out.toString();
        }

        private static String rateWithSample(String rate, String occur, String opp) {
            String value = cleanPct(rate);
            int n = parseInt(opp);
            return n <= 0 ? value : value + "(" + n + ")";
        }

        private static String rateForOpportunity(String rate, String opp) {
            return parseInt(opp) <= 0 ? "-" : cleanPct(rate);
        }

        private static String metricCell(String label, String image, String altLabel, String altValue) {
            String value = cleanCellValue(image);
            if (value.length() > 0) return compact(label + value, 4);
            String alt = cleanCellValue(altValue);
            if (alt.length() > 0) return compact(altLabel + alt, 5);
            return label + "-";
        }

        private static String cleanCellValue(String v) {
            if (v == null || v.length() == 0 || "-".equals(v) || "null".equals(v)) return "";
            return v.replace("%", "").trim();
        }

        private static String confidenceMark(String confidenceText, String handsText) {
            int confidence = parseInt(confidenceText);
            int hands = parseInt(handsText);
            if (hands < 10 || confidence < 40) return "?";
            return confidence >= 82 || hands >= 80 ? "!" : "";
        }

        private static String freshnessMark(HudState.Seat seat, String confidenceText, String handsText) {
            if (seat.statFromCache) return "~";
            return confidenceMark(confidenceText, handsText);
        }

        private static String displayAdvice(HudState.Seat seat, String fallback) {
            if (seat.liveAdvice != null && seat.liveAdvice.length() > 0
                    && System.currentTimeMillis() - seat.liveUpdatedAt <= 180000) {
                return seat.liveAdvice;
            }
            return fallback == null || fallback.length() == 0 ? "等待统计" : fallback;
        }

        private static String compactAdvice(String advice) {
            if (advice == null || advice.length() == 0) return "等待统计";
            String s = advice.replace("，", " ").replace("、", " ").replace("。", " ");
            s = s.replace("多做", "").replace("范围", "").trim();
            return ellipsize(s, 18);
        }

        private static String advice(String type, String handsText, String vpip, String pfr, String threeB, String threeBOpp, String foldTo3B, String foldTo3BOpp, String cb, String wtsd, String agg, String foldToBet, String callRate) {
            int hands = parseInt(handsText);
            int v = parseInt(vpip);
            int p = parseInt(pfr);
            int tb = parseInt(threeB);
            int tbOpp = parseInt(threeBOpp);
            int ftb = parseInt(foldTo3B);
            int ftbOpp = parseInt(foldTo3BOpp);
            int cbn = parseInt(cb);
            int wt = parseInt(wtsd);
            int ag = parseInt(agg);
            int ftbet = parseInt(foldToBet);
            int call = parseInt(callRate);
            String t = type == null ? "" : type;
            if (hands < 10) return "先观察";
            if (t.contains("跟注") || call >= 34 || wt >= 45) return "少诈唬 多价值";
            if (ftb >= 65 && ftbOpp >= 3) return "可轻3B";
            if (ftbet >= 45) return "多施压";
            if (tb >= 10 && tbOpp >= 8 || ag >= 40 || t.contains("压力")) return "防反击";
            if (cbn >= 70 && ag >= 35) return "可诱导抓CB";
            if (v <= 25 && p >= 12) return "尊重加注";
            if (v >= 50 && p < 18) return "隔离价值";
            return "按位置稳打";
        }

        private static void appendShort(StringBuilder sb, String label, String value) {
            if (value == null || value.length() == 0 || "null".equals(value)) return;
            if (sb.length() > 0) sb.append(" ");
            sb.append(label).append(compact(cleanPct(value), 4));
        }

        private static JSONObject statsObject(JSONObject raw) {
            JSONObject data = raw.optJSONObject("data");
            if (data != null) return data;
            JSONArray array = raw.optJSONArray("data");
            if (array != null && array.length() > 0) {
                JSONObject item = array.optJSONObject(0);
                if (item != null) return item;
            }
            return raw;
        }

        private static String inferType(String handsText, String vpipText, String pfrText, String afText, String aggressionText) {
            int hands = parseInt(handsText);
            if (hands > 0 && hands < 10) return "观察";
            int vpip = parseInt(vpipText);
            int pfr = parseInt(pfrText);
            int agg = parseInt(aggressionText);
            float af = parseFloat(afText);
            String tight = vpip >= 45 ? "浪" : (vpip > 0 && vpip < 20 ? "紧" : "普");
            String aggr;
            if (af > 0) {
                if (af >= 3) aggr = "浪";
                else if (af >= 2) aggr = "凶";
                else aggr = af >= 1.2f ? "普" : "弱";
            } else if (agg >= 65) {
                aggr = "浪";
            } else if (agg >= 50 || pfr >= 22) {
                aggr = "凶";
            } else {
                aggr = agg >= 30 || pfr >= 10 ? "普" : "弱";
            }
            return tight + aggr;
        }

        private static String first(JSONObject object, String... names) {
            if (object == null) return "";
            for (String name : names) {
                String value = object.optString(name, "");
                if (value != null && value.length() > 0 && !"null".equals(value)) return value;
            }
            return "";
        }

        private static String coalesce(String a, String b) {
            return a == null || a.length() == 0 || "null".equals(a) ? (b == null ? "" : b) : a;
        }

        private static String pct(String value) {
            if (value == null || value.length() == 0 || "null".equals(value)) return "";
            return value.endsWith("%") ? value : value + "%";
        }

        private static String cleanPct(String v) {
            if (v == null || v.length() == 0 || "null".equals(v)) return "-";
            return v.replace("%", "");
        }

        private static String cleanNumber(String v) {
            if (v == null || v.length() == 0 || "null".equals(v)) return "-";
            String value = v.replace("%", "").trim();
            int dot = value.indexOf('.');
            if (dot >= 0 && dot + 2 < value.length()) {
                value = value.substring(0, dot + 2);
            }
            return value.length() == 0 ? "-" : value;
        }

        private static String compact(String v, int width) {
            if (v == null || v.length() == 0) return "-";
            return v.length() > width ? v.substring(0, width) : v;
        }

        private static String ellipsize(String v, int maxUnits) {
            if (v == null || v.length() == 0) return "玩家";
            StringBuilder out = new StringBuilder();
            int units = 0;
            for (int i = 0; i < v.length(); ) {
                int cp = v.codePointAt(i);
                i += Character.charCount(cp);
                int unitWidth = cp < 128 ? 1 : 2;
                if (units + unitWidth > maxUnits) {
                    if (out.length() == 0) return "…";
                    return out.append("…").toString();
                }
                units += unitWidth;
                out.appendCodePoint(cp);
            }
            return out.toString();
        }

        private static String signed(String value) {
            int n = parseInt(value);
            if (n > 0 && !value.startsWith("+")) return "+" + value;
            return value;
        }

        private static int parseInt(String v) {
            if (v == null) return 0;
            try {
                String value = v.replace("%", "").replace("+", "").trim();
                int dot = value.indexOf('.');
                if (dot >= 0) value = value.substring(0, dot);
                return Integer.parseInt(value);
            } catch (Exception e) {
                return 0;
            }
        }

        private static float parseFloat(String v) {
            if (v == null || v.length() == 0) return 0f;
            try {
                return Float.parseFloat(v.replace("%", "").replace("+", "").trim());
            } catch (Exception e) {
                return 0f;
            }
        }

        private static int cellColor(String value) {
            if (value == null || value.length() == 0 || "-".equals(value)) return Color.rgb(148, 173, 188);
            if (value.indexOf('凶') >= 0 || value.indexOf('高') >= 0 || value.indexOf('+') >= 0) return Color.rgb(255, 114, 114);
            if (value.indexOf('弱') >= 0 || value.indexOf('低') >= 0) return Color.rgb(111, 248, 245);
            if (value.indexOf('普') >= 0 || value.indexOf('稳') >= 0 || value.indexOf('中') >= 0) return Color.rgb(143, 226, 183);
            for (int i = 0; i < value.length(); i++) if (Character.isDigit(value.charAt(i))) return Color.rgb(97, 246, 214);
            return Color.rgb(214, 235, 240);
        }

        private static String tokenValue(String text, String key) {
            String prefix = key + ":";
            String[] parts = text.split(" ");
            for (String part : parts) if (part.startsWith(prefix)) return part.substring(prefix.length());
            return "";
        }
    }

    private final class SeatHudView extends View {
        private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        private MiniHud hud = MiniHud.placeholder(0);

        SeatHudView(Context context) {
            super(context);
            paint.setTypeface(Typeface.create(Typeface.MONOSPACE, Typeface.BOLD));
            paint.setTextAlign(Paint.Align.CENTER);
            setPadding(0, 0, 0, 0);
        }

        void setHud(MiniHud hud) {
            this.hud = hud == null ? MiniHud.placeholder(0) : hud;
            invalidate();
        }

        @Override protected void onDraw(Canvas canvas) {
            super.onDraw(canvas);
            float left = getWidth() * 0.18f;
            float mid = getWidth() * 0.50f;
            float right = getWidth() * 0.82f;
            float lineTop = dp(5);
            float rowH = (getHeight() - dp(10)) / hud.cells.length;
            for (int r = 0; r < hud.cells.length; r++) {
                if (r == 0) {
                    String value = hud.cells[r][0];
                    paint.setColor(MiniHud.cellColor(value));
                    paint.setTypeface(Typeface.DEFAULT_BOLD);
                    setTextSizeToFit(value, 9f, 6.5f, getWidth() - dp(8));
                    Paint.FontMetrics fm = paint.getFontMetrics();
                    canvas.drawText(value, mid, lineTop + r * rowH + rowH / 2f - (fm.ascent + fm.descent) / 2f, paint);
                } else {
                    paint.setTypeface(Typeface.MONOSPACE);
                    paint.setTextSize(sp(8));
                    Paint.FontMetrics fm = paint.getFontMetrics();
                    float y = lineTop + r * rowH + rowH / 2f - (fm.ascent + fm.descent) / 2f;
                    float[] xs = new float[] { left, mid, right };
                    for (int c = 0; c < 3; c++) {
                        String value = hud.cells[r][c];
                        paint.setColor(MiniHud.cellColor(value));
                        canvas.drawText(value, xs[c], y, paint);
                    }
                }
            }
        }

        private void setTextSizeToFit(String text, float maxSp, float minSp, float maxWidth) {
            float size = sp(maxSp);
            float min = sp(minSp);
            paint.setTextSize(size);
            while (size > min && paint.measureText(text) > maxWidth) {
                size -= sp(0.5f);
                paint.setTextSize(size);
            }
        }
    }

    public static Intent overlaySettingsIntent(Context context) {
        return new Intent(Settings.ACTION_MANAGE_OVERLAY_PERMISSION, Uri.parse("package:" + context.getPackageName()));
    }
}
