/*
 * Plays a casual survival race through the main menu. Items are planted directly through the
 * renderer's addShield and newObstacle on the GL thread, and frames are stepped until each
 * expected effect appears, with a cap of 400 frames. Renderer fields are read by reflection inside
 * gl, so checks see the renderer whole between frames. The second test sends accelerometer events
 * through the shadow SensorManager and compares the craft's position before and after each tilt.
 */
package com.soltenia.speedx;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.preference.PreferenceManager;
import android.view.KeyEvent;

import com.norlania.speedx3d.R;
import com.soltenia.glu.GLColor;

import java.util.function.Supplier;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowSensor;

@RunWith(RobolectricTestRunner.class)
public class SurvivalRaceTest {
    /**
     * The obstacle type passed to newObstacle for the cube the craft hits.
     */
    private static final int CUBE = 1;
    /** The craft starts at position 0.0625, which is tunnel column 7. */
    private static final int CRAFT_COLUMN = 7;

    private GameActivity activity;
    /**
     * Both fields are set by startCasualRace, which every test calls first.
     */
    private SpeedxRenderer renderer;

    @Test
    public void survivalRaceScoresSpendsShieldsCrashesAndSavesBest() {
        startCasualRace();
        float segment = gl(this::segment);
        int score = gl(renderer::getScore);
        framesUntil("the score grows", () -> renderer.getScore() > score);
        assertTrue("the segment advances with the frames", gl(this::segment) > segment);

        // The shield is placed two segments ahead in the craft's own column, so the craft reaches
        // it without steering.
        GameHarness.onGl(activity, () -> renderer.addShield((int) segment() + 2, CRAFT_COLUMN));
        framesUntil("the shield in the craft's lane is collected", () -> shields() == 1);
        // The array lets the lambda on the GL thread pass the cube's segment back to the later
        // condition.
        final int[] cubeSeg = new int[1];
        GameHarness.onGl(activity, () -> {
            cubeSeg[0] = (int) segment() + 2;
            renderer.newObstacle(CUBE, cubeSeg[0], CRAFT_COLUMN, new GLColor(1, 0, 0, 1));
        });
        // Waiting until the craft is more than one segment past the cube makes sure the hit has
        // been handled before the shield count is read.
        framesUntil("the craft passes the cube", () -> segment() > cubeSeg[0] + 1);
        assertEquals("a hit with shields up costs a shield unit", 0, (int) gl(this::shields));
        assertEquals("the race goes on", "IN_PROGRESS", gl(this::state));

        // No shield is left now, so this second cube in the same lane ends the race.
        GameHarness.onGl(activity, () -> renderer.newObstacle(CUBE, (int) segment() + 2, CRAFT_COLUMN,
                new GLColor(1, 0, 0, 1)));
        framesUntil("a hit without shields ends the race", () -> "GAME_OVER".equals(state()));
        assertSame(GameHarness.field(renderer, "menuGameOver"), gl(() -> GameHarness.field(renderer, "currentMenu")));
        // The best is stored under key_personal_best formatted with "casual", and -1 shows that no
        // value was written.
        assertEquals("the personal best is saved", (int) gl(renderer::getScore),
                PreferenceManager.getDefaultSharedPreferences(activity)
                        .getInt(activity.getString(R.string.key_personal_best, "casual"), -1));
    }

    @Test
    public void accelerometerSteersTheCraft() {
        startCasualRace();
        float start = gl(this::position);
        // A tilt of 5, then 150 ms of race, must move the position up. The opposite tilt must then
        // bring it below that point.
        tilt(5);
        race(150);
        float moved = gl(this::position);
        assertTrue("a tilt moves the craft", moved > start);
        tilt(-5);
        race(150);
        assertTrue("the opposite tilt moves it back", gl(this::position) < moved);
    }

    /** The main menu by D-pad as the player uses it: New game, Survival, Casual; then the start lights. */
    private void startCasualRace() {
        activity = GameHarness.startGame();
        renderer = (SpeedxRenderer) GameHarness.renderer(activity);
        // Three down and centre pairs choose the New game, Survival and Casual entries, and each
        // waits for its page to take keys.
        key(KeyEvent.KEYCODE_DPAD_DOWN);
        key(KeyEvent.KEYCODE_DPAD_CENTER);
        key(KeyEvent.KEYCODE_DPAD_UP);
        key(KeyEvent.KEYCODE_DPAD_CENTER);
        key(KeyEvent.KEYCODE_DPAD_DOWN);
        key(KeyEvent.KEYCODE_DPAD_CENTER);
        framesUntil("the race starts after the lights", () -> "IN_PROGRESS".equals(state()));
    }

    /** A key press once the menu page has been shown the 750 ms after which MainMenu takes keys. */
    private void key(int code) {
        final MainMenu menu = renderer.getMainMenu();
        // timestampMenu is at least 0 once a page is shown. The page takes keys after more than
        // 750 ms have passed on its own update clock.
        framesUntil("the menu takes keys", () -> GameHarness.<Long>field(menu, "timestampMenu") >= 0
                && GameHarness.<Long>field(menu, "timestampLastUpdate") - GameHarness.<Long>field(menu, "timestampMenu") > 750);
        activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, code));
        activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, code));
    }

    /** The accelerometer reading a phone gives for a tilt, in either display orientation. */
    private void tilt(float amount) {
        SensorManager sensors = (SensorManager) activity.getSystemService(Context.SENSOR_SERVICE);
        shadowOf(sensors).sendSensorEventToListeners(SensorEventBuilder.newBuilder()
                .setSensor(ShadowSensor.newInstance(Sensor.TYPE_ACCELEROMETER))
                .setValues(new float[] { -amount, amount, 9.8f }).build());
    }

    /** Lets frames run until the renderer's clock has moved ms on. */
    private void race(long ms) {
        // The end time is read once, before any frame runs, so the race lasts ms measured from
        // now.
        final long end = gl(() -> GameHarness.<Long>field(renderer, "time")) + ms;
        framesUntil(ms + " ms of the race", () -> GameHarness.<Long>field(renderer, "time") >= end);
    }

    /** Lets frames run until the condition, read between frames on the GL thread, holds. */
    private void framesUntil(String what, Supplier<Boolean> condition) {
        // The cap of 400 frames keeps a condition that never holds from looping forever. The
        // assert then fails with the description in what.
        for (int i = 0; i < 400 && !gl(condition); i++) {
            GameHarness.frames(activity, 1);
        }
        assertTrue(what, gl(condition));
    }

    /** Reads the renderer's state between frames, where the GL thread leaves it whole. */
    private <T> T gl(Supplier<T> read) {
        final Object[] value = new Object[1];
        GameHarness.onGl(activity, () -> value[0] = read.get());
        @SuppressWarnings("unchecked")
        T result = (T) value[0];
        return result;
    }

    private String state() {
        // The cast to Object picks the Object overload of String.valueOf, so an enum state gives
        // its name and a null gives "null".
        return String.valueOf(GameHarness.<Object>field(renderer, "state"));
    }

    private float segment() {
        return GameHarness.<Float>field(renderer, "currentSegment");
    }

    private float position() {
        return GameHarness.<Float>field(renderer, "position");
    }

    private int shields() {
        return GameHarness.<Integer>field(renderer, "shields");
    }
}
