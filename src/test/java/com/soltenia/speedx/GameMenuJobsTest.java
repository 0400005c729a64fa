/*
 * Drives the game activity as a player would, by sending D-pad keys, the back button and touches,
 * and after each input the harness steps frames so the renderer can react. Renderer fields are
 * read by reflection inside GameHarness.onGl, so every check sees the renderer between frames
 * rather than while a frame is being drawn. Each test starts a fresh game and stores it in the
 * game field, which the @After hook uses to pause that game's GL surface. The menu helpers reach
 * an entry by counting D-pad downs and then pressing the centre button. The fly helper steers a
 * real race through its obstacles by feeding sensor tilts.
 */
package com.soltenia.speedx;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.SharedPreferences;
import android.media.SoundPool;
import android.preference.PreferenceManager;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;

import com.norlania.speedx3d.R;
import com.soltenia.glu.spritetext.LabelMaker;
import com.soltenia.glu.view.GLSurfaceView;
import com.soltenia.speedx.gamedata.Stages;
import com.soltenia.speedx.gamedata.SurvivalModeDifficultyConfig;
import com.soltenia.utils.GlobalSoundPool;
import com.soltenia.utils.PoolList;


import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowSoundPool;

/** The main menu's own jobs and the race's pause, played on the 800x480 game screen with keys and touches. */
@RunWith(RobolectricTestRunner.class)
public class GameMenuJobsTest {
    /**
     * Holds the last game a test started, so that pauseSurface can stop it even when an assertion
     * fails partway through the test.
     */
    private GameActivity game;

    /** The host stops the game's drawing, so its GL thread does not run on into the next test. */
    @After
    public void pauseSurface() {
        // firstMoveClicks starts two games and pauses the first game's surface itself before the
        // second replaces this field, so only the last game started needs pausing here.
        if (game != null) {
            ((GLSurfaceView) game.findViewById(R.id.glsurface)).onPause();
        }
    }

    /** A renderer field, read on the GL thread between frames. */
    @SuppressWarnings("unchecked")
    private static <T> T get(GameActivity a, String name) {
        // The one-slot array carries the value out of the lambda, because a lambda cannot assign
        // to a local variable but can write into an array element. The read happens inside onGl,
        // which get relies on to have run before it returns.
        Object[] value = new Object[1];
        GameHarness.onGl(a, () -> value[0] = GameHarness.field(GameHarness.renderer(a), name));
        return (T) value[0];
    }

    private static String state(GameActivity a) {
        // The cast to Object forces String.valueOf(Object) rather than the char[] overload that a
        // generic T could resolve to. With that overload, an enum state becomes its name and a
        // null becomes "null".
        return String.valueOf((Object) get(a, "state"));
    }

    /** Lets n frames run, the clock moving 30 ms before each and the renderer drawing at each step. */
    private static void frames(GameActivity a, int n) {
        for (int i = 0; i < n; i++) {
            GameHarness.step(a);
        }
        // The empty job returns only once the GL thread reaches it, so the last frame stepped has
        // finished before the caller reads anything.
        GameHarness.onGl(a, () -> { });
    }

    private static void press(GameActivity a, int code) {
        // A full down and up pair is sent and then one frame runs, so each press is complete
        // before the next one arrives.
        a.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, code));
        a.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, code));
        frames(a, 1);
    }

    /** Presses the D-pad down n times, then its centre, and lets the next page settle. */
    private static void choose(GameActivity a, int downs) {
        for (int i = 0; i < downs; i++) {
            press(a, KeyEvent.KEYCODE_DPAD_DOWN);
        }
        press(a, KeyEvent.KEYCODE_DPAD_CENTER);
        // Forty frames at 30 ms each make 1200 ms, which is more than the 750 ms a MainMenu page
        // waits before it takes keys.
        frames(a, 40);
    }

    private static void touch(GameActivity a, float x, float y) {
        View surface = a.findViewById(R.id.glsurface);
        // The two frames between ACTION_DOWN and ACTION_UP let the renderer see the touch held
        // before it is released. The zeros are the down time, the event time and the meta state.
        surface.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, x, y, 0));
        frames(a, 2);
        surface.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, x, y, 0));
        frames(a, 2);
    }

    /** Taps an option of the in-game menu shown, where InGameMenu.render() lays it out. */
    private static void tapOption(GameActivity a, int index) {
        InGameMenu menu = get(a, "currentMenu");
        LabelMaker labels = get(a, "labels");
        Object[] options = GameHarness.field(menu, "options");
        // k is 480/320 = 1.5, the factor that scales label heights and the ad gap to the 480-pixel
        // screen height.
        float k = 480 / 320f;
        // y counts up from the bottom of the screen. It starts at the bottom margin, which is half
        // the height left over after 0.3 plus 0.15 per option, then adds the ad gap and 480/30 =
        // 16 pixels, less half the last label's height. With three options and no ad, the margin
        // is 480 × 0.25 / 2 = 60, so y is 76 less half that label's height.
        float y = (int) (480 * (1 - (0.3f + 0.15f * options.length)) / 2)
                + (int) ((GameHarness.<Boolean>field(menu, "hasAd") ? 20 : 0) * k) + 480 / 30
                - k * labels.getHeight(GameHarness.<Integer>field(options[options.length - 1], "labelId")) / 2;
        // The options are stacked upward from the last one. With equal scaled label heights h and
        // three options, tapping index 0 adds 3h, which ends at the bottom margin plus 2.5h, the
        // middle of the top label.
        for (int i = options.length - 1; i >= index; i--) {
            y += k * labels.getHeight(GameHarness.<Integer>field(options[i], "labelId"));
        }
        // Touch coordinates grow downward, so the bottom-up y is flipped against the 480-pixel
        // height. x = 400 is the middle of the 800-pixel width.
        touch(a, 400, 480 - y);
    }

    /** The player's hands: each frame tilts toward the nearest lane clear of the obstacles ahead, until the race ends or n frames. */
    private static void fly(GameActivity a, int n) {
        SpeedxRenderer r = (SpeedxRenderer) GameHarness.renderer(a);
        // The loop ends as soon as the state is neither STARTING_NEW_GAME nor IN_PROGRESS, for
        // example when a run is finished or the game is over. Otherwise it stops after n frames.
        String[] state = { "STARTING_NEW_GAME" };
        for (int i = 0; i < n && (state[0].equals("STARTING_NEW_GAME") || state[0].equals("IN_PROGRESS")); i++) {
            GameHarness.step(a);
            GameHarness.onGl(a, () -> {
                // The tilt is worked out on the GL thread, from the obstacle list of the frame
                // just drawn, and is fed in as the sensor's first axis.
                r.onSensorChanged(new float[] { tilt(r), 0, 0 });
                state[0] = String.valueOf((Object) GameHarness.field(r, "state"));
            });
        }
    }

    private static float tilt(SpeedxRenderer r) {
        float seg = GameHarness.<Float>field(r, "currentSegment");
        // pos puts the craft on the 16-unit circle that the slots below use. For example, position
        // 0.0625 gives (1 - 0.0625) × 8 = 7.5.
        float pos = (1 - GameHarness.<Float>field(r, "position")) * 8;
        // The 64 slots are quarter units of the 16-unit circle, and slot c is centred at c/4 +
        // 0.125.
        boolean[] blocked = new boolean[64];
        PoolList<ItemsManager.Obstacle> obstacles = GameHarness.field(r, "obstacles");
        for (int i = 0; i < obstacles.size(); i++) {
            ItemsManager.Obstacle o = obstacles.get(i);
            // The window test sits in the loop condition, so an obstacle more than 1.5 segments
            // behind or 8 or more segments ahead marks no slot at all.
            for (int c = 0; o.segment > seg - 1.5f && o.segment < seg + 8 && c < 64; c++) {
                // d is the distance from the slot's centre to the obstacle's centre at o.pos +
                // 0.5, and min(d, 16 - d) wraps it round the circle. For example, an obstacle at
                // pos 3 blocks slot 14, because d is 0.125. A type 2 obstacle also blocks the
                // slots about 8 units away, on the opposite side.
                float d = Math.abs(c / 4f + 0.125f - o.pos - 0.5f);
                blocked[c] |= Math.min(d, 16 - d) <= 1.5f || o.type == 2 && Math.abs(d - 8) <= 1.5f;
            }
        }
        // The starting distance of 16 is more than any gap between slots, so the first free slot
        // found replaces it. If every slot from 4 to 59 is blocked, target stays at pos and the
        // tilt is 0.
        float target = pos, distance = 16;
        for (int c = 4; c < 60; c++) { // never over the seam, which the flat part does not let one cross
            if (!blocked[c] && Math.abs(c / 4f + 0.125f - pos) < distance) {
                target = c / 4f + 0.125f;
                distance = Math.abs(target - pos);
            }
        }
        // The tilt is 3 per unit of distance, clamped to ±9.8. A free slot 2 units away gives 6,
        // and one 5 units away is capped at 9.8.
        return Math.max(-9.8f, Math.min(9.8f, 3 * (target - pos)));
    }

    @Test
    public void chosenDifficultyStartsARaceWithIt() {
        GameActivity a = game = GameHarness.startGame();
        frames(a, 40);
        choose(a, 1); // New game
        choose(a, 3); // Survival
        choose(a, 4); // Hard
        assertEquals("STARTING_NEW_GAME", state(a));
        // The entry four downs from the top of the difficulty page gives the EXTREME config.
        assertSame(SurvivalModeDifficultyConfig.EXTREME, get(a, "config"));
    }

    @Test
    public void finishedStageUnlocksTheNextAndALockedStageCannotStart() {
        // Stages progress is static, so it is cleared here to keep an earlier test's finished
        // stage from unlocking stage 2.
        Stages.clear();
        GameActivity a = game = GameHarness.startGame();
        frames(a, 40);
        choose(a, 1); // New game
        choose(a, 1); // Stages
        choose(a, 2); // stage 1, then down again: stage 2 is locked and cannot be selected, so nothing starts
        assertEquals("MAIN_MENU", state(a));
        // A null config shows that no race was set up by the centre press on the locked stage.
        assertNull(get(a, "config"));

        choose(a, 1); // stage 1
        // 3000 frames at 30 ms each allow up to 90 s of game time for the run to end.
        fly(a, 3000);
        assertSame("the first race is finished", get(a, "menuFinishedRun"), get(a, "currentMenu"));
        tapOption(a, 0); // next run
        frames(a, 40);
        fly(a, 3000);
        assertSame("the stage is finished", get(a, "menuFinishedStage"), get(a, "currentMenu"));
        tapOption(a, 1); // return to menu
        frames(a, 40);
        assertEquals("MAIN_MENU", state(a));

        choose(a, 1); // New game
        choose(a, 1); // Stages
        choose(a, 2); // stage 2
        assertEquals("STARTING_NEW_GAME", state(a));
        // getRaceStage gives 1 for the entry labelled stage 2, so the stage it returns counts from
        // zero.
        assertEquals(1, Stages.getRaceStage(get(a, "config")));
    }

    @Test
    public void optionsSetInTheMenuAreStoredAndReadByTheNextRace() {
        GameActivity a = game = GameHarness.startGame();
        frames(a, 40);
        // The options button is hit near the right edge of the 800-pixel screen, at roughly half
        // its height.
        touch(a, 760, 250); // the options button
        frames(a, 40);
        choose(a, 1); // Controls
        choose(a, 2); // Reversed controls: on
        press(a, KeyEvent.KEYCODE_DPAD_DOWN);
        press(a, KeyEvent.KEYCODE_DPAD_DOWN);
        press(a, KeyEvent.KEYCODE_DPAD_LEFT); // Sensitivity: medium to low
        // The first back leaves the controls page and the second leaves the options page. The
        // preferences are read only after both.
        a.onBackPressed();
        frames(a, 40);
        a.onBackPressed();
        frames(a, 40);
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(a);
        assertTrue(prefs.getBoolean(a.getString(R.string.key_controls), false));
        // The -1 default tells an unwritten key apart from the value 0, which one left press from
        // medium gives.
        assertEquals(0, prefs.getInt(a.getString(R.string.key_sensitivity), -1));

        choose(a, 1); // New game
        choose(a, 3); // Survival
        choose(a, 1); // Casual
        assertEquals("STARTING_NEW_GAME", state(a));
        // The renderer holds its own copies of the options, taken when the race starts.
        assertTrue(GameMenuJobsTest.<Boolean>get(a, "reversedControls"));
        assertEquals(0, (int) GameMenuJobsTest.<Integer>get(a, "sensitivity"));
    }

    @Test
    public void backPausesTheRaceAndResumeGoesOn() {
        GameActivity a = game = GameHarness.startGame();
        frames(a, 40);
        choose(a, 1); // New game
        choose(a, 3); // Survival
        choose(a, 1); // Casual
        fly(a, 200);
        assertEquals("IN_PROGRESS", state(a));

        a.onBackPressed();
        frames(a, 1);
        assertEquals("PAUSE", state(a));
        float paused = get(a, "currentSegment");
        float shieldLevel = get(a, "shieldLevel");
        // Twenty frames are 600 ms of clock time, during which the segment must not move while the
        // game is paused.
        frames(a, 20);
        assertEquals(paused, (float) get(a, "currentSegment"), 0f);
        frames(a, 100); // 3 s more of the game's clock

        // The pause lasts 120 frames, or 3.6 s. If that time had counted, the segment would have
        // moved on much more than the 2 allowed below.
        tapOption(a, 0); // Resume
        assertEquals("IN_PROGRESS", state(a));
        float resumed = get(a, "currentSegment");
        assertTrue("it goes on from where it stopped", resumed > paused && resumed < paused + 2);
        // The 0.05 margin leaves room for the two frames that tapOption runs after its touch is
        // released, when the race may already be running again.
        assertEquals("the shield level does not run down in the pause", shieldLevel, (float) get(a, "shieldLevel"), 0.05f);

        a.onBackPressed();
        frames(a, 1);
        assertEquals("PAUSE", state(a));
        // A back press while the game is paused resumes the race instead of leaving it.
        a.onBackPressed();
        frames(a, 1);
        assertEquals("back again resumes", "IN_PROGRESS", state(a));
    }

    /** A fresh start's first D-pad move; true where it played the menu click. */
    private boolean firstMoveClicks(boolean soundOption) throws Exception {
        // commit() writes the sound option before the game starts, so the new game reads the value
        // given by the caller.
        PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
                .putBoolean(RuntimeEnvironment.getApplication().getString(R.string.key_sound), soundOption).commit();
        GameActivity a = game = GameHarness.startGame();
        // loader.get() is called before any frame runs, so the game is not stepped until whatever
        // the loader produces is ready.
        a.loader.get();
        frames(a, 40);
        // The shadow of the SoundPool held in GlobalSoundPool's sp field records the sounds
        // played. Clearing it first makes the check see only the sounds from the one press below.
        ShadowSoundPool pool = shadowOf(GameHarness.<SoundPool>field(GlobalSoundPool.getInstance(), "sp"));
        pool.clearPlayed();
        press(a, KeyEvent.KEYCODE_DPAD_DOWN);
        ((GLSurfaceView) a.findViewById(R.id.glsurface)).onPause();
        return pool.wasResourcePlayed(R.raw.click);
    }

    @Test
    public void menuClicksFollowTheSoundOptionFromTheFirstStart() throws Exception {
        GlobalSoundPool.getInstance().setSoundEnabled(false); // as a new process has it
        assertTrue("sound on: the first move clicks", firstMoveClicks(true));
        // The first call leaves the shared GlobalSoundPool with sound on, so this call checks that
        // the stored option turns the click off again.
        assertFalse("sound off: no click, though the last game had sound on", firstMoveClicks(false));
    }

    @Test
    public void backLeavesASubPageThenQuitsFromTheMainPage() {
        GameActivity a = game = GameHarness.startGame();
        frames(a, 40);
        choose(a, 1); // New game
        a.onBackPressed();
        frames(a, 40);
        assertFalse(a.isFinishing());
        // The main page is showing now, so a back press finishes the activity instead of going up
        // a page.
        a.onBackPressed();
        assertTrue(a.isFinishing());
    }
}
