/*
 * Setting the speedx.gl.version property to "OpenGL ES-CL 1.1" makes the game pick
 * FixedSpeedxRenderer. A Survival race driven by D-pad keys then grows the score, and a cube wall
 * placed ahead ends the race with GAME_OVER near that wall, since there are no shields. Without
 * the property, the game picks the float SpeedxRenderer. tearDown clears the property, pauses the
 * GL view and stops the server.
 */
package com.soltenia.speedx.legacy;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.view.KeyEvent;

import com.norlania.speedx3d.R;
import com.soltenia.glu.view.GLSurfaceView;
import com.soltenia.speedx.GameActivity;
import com.soltenia.speedx.GameHarness;
import com.soltenia.speedx.server.StandInServer;

import java.util.Arrays;
import java.util.Random;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class FixedSpeedxRendererTest {
    private StandInServer server;

    @Before
    public void setUp() throws Exception {
        server = GameHarness.startServer();
    }

    @After
    public void tearDown() {
        // Cleared so the next test starts with the default renderer.
        System.clearProperty("speedx.gl.version");
        // Stops the game's GL thread, which would otherwise go on drawing during the next test.
        if (GameActivity.activity != null) {
            ((GLSurfaceView) GameActivity.activity.findViewById(R.id.glsurface)).onPause();
        }
        server.stop();
    }

    /** Lets the menu page's 750 ms animation pass, then presses a D-pad key. */
    private static void key(GameActivity activity, int keyCode) {
        Object menu = GameHarness.renderer(activity).getMainMenu();
        // Waits for the same settled-page condition as the Zeemote tests: a display timestamp
        // exists and the last update is more than 750 past it. A key pressed earlier would land
        // during the page animation.
        GameHarness.framesUntil(activity, () -> (Long) GameHarness.field(menu, "timestampMenu") >= 0
                && (Long) GameHarness.field(menu, "timestampLastUpdate") - (Long) GameHarness.field(menu, "timestampMenu") > 750);
        activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, keyCode));
        // A down and up pair makes one complete key press, and ten frames let it act.
        activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, keyCode));
        GameHarness.frames(activity, 10);
    }

    private static String state(FixedSpeedxRenderer renderer) {
        return GameHarness.field(renderer, "state").toString();
    }

    @Test
    public void fixedPointGpuRunsASurvivalRaceThroughTheFixedRenderer() {
        // Set before startGame, because the renderer is already chosen when startGame returns.
        System.setProperty("speedx.gl.version", "OpenGL ES-CL 1.1");
        GameActivity activity = GameHarness.startGame();
        assertTrue(GameHarness.renderer(activity) instanceof FixedSpeedxRenderer);
        FixedSpeedxRenderer renderer = (FixedSpeedxRenderer) GameHarness.renderer(activity);

        // New game, Survival (last entry), Pure (last difficulty).
        key(activity, KeyEvent.KEYCODE_DPAD_DOWN);
        key(activity, KeyEvent.KEYCODE_DPAD_CENTER);
        key(activity, KeyEvent.KEYCODE_DPAD_UP);
        key(activity, KeyEvent.KEYCODE_DPAD_CENTER);
        key(activity, KeyEvent.KEYCODE_DPAD_UP);
        key(activity, KeyEvent.KEYCODE_DPAD_CENTER);
        GameHarness.framesUntil(activity, () -> "IN_PROGRESS".equals(state(renderer)));
        assertEquals("IN_PROGRESS", state(renderer));
        GameHarness.framesUntil(activity, () -> renderer.getScore() > 0);
        assertTrue("the score grows with the distance", renderer.getScore() > 0);

        // A ring of cubes ahead, placed the way the track generator places its constructs.
        assertEquals(0, (int) GameHarness.field(renderer, "shields"));
        // A one-element array lets the lambda hand the wall's segment back to the test thread.
        final int[] wallSegment = new int[1];
        GameHarness.onGl(activity, () -> {
            // One map row filled entirely with OBSTACLE_CUBE forms a full ring. Random(1) keeps
            // the placement repeatable, and +29 puts the wall 29 segments past startingSegment, so
            // startingSegment 100 gives 129.
            FixedItemsManager.Construct wall = new FixedItemsManager.Construct(1);
            Arrays.fill(wall.map[0], FixedItemsManager.OBSTACLE_CUBE);
            wallSegment[0] = (Integer) GameHarness.field(renderer, "startingSegment") + 29;
            renderer.addConstructAt(new Random(1), wall, wallSegment[0]);
        });
        GameHarness.framesUntil(activity, () -> !"IN_PROGRESS".equals(state(renderer)));
        assertEquals("a hit without shields ends the race", "GAME_OVER", state(renderer));
        // startingSegment plus seg gives an absolute segment comparable with wallSegment. With the
        // wall at 129, the check accepts 127 to 129.
        int crashSegment = (Integer) GameHarness.field(renderer, "startingSegment") + (Integer) GameHarness.field(renderer, "seg");
        // The crash point lies from 0.6 segment before the wall to its end; the view is pulled back 0.6 from it.
        assertTrue("at the wall", crashSegment >= wallSegment[0] - 2 && crashSegment <= wallSegment[0]);
    }

    @Test
    public void defaultGpuGetsTheFloatRenderer() {
        GameActivity activity = GameHarness.startGame();
        // Compared by class name, so the float renderer class need not be imported.
        assertEquals("com.soltenia.speedx.SpeedxRenderer", GameHarness.renderer(activity).getClass().getName());
    }
}
