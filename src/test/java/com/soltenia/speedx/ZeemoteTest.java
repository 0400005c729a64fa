/*
 * Drives the game under Robolectric through the Zeemote Controller held in the activity's
 * "controller" field. The tests check four things: the buttons walk the main menu into a Survival
 * race, the joystick steers while Zeemote is enabled, and the accelerometer steers again once
 * Zeemote is disabled. An open dialog takes the buttons instead of the menu, and enableZeemote
 * ends with a message or with Zeemote on, depending on whether a controller is connected. Every
 * test starts the game through GameHarness, reads renderer and menu fields by name, and advances
 * frames until a page or the race state settles. setUp starts a server and registers the
 * accelerometer that tilt feeds; tearDown pauses the GL view and stops the server.
 */
package com.soltenia.speedx;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Context;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.os.Looper;
import android.preference.PreferenceManager;

import com.norlania.speedx3d.R;
import com.soltenia.glu.view.GLSurfaceView;
import com.soltenia.speedx.server.StandInServer;
import com.zeemote.zc.Controller;

import java.time.Duration;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowSensor;

@RunWith(RobolectricTestRunner.class)
public class ZeemoteTest {
    /**
     * Button numbers for Controller.pressButton. startSurvivalWithController asserts that UP and
     * DOWN move the menu selection and FIRE clicks the selected entry.
     */
    private static final int UP = 1, DOWN = 2, FIRE = 5;

    private StandInServer server;
    private Sensor accelerometer;

    @Before
    public void setUp() throws Exception {
        // Started before each test and stopped in tearDown, so each test gets its own server.
        server = GameHarness.startServer();
        // The phone has an accelerometer.
        accelerometer = ShadowSensor.newInstance(Sensor.TYPE_ACCELEROMETER);
        // Adding the sensor to the shadow SensorManager lets tilt deliver events to any listener
        // the game registers for the accelerometer.
        SensorManager sm = (SensorManager) RuntimeEnvironment.getApplication().getSystemService(Context.SENSOR_SERVICE);
        shadowOf(sm).addSensor(accelerometer);
    }

    @After
    public void tearDown() {
        // Stops the game's GL thread, which would otherwise go on drawing during the next test.
        if (GameActivity.activity != null) {
            ((GLSurfaceView) GameActivity.activity.findViewById(R.id.glsurface)).onPause();
        }
        server.stop();
    }

    /** Zeemote chosen as the input the way the options page stores it. */
    private static void chooseZeemote() {
        Context app = RuntimeEnvironment.getApplication();
        // commit() writes at once, so the choice is already stored when a test calls
        // GameHarness.startGame next.
        PreferenceManager.getDefaultSharedPreferences(app).edit().putBoolean(app.getString(R.string.key_input), true).commit();
    }

    /**
     * Scans the named option array of the menu and returns the index of the first option whose
     * selectedByKey flag is set. Returns -1 when none is set, which is how the tests see that
     * nothing holds the key selection.
     */
    private static int selected(Object menu, String page) {
        Object[] options = GameHarness.field(menu, page);
        for (int i = 0; i < options.length; i++) {
            if ((Boolean) GameHarness.field(options[i], "selectedByKey")) {
                return i;
            }
        }
        return -1;
    }

    private static String state(GameActivity activity) {
        // The renderer's state field as text, compared with names such as IN_PROGRESS.
        return GameHarness.field(GameHarness.renderer(activity), "state").toString();
    }

    private static float renderer(GameActivity activity, String name) {
        // The named renderer field must hold a Float; it is unboxed here.
        return (Float) GameHarness.field(GameHarness.renderer(activity), name);
    }

    /** The phone tilted: x is the accelerometer's first axis (negative when tilted right in the natural orientation). */
    private void tilt(float x, int readings) {
        SensorManager sm = (SensorManager) RuntimeEnvironment.getApplication().getSystemService(Context.SENSOR_SERVICE);
        for (int i = 0; i < readings; i++) {
            // Each reading carries x on the first axis, 0 on the second and 9.8 on the third.
            // tilt(9.8f, 5) therefore sends five identical readings of the phone tilted left.
            shadowOf(sm).sendSensorEventToListeners(SensorEventBuilder.newBuilder().setSensor(accelerometer)
                    .setValues(new float[] { x, 0, 9.8f }).build());
        }
    }

    /** Presses a button, then lets frames run until a new page's 750 ms animation has passed. */
    private static void press(GameActivity activity, Controller controller, int button) {
        controller.pressButton(button);
        // Ten frames let the button act before waitForMenu waits out the page animation, so the
        // next press does not land while the page is still animating.
        GameHarness.frames(activity, 10);
        waitForMenu(activity);
    }

    /**
     * Runs at most 300 single frames. It returns once timestampMenu is not negative and
     * timestampLastUpdate is more than 750 past it: shown at 1000 with a last update at 1751
     * returns, while 1750 keeps waiting. If the page never settles it throws AssertionError.
     */
    private static void waitForMenu(GameActivity activity) {
        Object menu = GameHarness.renderer(activity).getMainMenu();
        for (int i = 0; i < 300; i++) {
            long shown = GameHarness.field(menu, "timestampMenu");
            if (shown >= 0 && (Long) GameHarness.field(menu, "timestampLastUpdate") - shown > 750) {
                return;
            }
            GameHarness.frames(activity, 1);
        }
        throw new AssertionError("the menu page did not settle");
    }

    /** Main menu: New game, then Survival (last on its page), then Casual, all with the controller. */
    private static void startSurvivalWithController(GameActivity activity, Controller controller) {
        // DOWN with nothing selected picks entry 0, New game, and UP with nothing selected picks
        // the last entry, index 2, Survival. The DOWN on the difficulty page picks the first
        // difficulty.
        Object menu = GameHarness.renderer(activity).getMainMenu();
        press(activity, controller, DOWN);
        assertEquals("down selects the first entry", 0, selected(menu, "mainMenu"));
        press(activity, controller, FIRE);
        assertEquals("PAGE_MODE_SELECT", GameHarness.field(menu, "currentPage").toString());
        press(activity, controller, UP);
        assertEquals("up from nothing selects the last entry", 2, selected(menu, "gameMode"));
        press(activity, controller, FIRE);
        assertEquals("PAGE_DIFFICULTY_CHOOSER_GAME", GameHarness.field(menu, "currentPage").toString());
        press(activity, controller, DOWN);
        // The last FIRE starts the race instead of opening a page, so it is sent without press,
        // and frames run until the state reads IN_PROGRESS rather than until a menu page settles.
        controller.pressButton(FIRE);
        GameHarness.framesUntil(activity, () -> "IN_PROGRESS".equals(state(activity)));
        assertEquals("IN_PROGRESS", state(activity));
    }

    @Test
    public void controllerButtonsStartARaceAndItsJoystickSteersIt() {
        // The Zeemote choice must be stored before startGame.
        chooseZeemote();
        GameActivity activity = GameHarness.startGame();
        Controller controller = GameHarness.field(activity, "controller");
        // After connect, isZeemoteEnabled reports true.
        controller.connect();
        assertTrue(activity.isZeemoteEnabled());
        waitForMenu(activity);

        startSurvivalWithController(activity, controller);
        // (1, 0) holds the stick fully right. The loop runs frames until position grows past its
        // value at the start, and the assertion confirms that the growth happened.
        controller.moveJoystick(1, 0);
        float start = renderer(activity, "position");
        GameHarness.framesUntil(activity, () -> renderer(activity, "position") > start);
        assertTrue("the stick to the right steers right", renderer(activity, "position") > start);
    }

    @Test
    public void disablingZeemoteReturnsSteeringToTheAccelerometer() {
        chooseZeemote();
        GameActivity activity = GameHarness.startGame();
        Controller controller = GameHarness.field(activity, "controller");
        controller.connect();
        waitForMenu(activity);
        startSurvivalWithController(activity, controller);

        controller.moveJoystick(1, 0);
        // The two inputs differ in sign. The stick held right gives value +GRAVITY_EARTH, while
        // this left tilt gives -9.8 once Zeemote is off, so within 0.01 the check shows that the
        // stick still decides.
        tilt(9.8f, 5);
        assertEquals("while Zeemote steers, the tilt is ignored", SensorManager.GRAVITY_EARTH, renderer(activity, "value"), 0.01f);

        activity.disableZeemote();
        assertFalse(activity.isZeemoteEnabled());
        tilt(9.8f, 5);
        assertTrue("the tilt to the left steers again", renderer(activity, "inclination") < 0);
        // Reconnecting and moving the stick after disableZeemote leaves value at the tilt's -9.8,
        // so connecting alone does not hand steering back to the stick.
        controller.connect();
        controller.moveJoystick(1, 0);
        assertEquals("the stick no more", -9.8f, renderer(activity, "value"), 0.01f);
    }

    @Test
    public void anOpenDialogTakesTheButtonsAndTheMenuBehindStays() {
        // No chooseZeemote here, yet after connect the controller's buttons still reach the menu.
        GameActivity activity = GameHarness.startGame();
        Controller controller = GameHarness.field(activity, "controller");
        controller.connect();
        waitForMenu(activity);
        Object menu = GameHarness.renderer(activity).getMainMenu();

        // Upgrades without a signed-in player asks to sign in, with Yes and No buttons.
        press(activity, controller, DOWN);
        // The first DOWN picks entry 0 and the second picks entry 1, Upgrades.
        press(activity, controller, DOWN);
        assertEquals(1, selected(menu, "mainMenu"));
        press(activity, controller, FIRE);
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertNotNull(dialog);
        assertTrue(dialog.isShowing());

        // The click took the menu's selection away; a down key reaching the menu would select the first entry.
        press(activity, controller, DOWN);
        assertEquals("the menu behind the dialog does not move", -1, selected(menu, "mainMenu"));
        // The dialog's positive button holds focus, so the next FIRE clicks it. Idling the looper
        // 100 ms lets the click and the dismissal run.
        assertTrue(dialog.findViewById(R.id.positive).isFocused());
        controller.pressButton(FIRE);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        assertFalse(dialog.isShowing());
        assertTrue("Yes signs in", activity.GooglePlayIsSignedIn());
    }

    /** The options page locks the menu and calls enableZeemote; the search's end unlocks it. */
    @Test
    public void enablingZeemoteSearchesForTheController() {
        GameActivity activity = GameHarness.startGame();
        Controller controller = GameHarness.field(activity, "controller");
        MainMenu menu = GameHarness.renderer(activity).getMainMenu();

        // Locks the menu the way the options page does; executingAction must be false again once
        // the search ends.
        menu.lock();
        activity.enableZeemote();
        // 1100 ms of main-looper time covers the search. With no controller connected, it ends
        // with a message dialog.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1100));
        Dialog notFound = ShadowDialog.getLatestDialog();
        assertTrue("no controller switched on: a message says so", notFound.isShowing());
        // The negative button closes the message; Zeemote stays off and the menu is unlocked.
        notFound.findViewById(R.id.negative).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(activity.isZeemoteEnabled());
        assertFalse((Boolean) GameHarness.field(menu, "executingAction"));

        // Second round with a controller connected. getLatestDialog still returns the dismissed
        // message unless a new one appeared, so "not showing" means no new message was shown.
        controller.connect();
        menu.lock();
        activity.enableZeemote();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1100));
        assertFalse("found: no message", ShadowDialog.getLatestDialog().isShowing());
        assertTrue(activity.isZeemoteEnabled());
        assertFalse((Boolean) GameHarness.field(menu, "executingAction"));
    }
}
