package com.soltenia.speedx;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.PixelFormat;
import android.os.Looper;
import android.provider.Settings;
import android.view.SurfaceHolder;
import android.view.View;

import com.norlania.speedx3d.R;
import com.soltenia.speedx.server.StandInServer;

import java.io.File;
import java.io.FileOutputStream;
import java.io.PrintStream;
import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowSurfaceView;

/**
 * The README's start: plays the host's part only. Starts the manifest's MAIN/LAUNCHER activity as a
 * phone does, lets time pass, follows the activity it starts, creates the window's GL surface, and
 * writes screenshots and the log under target/run/. Run with: mvn -B test -Dtest=StartRunner
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w800dp-h480dp-land-mdpi")
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartRunner {
    static final File OUT = new File("target/run");

    @Test
    public void run() throws Exception {
        OUT.mkdirs();
        ShadowLog.stream = new PrintStream(new FileOutputStream(new File(OUT, "log.txt")), true);
        StandInServer server = new StandInServer();
        String base = server.start();
        System.setProperty("speedx.backend_uri", base);
        System.setProperty("speedx.update_uri", base + StandInServer.UPDATE_PATH);
        System.setProperty("speedx.ad_service", base + StandInServer.AD_PATH);
        try {
            Context ctx = RuntimeEnvironment.getApplication();
            Settings.Secure.putString(ctx.getContentResolver(), Settings.Secure.ANDROID_ID, "5d3f0a1b2c4e6f70");
            Intent launch = ctx.getPackageManager().getLaunchIntentForPackage(ctx.getPackageName());
            Activity activity = start(launch);
            screenshot(activity, "1-launch");
            for (int step = 0; step < 3; step++) {
                Intent next = null;
                for (int ms = 0; next == null && ms < 20000; ms += 500) {
                    shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
                    next = shadowOf(activity).getNextStartedActivity();
                }
                screenshot(activity, (step + 2) + "-" + activity.getClass().getSimpleName());
                if (next == null || next.getComponent().getClassName().equals(activity.getClass().getName())) {
                    break;
                }
                ShadowLog.stream.println("runner: started " + next.getComponent().getClassName());
                activity = start(next);
                View surface = activity.findViewById(R.id.glsurface);
                if (surface != null) {
                    createSurface(surface);
                    for (int i = 0; i < 20; i++) {
                        Thread.sleep(100);
                        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
                    }
                }
            }
            screenshot(activity, "9-" + activity.getClass().getSimpleName());
        } finally {
            server.stop();
        }
    }

    @SuppressWarnings("unchecked")
    static Activity start(Intent intent) throws ClassNotFoundException {
        Class<? extends Activity> cls = (Class<? extends Activity>) Class.forName(intent.getComponent().getClassName());
        return Robolectric.buildActivity(cls, intent).setup().get();
    }

    /** The window system's part: the SurfaceHolder callbacks a real window fires. */
    static void createSurface(View surface) {
        ShadowSurfaceView.FakeSurfaceHolder holder = shadowOf((android.view.SurfaceView) surface).getFakeSurfaceHolder();
        for (SurfaceHolder.Callback cb : holder.getCallbacks().toArray(new SurfaceHolder.Callback[0])) {
            cb.surfaceCreated(holder);
            cb.surfaceChanged(holder, PixelFormat.RGB_565, 800, 480);
        }
    }

    static void screenshot(Activity activity, String name) throws Exception {
        View decor = activity.getWindow().getDecorView();
        Bitmap b = Bitmap.createBitmap(Math.max(1, decor.getWidth()), Math.max(1, decor.getHeight()), Bitmap.Config.ARGB_8888);
        decor.draw(new Canvas(b));
        try (FileOutputStream out = new FileOutputStream(new File(OUT, name + ".png"))) {
            b.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
    }
}
