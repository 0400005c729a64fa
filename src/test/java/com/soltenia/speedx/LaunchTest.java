/*
 * Steps the Launcher through its timed screens by moving the Robolectric main looper's clock,
 * which runs every posted message that falls due, and checks which views show and which activity
 * is started. The last test checks that Storage's pouch balance survives a shutdown and a new
 * init, and that it reads as zero once the device id changes. Every test sets the device id first.
 */
package com.soltenia.speedx;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.provider.Settings;
import android.view.View;

import com.norlania.speedx3d.R;
import com.soltenia.speedx.gamedata.Storage;

import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class LaunchTest {

    private static void idle(long ms) {
        // idleFor moves the paused main looper's clock by ms and runs the messages that fall due
        // in that time, in the order they are due.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
    }

    @Test
    public void firstLaunchShowsWarningThenLogosThenStartsGame() {
        GameHarness.setDeviceId();
        Launcher launcher = Robolectric.buildActivity(Launcher.class).setup().get();
        assertEquals(View.VISIBLE, launcher.findViewById(R.id.epilepsy_warning).getVisibility());
        assertEquals(View.INVISIBLE, launcher.findViewById(R.id.logo1).getVisibility());

        // By 3100 ms the warning has given way to the first logo, and 3000 ms later the second
        // logo shows. The game activity is started only during the 5000 ms after that.
        idle(3100);
        assertEquals(View.VISIBLE, launcher.findViewById(R.id.logo1).getVisibility());
        idle(3000);
        assertEquals(View.VISIBLE, launcher.findViewById(R.id.logo2).getVisibility());
        assertNull(shadowOf(launcher).getNextStartedActivity());

        idle(5000);
        Intent started = shadowOf(launcher).getNextStartedActivity();
        assertNotNull(started);
        assertEquals(GameActivity.class.getName(), started.getComponent().getClassName());
        // getNextStartedActivity removes the intent it returns, so a second null proves the game
        // was started only once.
        assertNull("the game is started once", shadowOf(launcher).getNextStartedActivity());
        assertTrue(launcher.isFinishing());
    }

    @Test
    public void backOnTheLastLogoStartsNoGame() {
        GameHarness.setDeviceId();
        Launcher launcher = Robolectric.buildActivity(Launcher.class).setup().get();
        // 6100 ms is 3100 plus 3000, the time the first test takes to reach the second logo.
        idle(6100);
        assertEquals(View.VISIBLE, launcher.findViewById(R.id.logo2).getVisibility());
        launcher.onBackPressed();
        idle(5000);
        assertNull(shadowOf(launcher).getNextStartedActivity());
    }

    @Test
    public void laterLaunchSkipsWarning() {
        GameHarness.setDeviceId();
        // This first launch is only set up so that a later launch counts as not being the first.
        Robolectric.buildActivity(Launcher.class).setup();
        Launcher second = Robolectric.buildActivity(Launcher.class).setup().get();
        assertEquals(View.INVISIBLE, second.findViewById(R.id.epilepsy_warning).getVisibility());
        assertEquals(View.VISIBLE, second.findViewById(R.id.logo1).getVisibility());
    }

    @Test
    public void storedPouchSurvivesRestartAndNeedsTheDeviceKey() {
        GameHarness.setDeviceId();
        // shutdown before init makes the test begin from a Storage that is not already open.
        Storage.shutdown();
        Storage.init(RuntimeEnvironment.getApplication());
        Storage.getPouch().addCredits(7, null);
        Storage.shutdown();

        Storage.init(RuntimeEnvironment.getApplication());
        assertEquals(7, Storage.getPouch().getBalance());
        Storage.shutdown();

        // A different ANDROID_ID changes the device key, so the pouch written under the old key
        // reads back as a balance of 0.
        Settings.Secure.putString(RuntimeEnvironment.getApplication().getContentResolver(),
                Settings.Secure.ANDROID_ID, "another-device-id");
        Storage.init(RuntimeEnvironment.getApplication());
        assertEquals("a wrong key cannot read the stored pouch", 0, Storage.getPouch().getBalance());
        Storage.shutdown();
    }
}
