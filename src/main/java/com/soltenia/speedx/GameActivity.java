/*
 * Runs the game screen. onCreate loads game data, starts sound loading on a worker, sets up ads,
 * store, sign-in and the controller, picks the fixed-point or the floating-point renderer from a
 * probe of the GPU, and hands it to the GL surface, which starts the GL thread. The renderer,
 * menus and backend call the public methods here from their own threads. Anything touching views
 * therefore goes through runOnUiThread or the handler, and anything touching the menu goes back to
 * the GL thread through queueEvent. Dialogs pause the GL surface through windowOpened, which
 * onPause and onResume respect, and a 250 ms poll turns flags left by the menus into sign-in
 * prompts.
 */
package com.soltenia.speedx;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Vibrator;
import android.preference.PreferenceManager;
import android.util.Log;
import android.view.KeyEvent;
import android.widget.Toast;

import com.soltenia.glu.view.GLSurfaceView;
import com.soltenia.speedx.dialogs.BuyUpgradesDialog;
import com.soltenia.speedx.dialogs.ChallengesHistoryDialog;
import com.soltenia.speedx.dialogs.CreateChallengeDialog;
import com.soltenia.speedx.dialogs.CustomConfigDialog;
import com.soltenia.speedx.dialogs.GetCreditsDialog;
import com.soltenia.speedx.dialogs.HelpDialog;
import com.soltenia.speedx.dialogs.MessageDialog;
import com.soltenia.speedx.dialogs.MoreAppsDialog;
import com.soltenia.speedx.dialogs.OpenChallengesDialog;
import com.soltenia.speedx.gamedata.ChallengeModeConfig;
import com.soltenia.speedx.gamedata.Pouch;
import com.soltenia.speedx.gamedata.Stages;
import com.soltenia.speedx.gamedata.Storage;
import com.soltenia.speedx.gamedata.Upgrades;
import com.soltenia.speedx.legacy.FixedSpeedxRenderer;
import com.soltenia.speedx.playgames.PlayGamesStandIn;
import com.soltenia.speedx.store.BillingService;
import com.soltenia.speedx.store.Consts;
import com.soltenia.speedx.store.PurchaseObserver;
import com.soltenia.speedx.store.StoreHandler;
import com.soltenia.speedx.update.AdInfo;
import com.soltenia.speedx.update.AppUpdater;
import com.soltenia.utils.BgPlayer;
import com.soltenia.utils.GlobalSoundPool;
import com.norlania.speedx3d.R;
import com.zeemote.zc.Controller;
import com.zeemote.zc.event.ButtonEvent;
import com.zeemote.zc.event.IButtonListener;
import com.zeemote.zc.event.IJoystickListener;
import com.zeemote.zc.event.IStatusListener;

import java.util.HashMap;
import java.util.HashSet;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;

import javax.microedition.khronos.egl.EGL10;
import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.egl.EGLContext;
import javax.microedition.khronos.egl.EGLDisplay;
import javax.microedition.khronos.egl.EGLSurface;
import javax.microedition.khronos.opengles.GL10;

import org.json.JSONObject;

/**
 * The game screen: holds the GL surface with the renderer, hands it sensors, keys, controller and
 * lifecycle, and joins the dialogs, the store, the backend, the ads and the sign-in service to the
 * menus that call it. Most members are called from the GL thread or a worker thread, so whatever
 * touches views posts to the UI thread.
 */
public class GameActivity extends Activity {

    public interface SensorListenerDelegate {
        void onSensorChanged(float[] values);
    }

    private static final String TAG = "GameActivity";
    private static final String FACEBOOK_PAGE = "https://facebook.example/speedx";
    /**
     * Storage key holding 0 until the page has paid its credits, then 1.
     */
    private static final String KEY_FACEBOOK = "__key_add_credits_facebook__";
    private static final int FACEBOOK_CREDITS = 10;
    private static final int APPLEADS_CREDITS = 10;
    /**
     * Totals at which addToCounter reports its goal as reached.
     */
    private static final int ENDURANCE_GAMES = 100;
    private static final int SHATTERED_HORIZON_CRASHES = 100;
    private static final int ASSIMILATION_BONUSES = 200;
    /**
     * Passed to fadeToMenu after a challenge run, in milliseconds.
     */
    private static final int CHALLENGE_FADE_MS = 2000;
    /**
     * Loaded into GlobalSoundPool on a worker thread started in onCreate.
     */
    private static final int[] SAMPLES = { R.raw.alarm, R.raw.alarm2, R.raw.breakobs, R.raw.click,
            R.raw.mdcharge, R.raw.power_down, R.raw.shieldup, R.raw.shockwave, R.raw.torpedo, R.raw.warning };
    /**
     * Codes for showGooglePlayConnectionMessage, mapped to string ids.
     */
    private static final HashMap<String, Integer> MESSAGES = new HashMap<String, Integer>();
    /**
     * Placement names GetAd knows; any other name gives false.
     */
    private static final HashMap<String, Integer> PLACEMENTS = new HashMap<String, Integer>();
    static {
        MESSAGES.put("Offline", R.string.google_play_offline);
        MESSAGES.put("Video ad error", R.string.no_video_available);
        MESSAGES.put("Connected", R.string.google_play_connected);
        MESSAGES.put("credits shop", R.string.add_credits_shop);
        MESSAGES.put("credits tapjoy", R.string.add_credits_tapjoy);
        MESSAGES.put("credits facebook", R.string.add_credits_facebook);
        MESSAGES.put("credits appleads", R.string.appleads_credits);
        PLACEMENTS.put("death", AdInfo.PLAYER_DEATH);
        PLACEMENTS.put("main_menu", AdInfo.RETURN_TO_MAIN_MENU);
    }
    /** Stages keeps its races in a static list, so the game data is read once per process. */
    private static boolean gameDataLoaded;

    /**
     * Set in onCreate to the latest instance; being static, it is shared across the process.
     */
    public static Activity activity;
    /**
     * The sound loading task, which completes once every entry of SAMPLES is loaded.
     */
    public Future<?> loader;
    public BgPlayer bgPlayer;

    private GLSurfaceView glSurface;
    private RendererIf renderer;
    /**
     * Null until detectFixedPointGPU has probed once, then its cached answer.
     */
    private Boolean fixedPoint;
    /**
     * Set while a dialog holds the GL surface paused, and read from the GL thread too; while it is
     * set, onPause and onResume leave the surface alone.
     */
    private volatile boolean windowOpened;
    /**
     * Made when the activity is constructed on the UI thread, so the runnables it posts run there.
     */
    private final Handler handler = new Handler();
    private final GLMoPub glMoPub = new GLMoPub();
    private PlayGamesStandIn games;
    private BillingService billing;
    private PurchaseObserver purchaseObserver;
    private boolean billingSupported;
    private SensorManager sensorManager;
    /**
     * Made on first use and reused afterwards; these dialogs are only touched on the UI thread.
     */
    private BuyUpgradesDialog buyUpgradesDlg;
    private OpenChallengesDialog openChallengesDlg;
    private CreateChallengeDialog createChallengeDlg;
    private final Controller controller = new Controller();
    private ZeemoteHandler zeemoteMenus;
    /**
     * The dialog taking controller buttons, or null; it is set from dialogs and read on the
     * controller's callbacks, hence volatile.
     */
    private volatile IButtonListener zeemoteDialog;
    /**
     * The user's setting; isZeemoteEnabled also needs a live connection.
     */
    private volatile boolean zeemoteEnabled;

    @Override
    public void onCreate(Bundle b) {
        super.onCreate(b);
        // Comes first, since the pouch, the ad flags and the stored keys below all read Storage.
        Storage.init(getApplicationContext());
        setContentView(R.layout.game);
        activity = this;

        bgPlayer = new BgPlayer(this);
        // Remembered while music is off, so setMusicEnabled(true) starts it.
        bgPlayer.play(R.raw.msx);
        // MainMenu reads the stages when the surface is created, before the loader is waited for.
        if (!gameDataLoaded) {
            // Loaded synchronously on the UI thread, unlike the samples.
            Upgrades.init(this);
            Stages.init(this);
            gameDataLoaded = true;
        }
        // One worker for the sound samples; shutdown right after submit lets the task finish and
        // then ends the thread.
        ExecutorService executor = Executors.newSingleThreadExecutor();
        loader = executor.submit(new Runnable() {
            public void run() {
                for (int sample : SAMPLES) {
                    GlobalSoundPool.getInstance().load(GameActivity.this, sample);
                }
            }
        });
        executor.shutdown();

        AdService.getInstance().initialize(this);
        AppUpdater.CheckForUpdates();
        AdInfo.CreateAdInfo(this, AppUpdater.GetXmlDoc());
        // The launcher's handler would start the game again on the next ChartBoost message.
        GLChartBoost.SetHandler(null);
        GLChartBoost.Initialize(this);
        GLAdColony.Initialize(this, "YOUR_ADCOLONY_APP_ID", "YOUR_ADCOLONY_ZONE_ID", null);
        GLSupersonic.Initialize(this, null, null);
        glMoPub.Initialize(this, findViewById(R.id.adviewSmall));
        // Seeds 0 once, so launchFacebookPage, which pays only on a stored 0, pays exactly once.
        if (Storage.load(KEY_FACEBOOK) == null) {
            Storage.save(KEY_FACEBOOK, 0);
        }

        // A player already signed in from an earlier run is logged in to the backend right away.
        games = new PlayGamesStandIn(this);
        if (games.isSignedIn()) {
            login();
        }
        Storage.getPouch().addUpdateListener(new Pouch.UpdateListener() {
            public void onUpdate(Pouch oldPouch, Pouch newPouch) {
                // Pouch changes go to the backend only for a signed-in player; otherwise they stay
                // local.
                if (isMultiplayerAvailable()) {
                    BackendLink.getInstance().updatePouch(GameActivity.this, getPlayerId(), oldPouch, newPouch);
                }
            }

            public void onSync(Pouch pouch) {
                // A sync comes from the server, so there is nothing to send back.
            }
        });

        // Registered with StoreHandler, which passes billing results to it, until onDestroy
        // unregisters it.
        purchaseObserver = new StoreObserver();
        StoreHandler.register(purchaseObserver);
        billing = new BillingService();
        billing.setContext(this);
        billing.checkBillingSupported();

        sensorManager = (SensorManager) getSystemService(SENSOR_SERVICE);
        glSurface = (GLSurfaceView) findViewById(R.id.glsurface);
        // Common-Lite GPUs get FixedSpeedxRenderer; the probe runs here on the UI thread, before
        // the GL thread exists.
        renderer = detectFixedPointGPU() ? new FixedSpeedxRenderer(glSurface, this) : new SpeedxRenderer(glSurface, this);
        ZeemoteListener zeemote = new ZeemoteListener();
        controller.addButtonListener(zeemote);
        controller.addJoystickListener(zeemote);
        controller.addStatusListener(zeemote);
        // The controller's own menus report back through the same listener, acting as their
        // Delegate.
        zeemoteMenus = new ZeemoteHandler(this, controller, zeemote);
        // The controller is only reconnected at start when the key_input preference is on.
        zeemoteEnabled = PreferenceManager.getDefaultSharedPreferences(this).getBoolean(getString(R.string.key_input), false);
        if (zeemoteEnabled) {
            zeemoteMenus.reconnect();
        }
        // Comes last, since it starts the GL thread, which may call into everything set up above.
        glSurface.setRenderer(renderer);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // A dialog that paused the surface resumes it itself, through resumeRendererAfterDialog.
        if (!windowOpened) {
            glSurface.onResume();
        }
        // Registered only while resumed; onPause removes it.
        sensorManager.registerListener(accelerometer, sensorManager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER),
                SensorManager.SENSOR_DELAY_GAME);
        bgPlayer.resume();
        GLAdColony.Resume();
        Storage.getPouch().update();
        // Starts the 250 ms poll, which onPause removes.
        handler.post(pollMenuAct);
    }

    @Override
    protected void onPause() {
        // The game is paused first; glSurface.onPause then blocks until the renderer has had
        // onPause and onPaused.
        renderer.pauseGame();
        if (!windowOpened) {
            glSurface.onPause();
        }
        sensorManager.unregisterListener(accelerometer);
        bgPlayer.pauseNow();
        GLAdColony.Pause();
        handler.removeCallbacks(pollMenuAct);
        super.onPause();
    }

    @Override
    protected void onDestroy() {
        // Storage.shutdown comes last, after the services and listeners that use it have stopped.
        renderer.shutdown();
        BackendLink.getInstance().shutdown();
        AdService.getInstance().end();
        AdService.getInstance().dispose();
        glMoPub.Destroy();
        GLChartBoost.Destroy();
        GLSupersonic.Destroy();
        GLAdColony.Destroy();
        // Unregistered so StoreHandler stops passing billing results to this activity.
        StoreHandler.unregister(purchaseObserver);
        billing.unbind();
        controller.disconnect();
        GlobalSoundPool.getInstance().unloadAll();
        Storage.shutdown();
        super.onDestroy();
    }

    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);
        // Losing focus only pauses the game; the GL thread keeps running.
        if (!hasFocus) {
            renderer.pauseGame();
        }
    }

    private final SensorEventListener accelerometer = new SensorEventListener() {
        public void onSensorChanged(SensorEvent event) {
            // While the controller is enabled and connected it does the steering, and tilt is
            // ignored.
            if (!isZeemoteEnabled()) {
                renderer.onSensorChanged(event.values);
            }
        }

        public void onAccuracyChanged(Sensor sensor, int accuracy) {
        }
    };

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Handled keys return true, so the default handling never sees them; other keys fall
        // through to it.
        switch (keyCode) {
        case KeyEvent.KEYCODE_DPAD_UP:
            renderer.handleUp();
            return true;
        case KeyEvent.KEYCODE_DPAD_DOWN:
            renderer.handleDown();
            return true;
        case KeyEvent.KEYCODE_DPAD_LEFT:
            renderer.handleLeft();
            return true;
        case KeyEvent.KEYCODE_DPAD_RIGHT:
            renderer.handleRight();
            return true;
        case KeyEvent.KEYCODE_DPAD_CENTER:
            renderer.handleClick();
            return true;
        case KeyEvent.KEYCODE_MENU:
            renderer.pauseGame();
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }

    @Override
    public void onBackPressed() {
        // false marks the device's back key, while the controller passes true; when the renderer
        // does not use the key, the activity's default back handling runs.
        if (!renderer.handleBack(false)) {
            super.onBackPressed();
        }
    }

    /**
     * An open dialog offers its controller D-pad keys here first and moves its own focus when this
     * answers false, so the menu behind it must not take them.
     */
    @Override
    public boolean dispatchKeyEvent(KeyEvent event) {
        // The range covers the four D-pad directions but not DPAD_CENTER, so the centre key still
        // reaches the views.
        if (zeemoteDialog != null && event.getKeyCode() >= KeyEvent.KEYCODE_DPAD_UP
                && event.getKeyCode() <= KeyEvent.KEYCODE_DPAD_RIGHT) {
            return false;
        }
        return super.dispatchKeyEvent(event);
    }

    /**
     * Answers whether the GPU only has the fixed-point Common-Lite profile, from a throw-away EGL
     * context, since the game's own context does not exist yet when MainMenu asks.
     */
    public boolean detectFixedPointGPU() {
        if (fixedPoint == null) {
            EGL10 egl = (EGL10) EGLContext.getEGL();
            EGLDisplay display = egl.eglGetDisplay(EGL10.EGL_DEFAULT_DISPLAY);
            egl.eglInitialize(display, new int[2]);
            EGLConfig[] configs = new EGLConfig[1];
            // A pbuffer config is enough, since nothing is shown on screen.
            egl.eglChooseConfig(display, new int[] { EGL10.EGL_SURFACE_TYPE, EGL10.EGL_PBUFFER_BIT, EGL10.EGL_NONE },
                    configs, 1, new int[1]);
            EGLContext context = egl.eglCreateContext(display, configs[0], EGL10.EGL_NO_CONTEXT, null);
            // A 1 by 1 pbuffer exists only to make the context current, which glGetString needs.
            EGLSurface surface = egl.eglCreatePbufferSurface(display, configs[0],
                    new int[] { EGL10.EGL_WIDTH, 1, EGL10.EGL_HEIGHT, 1, EGL10.EGL_NONE });
            egl.eglMakeCurrent(display, surface, surface, context);
            String version = ((GL10) context.getGL()).glGetString(GL10.GL_VERSION);
            // A null version string counts as not fixed-point.
            fixedPoint = version != null && version.contains("ES-CL");
            // Unbinds and frees the probe, so nothing of it stays current on the UI thread.
            egl.eglMakeCurrent(display, EGL10.EGL_NO_SURFACE, EGL10.EGL_NO_SURFACE, EGL10.EGL_NO_CONTEXT);
            egl.eglDestroySurface(display, surface);
            egl.eglDestroyContext(display, context);
        }
        return fixedPoint;
    }

    /* Dialogs pausing the renderer */

    public void pauseRendererForDialog() {
        // Only the first of repeated calls pauses the surface, and resumeRendererAfterDialog
        // undoes it once.
        if (!windowOpened) {
            windowOpened = true;
            glSurface.onPause();
        }
    }

    /**
     * If no dialog paused the surface, the menu is only unlocked.
     */
    public void resumeRendererAfterDialog() {
        if (windowOpened) {
            windowOpened = false;
            glSurface.onResume();
        } else {
            resumeMenuAfterDialog();
        }
    }

    public void resumeMenuAfterDialog() {
        renderer.getMainMenu().unlock();
    }

    public boolean IsWindowOpened() {
        return windowOpened;
    }

    public void refreshMainMenu() {
        // The menu belongs to the GL thread, so the change is queued there rather than run here.
        glSurface.queueEvent(new Runnable() {
            public void run() {
                renderer.getMainMenu().onAdsStateChange();
            }
        });
    }

    /** Shows a message box with the given buttons (0 for none) from any thread. */
    private void message(final int title, final CharSequence text, final int yes, final int no,
            final DialogInterface.OnClickListener l) {
        runOnUiThread(new Runnable() {
            public void run() {
                new MessageDialog(GameActivity.this, getString(title), text, yes == 0 ? null : getString(yes),
                        no == 0 ? null : getString(no), l).show();
            }
        });
    }

    /** Runs yes() when the positive button is pressed. */
    private abstract class OnYes implements DialogInterface.OnClickListener {
        public void onClick(DialogInterface dialog, int which) {
            // The negative and neutral buttons do nothing.
            if (DialogInterface.BUTTON_POSITIVE == which) {
                yes();
            }
        }

        abstract void yes();
    }

    private void toast(final String text) {
        runOnUiThread(new Runnable() {
            public void run() {
                Toast.makeText(GameActivity.this, text, Toast.LENGTH_SHORT).show();
            }
        });
    }

    public void showHelp() {
        showHelpDialog(R.string.title_help, "help.html");
    }

    public void showAbout() {
        showHelpDialog(R.string.title_about, "about.html");
    }

    private void showHelpDialog(final int title, final String file) {
        runOnUiThread(new Runnable() {
            public void run() {
                // HelpDialog is given the ad state each time it is shown.
                new HelpDialog(GameActivity.this, getString(title), file, areAdsEnabled()).show();
            }
        });
    }

    public void showBuyUpgrades() {
        runOnUiThread(new Runnable() {
            public void run() {
                // The same instance is reused for every later showing.
                if (buyUpgradesDlg == null) {
                    buyUpgradesDlg = new BuyUpgradesDialog(GameActivity.this);
                }
                buyUpgradesDlg.show();
            }
        });
    }

    public void showGetCredits(final boolean balanceVisible) {
        runOnUiThread(new Runnable() {
            public void run() {
                GetCreditsDialog dlg = new GetCreditsDialog(GameActivity.this);
                dlg.show();
                dlg.setBalanceVisible(balanceVisible);
            }
        });
    }

    public void showCustomConfig() {
        runOnUiThread(new Runnable() {
            public void run() {
                new CustomConfigDialog(GameActivity.this).show();
            }
        });
    }

    /**
     * True when the custom race may start now; the first time the info is shown instead, from
     * which the race starts or the configuration opens.
     */
    public boolean showCustomInfo() {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
        // Already seen, so the caller starts the race at once.
        if (prefs.getBoolean(getString(R.string.key_custom_info), false)) {
            return true;
        }
        // Marked as seen before the dialog is shown, so closing it without a button still counts.
        prefs.edit().putBoolean(getString(R.string.key_custom_info), true).commit();
        message(R.string.custom_title, getString(R.string.custom_info), R.string.alert_button_ok,
                R.string.alert_button_configure, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        // OK starts the race on the menu; any other button opens the custom
                        // configuration.
                        if (DialogInterface.BUTTON_POSITIVE == which) {
                            renderer.getMainMenu().startCustomDifficultyGame();
                        } else {
                            showCustomConfig();
                        }
                    }
                });
        return false;
    }

    public void showRestartStageDialog(final int stage) {
        message(R.string.title_restart_stage, getString(R.string.restart_stage), R.string.alert_button_yes,
                R.string.alert_button_no, new OnYes() {
                    void yes() {
                        // The stage number is captured when the dialog is built.
                        renderer.getMainMenu().restartStage(stage);
                    }
                });
    }

    public void showUpgradesAvailable() {
        message(R.string.title_upgrades_available, getString(R.string.upgrades_available), R.string.alert_button_upgrade,
                R.string.alert_button_no_thanks, new OnYes() {
                    void yes() {
                        showBuyUpgrades();
                    }
                });
    }

    public void showFirstLaunch() {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
        // The flag is committed before the message shows, so the message appears only once for
        // these preferences.
        if (!prefs.getBoolean("__key_first_launch__", false)) {
            prefs.edit().putBoolean("__key_first_launch__", true).commit();
            message(R.string.title_first_login, getString(R.string.first_login), 0, 0, null);
        }
    }

    public void showLogOutMessgeAct() {
        message(R.string.title_sign_out, getString(R.string.sign_out), R.string.alert_button_yes, R.string.alert_button_no,
                new OnYes() {
                    void yes() {
                        // Signs out first, so the refreshed menu shows the signed-out state.
                        games.signOut();
                        refreshMainMenu();
                    }
                });
    }

    /**
     * Offers a paid continue after a crash; the renderer waits for the answer, so every way out of
     * the dialog answers it.
     */
    public void showChallengeContinue(final String msg, boolean challenge, final int cost) {
        runOnUiThread(new Runnable() {
            public void run() {
                // A one-element array, because the click listener cannot assign a captured local;
                // it stays false unless yes was pressed.
                final boolean[] yes = new boolean[1];
                MessageDialog dlg = new MessageDialog(GameActivity.this, getString(R.string.keep_going_title), msg,
                        getString(R.string.alert_button_yes), getString(R.string.alert_button_no),
                        new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int which) {
                                yes[0] = DialogInterface.BUTTON_POSITIVE == which;
                            }
                        });
                // The answer is given on dismiss rather than on click, so leaving with back
                // answers no; credits are spent before the race goes on.
                dlg.setOnDismissListener(new DialogInterface.OnDismissListener() {
                    public void onDismiss(DialogInterface dialog) {
                        if (yes[0]) {
                            Storage.getPouch().spendCredits(cost);
                        }
                        ((SpeedxRenderer) renderer).continueRace(yes[0]);
                    }
                });
                dlg.show();
            }
        });
    }

    public void showCreateChallenge() {
        runOnUiThread(new Runnable() {
            public void run() {
                // The shared dialog is reset to a normal challenge before each showing, since it
                // is reused.
                createChallengeDialog().setNormalChallenge();
                createChallengeDlg.show();
            }
        });
    }

    public void showCreateChallenge(final User u, final long originalId, final int difficulty, final int stake) {
        runOnUiThread(new Runnable() {
            public void run() {
                // The same dialog, set up as a rematch against u that keeps the original challenge
                // id, difficulty and stake.
                createChallengeDialog().setRematchChallenge(u, originalId, difficulty, stake);
                createChallengeDlg.show();
            }
        });
    }

    /**
     * Made lazily, and called only from the UI-thread runnables above.
     */
    private CreateChallengeDialog createChallengeDialog() {
        if (createChallengeDlg == null) {
            createChallengeDlg = new CreateChallengeDialog(this);
        }
        return createChallengeDlg;
    }

    public void showOpenChallenges() {
        runOnUiThread(new Runnable() {
            public void run() {
                if (openChallengesDlg == null) {
                    // areAdsEnabled is read once, when the dialog is first made.
                    openChallengesDlg = new OpenChallengesDialog(GameActivity.this, areAdsEnabled());
                }
                openChallengesDlg.show();
            }
        });
    }

    public void refreshOpenChallengesWindow() {
        // Only acts once the dialog has been opened; it is not created here.
        if (openChallengesDlg != null) {
            openChallengesDlg.downloadChallenges();
        }
    }

    public void dissmisOpenChallengesWindow() {
        runOnUiThread(new Runnable() {
            public void run() {
                if (openChallengesDlg != null) {
                    openChallengesDlg.dismiss();
                }
            }
        });
    }

    public void showChallengesHistory() {
        runOnUiThread(new Runnable() {
            public void run() {
                new ChallengesHistoryDialog(GameActivity.this).show();
            }
        });
    }

    public void showDebug() {
        // This also probes the GPU the first time, or reads the cached fixed-point answer.
        message(R.string.debug, "Fixed-point GPU: " + detectFixedPointGPU() + "\nGL extensions: " + renderer.getExtensions(),
                0, 0, null);
    }

    /* Toasts and messages */

    public void showRestartToast() {
        toast(getString(R.string.restart_needed));
    }

    public void showUpgradeUnlockedToast() {
        toast(getString(R.string.toast_upgrade_unlocked));
    }

    public void showGooglePlayConnectionMessage(String code) {
        // The code must be a key of MESSAGES, since its string id is unboxed.
        toast(getString(MESSAGES.get(code)));
    }

    public void showGooglePlayConnectionMessage(String code, int count) {
        // count fills the string's format argument.
        toast(getString(MESSAGES.get(code), count));
    }

    public void notifyError(String msg, DialogInterface.OnClickListener l) {
        // With a listener, the dialog gets close and refresh-challenges buttons, both handled by
        // that listener; without one, it has no buttons. A null msg shows the generic connection
        // error.
        message(R.string.title_error, msg != null ? msg : getString(R.string.connection_error),
                l != null ? R.string.alert_button_close : 0, l != null ? R.string.refresh_challenges : 0, l);
    }

    public void notifyConnectionError() {
        toast(getString(R.string.connection_error));
    }

    /* Ads */

    public boolean areAdsEnabled() {
        return Storage.areAdsEnabled();
    }

    public void requestNewAd() {
        if (areAdsEnabled()) {
            runOnUiThread(new Runnable() {
                public void run() {
                    glMoPub.LoadAd();
                }
            });
        }
    }

    public void slideInAd() {
        if (areAdsEnabled()) {
            runOnUiThread(glMoPub.SlideInAd);
        }
    }

    public void fadeOutAd() {
        // Fading and hiding skip the areAdsEnabled check, so they also run after ads are turned
        // off.
        runOnUiThread(glMoPub.FadeOutAd);
    }

    public void hideAd() {
        runOnUiThread(glMoPub.HideAd);
    }

    /**
     * True when the renderer is to draw AdService's own ad; it is closed after the ad's duration.
     * Otherwise a network interstitial is shown at the placement's frequency ("death" is asked
     * through GetAd by the caller itself).
     */
    public boolean showInterstitial(String placement) {
        // Example: "main_menu" with a custom ad due returns true and schedules closeFullscreenAd
        // after getDuration ms. "main_menu" without one asks GetAd, and "death" always shows the
        // network interstitial here; both of these return false.
        if (!areAdsEnabled()) {
            return false;
        }
        if ("main_menu".equals(placement) && AdService.getInstance().shouldDisplayCustomAd()) {
            // Posted on the UI handler, where it closes the renderer's custom ad when it runs.
            handler.postDelayed(new Runnable() {
                public void run() {
                    renderer.closeFullscreenAd();
                }
            }, AdService.getInstance().getDuration());
            return true;
        }
        if ("death".equals(placement) || GetAd(placement)) {
            trackInterstitial(placement);
            GLChartBoost.ShowMoreApps();
        }
        return false;
    }

    public boolean GetAd(String placement) {
        // Placements without an id give false and never reach AdInfo.
        Integer id = PLACEMENTS.get(placement);
        return id != null && AdInfo.GetAd(id);
    }

    public void trackInterstitial(String name) {
        Log.i(TAG, "interstitial " + name);
    }

    public void trackPageView(String path) {
        Log.i(TAG, "page " + path);
    }

    public void trackUpgradePurchase(String name, int level) {
        Log.i(TAG, "upgrade " + name + " level " + level);
    }

    /* Store */

    public void buyAdFree() {
        // The first entry of the ad-removal item list is the one bought.
        requestPurchase(StoreHandler.getRemoveAdsItemList()[0].getId());
    }

    public void requestPurchase(String productId) {
        // No developer payload is sent.
        billing.requestPurchase(productId, null);
    }

    public void launchFacebookPage() {
        startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(FACEBOOK_PAGE)));
        // Integer.valueOf(0).equals also copes with a null stored value; the key moves to 1 before
        // the credits are added, so the page pays only once.
        if (Integer.valueOf(0).equals(Storage.load(KEY_FACEBOOK))) {
            Storage.save(KEY_FACEBOOK, 1);
            Storage.getPouch().addCredits(FACEBOOK_CREDITS, "credits facebook");
        }
    }

    public boolean hasMarket() {
        // Set by StoreObserver when the billing check answers; false until then.
        return billingSupported;
    }

    public void openMarketPage() {
        runOnUiThread(new Runnable() {
            public void run() {
                new MoreAppsDialog(GameActivity.this).show();
            }
        });
    }

    private class StoreObserver extends PurchaseObserver {
        StoreObserver() {
            super(GameActivity.this, handler);
        }

        @Override
        public void onBillingSupported(boolean supported) {
            billingSupported = supported;
        }

        @Override
        public void onPurchaseStateChange(Consts.PurchaseState state, String productId, long purchaseTime,
                String developerPayload) {
            // Only ad-free products change anything here: the banner is hidden if ads are now off,
            // and the menu is redrawn.
            if (StoreHandler.isAdFreeItem(productId)) {
                if (!areAdsEnabled()) {
                    hideAd();
                }
                refreshMainMenu();
            }
        }

        @Override
        public void onRequestPurchaseResponse(String productId, String developerPayload, Consts.ResponseCode code) {
            // The menu locked itself before buyAdFree.
            renderer.getMainMenu().unlock();
        }

        @Override
        public void onRestoreTransactionsResponse(BillingService.RestoreTransactions request, Consts.ResponseCode code) {
            Log.i(TAG, "restore transactions " + code);
        }
    }

    /* Google Play games (through its stand-in) */

    public boolean GooglePlayIsSignedIn() {
        return games.isSignedIn();
    }

    public void GooglePlaySignIn() {
        // On the UI thread, in order: sign in, log the player in to the backend, redraw the menu
        // and confirm with a toast.
        runOnUiThread(new Runnable() {
            public void run() {
                games.signIn();
                login();
                refreshMainMenu();
                showGooglePlayConnectionMessage("Connected");
            }
        });
    }

    private void login() {
        // The player id is stored in the preferences before the backend login.
        PreferenceManager.getDefaultSharedPreferences(this).edit().putString("__of_player_id__", getPlayerId()).commit();
        BackendLink.getInstance().login(this, getPlayerId(), games.getPlayerName(), null, null, false);
    }

    public void GooglePlayShowAchievements() {
        if (games.isSignedIn()) {
            // Shown as text in a plain message box.
            message(R.string.menu_achievements, games.getAchievements(), 0, 0, null);
        } else {
            toast(getString(R.string.achievements_not_available));
        }
    }

    public void GooglePlayShowLeaderboards() {
        if (games.isSignedIn()) {
            message(R.string.menu_leaderboards, games.getLeaderboards(), 0, 0, null);
        } else {
            toast(getString(R.string.leaderboards_not_available));
        }
    }

    public void submitScore(String leaderboardId, int score) {
        games.submitScore(leaderboardId, score);
    }

    public void unlockAchievement(String id) {
        games.unlockAchievement(id);
    }

    public void incrementAchievement(String id, int steps) {
        games.incrementAchievement(id, steps);
    }

    public void submitAchievement(String id) {
        // Behaves the same as unlockAchievement.
        games.unlockAchievement(id);
    }

    public void submitAchievementState(String key, String progress) {
        games.setProgress(key, progress);
    }

    public void submitScoreToFeint(String board) {
        // Submits the renderer's current score to board.
        games.submitScore(board, renderer.getScore());
    }

    public boolean isOpenFeintEnabled() {
        return games.isSignedIn();
    }

    /* Achievement counters of the fixed-point renderer, kept in the preferences */

    public int testAllDifficulties(String difficulty) {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
        // A copy, so the preference's own set is not changed in place; adding a difficulty already
        // there leaves the count as it was, so finishing one difficulty twice still counts 1.
        HashSet<String> finished = new HashSet<String>(prefs.getStringSet(getString(R.string.key_difficulties),
                new HashSet<String>()));
        finished.add(difficulty);
        prefs.edit().putStringSet(getString(R.string.key_difficulties), finished).commit();
        return finished.size();
    }

    public boolean testEndurance() {
        return addToCounter(R.string.key_endurance, 1, ENDURANCE_GAMES);
    }

    public boolean testShatteredHorizont(int crashes) {
        return addToCounter(R.string.key_shattered_horizon, crashes, SHATTERED_HORIZON_CRASHES);
    }

    public boolean testAssimilation(int bonuses) {
        return addToCounter(R.string.key_assimilation, bonuses, ASSIMILATION_BONUSES);
    }

    private boolean addToCounter(int key, int n, int goal) {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
        // Adds n to the stored total and keeps it. For example, 80 stored plus 30 crashes gives
        // 110, which reaches 100 and returns true, and every later call returns true as well.
        int total = prefs.getInt(getString(key), 0) + n;
        prefs.edit().putInt(getString(key), total).commit();
        return total >= goal;
    }

    /* Backend and challenges */

    public boolean isOnline() {
        NetworkInfo info = ((ConnectivityManager) getSystemService(CONNECTIVITY_SERVICE)).getActiveNetworkInfo();
        // No active network counts as offline.
        return info != null && info.isConnected();
    }

    public boolean isMultiplayerAvailable() {
        return games.isSignedIn();
    }

    public String getPlayerId() {
        return games.getPlayerId();
    }

    public void BackendUpdate() {
        BackendLink.getInstance().update(this, getPlayerId(), games.getPlayerName());
    }

    public void checkChallenges() {
        // Skipped silently when signed out or offline.
        if (isMultiplayerAvailable() && isOnline()) {
            BackendLink.getInstance().checkChallengesStatus(this, getPlayerId());
        }
    }

    public void createChallenge(User contestant, int difficulty, int stake) {
        BackendLink.getInstance().createChallenge(this, getPlayerId(), contestant, difficulty, stake);
    }

    public void createRematch(User contestant, long originalId, int difficulty, int stake) {
        BackendLink.getInstance().createRematch(this, getPlayerId(), contestant, originalId, difficulty, stake);
    }

    public void acceptChallenge(long id) {
        BackendLink.getInstance().acceptChallenge(this, getPlayerId(), id);
    }

    public void notifyRunChallenge(final ChallengeModeConfig cfg) {
        // Queued to the GL thread in one runnable, so the config is set before the menu starts the
        // game, with no frame in between.
        glSurface.queueEvent(new Runnable() {
            public void run() {
                renderer.setGameConfig(cfg);
                renderer.getMainMenu().startGame();
            }
        });
    }

    /**
     * The creator opens the challenge with the score to beat; the one who accepted it finishes it
     * and gets the result and the prize.
     */
    public void challengeRunFinished(final ChallengeModeConfig cfg, final int score) {
        // The first branch only reports the score, and no result is shown.
        if (cfg.isContender()) {
            BackendLink.getInstance().openChallenge(this, cfg.getId(), score);
        } else {
            BackendLink.getInstance().finishChallenge(this, cfg.getId(), score, new BackendLink.ChallengeFinishCallback() {
                public void onChallengeStatusReceived(final JSONObject response) {
                    // The pouch sync runs on the UI thread while the result message is built here.
                    runOnUiThread(new Runnable() {
                        public void run() {
                            // A reply without a pouch leaves the local pouch as it is.
                            JSONObject pouch = response.optJSONObject("pouch");
                            if (pouch != null) {
                                Storage.getPouch().sync(new Pouch(pouch));
                            }
                        }
                    });
                    // The contender's score; getString(result, score, other) fills both into the
                    // text, so 1200 against 900 picks challenge_result_win.
                    int other = cfg.GetContenderResult();
                    int result = score > other ? R.string.challenge_result_win
                            : score < other ? R.string.challenge_result_lose : R.string.challenge_result_tie;
                    message(R.string.title_challenge_result, getString(result, score, other), 0, 0, null);
                }

                public void onError() {
                    notifyConnectionError();
                }
            });
        }
        // Runs right after the request is sent, not after its answer, so the game returns to the
        // menu whatever the network does.
        renderer.fadeToMenu(CHALLENGE_FADE_MS);
    }

    public void notifyProfileSync(final JSONObject loginReply) {
        message(R.string.title_profile_download, getString(R.string.profile_download), R.string.alert_button_synchronize,
                R.string.alert_button_no_thanks, new OnYes() {
                    // Only on yes; answering no keeps the local profile.
                    void yes() {
                        BackendLink.getInstance().synchronize(GameActivity.this, getPlayerId(), loginReply);
                    }
                });
    }

    public void notifyLoggedIn() {
        refreshMainMenu();
    }

    public void notifyAppLeadsActivated() {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
        // A preference flag makes these credits pay only once.
        if (!prefs.getBoolean(getString(R.string.key_appleads_activated), false)) {
            prefs.edit().putBoolean(getString(R.string.key_appleads_activated), true).commit();
            Storage.getPouch().addCredits(APPLEADS_CREDITS, "credits appleads");
        }
    }

    /**
     * Upgrades and credits need a signed-in player; without one the menus only raise a flag, read
     * (and cleared) here, and the player is asked to sign in.
     */
    private final Runnable pollMenuAct = new Runnable() {
        public void run() {
            MainMenu menu = renderer.getMainMenu();
            // | is used instead of || so all three are asked on every poll and each flag that is
            // set gets cleared even when an earlier one was already true; one prompt covers them
            // all.
            if (menu.isUpgradesClicked() | menu.isGetCreditsClicked()
                    | (renderer instanceof SpeedxRenderer && ((SpeedxRenderer) renderer).isUpgradeClickedInGame())) {
                message(R.string.title_google_play_enable, getString(R.string.google_play_enable), R.string.alert_button_yes,
                        R.string.alert_button_no_thanks, new OnYes() {
                            void yes() {
                                GooglePlaySignIn();
                            }
                        });
            }
            // Reposts itself every 250 ms until onPause removes it.
            handler.postDelayed(this, 250);
        }
    };

    /* Music */

    public void setMusicEnabled(boolean on) {
        bgPlayer.setEnabled(on);
    }

    public boolean HasVibration() {
        return ((Vibrator) getSystemService(VIBRATOR_SERVICE)).hasVibrator();
    }

    /* Zeemote controller */

    public void setupZeemote() {
        runOnUiThread(new Runnable() {
            public void run() {
                zeemoteMenus.setup();
            }
        });
    }

    public void enableZeemote() {
        // Set before connecting, so the flag is already on when the connection reports back.
        zeemoteEnabled = true;
        runOnUiThread(new Runnable() {
            public void run() {
                // Connecting runs on the UI thread, since the controller handler works with views.
                zeemoteMenus.connect();
            }
        });
    }

    public void disableZeemote() {
        // Cleared first, so steering falls back to the accelerometer at once.
        zeemoteEnabled = false;
        controller.disconnect();
    }

    public boolean isZeemoteEnabled() {
        // Needs both the setting and a live connection; otherwise the accelerometer steers.
        return zeemoteEnabled && controller.isConnected();
    }

    public boolean getZeemoteBatteryWarning() {
        return controller.isBatteryLow();
    }

    public void setZeemoteButtonListener(IButtonListener l) {
        // null gives the buttons back to the renderer and the D-pad keys back to the default
        // handling in dispatchKeyEvent.
        zeemoteDialog = l;
    }

    /**
     * The controller's side: its buttons go to an open dialog or else to the renderer, its
     * joystick to the renderer as a tilt of up to one g, and the end of its menus unlocks the menu.
     */
    private class ZeemoteListener implements IButtonListener, IJoystickListener, IStatusListener, ZeemoteHandler.Delegate {
        public void buttonPressed(ButtonEvent e) {
            // Read once, so a dialog closing in the meantime cannot turn it null between the check
            // and the call.
            IButtonListener dialog = zeemoteDialog;
            if (dialog != null) {
                dialog.buttonPressed(e);
                return;
            }
            // Actions 1 to 4 move, 5 and 6 both click, and 8 goes back as a controller back; all
            // other actions are ignored.
            switch (e.getButtonGameAction()) {
            case 1:
                renderer.handleUp();
                break;
            case 2:
                renderer.handleDown();
                break;
            case 3:
                renderer.handleLeft();
                break;
            case 4:
                renderer.handleRight();
                break;
            case 5:
            case 6:
                renderer.handleClick();
                break;
            case 8:
                renderer.handleBack(true);
                break;
            }
        }

        public void buttonReleased(ButtonEvent e) {
            IButtonListener dialog = zeemoteDialog;
            // Only dialogs get releases; the renderer gets none.
            if (dialog != null) {
                dialog.buttonReleased(e);
            }
        }

        public void joystickMoved(float x, float y) {
            if (isZeemoteEnabled()) {
                // The renderer steers by -values[0] in the natural orientation, by values[1] otherwise.
                float tilt = x * SensorManager.GRAVITY_EARTH;
                // Example: x = 0.5 gives a tilt of about 4.9 and values of {-4.9, 4.9, 0}, so
                // -values[0] and values[1] are both 4.9 and either orientation steers the same
                // way.
                renderer.onSensorChanged(new float[] { -tilt, tilt, 0 });
            }
        }

        public void connectionChanged(boolean connected) {
            toast(getString(connected ? R.string.toast_zeemote_connected : R.string.toast_zeemote_disconnected));
            // Only a lost connection is passed to the menu; a new connection just shows the toast.
            if (!connected) {
                renderer.getMainMenu().controllerDisconnected();
            }
        }

        public void onUiHidden() {
            renderer.getMainMenu().unlock();
        }

        public void onReconnectFinished(boolean isConnected) {
            // Called from onCreate, before the menu is initialized: only the toast.
            toast(getString(isConnected ? R.string.toast_zeemote_connected : R.string.toast_zeemote_disconnected));
        }
    }
}
