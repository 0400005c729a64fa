package com.soltenia.speedx;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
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

/**
 * The README's start: plays the host's part only. Starts the manifest's MAIN/LAUNCHER activity as a
 * phone does, lets time pass, follows the activity it starts, creates the window's GL surface, and
 * writes screenshots and the log under target/run/. Run with: mvn -B test -Dtest=StartRunner
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w800dp-h480dp-land-mdpi")
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartRunner {
    /**
     * The path is relative, so the output lands under the working directory the tests are run
     * from.
     */
    static final File OUT = new File("target/run");

    @Test
    public void run() throws Exception {
        OUT.mkdirs();
        // Autoflush is on, so log lines reach log.txt as they are printed, even if the run stops
        // partway.
        ShadowLog.stream = new PrintStream(new FileOutputStream(new File(OUT, "log.txt")), true);
        StandInServer server = GameHarness.startServer();
        try {
            Context ctx = RuntimeEnvironment.getApplication();
            GameHarness.setDeviceId();
            // getLaunchIntentForPackage resolves the package's MAIN/LAUNCHER activity, the same
            // one a phone's launcher would open.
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
                // A next intent for the running activity's own class is treated as the end of the
                // chain, as is no intent at all.
                if (next == null || next.getComponent().getClassName().equals(activity.getClass().getName())) {
                    break;
                }
                ShadowLog.stream.println("runner: started " + next.getComponent().getClassName());
                activity = start(next);
                View surface = activity.findViewById(R.id.glsurface);
                // Only an activity with a glsurface view gets a surface. After that, 20 rounds of
                // real 100 ms sleeps, each followed by a looper idle, let the GL thread run in
                // real time while main-thread messages are processed.
                if (surface != null) {
                    GameHarness.createSurface((android.view.SurfaceView) surface);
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
        // The class named by the intent's component is loaded by reflection. The cast is
        // unchecked, so a non-Activity class would fail only when it is built.
        Class<? extends Activity> cls = (Class<? extends Activity>) Class.forName(intent.getComponent().getClassName());
        return Robolectric.buildActivity(cls, intent).setup().get();
    }

    static void screenshot(Activity activity, String name) throws Exception {
        View decor = activity.getWindow().getDecorView();
        // Math.max(1, ...) keeps the bitmap at least 1×1, because createBitmap rejects a width or
        // height of zero, which a decor view that has not been laid out can report.
        Bitmap b = Bitmap.createBitmap(Math.max(1, decor.getWidth()), Math.max(1, decor.getHeight()), Bitmap.Config.ARGB_8888);
        decor.draw(new Canvas(b));
        try (FileOutputStream out = new FileOutputStream(new File(OUT, name + ".png"))) {
            // PNG is lossless, so the quality argument of 100 has no effect on the output.
            b.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
    }
}
