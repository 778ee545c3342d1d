package com.wp.hook;

import static com.wp.HudFixtures.app;
import static com.wp.HudFixtures.findText;
import static com.wp.HudFixtures.screenText;
import static org.robolectric.Shadows.shadowOf;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.view.WindowManager;

import backend.BackendStandIn;

import java.io.File;
import java.io.FileOutputStream;
import java.util.concurrent.TimeUnit;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowWindowManagerImpl;

/**
 * Runs the app with Robolectric as its host, doing only the host's part: the backend stand-in on
 * port 443, the launcher screen, a press of its start button, the service it asked for, the main
 * looper for -Dhost.seconds, then the screen's texts and PNG screenshots under target/app-host/.
 * Not a test: run it with mvn -q test -Dtest=AppHost.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w411dp-h891dp-xhdpi")
public class AppHost {

    @Test
    public void run() throws Exception {
        BackendStandIn backend = BackendStandIn.start(443, new File(System.getProperty("backend.keystore")), null);
        ActivityController<MainActivity> main = Robolectric.buildActivity(MainActivity.class).setup();
        View launcher = main.get().getWindow().getDecorView();
        findText(launcher, "启动服务").performClick();

        Intent asked = shadowOf(app()).getNextStartedService();
        @SuppressWarnings("unchecked")
        Class<? extends Service> serviceClass = (Class<? extends Service>) Class.forName(asked.getComponent().getClassName());
        ServiceController<? extends Service> service = Robolectric.buildService(serviceClass, asked).create().startCommand(0, 1);

        long end = System.nanoTime() + TimeUnit.SECONDS.toNanos(Long.getLong("host.seconds", 5));
        long last = System.nanoTime();
        boolean destroyed = false;
        while (System.nanoTime() < end) {
            Thread.sleep(50);
            long now = System.nanoTime();
            ShadowLooper.idleMainLooper(now - last, TimeUnit.NANOSECONDS);
            last = now;
            if (!destroyed && shadowOf(service.get()).isStoppedBySelf()) {
                // A service that stopped itself is destroyed by the system.
                service.destroy();
                destroyed = true;
            }
        }
        main.pause().resume();

        File out = new File("target/app-host");
        out.mkdirs();
        System.out.println("===== launcher screen =====\n" + screenText(launcher));
        screenshot(launcher, new File(out, "launcher.png"));
        WindowManager windowManager = (WindowManager) service.get().getSystemService(Context.WINDOW_SERVICE);
        int index = 0;
        for (View view : ((ShadowWindowManagerImpl) Shadow.extract(windowManager)).getViews()) {
            if (view != launcher) {
                screenshot(view, new File(out, "overlay-" + index++ + ".png"));
            }
        }
        System.out.println("screenshots: " + out.getAbsolutePath() + " (launcher and " + index + " overlay windows)");
        if (!destroyed) {
            service.destroy();
        }
        backend.stop();
    }

    private static void screenshot(View view, File file) throws Exception {
        int width = view.getWidth() > 0 ? view.getWidth() : view.getLayoutParams().width;
        int height = view.getHeight() > 0 ? view.getHeight() : view.getLayoutParams().height;
        view.measure(View.MeasureSpec.makeMeasureSpec(width, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(height, View.MeasureSpec.EXACTLY));
        view.layout(0, 0, width, height);
        Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        view.draw(new Canvas(bitmap));
        try (FileOutputStream output = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, output);
        }
    }
}
