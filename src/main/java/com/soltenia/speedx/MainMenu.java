/*
 * Runs the animated main menu. Each frame, render moves a camera along a generated tunnel lined
 * with colored cubes and particles, then draws the current menu page, the corner buttons and the
 * fades on top. A menu page is an array of Option rows. Touches saved by onTouch and key moves
 * (moveUp, click and the rest) select rows, and the click callbacks change page through events
 * queued on the GL thread, start a game through mainRenderer, or open activity screens. initialize
 * must run with a live GL context before render, because it creates the label textures, option
 * arrays and button textures. The shared timestamps and the executingAction and paused flags
 * control both the animation and the input.
 */
package com.soltenia.speedx;

import android.content.SharedPreferences;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Typeface;
import android.os.Build;
import android.preference.PreferenceManager;
import android.view.MotionEvent;
import android.view.View;

import com.soltenia.glu.GLColor;
import com.soltenia.glu.GLU;
import com.soltenia.glu.GLUtils;
import com.soltenia.glu.GLVector;
import com.soltenia.glu.particle.ParticleSystem;
import com.soltenia.glu.particle.Range;
import com.soltenia.glu.spritetext.LabelMaker;
import com.soltenia.glu.view.GLSurfaceView;
import com.soltenia.speedx.gamedata.Stages;
import com.soltenia.speedx.gamedata.StagesModeRaceConfig;
import com.soltenia.speedx.gamedata.Storage;
import com.soltenia.speedx.gamedata.SurvivalModeDifficultyConfig;
import com.soltenia.utils.GlobalSoundPool;
import com.soltenia.utils.PoolList;
import com.norlania.speedx3d.R;

import java.nio.IntBuffer;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.Random;

import javax.microedition.khronos.opengles.GL10;
import javax.microedition.khronos.opengles.GL11;

/**
 * onTouch only stores the finger position and state. All hit testing happens later, inside render
 * on the GL thread, by comparing the stored x and y against the rows and buttons drawn in that
 * frame.
 */
public final class MainMenu implements View.OnTouchListener {

  /**
   * Time in milliseconds over which a newly selected label's enlarged copy fades out. zoom =
   * elapsed / 350, and the copy is drawn at scale * (1 + 2 * zoom) with alpha 1 - zoom. At 175 ms
   * it is twice the size at half alpha.
   */
  static final float SELECTION_ANIMATION_DURATION = 350.0f;

  /**
   * Build.VERSION.SDK is the API level as a string. It is parsed once here and compared by
   * isEclairOrLater.
   */
  public static final int VERSION = Integer.valueOf(Build.VERSION.SDK);

  private static final int GFX_SLIDE_NONE = 0;
  private static final int GFX_SLIDE_IN_SET_POS = 1;
  private static final int GFX_SLIDE_IN = 2;
  private static final int GFX_SLIDE_END = 3;
  private static final int GFX_SLIDE_OUT_SET_POS = 4;
  private static final int GFX_SLIDE_OUT = 5;

  /**
   * SEGMENTS is how far ahead of startingSegment generateObstacles fills with cubes.
   * TIME_PER_SEGMENT is the number of milliseconds the camera spends in each segment, so render
   * gets the segment count from elapsed / 80.
   */
  private static final int SEGMENTS         = 25;
  private static final int TIME_PER_SEGMENT = 80;
  private static final int TUBE_SEGMENTS    = 16;
  private static final int TUBE_CENTER_VERT = 8;
  /**
   * The chord between neighbouring vertices of a unit circle split into 16: 2 * sin(pi / 16) is
   * about 0.390. It is passed to addCube as the cube size.
   */
  private static final float SEGMENT_LEN    = (float)(2 * Math.sin(Math.PI / TUBE_SEGMENTS));
  /**
   * Black, fully transparent fog. With exponential fog of density 0.5, distant cubes fade into the
   * black clear color.
   */
  private static final float[] FOG_COLOR = new float[] { 0.0f, 0.0f, 0.0f, 0.0f };

  private static final int MAX_ITEMS_IN_LIST = 8;
  /**
   * A row's height is scale * label height * this value. With 1.0, rows sit edge to edge with no
   * extra gap.
   */
  private static final float MENU_LINE_HEIGHT_COEFF = 1.0f;
  /**
   * In 320-pixel design units, like the other layout constants. It is always multiplied by scale
   * (height / 320) before use.
   */
  private static final float MENU_MARGIN = 12.0f;
  private static final float STAGE_PROGRESS_BAR_GAP = 20.0f;
  
  // mesh lookup tables:
  private static final float FLAT_LOOKUP_FIXED[] = new float[TUBE_SEGMENTS + 1];
  private static final float FLAT_LOOKUP[]       = new float[TUBE_SEGMENTS + 1];
  private static final float ANGLE_LOOKUP[]      = new float[TUBE_SEGMENTS + 1];
  private static final float CHORD_LEN_LOOKUP[]  = new float[TUBE_SEGMENTS + 1];
  private static final int OBSTACLE_CUBE = 1;
  private static final int OBSTACLES_FREELIST_SIZE = 20;

  private static final int[] OBSTACLES_COLORS;
  static
  {
    // For j = 0..16, FLAT_LOOKUP[j] = (8 - j) * 2pi / 16. So j = 0 gives pi (about 3.1416), j = 8
    // gives 0 and j = 16 gives -pi. FLAT_LOOKUP_FIXED holds the same values times 256, and
    // ANGLE_LOOKUP[j] = j * 2pi / 16, for example pi / 2 at j = 4.
    for (int j = 0; j <= TUBE_SEGMENTS; j++)
    {
      FLAT_LOOKUP_FIXED[j] = (float) (256 * (-j + TUBE_CENTER_VERT) * 2 * Math.PI /
          TUBE_SEGMENTS);
      FLAT_LOOKUP[j] = (float) ((-j + TUBE_CENTER_VERT) * 2 * Math.PI / TUBE_SEGMENTS);
      ANGLE_LOOKUP[j] = (float) (j * 2 * Math.PI / TUBE_SEGMENTS);
    }
    // Five colors, all with alpha 0.04, packed into RGBA ints once here. generateObstacles picks
    // one at random for each cube.
    final ArrayList<GLColor> colors = new ArrayList<GLColor>();
    colors.add(new GLColor(0.4f, 0.8f, 0.3f, 0.04f));
    colors.add(new GLColor(0.8f, 0.8f, 0.2f, 0.04f));
    colors.add(new GLColor(0.3f, 0.9f, 0.8f, 0.04f));
    colors.add(new GLColor(0.8f, 0.3f, 0.7f, 0.04f));
    colors.add(new GLColor(1.00f, 0.4f, 0.1f, 0.04f));
    OBSTACLES_COLORS = new int[colors.size()];
    for (int j = 0; j < colors.size(); j++)
      OBSTACLES_COLORS[j] = colors.get(j).getColorRGBA();

    // The two end entries are 2.0. The loop fills index 8 - j and index 8 + j with the same value,
    // 2 * sin(j * pi / 12). For example, j = 1 gives about 0.518, j = 6 gives 2.0 and j = 7 gives
    // about 1.932. The loop never writes index 8.
    CHORD_LEN_LOOKUP[0] = (float) 2.0f;
    CHORD_LEN_LOOKUP[16] = (float) 2.0f;
    for (int j = 1; j < 8; j++)
    {
      final float width = (float)(2 * Math.sin(j * Math.PI / 12));
      CHORD_LEN_LOOKUP[8 - j] = width;
      CHORD_LEN_LOOKUP[j+8] = width;
    }
  }
  
  //
  private final GLSurfaceView surface;
  private final GameActivity activity;
  private final RendererIf mainRenderer;
  private final LabelMaker labels;

  /**
   * Provides two things: the spline that setupLookAt follows for the camera, and the vertex array
   * that generateObstacleMesh uses to place cubes.
   */
  private FloatTunnelMesh tunnelMesh;
  /**
   * Full-screen quad from -1 to 1, drawn under the 2D orthographic projection. The background
   * darkening and both fades use it.
   */
  private IntBuffer quad;
  
  //
  private PoolList<Obstacle> obstacles = new PoolList<Obstacle>(Obstacle.class, OBSTACLES_FREELIST_SIZE);
  /**
   * Kept in step with obstacles. newObstacle adds one cube per obstacle in segment order, and
   * removeObstacles passes removeCubes the number of obstacles it took off the front of the list.
   * So both must always be added to in the same order.
   */
  private ObstaclesMeshManager obstaclesMeshManager = new ObstaclesMeshManager(); 
  /**
   * A cube is placed in every segment whose absolute index is divisible by 5.
   */
  private int obstacleGeneratorFreq = 5;
  /**
   * First absolute segment that generateObstacles has not yet filled.
   */
  private int lastGeneratorSegment = 0;
  
  // game loop support
  private long timestamp = -1;
  /**
   * timestamp is when the tunnel animation started; it is moved forward after a pause, so the
   * animation continues where it stopped. timestampMenu is when the current page transition began,
   * and -1 means the next frame sets it. timestampLastUpdate is the last frame's time; the key
   * handlers also use it as "now". timestampFade is when the running fade began, and -1 means the
   * next fade call sets it.
   */
  private long timestampMenu = -1;
  private long timestampLastUpdate = -1;
  private long timestampFade = -1;
  private boolean inFadeDone = false;
  /**
   * false while a fade to black is running. startGame, restartStage and startCustomDifficultyGame
   * clear it, and render sets it again once the fade reaches full alpha.
   */
  private boolean outFadeDone = true;
  /**
   * Set by restart so that the next rendered frame calls activity.checkChallenges exactly once.
   */
  private boolean requestCheckChallenges = false;

  // pause related variables
  private boolean executingAction = false;
  /**
   * While true, render draws nothing. It clears only when executingAction is false, so a game
   * start keeps the menu frozen until unlock or restart.
   */
  private boolean paused = false;
  private long timestampPaused;

  // menu related stuff
  private static final int BUTTON_SIZE = 60, DIFF_BUTTON_SIZE = 28;
  private static final int FEINT_BUTTON_CROP[] = { 0, 64, 64, -64 }, BUTTON_CROP[] = { 0, 128, 128, -128 }, DIFF_BUTTON_CROP[] = { 0, 32, 32, -32 };
  private enum Page { PAGE_NONE, PAGE_MAIN, PAGE_RANKINGS, PAGE_MODE_SELECT, PAGE_DIFFICULTY_CHOOSER_GAME, PAGE_OPTIONS_P1, PAGE_OPTIONS_P2, PAGE_STAGE_SELECT, PAGE_CHALLENGE_ACTION };
  /**
   * prevPage is animated out during the first 500 ms after a page switch. PAGE_NONE means there is
   * no old page to draw.
   */
  Page currentPage = Page.PAGE_MAIN, prevPage = Page.PAGE_NONE;
  /**
   * Sizes are in design units and are multiplied by scale when drawn. The four 60-unit buttons sit
   * in the screen corners, and the five 28-unit difficulty icons appear beside the survival
   * difficulty list.
   */
  private TexButton gpButtonIn = new TexButton(BUTTON_SIZE, BUTTON_SIZE, BUTTON_CROP),
                    gpButtonOut = new TexButton(BUTTON_SIZE, BUTTON_SIZE, BUTTON_CROP),
                    optButton = new TexButton(BUTTON_SIZE, BUTTON_SIZE, BUTTON_CROP),
                    backButton = new TexButton(BUTTON_SIZE, BUTTON_SIZE, BUTTON_CROP),
                    casualButton = new TexButton(DIFF_BUTTON_SIZE, DIFF_BUTTON_SIZE, DIFF_BUTTON_CROP),
                    easyButton = new TexButton(DIFF_BUTTON_SIZE, DIFF_BUTTON_SIZE, DIFF_BUTTON_CROP),
                    standardButton = new TexButton(DIFF_BUTTON_SIZE, DIFF_BUTTON_SIZE, DIFF_BUTTON_CROP),
                    extemeButton = new TexButton(DIFF_BUTTON_SIZE, DIFF_BUTTON_SIZE, DIFF_BUTTON_CROP),
                    pureButton = new TexButton(DIFF_BUTTON_SIZE, DIFF_BUTTON_SIZE, DIFF_BUTTON_CROP);
  /**
   * Row colors chosen by Option.setupColor. Their alpha is multiplied by the page's cont, so whole
   * pages fade in and out.
   */
  static final GLColor NORMAL_COLOR   = new GLColor(0.9f, 0.9f, 0.9f, 0.80f);
  static final GLColor DISABLED_COLOR = new GLColor(0.6f, 0.6f, 0.6f, 0.80f);
  static final GLColor HIGHLIGHTED_COLOR = new GLColor(1.0f, 0.7f,  0.2f, 0.9f);
  // menu items
  private Option[] mainMenu, rankingsMenu, gameMode, gameDifficulty, gameOptions, controlsOptions, challengeActions;
  private Option buyFullOpt1, buyFullOpt2;
  private Option[] gameStages;
  private boolean isNewOptionAvailable = true;
  private int startingSegment = 0;
  /**
   * Recomputed in each frame after the 3 s intro. It is true while the main page's corner buttons
   * are shown, and processButtons acts on the back button only when it is false.
   */
  private boolean mainPageItems;
  /**
   * State of the difficulty icons' slide: 0 hidden, 1 start sliding in, 2 sliding in, 3 shown, 4
   * start sliding out, 5 sliding out. render steps through it in each frame.
   */
  private int survivalPageItems = 0;
  private int baseTex;
  // tmp helper vecs for lookAt
  private GLVector tmp1 = new GLVector();
  private GLVector tmp2 = new GLVector();
  // mouse/touch handling
  boolean fingerDown;
  /**
   * fingerDown with any press of a corner button masked out. Rows test this value so that pressing
   * a corner button never also selects a list row.
   */
  boolean fingerDown2;
  /**
   * Raw view coordinates with y growing downward. The list and button code flips it as height - y
   * to match the GL drawing positions.
   */
  float x,y;
  boolean ofSelected, optSelected, shopSelected, backSelected;
  /**
   * Set by the callbacks when multiplayer is unavailable. isGetCreditsClicked reads it once and
   * clears it.
   */
  boolean getCreditsSelected = false;
  boolean getUpgradesSelected = false;
  private Random r = new Random();

  // all names and display labels for text
  private int labelOn, labelOff, labelNewGame, labelHelp, labelStages, labelChallenges,
     labelSurvival, labelMoreGames, labelCredits, labelCreditsNew, labelFindChallenge,
     labelRankings, labelUpgrades, labelBuyFull1, labelBuyFull2,
     labelAchievements, labelDiffCasual, labelDiffEasy, labelDiffNormal, labelDiffHard, labelDiffPure, labelDiffCustom,
     labelConfigureControls, labelConfigureZeemote, labelConfigureCustomMode, labelSound, labelMusic, labelVibrations, labelStereoscopy,
     labelSensitivity, labelStereoRedCyan, labelStereoGreenMagenta, labelSensitivityHigh, labelSensitivityMedium, labelSensitivityLow,
     labelLookVibrant, labelLookClassic, labelLeaderboard, labelCalibrate, labelInvert, labelSteering, labelSteeringZeemote, labelSteeringTilt,
     labelAbout, labelLook, labelNewChallenge, labelChallengesHistory, labelLocked;

  // page click callbacks
  private ClickCallback mainCallback = new ClickCallback() {
    @Override
    public void doAction(long now, int labelId) {
      // Label ids are assigned at runtime in initialize, so dispatch is an if chain and not a
      // switch. Branches that hand control to another screen set executingAction first. That
      // blocks list and key input and keeps a later pause from resuming until unlock or restart
      // clears it.
      if (labelNewGame == labelId) {
        switchTo(Page.PAGE_MODE_SELECT);
      } else if (labelHelp == labelId) {
        executingAction = true;
        activity.showHelp();
      } else if (labelUpgrades == labelId) {
        // Without multiplayer, no screen is opened here. The flag is left for the caller to pick
        // up through isUpgradesClicked.
        if (activity.isMultiplayerAvailable()) {
          executingAction = true;
          activity.showBuyUpgrades();
        } else {
          getUpgradesSelected = true;
        }
      } else if (labelBuyFull1 == labelId || labelBuyFull2 == labelId) {
        executingAction = true;
        activity.buyAdFree();
      } else if (labelMoreGames == labelId) {
        executingAction = true;
        activity.openMarketPage();
      } else if (labelCredits == labelId || labelCreditsNew == labelId) {
        if (activity.isMultiplayerAvailable()) {
          executingAction = true;
          activity.showGetCredits(true);
        } else {
          getCreditsSelected = true;
        }
      } else if (labelAchievements == labelId) {
        activity.GooglePlayShowAchievements();
      } else if (labelRankings == labelId) {
        switchTo(Page.PAGE_RANKINGS);
      } else if (labelStages == labelId) {
        switchTo(Page.PAGE_STAGE_SELECT);
      } else if (labelChallenges == labelId) {
        // When multiplayer is unavailable, choosing challenges does nothing.
        if (activity.isMultiplayerAvailable()) {
          switchTo(Page.PAGE_CHALLENGE_ACTION);
          activity.showFirstLaunch();
        }
      } else if (labelSurvival == labelId) {
        // switchTo is only queued, but the icon slide starts right away. The next frame sees state
        // 1 and places the icons one icon width off the left edge.
        switchTo(Page.PAGE_DIFFICULTY_CHOOSER_GAME);
        survivalPageItems = 1;
      }
    }
  };
  private ClickCallback optionsCallback = new ClickCallback() {
    @Override
    public void doAction(long now, int labelId) {
      if (labelConfigureControls == labelId) {
        switchTo(Page.PAGE_OPTIONS_P2);
      } else if (labelConfigureZeemote == labelId) {
        executingAction = true;
        activity.setupZeemote();
      } else if (labelConfigureCustomMode == labelId) {
        executingAction = true;
        activity.showCustomConfig();
      } else if (labelAbout == labelId) {
        executingAction = true;
        activity.showAbout();
      }
    }
  };
  private ClickCallback diffChooserCallback = new ClickCallback() {
    @Override
    public void doAction(long now, int labelId) {
      if (labelId == labelLeaderboard) {
        activity.GooglePlayShowLeaderboards();
      } else {
        // Rows on this page map to a built-in difficulty through labelToDiff. A built-in
        // difficulty starts at once; otherwise activity.showCustomInfo decides whether the game
        // starts.
        SurvivalModeDifficultyConfig difficulty = labelToDiff(labelId);
        activity.trackPageView("/newgame/" + difficulty.toString().toLowerCase());
        if (SurvivalModeDifficultyConfig.isBulitinDifficulty(difficulty) || activity.showCustomInfo()) {
          mainRenderer.setGameConfig(difficulty);
          startGame();
        }
      }
    }
  };
  private ClickCallback stagesCallback = new ClickCallback() {
    @Override
    public void doAction(long now, int labelId) {
      // stages report their number as a negative label id
      if (labelId < 0) {
        // Stage rows report -stage with a 1-based stage number, so this gives the 0-based index.
        // For example, stage 3 reports -3, which becomes index 2 and tracks "/newgame/stage03_run"
        // followed by the two-digit next race number. A null race means the stage has no race
        // left, and the player is offered a restart.
        int stage = -labelId - 1;
        executingAction = true;
        StagesModeRaceConfig race = Stages.getCurrentRace(stage);
        String currentStage = "/newgame/stage" + String.format("%02d", stage + 1) + "_run"
            + String.format("%02d", Stages.getCurrentRaceNumber(stage) + 1);
        activity.trackPageView(currentStage);
        if (race == null) {
          activity.showRestartStageDialog(stage);
        } else {
          mainRenderer.setGameConfig(race);
          startGame();
        }
      }
    }
  };
  private ClickCallback challengeActionsCallback = new ClickCallback() {
    @Override
    public void doAction(long now, int labelId) {
      if (labelNewChallenge == labelId) {
        // Each online action refreshes the backend and then opens its screen. When offline, only a
        // message is shown, and executingAction stays false so the menu keeps responding.
        if (activity.isOnline()) {
          executingAction = true;
          activity.BackendUpdate();
          activity.showCreateChallenge();
        } else {
          activity.showGooglePlayConnectionMessage("Offline");
        }
      } else if (labelFindChallenge == labelId) {
        if (activity.isOnline()) {
          executingAction = true;
          activity.BackendUpdate();
          activity.showOpenChallenges();
        } else {
          activity.showGooglePlayConnectionMessage("Offline");
        }
      } else if (labelChallengesHistory == labelId) {
        if (activity.isOnline()) {
          executingAction = true;
          activity.BackendUpdate();
          activity.showChallengesHistory();
        } else {
          activity.showGooglePlayConnectionMessage("Offline");
        }
      } else if (labelCredits == labelId || labelCreditsNew == labelId) {
        activity.showGetCredits(true);
      } else if (labelHelp == labelId) {
        activity.showHelp();
      } else if (labelLeaderboard == labelId) {
        activity.GooglePlayShowLeaderboards();
      }
    }
  };
  
  // click callbacks for menus
  private OptionCallback musicOnOff = new AbsOptionCallback() {
    // The pattern used by every toggle callback here: doAction stores the new state with a
    // synchronous commit and applies any side effect, and load returns 1 or 0, which the Option
    // constructor reads once to set its on flag. Music defaults to on.
    @Override
    public void doAction(boolean on) {
      final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(activity);
      final SharedPreferences.Editor editor = prefs.edit();
      editor.putBoolean(activity.getString(R.string.key_music), on);
      editor.commit();
      // music on/off
      activity.setMusicEnabled(on);
    }
    @Override
    public int load() {
      final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(activity);
      return prefs.getBoolean(activity.getString(R.string.key_music), true) ? 1 : 0;
    }
  };
  private OptionCallback soundOnOff = new AbsOptionCallback() {
    @Override
    public void doAction(boolean on) {
      final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(activity);
      final SharedPreferences.Editor editor = prefs.edit();
      editor.putBoolean(activity.getString(R.string.key_sound), on);
      editor.commit();
      // sounds on/off
      GlobalSoundPool.getInstance().setSoundEnabled(on);
    }
    @Override
    public int load() {
      final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(activity);
      return prefs.getBoolean(activity.getString(R.string.key_sound), true) ? 1 : 0;
    }
  };
  private OptionCallback vibrationOnOff = new AbsOptionCallback() {
    @Override
    public void doAction(boolean on) {
      final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(activity);
      final SharedPreferences.Editor editor = prefs.edit();
      editor.putBoolean(activity.getString(R.string.key_vibrations), on);
      editor.commit();
    }
    @Override
    public int load() {
      final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(activity);
      return prefs.getBoolean(activity.getString(R.string.key_vibrations), true) ? 1 : 0;
    }
  };
  private OptionCallback stereoscopyChanged = new AbsOptionCallback() {
    // Maps the three-value row to two preferences. Index 0 turns stereoscopy off. Index n >= 1
    // turns it on with mode n - 1, so Red/Cyan is mode 0 and Green/Magenta is mode 1. load
    // reverses this, so an enabled mode 1 shows as index 2.
    @Override
    public void doAction(int ndx, String value) {
      final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(activity);
      final SharedPreferences.Editor editor = prefs.edit();
      if (0 == ndx) {
        editor.putBoolean(activity.getString(R.string.key_stereoscopy), false);
      }
      else
      {
        editor.putBoolean(activity.getString(R.string.key_stereoscopy), true);
        editor.putInt(activity.getString(R.string.key_stereoscopy_mode), ndx - 1);
      }
      editor.commit();
    }
    @Override
    public int load() {
      final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(activity);
      return prefs.getBoolean(activity.getString(R.string.key_stereoscopy), false) ?
          prefs.getInt(activity.getString(R.string.key_stereoscopy_mode), 0) + 1 : 0;
    }
  };
  
  private OptionCallback calibrateOnOff = new AbsOptionCallback() {
    @Override
    public void doAction(boolean on) {
      final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(activity);
      final SharedPreferences.Editor editor = prefs.edit();
      editor.putBoolean(activity.getString(R.string.key_calibrate), on);
      editor.commit();
    }
    @Override
    public int load() {
      final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(activity);
      return prefs.getBoolean(activity.getString(R.string.key_calibrate), true) ? 1 : 0;
    }
  };
  private OptionCallback steeringChanged = new AbsOptionCallback() {
    // Only a boolean is stored, true when the chosen value string is "zeemote". load returns 1 for
    // true, which matches that value's position in the steering row's value list (tilt first).
    @Override
    public void doAction(int ndx, String value) {
      final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(activity);
      final SharedPreferences.Editor editor = prefs.edit();
      editor.putBoolean(activity.getString(R.string.key_input), "zeemote".equals(value));
      editor.commit();
      if ("zeemote".equals(value)) {
        executingAction = true;
        activity.enableZeemote();
      }
      else {
        activity.disableZeemote();
      }
    }
    @Override
    public int load() {
      final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(activity);
      return prefs.getBoolean(activity.getString(R.string.key_input), false) ? 1 : 0;
    }
  };
  private OptionCallback invertOnOff = new AbsOptionCallback() {
    @Override
    public void doAction(boolean on) {
      final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(activity);
      final SharedPreferences.Editor editor = prefs.edit();
      editor.putBoolean(activity.getString(R.string.key_controls), on);
      editor.commit();
    }
    @Override
    public int load() {
      final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(activity);
      return prefs.getBoolean(activity.getString(R.string.key_controls), false) ? 1 : 0;
    }
  };
  private OptionCallback sensitivityChanged = new AbsOptionCallback() {
    @Override
    public void doAction(int ndx, String value) {
      final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(activity);
      final SharedPreferences.Editor editor = prefs.edit();
      editor.putInt(activity.getString(R.string.key_sensitivity), ndx);
      editor.commit();
    }
    @Override
    public int load() {
      final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(activity);
      return prefs.getInt(activity.getString(R.string.key_sensitivity), 1);
    }
  };
  private OptionCallback lookChanged = new AbsOptionCallback() {
    // Index 0 stores the classic look. load returns 1 when the classic look is not set, so a
    // two-value list must put the classic label first. The change only shows after a restart,
    // hence the toast.
    @Override
    public void doAction(int ndx, String value) {
      final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(activity);
      final SharedPreferences.Editor editor = prefs.edit();
      editor.putBoolean(activity.getString(R.string.key_classic_look), ndx == 0);
      editor.commit();
      activity.showRestartToast();
    }
    @Override
    public int load() {
      final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(activity);
      return !prefs.getBoolean(activity.getString(R.string.key_classic_look), false) ? 1 : 0;
    }
  };
  /**
   * A single vector reused in every frame. setupLookAt moves it ahead of the camera and passes it
   * to the emitter.
   */
  private GLVector emiterCenter;
  /**
   * Unit square from (0,0) to (1,1). Progress bars translate it and then scale it to their pixel
   * size.
   */
  private IntBuffer progressBarQuad;
  /**
   * When true, the motion-trail passes and the particles are skipped in each frame.
   */
  private boolean lowDetails;

  /**
   * A stage row: a label, then a progress bar to its right, and a padlock overlay while the stage
   * is locked. It is built disabled, and refreshStagesMenu unlocks it and sets progress in the
   * range 0 to 1.
   */
  private class Stage extends Option {

    float progress = 0;
    int stage;
    
    public Stage(GL10 gl, int stage, Paint p) {
      super(labels.add(gl, activity.getResources().getString(R.string.stage, stage), p, Color.BLACK));
      this.stage = stage;
      progress = 0;
      this.disabled = true;
    }
    
    @Override
    public void render(GL10 gl, long now, float x, float y, int width, int height, float scale, float cont) {
      // The menu width is capped at 1.5 times the height, less a margin on each side. With width
      // 800, height 480 and scale 1.5: min(800, 720) = 720, minus 2 * 12 * 1.5 = 36, gives 684.
      int totalWidth = (int) (Math.min(width, height * 3 / 2) - 2 * MENU_MARGIN * scale);
      
      setupColor(gl, now, cont);
      labels.draw(gl, x, y, scale, LabelMaker.Anchor.CENTER, labelId);
      float zoom = (now - timestampSelected) / SELECTION_ANIMATION_DURATION;
      if (zoom < 1)
      {
        gl.glColor4f(1, 1, 1, (1-zoom) * cont);
        labels.draw(gl, x , y , scale,
            scale * (1 + 2 * zoom), LabelMaker.Anchor.CENTER, labelId);
      }

      // The label is centered on x, so the bar starts half a label width plus the gap to the right
      // of x. With a label 100 wide, scale 1.5 and totalWidth 684: the offset is (50 + 20) * 1.5 =
      // 105, and the full bar is 684 - (100 + 20 + 12) * 1.5 = 486. A progress of 0.5 fills 243
      // pixels.
      float minusWidth = labels.getWidth(labelId) / 2 + STAGE_PROGRESS_BAR_GAP;
      int barOffsetX = (int) (minusWidth * scale);
      int barWidthTotal = totalWidth - (int)((labels.getWidth(labelId) + STAGE_PROGRESS_BAR_GAP + MENU_MARGIN) * scale);
      int barWidthProgress = (int) (progress * barWidthTotal);
      int barHeight = (int) (0.7f * labels.getHeight(labelId));
      // Three untextured passes over the same rectangle: a dark fill, the orange progress fill,
      // then a light outline drawn as a line loop.
      gl.glVertexPointer(3, GL10.GL_FIXED, 0, progressBarQuad);
      gl.glDisable(GL10.GL_TEXTURE_2D);
      gl.glLineWidth(2);
      
      gl.glPushMatrix();
      gl.glTranslatef(barOffsetX + x, y - barHeight/2, 0);
      gl.glScalef(barWidthTotal, barHeight, 0);
      gl.glColor4f(0, 0, 0, 0.5f * cont);
      gl.glDrawArrays(GL10.GL_TRIANGLE_FAN, 0, 4);
      gl.glPopMatrix();
      
      gl.glPushMatrix();
      gl.glTranslatef(barOffsetX + x, y - barHeight/2, 0);
      gl.glScalef(barWidthProgress, barHeight, 0);
      gl.glColor4f(1.0f, 0.7f, 0.2f, 0.8f * cont);
      gl.glDrawArrays(GL10.GL_TRIANGLE_FAN, 0, 4);
      gl.glPopMatrix();
      
      gl.glPushMatrix();
      gl.glTranslatef(barOffsetX + x, y - barHeight/2, 0);
      gl.glScalef(barWidthTotal, barHeight, 0);
      gl.glColor4f(0.8f, 0.8f, 0.8f, 1.0f * cont);
      gl.glDrawArrays(GL10.GL_LINE_LOOP, 0, 4);
      gl.glPopMatrix();
      if (disabled)
      {
        // The dark box starts at the label's left edge and spans the whole menu width. It dims
        // both the label and the bar, and the padlock label is centered on the bar.
        int xx = (int) (x - labels.getWidth(labelId) * scale / 2),
            yy = (int) (y - 1.0f * labels.getHeight(labelId) / 2 * scale),
            ww = totalWidth,
            hh = (int) (1f * labels.getHeight(labelId) * scale);
        
        gl.glPushMatrix();
        gl.glTranslatef(xx, yy, 0);
        gl.glScalef(ww, hh, 0);
        gl.glColor4f(0, 0, 0, 0.7f * cont);
        gl.glDrawArrays(GL10.GL_TRIANGLE_FAN, 0, 4);
        gl.glPopMatrix();
        gl.glEnable(GL10.GL_TEXTURE_2D);
        gl.glColor4f(1, 1, 1, 1f * cont);
        labels.draw(gl, barOffsetX + x + barWidthTotal / 2, y, scale, LabelMaker.Anchor.CENTER, labelLocked);
      }
      gl.glEnable(GL10.GL_TEXTURE_2D);
    }

    @Override
    public void handle(long now, boolean inside, ClickCallback cb) {
      if (fingerDown2)
      {
        if (selectedByTouch != inside && !disabled)
        {
          selectedByTouch = inside;
          if (inside)
            timestampSelected = now;
          else
            timestampUnselected = now;
        }
      }
      else
      {
        if (selectedByTouch)
        {
          selectedByTouch = false;
          GlobalSoundPool.getInstance().play(R.raw.click, 0.8f, 0.8f);
          cb.doAction(now, -stage);
          timestampUnselected = now;
        }
      }
    }
    
  }
  
  /**
   * A menu row of one of three kinds. A row with no callback only calls the page callback. A row
   * with a callback and no values is an on/off toggle. A row with values cycles through them. It
   * can be selected by touch (handle) or by keys (selectedByKey).
   */
  private class Option {

    int labelId;
    OptionCallback callback;
    boolean on;
    boolean selectedByTouch;
    boolean selectedByKey;
    long timestampSelected;
    long timestampChange;
    long timestampUnselected;
    ArrayList<Value> values;
    int ndx = 0;
    int prevNdx;
    boolean disabled;
    private GLColor out = new GLColor();
    boolean pulse;

    /**
     * Color priority: selected rows use the highlight color; otherwise disabled rows are grey;
     * otherwise a row released less than 300 ms ago blends from highlight to normal (at 150 ms it
     * is halfway). Pulsing rows then blend toward the highlight by 0.4 + 0.4 * sin(now / 200),
     * about once every 1.26 s.
     */
    public void setupColor(GL10 gl, long now, float cont) {
      final GLColor c = out;
      if (selectedByTouch || selectedByKey) {
        c.set(HIGHLIGHTED_COLOR.getRed(), HIGHLIGHTED_COLOR.getGreen(),
            HIGHLIGHTED_COLOR.getBlue(), HIGHLIGHTED_COLOR.getAlpha() * cont);
      } else {
        if (disabled) {
          c.set(DISABLED_COLOR.getRed(), DISABLED_COLOR.getGreen(), DISABLED_COLOR.getBlue(), DISABLED_COLOR.getAlpha() * cont);
        } else {
          if (now - timestampUnselected < 300) {
            final float coeff = (now - timestampUnselected) / 300f;
            GLColor.interpolate(HIGHLIGHTED_COLOR, NORMAL_COLOR, coeff, c);
            c.set(c.getRed(), c.getGreen(), c.getBlue(), c.getAlpha() * cont);
          } else {
            c.set(NORMAL_COLOR.getRed(), NORMAL_COLOR.getGreen(), NORMAL_COLOR.getBlue(), NORMAL_COLOR.getAlpha() * cont);
          }
          if (pulse) {
            GLColor.interpolate(c, HIGHLIGHTED_COLOR, 0.4f + 0.4f * android.util.FloatMath.sin(now / 200f), c);
          }
        }
      }
      gl.glColor4f(c.getRed(), c.getGreen(), c.getBlue(), c.getAlpha());
    }

    public Option(int labelId) {
      this.labelId = labelId;
    }

    /**
     * A toggle row. Its initial state comes from the stored preference through load.
     */
    public Option(int labelId, OptionCallback callback) {
      this.labelId = labelId;
      this.callback = callback;
      this.on = 1 == callback.load();
    }
    
    /**
     * args are label ids, each optionally followed by a String value; without one, the value is
     * the running index as text. (a, "tilt", b, "zeemote") gives values "tilt" and "zeemote",
     * while (low, medium, high) gives "0", "1" and "2". Any other argument type fails the Integer
     * cast.
     */
    public Option(int labelId, OptionCallback callback, Object... args) {
      this.labelId = labelId;
      this.callback = callback;
      this.values = new ArrayList<Value>();
      
      int i = 0, count = args.length, valId = 0;
      while (i < count) {
        final int id = (Integer) args[i];
        String value;
        if (i + 1 < count && args[i+1] instanceof String)
        {
          value = (String)args[++i];
        }
        else
        {
          value = String.valueOf(valId);
        }
        values.add(new Value(id, value));
        valId++;
        i++;
      }
      // ndx comes from saved preferences. Any value not below the number of values resets it to 0.
      ndx = callback.load();
      if (ndx >= values.size())
        ndx = 0;
    }

    public void render(GL10 gl, long now, float x, float y, int width, int height, float scale, float cont) {
      // The row's overall alpha swings between 0.7 and 1.0, with a period of about 9.4 s (1500 *
      // 2pi ms).
      if (pulse)
      {
        cont *= 0.85f + 0.15f * android.util.FloatMath.sin(now / 1500f);
      }
      setupColor(gl, now, cont);
      labels.draw(gl, x, y, scale, LabelMaker.Anchor.CENTER, labelId);

      float zoom = (now - timestampSelected) / SELECTION_ANIMATION_DURATION;
      if (zoom < 1) {
        gl.glColor4f(1, 1, 1, (1 - zoom) * cont);
        labels.draw(gl, x, y, scale, scale * (1 + 2 * zoom), LabelMaker.Anchor.CENTER, labelId);
      }
    }

    /**
     * Select on release. While the finger is down, selection follows whether it is inside the row,
     * so sliding off cancels. On release, a still-selected row fires: a plain row calls the page
     * callback, a toggle flips and reports its new state, and a multi-value row moves to the next
     * index, wrapping to 0.
     */
    public void handle(long now, boolean inside, ClickCallback cb) {
      if (fingerDown2) {
        if (selectedByTouch != inside && !disabled) {
          selectedByTouch = inside;
          if (inside) {
            timestampSelected = now;
          } else {
            timestampUnselected = now;
          }
        }
      } else {
        if (selectedByTouch) {
          selectedByTouch = false;
          if (null == values) {
            GlobalSoundPool.getInstance().play(R.raw.click, 0.8f, 0.8f);
            if (null != callback) {
              on = !on;
              callback.doAction(on);
            } else {
              cb.doAction(now, labelId);
            }
          } else {
            GlobalSoundPool.getInstance().play(R.raw.click, 0.8f, 0.8f);
            prevNdx = ndx;
            ndx = (ndx + 1) % values.size();
            callback.doAction(ndx, values.get(ndx).value);
          }
          timestampChange = now;
          timestampUnselected = now;
        }
      }
    }
    
  }

  /**
   * labelId is the value label drawn at the right of its row; value is the string passed to the
   * row's callback.
   */
  private static class Value {

    int labelId;
    String value;

    public Value(int labelId, String value) {
      this.labelId = labelId;
      this.value = value;
    }
  }

  /**
   * No-op defaults, so each callback overrides only the doAction it needs. load stays abstract.
   */
  private abstract class AbsOptionCallback implements OptionCallback {

    @Override
    public void doAction(boolean on) {
    }

    @Override
    public void doAction(int ndx, String value) {
    }
  }

  /**
   * Drawn with GLUtils.drawTexOES at pixel positions, at the design size times scale. If hlTex is
   * 0, the normal texture is drawn even when highlighted.
   */
  private static class TexButton {

    private int normalTex;
    private int hlTex;
    private int width;
    private int height;
    private int[] crop;

    public TexButton(int w, int h, int[] crop) {
      this.width = w;
      this.height = h;
      this.crop = crop;
    }

    public void setTex(int normal, int hl) {
      this.normalTex = normal;
      this.hlTex = hl;
    }

    public void drawAt(GL10 gl, float x, float y, float scale, boolean hl) {
      int tex = normalTex;
      if (0 != hlTex) {
        tex = hl ? hlTex : normalTex;
      }
      GLUtils.drawTexOES(gl, tex, (int)x, (int)y, (int)(width * scale), (int)(height * scale), crop);
    }
  }

  /**
   * Toggle rows call doAction(boolean) and multi-value rows call doAction(int, String).
   */
  private interface OptionCallback {

    void doAction(boolean on);

    void doAction(int ndx, String value);

    /**
     * @return 0 false, 1 true, otherwise int index
     */
    int load();
  }

  private interface ClickCallback {

    void doAction(long now, int labelId);
  }

  /**
   * segment is an absolute tunnel segment, and pos is the vertex index 0..15 around that ring.
   * color is a packed RGBA value from OBSTACLES_COLORS.
   */
  public static class Obstacle {
    
    int type;
    int segment;
    int pos;
    int color;
    
  }

  /**
   * API level 5 or higher. initialize disables the steering and controller-setup rows below that
   * level.
   */
  public static boolean isEclairOrLater() {
    return VERSION >= 5;
  }

  /**
   * Builds only state that needs no GL context. Labels and textures come later in initialize. Both
   * quads are vertex buffers that the draw calls read as GL_FIXED.
   */
  public MainMenu(GLSurfaceView surface, GameActivity activity, RendererIf mainRenderer, LabelMaker labels) {

    this.surface = surface;
    this.activity = activity;
    this.mainRenderer = mainRenderer;
    this.labels = labels;

    obstaclesMeshManager.initialize();
    
    tunnelMesh = new FloatTunnelMesh(new Random(), true);
    tunnelMesh.init(0, 0);
    
    quad = GLUtils.allocateIntBufferCount(4 * 3);
    new GLVector(-1, -1, 0).put(quad);
    new GLVector(-1,  1, 0).put(quad);
    new GLVector( 1,  1, 0).put(quad);
    new GLVector( 1, -1, 0).put(quad);
    quad.position(0);
    
    progressBarQuad = GLUtils.allocateIntBufferCount(4 * 3);
    new GLVector(0, 0, 0).put(progressBarQuad);
    new GLVector(0, 1, 0).put(progressBarQuad);
    new GLVector(1, 1, 0).put(progressBarQuad);
    new GLVector(1, 0, 0).put(progressBarQuad);
    progressBarQuad.position(0);
    
    emiterCenter = new GLVector(0, 0, 0);
    emiter = new ParticleSystem.PointEmiter(emiterCenter, new GLColor(1.0f, 0.8f, 0).getColor(),
            new Range(0.5f, 1.5f), new Range(30.0f, 50.0f), new Range(0.5f, 2.0f), 30f);
    particles.addEmiter(emiter);
    
    lowDetails = activity.detectFixedPointGPU();
  }

  @Override
  public boolean onTouch(View view, MotionEvent event) {
    x = event.getX();
    y = event.getY();
    fingerDown = (MotionEvent.ACTION_DOWN == event.getAction() || MotionEvent.ACTION_MOVE == event.getAction());
    return true;
  }

  /**
   * Remembers the last frame time. When render resumes, it adds the time spent paused to
   * timestamp, so the tunnel animation continues where it stopped. A second call while already
   * paused changes nothing.
   */
  public void pause() {
    if (paused) {
      return;
    }
    paused = true;
    timestampPaused = timestampLastUpdate;
  }

  public void controllerDisconnected() {
    resetSelectByKey(mainMenu, gameDifficulty, gameOptions, controlsOptions, gameStages);
  }
  
  /**
   * Refreshes the enabled state of the rows that need a market app. It does nothing until the main
   * menu exists.
   */
  public synchronized void update() {
    if (mainMenu != null) {
      get(mainMenu, labelMoreGames).disabled = !activity.hasMarket();
      if (null != buyFullOpt1) {
        buyFullOpt1.disabled = !activity.hasMarket();
      }
      if (null != buyFullOpt2) {
        buyFullOpt2.disabled = !activity.hasMarket();
      }
    }
  }

  /**
   * Prepares the menu for another run. Setting timestampFade to -1 with inFadeDone false starts a
   * new fade from black on the next frame. Setting requestCheckChallenges queues one challenge
   * check. The touch listener is registered again and stage locks and progress are reloaded.
   */
  public void restart(boolean resetPage) {
    executingAction = false;
    inFadeDone = false;
    timestampFade = -1;
    requestCheckChallenges = true;
    if (resetPage) 
    {
      currentPage = Page.PAGE_MAIN;
      prevPage = Page.PAGE_NONE;
    }
    surface.setOnTouchListener(this);
    resetSelectByKey(mainMenu, gameDifficulty, gameOptions, controlsOptions, gameStages);
    update();
    refreshStagesMenu();
    activity.requestNewAd();
    activity.trackPageView("/mainmenu");
  }
  
  /**
   * The main menu includes buyFullOpt1 only while ads are enabled, so it must be rebuilt when that
   * changes.
   */
  public void onAdsStateChange() {
    buildMainMenu();
  }

  /**
   * Starts the 1000 ms fade to black from the last frame time. When it reaches full alpha, render
   * pauses the menu and returns true for that one frame.
   */
  public void startGame() {
    executingAction = true;
    activity.fadeOutAd();
    outFadeDone = false;
    timestampFade = timestampLastUpdate;
  }

  public synchronized void unlock() {
    executingAction = false;
  }

  public synchronized void lock() {
    executingAction = true;
  }

  /**
   * The stage reset and config change run on the GL thread, so render never sees a half-set fade
   * state between frames.
   */
  public void restartStage(final int stage) {
    executingAction = true;
    surface.queueEvent(new Runnable() {

      @Override
      public void run() {
        StagesModeRaceConfig race = Stages.resetStageProgress(stage);
        String currentStage = "/newgame/stage" + (stage + 1) + "_run" + (Stages.getCurrentRaceNumber(stage) + 1);
        activity.trackPageView(currentStage);
        activity.fadeOutAd();
        outFadeDone = false;
        timestampFade = timestampLastUpdate;
        mainRenderer.setGameConfig(race);
      }
    });
  }

  public void startCustomDifficultyGame() {
    executingAction = true;
    surface.queueEvent(new Runnable() {

      @Override
      public void run() {
        activity.trackPageView("/newgame/custom");
        SurvivalModeDifficultyConfig difficulty = SurvivalModeDifficultyConfig.load(activity);
        activity.fadeOutAd();
        outFadeDone = false;
        timestampFade = timestampLastUpdate;
        mainRenderer.setGameConfig(difficulty);
      }
    });
  }

  /**
   * Maps each page to its parent. From the main page the activity finishes, unless the request
   * came from the controller. Leaving the difficulty page also starts the icon slide-out if the
   * icons are shown. The result is always true.
   */
  public boolean handleBack(boolean fromZeemote) {
    switch (currentPage) {
      case PAGE_MAIN:
        if (!fromZeemote) {
          activity.finish();
        }
        break;
      case PAGE_MODE_SELECT:
      case PAGE_OPTIONS_P1:
      case PAGE_RANKINGS:
        switchTo(Page.PAGE_MAIN);
        break;
      case PAGE_DIFFICULTY_CHOOSER_GAME:
        switchTo(Page.PAGE_MODE_SELECT);
        if (survivalPageItems > 0)
          survivalPageItems = 4;
        break;
      case PAGE_OPTIONS_P2:
        switchTo(Page.PAGE_OPTIONS_P1);
        break;
      case PAGE_STAGE_SELECT:
      case PAGE_CHALLENGE_ACTION:
        switchTo(Page.PAGE_MODE_SELECT);
        break;
      default:
        break;
    }
    return true;
  }

  /**
   * Must run on the GL thread with a current context. Labels are created first because every
   * Option stores label ids and each Stage adds its own label. buyFullOpt1 and buyFullOpt2 must
   * exist before buildMainMenu places one of them in the main menu. All labels here are drawn at
   * text size 22.
   */
  public synchronized void initialize(GL10 gl, int baseTex) {
    Paint p = new Paint();
    p.setTypeface(Typeface.createFromAsset(activity.getAssets(), "fonts/quer.ttf"));
    p.setTextSize(64);
    p.setFakeBoldText(true);
    p.setAntiAlias(true);
    p.setColor(Color.WHITE);
    p.setTextSize(22);
    p.setFakeBoldText(false);

    Resources r = activity.getResources();
    labelOff = labels.add(gl, r, R.string.menu_off, p, Color.BLACK);
    labelOn = labels.add(gl, r, R.string.menu_on, p, Color.BLACK);
    labelNewGame = labels.add(gl, r, R.string.menu_new_game, p, Color.BLACK);
    labelUpgrades = labels.add(gl, r, R.string.menu_upgrades, p, Color.BLACK);
    labelHelp = labels.add(gl, r, R.string.menu_help, p, Color.BLACK);
    labelStages = labels.add(gl, r, R.string.menu_stages, p, Color.BLACK);
    labelChallenges = labels.add(gl, r, R.string.menu_challenges, p, Color.BLACK);
    labelSurvival = labels.add(gl, r, R.string.menu_survival, p, Color.BLACK);
    labelMoreGames = labels.add(gl, r, R.string.menu_more_games, p, Color.BLACK);
    labelCredits = labels.add(gl, r, R.string.menu_credits, p, Color.BLACK);
    // The alternate credits label is drawn in red with " !" appended; the paint is set back to
    // white afterwards.
    p.setColor(Color.RED);
    labelCreditsNew = labels.add(gl, activity.getString(R.string.menu_credits) + " !", p, Color.BLACK);
    p.setColor(Color.WHITE);
    labelRankings = labels.add(gl, r, R.string.menu_rankings, p, Color.BLACK);
    labelBuyFull1 = labels.add(gl, r, R.string.menu_buy_full_1, p, Color.BLACK);
    labelBuyFull2 = labels.add(gl, r, R.string.menu_buy_full_2, p, Color.BLACK);
    labelAchievements = labels.add(gl, r, R.string.menu_achievements, p, Color.BLACK);
    labelLeaderboard = labels.add(gl, r, R.string.menu_leaderboards, p, Color.BLACK);
    labelDiffCasual = labels.add(gl, activity.getString(R.string.difficulty_casual).toUpperCase(), p, Color.BLACK);
    labelDiffPure = labels.add(gl, activity.getString(R.string.difficulty_pure).toUpperCase(), p, Color.BLACK);
    labelDiffEasy = labels.add(gl, activity.getString(R.string.difficulty_easy).toUpperCase(), p, Color.BLACK);
    labelDiffNormal = labels.add(gl, activity.getString(R.string.difficulty_normal).toUpperCase(), p, Color.BLACK);
    labelDiffHard = labels.add(gl, activity.getString(R.string.difficulty_hard).toUpperCase(), p, Color.BLACK);
    labelDiffCustom = labels.add(gl, activity.getString(R.string.difficulty_custom).toUpperCase(), p, Color.BLACK);
    labelSound = labels.add(gl, r, R.string.menu_sound, p, Color.BLACK);
    labelMusic = labels.add(gl, r, R.string.menu_music, p, Color.BLACK);
    labelVibrations = labels.add(gl, r, R.string.menu_vibrations, p, Color.BLACK);
    labelStereoscopy = labels.add(gl, r, R.string.menu_stereoscopy, p, Color.BLACK);
    labelAbout = labels.add(gl, r, R.string.menu_about, p, Color.BLACK);
    labelLook = labels.add(gl, r, R.string.menu_look, p, Color.BLACK);
    labelConfigureCustomMode = labels.add(gl, r, R.string.menu_configure_custom, p, Color.BLACK);
    labelConfigureControls = labels.add(gl, r, R.string.menu_configure_controls, p, Color.BLACK);
    labelConfigureZeemote = labels.add(gl, r, R.string.menu_configure_zeemote, p, Color.BLACK);
    labelSteering = labels.add(gl, r, R.string.menu_steering, p, Color.BLACK);
    labelInvert = labels.add(gl, r, R.string.menu_invert, p, Color.BLACK);
    labelCalibrate = labels.add(gl, r, R.string.menu_calibrate, p, Color.BLACK);
    labelSensitivity = labels.add(gl, r, R.string.menu_sensitivity, p, Color.BLACK);
    labelSteeringTilt = labels.add(gl, r, R.string.input_accelerometer, p, Color.BLACK);
    labelSteeringZeemote = labels.add(gl, r, R.string.input_zeemote, p, Color.BLACK);
    labelLookClassic = labels.add(gl, r, R.string.look_classic, p, Color.BLACK);
    labelLookVibrant = labels.add(gl, r, R.string.look_vibrant, p, Color.BLACK);
    labelSensitivityHigh = labels.add(gl, r, R.string.sensitivity_high, p, Color.BLACK);
    labelSensitivityMedium = labels.add(gl, r, R.string.sensitivity_medium, p, Color.BLACK);
    labelSensitivityLow = labels.add(gl, r, R.string.sensitivity_low, p, Color.BLACK);
    labelStereoGreenMagenta = labels.add(gl, r, R.string.stereo_green_magenta, p, Color.BLACK);
    labelStereoRedCyan = labels.add(gl, r, R.string.stereo_red_cyan, p, Color.BLACK);
    labelNewChallenge = labels.add(gl, r, R.string.menu_new_challenge, p, Color.BLACK);
    labelFindChallenge = labels.add(gl, r, R.string.menu_find_challenge, p, Color.BLACK);
    labelChallengesHistory = labels.add(gl, r, R.string.menu_challenges_history, p, Color.BLACK);

    buyFullOpt1 = new Option(labelBuyFull1);
    buyFullOpt2 = new Option(labelBuyFull2);
    
    buildMainMenu();
    buildGameModeMenu();
    rankingsMenu = new Option[] {
    new Option(labelAchievements), new Option(labelLeaderboard), };

    // OPTIONS MAIN MENU
    if (activity.HasVibration()) {
      gameOptions = new Option[] {
      new Option(labelConfigureControls),
      new Option(labelSound, soundOnOff),
      new Option(labelMusic, musicOnOff),
      new Option(labelVibrations, vibrationOnOff),
      new Option(labelStereoscopy, stereoscopyChanged, labelOff, labelStereoRedCyan, labelStereoGreenMagenta),
      new Option(labelAbout) };
    } else {
      gameOptions = new Option[] {
      new Option(labelConfigureControls),
      new Option(labelSound, soundOnOff), 
      new Option(labelMusic, musicOnOff),
      new Option(labelStereoscopy, stereoscopyChanged, labelOff, labelStereoRedCyan, labelStereoGreenMagenta),
      new Option(labelAbout) };
    }
    // OPTIONS CONTROLS PAGE
    controlsOptions = new Option[] {
    new Option(labelSteering, steeringChanged, labelSteeringTilt, "tilt",
                                               labelSteeringZeemote, "zeemote"),
    new Option(labelInvert, invertOnOff),
    new Option(labelCalibrate, calibrateOnOff),
    new Option(labelSensitivity, sensitivityChanged, labelSensitivityLow, labelSensitivityMedium, labelSensitivityHigh), 
    new Option(labelConfigureZeemote), };

    // GAME MODE : STAGES
    gameStages = new Option[] { new Stage(gl, 1, p), new Stage(gl, 2, p), new Stage(gl, 3, p), new Stage(gl, 4, p) };

    // The padlock label uses a smaller size and a drawable background, so it is created after the
    // stage labels.
    p.setTextSize(14);
    labelLocked = labels.add(gl, r.getDrawable(R.drawable.padlock_bg), "  " + r.getString(R.string.locked), p, Color.WHITE, -1, true, Color.BLACK);

    //
    gpButtonIn.setTex(loadTex(gl, R.drawable.gp_in), loadTex(gl, R.drawable.gp_in_selected));
    gpButtonOut.setTex(loadTex(gl, R.drawable.gp_out), loadTex(gl, R.drawable.gp_out_selected));
    optButton.setTex(loadTex(gl, R.drawable.options), loadTex(gl, R.drawable.options_selected));
    backButton.setTex(loadTex(gl, R.drawable.back), loadTex(gl, R.drawable.back_selected));
    // The difficulty icons get the same texture for both states, so they never appear highlighted.
    casualButton.setTex(loadTex(gl, R.drawable.diff_casual), loadTex(gl, R.drawable.diff_casual));
    easyButton.setTex(loadTex(gl, R.drawable.diff_easy), loadTex(gl, R.drawable.diff_easy));
    standardButton.setTex(loadTex(gl, R.drawable.diff_standard), loadTex(gl, R.drawable.diff_standard));
    extemeButton.setTex(loadTex(gl, R.drawable.diff_extreme), loadTex(gl, R.drawable.diff_extreme));
    pureButton.setTex(loadTex(gl, R.drawable.diff_pure), loadTex(gl, R.drawable.diff_pure));

    this.baseTex = baseTex;
    // Starts music at once if the stored preference has it on.
    if (get(gameOptions, labelMusic).on) {
      activity.setMusicEnabled(true);
    }

    particleTex = loadTex(gl, R.drawable.particle);
    particles.setTexture(particleTex);
    // The extension name is checked with and without the GL_ prefix. Blur and per-point sizes are
    // both turned on only when point size arrays are supported.
    HashSet<String> extensions = this.mainRenderer.getExtensions();
    particles.setBlurEnabled(extensions.contains("OES_point_size_array") || extensions.contains("GL_OES_point_size_array"));
    particles.setPointSizeArrayEnabled(extensions.contains("OES_point_size_array") || extensions.contains("GL_OES_point_size_array"));

    get(controlsOptions, labelSteering).disabled = !isEclairOrLater();
    get(controlsOptions, labelConfigureZeemote).disabled = !isEclairOrLater();
    get(mainMenu, labelMoreGames).disabled = !activity.hasMarket();
    buyFullOpt1.disabled = !activity.hasMarket();
    buyFullOpt2.disabled = !activity.hasMarket();
    get(mainMenu, labelNewGame).pulse = true;
    refreshStagesMenu();
  }

  private int loadTex(GL10 gl, final int resId) {
    // The texture is created and bound, the image is uploaded with linear filtering, and it is
    // left bound on return. The bitmap is recycled because texImage2D has already copied its
    // pixels to GL.
    Bitmap bmp = BitmapFactory.decodeResource(activity.getResources(), resId, SpeedxRenderer.NODPI_OPTS);
    int tex = GLUtils.createGLTexture(gl);
    gl.glBindTexture(GL10.GL_TEXTURE_2D, tex);
    android.opengl.GLUtils.texImage2D(GL10.GL_TEXTURE_2D, 0, bmp, 0);
    gl.glTexParameterf(GL10.GL_TEXTURE_2D, GL10.GL_TEXTURE_MIN_FILTER, GL10.GL_LINEAR);
    gl.glTexParameterf(GL10.GL_TEXTURE_2D, GL10.GL_TEXTURE_MAG_FILTER, GL10.GL_LINEAR);
    bmp.recycle();
    return tex;
  }

  /**
   * Linear search by label id. It returns the first match, or null when no row has that id.
   */
  private Option get(Option[] opts, int labelId) {
    final int count = opts.length;
    for (int i = 0; i < count; i++) {
      if (opts[i].labelId == labelId) {
        return opts[i];
      }
    }
    return null;
  }

  private void switchTo(final Page page) {
    // Queued to the GL thread so the page fields change between frames, not in the middle of one.
    // Setting timestampMenu to -1 makes the next frame stamp the start of the 500 ms transition.
    surface.queueEvent(new Runnable() {

      @Override
      public void run() {
        switch (page)
        {
          case PAGE_MAIN:
            activity.trackPageView("/mainmenu");
            break;
          case PAGE_DIFFICULTY_CHOOSER_GAME:
            activity.trackPageView("/newgame");
            break;
          case PAGE_RANKINGS:
            activity.trackPageView("/rankings");
            break;
          case PAGE_OPTIONS_P1:
            activity.trackPageView("/options/page1");
            break;
          case PAGE_OPTIONS_P2:
            activity.trackPageView("/options/page2");
            break;
          default:
            break;
        }
        prevPage = currentPage;
        currentPage = page;
        timestampMenu = -1;
      }
    });
  }

  public void setStereoscopyOff() {
    get(gameOptions, labelStereoscopy).on = false;
  }
  
  // used to avoid GC while in game mode
  private float lightPosArr[] = new float[] { 0, 0, 1, 1 };
  /**
   * Allocated once. render rewrites lightPosArr[0] in each frame, swinging it between -3 and 3.
   */
  private float lightAmbientArr[] = new float[] { 0.1f, 0.1f, 0.1f, 1 };
  private float lightDiffuseArr[] = new float[] { 0.9f, 0.9f, 0.9f, 1 };
  private int particleTex;
  private ParticleSystem.PointEmiter emiter;
  private ParticleSystem particles = new ParticleSystem();
  /**
   * The left x in pixels of the difficulty icon column, animated by survivalPageItems.
   */
  float diffPosLeft = 0;
  
  /**
   * Returns true only on the frame in which the fade to black finishes; every other call returns
   * false.
   */
  public boolean render(GL10 gl, long now, int width, int height) {

    boolean fadeOff = false;
    
    // The first call starts the clock. After a pause, the menu resumes only once no action is
    // running. timestamp is then moved forward by the time spent paused, and the option animations
    // are reset so none of them jump.
    if (timestamp < 0) {
      timestampMenu = timestamp = now;
    } else {
      if (!executingAction && paused) {
        timestamp += now - timestampPaused;
        paused = false;
        resetAllOptions();
      }
      if (timestampMenu < 0)
        timestampMenu = now;
    }
    if (paused)
      return fadeOff;
    if (timestampLastUpdate < 0)
      timestampLastUpdate = now;
    
    if (requestCheckChallenges) {
      activity.checkChallenges();
      requestCheckChallenges = false;
    }
    
    // Frame delta in seconds. It drives the particles and the icon slide.
    float dt = (float) (now - timestampLastUpdate) / 1000;
    timestampLastUpdate = now;
    
    // The layout is designed for a 320-pixel-high screen; a height of 480 gives a scale of 1.5.
    float scale = height / 320f;
    lightPosArr[0] = android.util.FloatMath.sin((now - timestamp) / 1500f) * 3;
    // segment counts the segments the camera has moved since the last frame. It is the total
    // elapsed segments minus those already consumed. At 1000 ms elapsed there are 12 segments;
    // with startingSegment 10 that gives segment 2, and cont = (1000 % 80) / 80 = 0.5 is how far
    // into the current segment the camera is.
    final int segment = (int) ((now - timestamp) / TIME_PER_SEGMENT) - startingSegment;
    final float cont = (float) ((now - timestamp) % TIME_PER_SEGMENT) / TIME_PER_SEGMENT;
    if (segment < 0)
      throw new RuntimeException("INVALID SEGMENT >>> " + timestamp + " " + now + " " + segment + " / "
          + timestampPaused);
    // processButtons runs first so that fingerDown2 already excludes any corner button pressed in
    // this frame.
    processButtons(width, height, scale);
    fingerDown2 = fingerDown && !ofSelected && !optSelected && !shopSelected && !backSelected; 
    
    particles.update(dt);

    // A gap of 13 or more segments (at least 1040 ms) skips drawing for that frame. The mesh and
    // obstacles below still advance.
    if (segment < TUBE_SEGMENTS - 3) 
    {
      
      gl.glViewport(0, 0, width, height);
      gl.glMatrixMode(GL10.GL_PROJECTION);
      gl.glLoadIdentity();
      GLU.gluOrtho2D(gl, -1, 1, -1, 1);
      gl.glMatrixMode(GL10.GL_MODELVIEW);
      gl.glLoadIdentity();
      gl.glEnable(GL10.GL_DEPTH_TEST);
      gl.glDepthFunc(GL10.GL_LEQUAL);
      gl.glDepthMask(true);
      gl.glBlendFunc(GL10.GL_SRC_ALPHA, GL10.GL_ONE_MINUS_SRC_ALPHA);
      gl.glClear(GL10.GL_COLOR_BUFFER_BIT | GL10.GL_DEPTH_BUFFER_BIT);
      gl.glEnable(GL10.GL_BLEND);
      gl.glDepthMask(false);
      
      gl.glColor4f(1, 1, 1, 1);
      
      // draw the obstacles
      gl.glDepthMask(true);
      gl.glViewport(0, 0, width, height);
      gl.glEnableClientState(GL10.GL_VERTEX_ARRAY);
      gl.glMatrixMode(GL10.GL_PROJECTION);
      gl.glLoadIdentity();
      // Fixed 1.5 aspect ratio whatever the viewport, with near and far planes at 0.05 and 20.
      GLU.gluPerspective(gl, 112, 1.5f, 0.05f, 20.0f);
      gl.glShadeModel(GL10.GL_SMOOTH);
      gl.glDisable(GL10.GL_BLEND);
      gl.glEnable(GL10.GL_FOG);
      gl.glFogfv(GL10.GL_FOG_COLOR, FOG_COLOR, 0);
      gl.glFogf(GL10.GL_FOG_MODE, GL10.GL_EXP);
      gl.glFogf(GL10.GL_FOG_DENSITY, 0.5f);
      gl.glDisable(GL10.GL_CULL_FACE);
      gl.glEnable(GL10.GL_TEXTURE_2D);
      gl.glBindTexture(GL10.GL_TEXTURE_2D, baseTex);

      gl.glMatrixMode(GL10.GL_MODELVIEW);
      gl.glLoadIdentity();
      // Only segments relative to the mesh start are passed; setupLookAt places the eye at that
      // point and aims two segments further on.
      setupLookAt(gl, segment + 1 + 3, cont);
      gl.glEnableClientState(GL10.GL_TEXTURE_COORD_ARRAY);
      gl.glEnableClientState(GL10.GL_COLOR_ARRAY);
      obstaclesMeshManager.renderCubes(gl, now);
      gl.glDepthMask(false);
      gl.glEnable(GL10.GL_BLEND);
      gl.glBlendFunc(GL11.GL_SRC_ALPHA, GL11.GL_ONE_MINUS_SRC_ALPHA);
      gl.glDisable(GL10.GL_TEXTURE_2D);
      gl.glDisableClientState(GL10.GL_TEXTURE_COORD_ARRAY);
      // motion trail: the cubes again from slightly earlier camera positions
      if (!lowDetails) {
        // Nine extra passes, with the camera 400 down to 80 ms in the past. They are blended and
        // untextured over the sharp cubes, which gives a motion trail. Passes more than 4 segments
        // behind are skipped.
        for (int i = 10; i > 1; i--) {
          int seg = (int) ((now - i * 40 - timestamp) / TIME_PER_SEGMENT) - startingSegment;
          float cont_ = (float) ((now - i * 40 - timestamp) % TIME_PER_SEGMENT) / TIME_PER_SEGMENT;
          if (seg >= -4) {
            gl.glMatrixMode(GL10.GL_MODELVIEW);
            gl.glLoadIdentity();
            setupLookAt(gl, seg + 1 + 3, cont_);
            obstaclesMeshManager.renderCubes(gl, now);
          }
        }
      }
      gl.glEnable(GL10.GL_TEXTURE_2D);
      // Additive blending, so overlapping particles brighten.
      gl.glBlendFunc(GL10.GL_SRC_ALPHA, GL10.GL_ONE);
      if (!lowDetails) {
        particles.render((GL11) gl);
      }
      gl.glDisable(GL10.GL_TEXTURE_2D);
      gl.glDisableClientState(GL10.GL_TEXTURE_COORD_ARRAY);
      gl.glDisableClientState(GL10.GL_COLOR_ARRAY);
      gl.glDepthMask(true);
      gl.glDisable(GL10.GL_BLEND);
      gl.glBlendFunc(GL10.GL_SRC_ALPHA, GL10.GL_ONE_MINUS_SRC_ALPHA);

      gl.glEnableClientState(GL10.GL_NORMAL_ARRAY);
      gl.glDisable(GL10.GL_FOG);
      gl.glMatrixMode(GL10.GL_MODELVIEW);
      gl.glLoadIdentity();
      GLU.gluLookAt(gl, 0, 0, 1.85f, 0, 0, 0, 0, 1, 0);
      gl.glColor4f(0.8f, 0.56f, 0.18f, 1.0f);
      gl.glEnable(GL10.GL_COLOR_MATERIAL);
      gl.glLightfv(GL10.GL_LIGHT0, GL10.GL_AMBIENT, lightAmbientArr, 0);
      gl.glLightfv(GL10.GL_LIGHT0, GL10.GL_DIFFUSE, lightDiffuseArr, 0);
      gl.glLightfv(GL10.GL_LIGHT0, GL10.GL_POSITION, lightPosArr, 0);
      gl.glEnable(GL10.GL_LIGHTING);
      gl.glEnable(GL10.GL_LIGHT0);

      gl.glDisableClientState(GL10.GL_NORMAL_ARRAY);

      gl.glDisable(GL10.GL_TEXTURE_2D);
      gl.glDisable(GL10.GL_LIGHTING);
      gl.glDisable(GL10.GL_LIGHT0);
      gl.glDepthMask(false);
      gl.glEnable(GL10.GL_BLEND);
      gl.glBlendFunc(GL10.GL_SRC_ALPHA, GL10.GL_ONE_MINUS_SRC_ALPHA);
      gl.glColor4f(1, 1, 1, 1);
      gl.glViewport(0, 0, width, height);
      gl.glMatrixMode(GL10.GL_PROJECTION);
      gl.glLoadIdentity();
      GLU.gluOrtho2D(gl, -1, 1, -1, 1);
      gl.glMatrixMode(GL10.GL_MODELVIEW);
      gl.glLoadIdentity();

      // darken the background behind the menu
      if (now - timestamp > 2500) {
        float a = Math.min(1, (now - timestamp - 2500) / 1000f);
        gl.glColor4f(0, 0, 0, 0.5f * a);
        gl.glVertexPointer(3, GL10.GL_FIXED, 0, quad);
        gl.glDrawArrays(GL10.GL_TRIANGLE_FAN, 0, 4);
      }

      // From 3.5 s the page is drawn normally. Between 3 s and 3.5 s it zooms in from 3x to 1x
      // while fading in; at 3.25 s, coeff is 0.5 and the scale is 2.
      if (now - timestamp > 3500) {
        labels.beginDrawing(gl, width, height);
        handlePage(gl, now, width, height, scale);
        labels.endDrawing(gl);
      } else if (now - timestamp > 3000) {
        float coeff = (now - timestamp - 3000) / 500f;
        labels.beginDrawing(gl, width, height);
        gl.glPushMatrix();
        gl.glTranslatef(width / 2, height / 2, 0);
        gl.glScalef(3 - 2 * coeff, 3 - 2 * coeff, 1);
        gl.glTranslatef(-width / 2, -height / 2, 0);
        handlePage(gl, now, width, height, scale, currentPage, coeff);
        gl.glPopMatrix();
        labels.endDrawing(gl);
      }

      gl.glDisable(GL10.GL_DEPTH_TEST);
      gl.glDepthMask(false);
      gl.glEnable(GL10.GL_TEXTURE_2D);
      gl.glEnableClientState(GL10.GL_TEXTURE_COORD_ARRAY);
      gl.glEnable(GL10.GL_BLEND);
      gl.glBlendFunc(GL10.GL_SRC_ALPHA, GL10.GL_ONE_MINUS_SRC_ALPHA);

      // The corner buttons fade in over one second from the 3 s mark.
      if (now - timestamp > 3000) {
        gl.glColor4f(1, 1, 1, Math.min(1, (now - timestamp - 3000) / 1000f));

        // When leaving the main page, its buttons slide right off screen over 500 ms, since
        // oofoffset goes from 0 to 1. When entering it, they slide back in. The x is width - 60 *
        // scale * (1 - oofoffset): flush right at 0, just off screen at 1.
        mainPageItems = true;
        float oofoffset = 0;
        if (Page.PAGE_MAIN == prevPage) {
          if (now - timestampMenu < 500) {
            oofoffset = (float) (now - timestampMenu) / 500;
          } else {
            mainPageItems = false;
          }
        } else if (Page.PAGE_MAIN == currentPage) {
          mainPageItems = true;
          if (now - timestampMenu < 500) {
            oofoffset = 1 - (float) (now - timestampMenu) / 500;
          }
        } else {
          mainPageItems = false;
        }
        if (mainPageItems) {
          if (activity.GooglePlayIsSignedIn()) {
            gpButtonOut.drawAt(gl, ((BUTTON_SIZE * (oofoffset * scale - scale)) + width),
                ((float) height - BUTTON_SIZE * scale), scale, ofSelected);
          } else {
            gpButtonIn.drawAt(gl, ((BUTTON_SIZE * (oofoffset * scale - scale)) + width),
                ((float) height - BUTTON_SIZE * scale), scale, ofSelected);
          }
          optButton.drawAt(gl, ((BUTTON_SIZE * (oofoffset * scale - scale)) + width),
              ((float) height - 198 * scale), scale, optSelected);
        } else {
          backButton.drawAt(gl, 0, 0, scale, backSelected);
        }
        // draw survival difficulty items
        switch (survivalPageItems) {
        // The icons slide in at two icon widths per second and stop at half a margin from the left
        // edge. They slide out faster, at three widths per second, then the state returns to 0.
        case 1:
          diffPosLeft = -(DIFF_BUTTON_SIZE * scale);
          survivalPageItems = 2;
          break;
        case 2:
          diffPosLeft += DIFF_BUTTON_SIZE * scale * dt * 2;
          if (diffPosLeft > (MENU_MARGIN * scale) / 2) 
          {
            diffPosLeft = (MENU_MARGIN * scale) / 2;
            survivalPageItems = 3;
          }
          break;
        case 4:
          diffPosLeft = (MENU_MARGIN * scale) / 2;
          survivalPageItems = 5;
          break;
        case 5:
          diffPosLeft -= DIFF_BUTTON_SIZE * scale * dt * 3;
          if (diffPosLeft < -(DIFF_BUTTON_SIZE * scale)) {
            diffPosLeft = -(DIFF_BUTTON_SIZE * scale);
            survivalPageItems = 0;
          }
          break;
        default:
          break;
        }
        if (survivalPageItems > 0) {
          // Icons stack downward from near the top, each 36.1 design units below the last;
          // positions are measured from the bottom of the screen.
          float posLeft = (float) height - (float) (DIFF_BUTTON_SIZE * scale) - 9*scale;
          casualButton.drawAt(gl, diffPosLeft, posLeft, scale, false);
          easyButton.drawAt(gl, diffPosLeft, posLeft - 36.1f * scale, scale, false);
          standardButton.drawAt(gl, diffPosLeft, posLeft - 72.2f * scale, scale, false);
          extemeButton.drawAt(gl, diffPosLeft, posLeft - 108.3f * scale, scale, false);
          pureButton.drawAt(gl, diffPosLeft, posLeft - 144.4f * scale, scale, false);
        }
      }
      gl.glDisable(GL10.GL_TEXTURE_2D);
      gl.glDisableClientState(GL10.GL_TEXTURE_COORD_ARRAY);
      gl.glViewport(0, 0, width, height);
      // The fade-in is quadratic over 1.5 s. The fade-out is linear over 1 s, and its completion
      // pauses the menu and flags the return value.
      if (!inFadeDone) {
        inFadeDone = doFadeFromBlack(gl, now);
      }
      if (!outFadeDone) {
        outFadeDone = doFadeToBlack(gl, now);
        if (outFadeDone)
        {
          survivalPageItems = 0;
          paused = true;
          timestampPaused = now;
          fadeOff = true;
        }
      }
      gl.glDisable(GL10.GL_BLEND);
    }

    // The tunnel advances even when nothing is drawn. Obstacles at or behind the absolute current
    // segment are dropped, new mesh segments are generated, and cubes are added ahead.
    // startingSegment is advanced last, so generateObstacles and generateObstacleMesh still use
    // the value from before this frame.
    removeObstacles(startingSegment + segment);
    if (segment >= 1) {
      tunnelMesh.generateSegments(segment);
    }
    generateObstacles();

    startingSegment += segment;
    return fadeOff;
  }

  /**
   * Hit areas match the drawn buttons, with y flipped to count from the bottom. The sign-in button
   * takes the top 60 units at the right edge, the options button 138 to 198 units below the top,
   * and back the bottom 60 units at the left. Any press clears key selection. Actions fire only on
   * release, and then every flag is cleared.
   */
  private void processButtons(int width, int height, float scale) {
    if (fingerDown) {
      int x0 = width - (int) (BUTTON_SIZE * scale);
      int y0 = height - (int) (BUTTON_SIZE * scale);


      ofSelected = Page.PAGE_MAIN == currentPage && x >= x0 && height - y >= y0;

      x0 = width - (int) (BUTTON_SIZE * scale);
      y0 = height - (int) (198 * scale);
      int y1 = height - (int) (138 * scale);
      optSelected = Page.PAGE_MAIN == currentPage && x >= x0 && height - y >= y0 && height - y <= y1;

      x0 = (int) (BUTTON_SIZE * scale);
      y0 = (int) (BUTTON_SIZE * scale);
      backSelected = x <= x0 && height - y <= y0;
      resetSelectByKey(mainMenu, gameDifficulty, gameOptions, controlsOptions);
    } else {
      if (ofSelected) {
        GlobalSoundPool.getInstance().play(R.raw.click, 0.8f, 0.8f);
        if (activity.GooglePlayIsSignedIn()) { // SIGN OUT
          activity.showLogOutMessgeAct();
        } else { // SIGN IN
          activity.GooglePlaySignIn();
        }
      }
      if (optSelected) {
        GlobalSoundPool.getInstance().play(R.raw.click, 0.8f, 0.8f);
        switchTo(Page.PAGE_OPTIONS_P1);
      }
      if (backSelected) {
        if (!mainPageItems) {
          GlobalSoundPool.getInstance().play(R.raw.click, 0.8f, 0.8f);
          handleBack(false);
        }
        // Back also starts the icon slide-out whenever the icons are shown.
        if (survivalPageItems > 0)
          survivalPageItems = 4;
      }
      ofSelected = optSelected = shopSelected = backSelected = false;
    }
  }

  /**
   * Index of the first row selected by keys, or -1 when none is.
   */
  private int getCurrent(Option[] pageOptions) {
    for (int i = 0; i < pageOptions.length; i++) {
      if (pageOptions[i].selectedByKey) {
        return i;
      }
    }
    return -1;
  }

  /**
   * Circular search for the next selectable row (enabled and not a -1 placeholder). From -1 it
   * tries row 0 first. If it wraps back to the current row it returns -1. For example, with 4
   * rows, current 3 and row 0 disabled, it returns 1.
   */
  private int getNext(Option[] pageOptions, int current) {
    int ndx = current;
    if (-1 == ndx) {
      ndx = 0;
      if (!pageOptions[0].disabled && -1 != pageOptions[0].labelId) {
        return 0;
      }
    }
    while (true) {
      ndx++;
      if (ndx > pageOptions.length - 1) {
        ndx = 0;
      }
      if (ndx == current) {
        return -1;
      }
      if (!pageOptions[ndx].disabled && -1 != pageOptions[ndx].labelId) {
        return ndx;
      }
    }
  }

  /**
   * Mirror of getNext, searching backwards. From -1 it tries the last row first.
   */
  private int getPrev(Option[] pageOptions, int current) {
    int ndx = current;
    if (-1 == ndx) {
      ndx = pageOptions.length - 1;
      if (!pageOptions[pageOptions.length - 1].disabled && -1 != pageOptions[pageOptions.length - 1].labelId) {
        return pageOptions.length - 1;
      }
    }
    while (true) {
      ndx--;
      if (ndx < 0) {
        ndx = pageOptions.length - 1;
      }
      if (ndx == current) {
        return -1;
      }
      if (!pageOptions[ndx].disabled && -1 != pageOptions[ndx].labelId) {
        return ndx;
      }
    }
  }

  /**
   * dir true means up, toward lower indices. Frames pass no time here, so the timestamps use the
   * last frame time.
   */
  private void pageMove(boolean dir, Option[] pageOptions) {
    int current = getCurrent(pageOptions);
    int prev = -1;
    if (dir) {
      prev = getPrev(pageOptions, current);
    } else {
      prev = getNext(pageOptions, current);
    }
    if (-1 != current) {
      pageOptions[current].selectedByKey = false;
      pageOptions[current].timestampUnselected = timestampLastUpdate;
    }
    if (-1 != prev) {
      GlobalSoundPool.getInstance().play(R.raw.click, 0.95f, 0.95f);
      pageOptions[prev].selectedByKey = true;
      pageOptions[prev].timestampSelected = timestampLastUpdate;
    }
  }

  private void move(boolean dir) {
    // The challenge page has no entry here, so up and down keys do nothing there.
    switch (currentPage) {
      case PAGE_MAIN:
        pageMove(dir, mainMenu);
        break;
      case PAGE_RANKINGS:
        pageMove(dir, rankingsMenu);
        break;
      case PAGE_MODE_SELECT:
        pageMove(dir, gameMode);
        break;
      case PAGE_DIFFICULTY_CHOOSER_GAME:
        pageMove(dir, gameDifficulty);
        break;
      case PAGE_OPTIONS_P1:
        pageMove(dir, gameOptions);
        break;
      case PAGE_OPTIONS_P2:
        pageMove(dir, controlsOptions);
        break;
      case PAGE_STAGE_SELECT:
        pageMove(dir, gameStages);
        break;
      default:
        break;
    }
  }

  /**
   * forward null is a click, TRUE is right and FALSE is left; FALSE is compared by identity with
   * the constant. A plain row fires only on click. A toggle flips on any of the three. A
   * multi-value row moves forward on click or right, and back on left: from index 0 of 3, left
   * gives 2.
   */
  private void optionSwitchOnPage(Option[] pageOptions, ClickCallback pageCallback, Boolean forward) {
    int current = getCurrent(pageOptions);
    if (-1 != current) {
      Option o = pageOptions[current];
      if (null == o.values && null == o.callback) {
        if (null == forward) {
          o.selectedByKey = false;
          pageCallback.doAction(timestampLastUpdate, o.labelId);
        }
        return;
      }
      o.timestampChange = timestampLastUpdate;
      if (null == o.values) {
        o.on = !o.on;
        if (null != o.callback) {
          o.callback.doAction(o.on);
        }
      } else {
        o.prevNdx = o.ndx;
        if (Boolean.FALSE != forward) {
          o.ndx = (o.ndx + 1) % o.values.size();
        } else {
          o.ndx--;
          if (o.ndx < 0) {
            o.ndx = o.values.size() - 1;
          }
        }
        if (null != o.callback) {
          o.callback.doAction(o.ndx, o.values.get(o.ndx).value);
        }
      }
    }
  }

  /**
   * Clears the key selection on the current stage row. Only an unlocked stage starts, reporting
   * -stage as a touch would.
   */
  private void stageClick() {
    int current = getCurrent(gameStages);
    if (-1 != current) {
      Stage s = (Stage) gameStages[current];
      s.selectedByKey = false;
      if (!s.disabled) {
        stagesCallback.doAction(timestampLastUpdate, -s.stage);
      }
    }
  }

  private void optionSwitch(Boolean forward) {
    switch (currentPage) {
      case PAGE_MAIN:
        optionSwitchOnPage(mainMenu, mainCallback, forward);
        break;
      case PAGE_RANKINGS:
        optionSwitchOnPage(rankingsMenu, mainCallback, forward);
        break;
      case PAGE_MODE_SELECT:
        optionSwitchOnPage(gameMode, mainCallback, forward);
        break;
      case PAGE_DIFFICULTY_CHOOSER_GAME:
        optionSwitchOnPage(gameDifficulty, diffChooserCallback, forward);
        break;
      case PAGE_OPTIONS_P1:
        optionSwitchOnPage(gameOptions, optionsCallback, forward);
        break;
      case PAGE_OPTIONS_P2:
        optionSwitchOnPage(controlsOptions, optionsCallback, forward);
        break;
      case PAGE_STAGE_SELECT:
        if (null == forward) {
          stageClick();
        }
        break;
      default:
        break;
    }
  }

  /**
   * The five key entry points share this gate. Input is ignored during an action, while paused,
   * and for 750 ms after a page switch: the 500 ms transition plus 250 ms.
   */
  public void moveUp() {
    // ignore until animation completes
    if (executingAction || timestampLastUpdate - timestampMenu <= 500 + 250 || paused) {
      return;
    }
    move(true);
  }

  public void moveDown() {
    // ignore until animation completes
    if (executingAction || timestampLastUpdate - timestampMenu <= 500 + 250 || paused) {
      return;
    }
    move(false);
  }

  public void moveLeft() {
    // ignore until animation completes
    if (executingAction || timestampLastUpdate - timestampMenu <= 500 + 250 || paused) {
      return;
    }
    optionSwitch(Boolean.FALSE);
  }

  public void moveRight() {
    // ignore until animation completes
    if (executingAction || timestampLastUpdate - timestampMenu <= 500 + 250 || paused) {
      return;
    }
    optionSwitch(Boolean.TRUE);
  }

  public void click() {
    // ignore until animation completes
    if (executingAction || timestampLastUpdate - timestampMenu <= 500 + 250 || paused) {
      return;
    }
    optionSwitch(null);
  }
  
  /**
   * For the first 500 ms after a switch, the old page grows from 1x to 3x while fading out, and
   * the new page grows from 0.5x to 1x while fading in. At 250 ms the old page is at 2x with alpha
   * 0.5 and the new one at 0.75x. cont stays below 1 throughout, and the lists ignore touches
   * until it reaches 1.
   */
  private void handlePage(GL10 gl, long now, int width, int height, float scale) {

    if (now - timestampMenu < 500) {
      float coeff = (now - timestampMenu) / 500f;
      if (Page.PAGE_NONE != prevPage) {
        gl.glPushMatrix();
        gl.glTranslatef(width / 2, height / 2, 0);
        gl.glScalef(1 + 2 * coeff, 1 + 2 * coeff, 1);
        gl.glTranslatef(-width / 2, -height / 2, 0);
        handlePage(gl, now, width, height, scale, prevPage, 1 - coeff);
        gl.glPopMatrix();
      }
      gl.glPushMatrix();
      float coeffScale = 0.5f + 0.5f * coeff;
      gl.glTranslatef(width / 2, height / 2, 0);
      gl.glScalef(coeffScale, coeffScale, 1);
      gl.glTranslatef(-width / 2, -height / 2, 0);
      handlePage(gl, now, width, height, scale, currentPage, coeff);
      gl.glPopMatrix();
    } else {
      handlePage(gl, now, width, height, scale, currentPage, 1);
    }
  }

  public void setChallengesPage() {
    switchTo(Page.PAGE_CHALLENGE_ACTION);
  }

  public boolean isPageModeSelect() {
    return currentPage == Page.PAGE_MODE_SELECT;
  }

  /**
   * One-shot poll: the flag is cleared on every read. The result is true only if the click
   * happened and the menu is still on the main or challenge page.
   */
  public boolean isGetCreditsClicked() {
    boolean result = false;
    if (getCreditsSelected) {
      getCreditsSelected = false;
      if (currentPage == Page.PAGE_MAIN || currentPage == Page.PAGE_CHALLENGE_ACTION) result = true;
    }
    return result;
  }
  
  public boolean isUpgradesClicked() {
    boolean result = false;
    if (getUpgradesSelected) {
      getUpgradesSelected = false;
      if (currentPage == Page.PAGE_MAIN) result = true;
    }
    return result;
  }
  
  /**
   * Routes each page to its list drawer. The options pages use the two-column layout and all other
   * pages a single left-hand column.
   */
  private void handlePage(GL10 gl, long now, int width, int height, float scale, Page page, float cont) {
    switch (page)
    {
      case PAGE_MAIN:
        handleSimpleList(gl, now, 0f, 0f, width, height, scale, cont, mainMenu, mainCallback, 0);
        break;
      case PAGE_DIFFICULTY_CHOOSER_GAME:
      {
        // Moves the difficulty list right of the icons. With width 800, scale 1.5 and totalWidth
        // 684, xoff = 29, so the offset is -29 + 9 + 42 = 22. The list then starts at 29 + 22 =
        // 51, the right edge of icons placed at x 9 with width 42.
        int totalWidth = (int) (Math.min(width, height * 3 / 2) - 2 * MENU_MARGIN * scale);
        int xoff = ((width - totalWidth) / 2) / 2;
        
        handleSimpleList(gl, now, -xoff + (MENU_MARGIN * scale) / 2 + (int) (DIFF_BUTTON_SIZE * scale * 1), 0f, width, height, scale, cont, gameDifficulty, diffChooserCallback, 0);
        break;
      }
      case PAGE_OPTIONS_P1:
        handleOptionsList(gl, now, width, height, scale, cont, gameOptions, optionsCallback);
        break;
      case PAGE_OPTIONS_P2:
        handleOptionsList(gl, now, width, height, scale, cont, controlsOptions, optionsCallback);
        break;
      case PAGE_RANKINGS:
        handleSimpleList(gl, now, 0f, 0f, width, height, scale, cont, rankingsMenu, mainCallback, 0);
        break;
      case PAGE_MODE_SELECT:
        handleSimpleList(gl, now, 0f, 0f, width, height, scale, cont, gameMode, mainCallback, 0);
        break;
      case PAGE_STAGE_SELECT:
        handleSimpleList(gl, now, 0f, 0f, width, height, scale, cont, gameStages, stagesCallback, 0);
        break;
      case PAGE_CHALLENGE_ACTION:
        handleSimpleList(gl, now, 0f, 0f, width, height, scale, cont, challengeActions, challengeActionsCallback, 0);
        break;
      default:
        break;
    }
  }
  
  /**
   * Returns null for any label that is not a difficulty.
   */
  private SurvivalModeDifficultyConfig labelToDiff(int labelId) {
    return labelDiffEasy == labelId ? SurvivalModeDifficultyConfig.EASY :
      labelDiffNormal == labelId ? SurvivalModeDifficultyConfig.STANDARD :
      labelDiffHard == labelId ? SurvivalModeDifficultyConfig.EXTREME : 
      labelDiffPure == labelId ? SurvivalModeDifficultyConfig.PURE :
      labelDiffCasual == labelId ? SurvivalModeDifficultyConfig.CASUAL :
      labelDiffCustom == labelId ? SurvivalModeDifficultyConfig.load(activity) : null;
  }
  
  private void handleOptionsList(GL10 gl, long now, int width, int height, float scale, float cont, Option[] opts,
      ClickCallback cb) {
    // Rows are laid out in GL coordinates from the top down. The first row's center sits half a
    // margin plus half a label height below the top, and every row uses the first option's label
    // height.
    int top = (int) (height - scale * (MENU_MARGIN / 2 + labels.getHeight(opts[0].labelId) / 2));
    
    int totalWidth = (int) (Math.min(width, height * 3 / 2) - 2 * MENU_MARGIN * scale);
    
    // Two columns: names start at the left margin, and values are right-aligned at roff. Touches
    // hit anywhere across the full width of a row, and only once the page is fully shown (cont >=
    // 1).
    int xoff = (width - totalWidth) / 2;
    int roff = xoff + totalWidth;
    int maxWidth = 0;
    for (int i = 0; i < opts.length; i++) {
      if (-1 != opts[i].labelId)
        maxWidth = Math.max(maxWidth, (int) (labels.getWidth(opts[i].labelId) * scale));
    }
    
    float yy = height - y;
    for (int i = 0; i < opts.length; i++) {
      final Option opt = opts[i];
      int label = opt.labelId;
      float h = MENU_LINE_HEIGHT_COEFF * scale * labels.getHeight(opts[0].labelId);
      if (-1 != label) {
        final float w = scale * labels.getWidth(label);
        if (cont >= 1) {
          opt.handle(now, x >= xoff && x <= width - xoff && 
              yy >= top - h / 2 && 
              yy <= top + h / 2, cb);
        }
        opt.setupColor(gl, now, cont);
        labels.draw(gl, xoff + w / 2, top, scale, LabelMaker.Anchor.CENTER, label);
        float zoom = (now - opt.timestampSelected) / SELECTION_ANIMATION_DURATION;
        if (zoom < 1)
        {
          gl.glColor4f(1, 1, 1, (1-zoom) * cont);
          labels.draw(gl, (float)(xoff + w / 2), top, scale,
              (float)(scale * (1 + 2 * zoom)), LabelMaker.Anchor.CENTER, label);
        }
        // For 500 ms after a change, the old and new value labels cross-fade in the same spot.
        float coeff = (now - opt.timestampChange) / 500f;
        if (null != opt.values) {
          ArrayList<Value> vals = opt.values;
          if (coeff < 1) {
            gl.glColor4f(0.9f, 0.9f, 0.9f, (0.8f * (1 - coeff)) * cont);
            labels.draw(gl, roff, top, scale, LabelMaker.Anchor.CENTER_RIGHT, vals.get(opt.prevNdx).labelId);
            gl.glColor4f(0.9f, 0.9f, 0.9f, (0.8f * (coeff)) * cont);
            labels.draw(gl, roff, top, scale, LabelMaker.Anchor.CENTER_RIGHT, vals.get(opt.ndx).labelId);
          } else {
            if (opt.disabled) {
              gl.glColor4f(0.55f, 0.55f, 0.55f, (0.8f) * cont);
            } else {
              gl.glColor4f(0.9f, 0.9f, 0.9f, (0.8f) * cont);
            }
            labels.draw(gl, roff, top, scale, LabelMaker.Anchor.CENTER_RIGHT, vals.get(opt.ndx).labelId);
          }
        } else if (null != opt.callback) {
          if (coeff < 1) {
            drawOnOff(gl, roff, top, opt.on, scale, 1, coeff, cont);
          } else {
            drawOnOff(gl, roff, top, opt.on, scale, 1, 1, cont);
          }
        }
      }
      top -= (int) (h * 1);
    }
  }
  
  /**
   * Draws "on" and then "off" so that off ends exactly at x, with a gap of a quarter of on's width
   * between them. The active word brightens from alpha 0.4 to 0.8 as transition goes to 1, and the
   * other dims. coeff scales both size and alpha.
   */
  private void drawOnOff(GL10 gl, float x, float y, boolean on, float scale, float coeff, float transition, float cont) {

    float onWdt = scale * labels.getWidth(labelOn),
        offWdt = scale * labels.getWidth(labelOff);
    float f = x - (onWdt * 1.25f + offWdt);
    if (on) {
      gl.glColor4f(1, 1, 1, (0.4f + 0.4f * transition) * coeff * cont);
      labels.draw(gl, f + onWdt / 2, y, scale, scale*coeff, LabelMaker.Anchor.CENTER, labelOn);
      gl.glColor4f(1, 1, 1, (0.4f + 0.4f * (1 - transition)) * coeff * cont);
      labels.draw(gl, (onWdt * 1.25f) + f + offWdt / 2, y, scale, scale*coeff, LabelMaker.Anchor.CENTER, labelOff);
    } else {
      gl.glColor4f(1, 1, 1, (0.4f + 0.4f * (1 - transition)) * coeff * cont);
      labels.draw(gl, f + onWdt / 2, y, scale, scale*coeff, LabelMaker.Anchor.CENTER, labelOn);
      gl.glColor4f(1, 1, 1, (0.4f + 0.4f * transition) * coeff * cont);
      labels.draw(gl, (onWdt * 1.25f) + f + offWdt / 2, y, scale, scale*coeff, LabelMaker.Anchor.CENTER, labelOff);
    }
  }

  /**
   * Rows sit a quarter of the spare width in from the left, moved by xOffset, and each row's hit
   * box is only as wide as its own label. yy is read from the touch field y before the local y
   * below shadows it. Touches count only after the 3.5 s intro, with no action running, on a fully
   * shown page.
   */
  private void handleSimpleList(GL10 gl, long now, float xOffset, float yOffset, int width, int height, float scale,
      float cont, Option[] opts, ClickCallback cb, int extraItems) {
    int top = (int) (height - scale * (MENU_MARGIN / 2 + labels.getHeight(opts[0].labelId) / 2));
    final int totalWidth = (int) (Math.min(width, height * 3 / 2) - 2 * MENU_MARGIN * scale);
    final float h = MENU_LINE_HEIGHT_COEFF * scale * labels.getHeight(opts[0].labelId);
    int count = opts.length;
    float yy = height - y;
    int y = (int) (top + yOffset);
    for (int i = 0; i < count - extraItems; i++) {
      int label = opts[i].labelId;
      if (-1 != label) {
        int xoff = (int) ((width - totalWidth) / 2 / 2 + xOffset);
        float w = scale * labels.getWidth(label);
        float h_ = MENU_LINE_HEIGHT_COEFF * scale * labels.getHeight(label);
        if (now - timestamp > 3500 && !executingAction && cont >= 1) {
          boolean inside = (x >= xoff && x <= xoff + w && yy >= y - h_ / 2 && yy <= y + h_ / 2);
          opts[i].handle(now, inside, cb);
        }
        opts[i].render(gl, now, xoff + w / 2, y, width, height, scale, cont);
      }
      y -= (int) h;
    }
    // Extra items are placed right-aligned from row 7 upward; every caller here passes 0.
    if (extraItems > 0)
    {
      y = top - (int) h * 7;
      for (int i = count-extraItems; i < count; i++)
      {
        int label = opts[i].labelId;
        float w = scale * labels.getWidth(label);
        float h_ = MENU_LINE_HEIGHT_COEFF * scale * labels.getHeight(label);
        int xoff = ((width + totalWidth) / 2 - (int) w);
        if (now - timestamp > 3500 && !executingAction && cont >= 1)
        {
          boolean inside = x >= xoff && x <= xoff + w && yy >= y - h_ / 2 && yy <= y + h_ / 2;
          opts[i].handle(now, inside, cb);
        }
        opts[i].render(gl, now, xoff + w / 2, y, width, height, scale, cont);
        y += (int) h;
      }
    }
  }

  /**
   * Linear: alpha = elapsed / 1000, finished once it reaches 1. If no start was set, the first
   * call sets it.
   */
  private boolean doFadeToBlack(GL10 gl, long now) {
    boolean result = false;
    if (-1 == timestampFade) {
      timestampFade = now;
    }
    float alpha = 1 * ((float)(now - timestampFade) / 1000f);
    gl.glColor4f(0, 0, 0, alpha);
    gl.glVertexPointer(3, GL10.GL_FIXED, 0, quad);
    gl.glDrawArrays(GL10.GL_TRIANGLE_FAN, 0, 4);
    if (alpha >= 1) {
      result = true;
    }
    return result;
  }

  /**
   * Quadratic: at 750 ms, alpha = 0.25, so the black overlay is 0.75. It is done once alpha
   * reaches 1, after 1.5 s.
   */
  private boolean doFadeFromBlack(GL10 gl, long now) {
    boolean result = false;
    if (-1 == timestampFade) {
      timestampFade = now;
    }
    float alpha = (float)(now - timestampFade) / 1500;
    alpha *= alpha;
    if (alpha < 1) {
      gl.glColor4f(0, 0, 0, 1 - alpha);
      gl.glVertexPointer(3, GL10.GL_FIXED, 0, quad);
      gl.glDrawArrays(GL10.GL_TRIANGLE_FAN, 0, 4);
    }
    if (alpha >= 1) {
      result = true;
    }
    return result;
  }

  /**
   * A timestamp of -1 makes the zoom and value-change animations look long finished, so resuming
   * does not replay them.
   */
  private void resetOptions(Option[] opts) {

    int count = opts.length;
    for (int i = 0; i < count; i++) {
      opts[i].timestampSelected = -1;
      opts[i].timestampChange = -1;
    }
  }

  private void resetAllOptions() {
    resetOptions(mainMenu);
    resetOptions(gameDifficulty);
    resetOptions(gameOptions);
    resetOptions(controlsOptions);
    resetOptions(gameMode);
    resetOptions(gameStages);
  }

  /**
   * The eye sits at the spline point of the given segment and the target two segments ahead, with
   * the up vector taken from the spline. The particle emitter is placed at the target pushed 4
   * units along z, so it follows the camera.
   */
  private void setupLookAt(GL10 gl, int segment, float cont) {

    final GLVector camVec = tmp2;
    final GLVector camUpVec = tmp1;
    tunnelMesh.getSplineDataAt(segment, cont, camVec, camUpVec);
    final float eyex = camVec.x;
    final float eyey = camVec.y;
    final float eyez = camVec.z;
    final float upx = camUpVec.x;
    final float upy = camUpVec.y;
    final float upz = camUpVec.z;
    tunnelMesh.getSplineDataAt(segment + 2, cont, camVec, null);
    final float centerx = camVec.x;
    final float centery = camVec.y;
    final float centerz = camVec.z;

    emiterCenter.set(centerx, centery, 4 + centerz);
    emiter.setCenter(emiterCenter);
    
    GLU.gluLookAt(gl, eyex, eyey, eyez, centerx, centery, centerz, upx, upy, upz);
  }
  
  private void newObstacle(int type, int segment, int pos, int color) {
    // PoolList.addNew returns a pooled instance; every field is overwritten here before its mesh
    // is built.
    final Obstacle o = obstacles.addNew();
    o.type = type;
    o.segment = segment;
    o.pos = pos;
    o.color = color;
    generateObstacleMesh(o);
  }
  
  private void generateObstacles() {
    // Fills every segment not yet generated, up to 25 ahead. With startingSegment 0, cubes go at
    // 0, 5, 10, 15 and 20. If it later reaches 3, the range is 25..27 and only 25 gets a cube. The
    // ring position and color are random.
    for (int i = lastGeneratorSegment; i < startingSegment + SEGMENTS; i++) {
      if (i % obstacleGeneratorFreq == 0)
      {
        newObstacle(OBSTACLE_CUBE, i, r.nextInt(TUBE_SEGMENTS), OBSTACLES_COLORS[r.nextInt(OBSTACLES_COLORS.length)]);
      }
    }
    lastGeneratorSegment = startingSegment + SEGMENTS;
  }

  /**
   * Obstacles are appended in increasing segment order, so those already passed are all at the
   * front of the list. Popping stops at the first one still ahead.
   */
  private void removeObstacles(int segment) {
    int cubesCount = 0;
    while (!obstacles.isEmpty())
    {
      Obstacle o = obstacles.get(0);
      if (o.segment <= segment)
      {
        obstacles.removeAt(0);
        cubesCount++;
        continue;
      }
      break;
    }
    obstaclesMeshManager.removeCubes(cubesCount);
  }

  private void generateObstacleMesh(final Obstacle o) {
    // add proper geometry based on obstacle type
    if (o.type == OBSTACLE_CUBE)
    {
      // one tunnel ring holds TUBE_SEGMENTS + 1 vertices of 3 coords
      final int ringSize = 3 * (TUBE_SEGMENTS + 1);
      
      // Offsets are relative to the mesh start. Segment 12 with startingSegment 10 and pos 5 gives
      // 2 * 51 + 15 = 117. The second offset, 168, is the same vertex one ring further on.
      final float[] vertices = tunnelMesh.getVerticesArray();
      
      final int posOffset = (o.segment - startingSegment) * ringSize + o.pos * 3;
      obstaclesMeshManager.addCube(vertices, posOffset, posOffset + ringSize, o.color, SEGMENT_LEN);
    }
  }
  
  private void resetSelectByKey(Option[]... menus) {
    for (int i = 0; i < menus.length; i++) {
      for (int j = 0; j < menus[i].length; j++) {
        menus[i][j].selectedByKey = false;
      }
    }
  }

  private void refreshStagesMenu() {
    if (null != gameStages) {
      // Exactly four stages. A locked stage is disabled; an unlocked one also gets its stored
      // progress.
      for (int i = 0; i < 4; i++) {
        gameStages[i].disabled = !Stages.isStageUnlocked(i);
        if (!gameStages[i].disabled) {
          ((Stage) gameStages[i]).progress = Stages.getStageProgress(i);
        }
      }
    }
  }

  private void buildMainMenu() {
    Integer keySeenNewOption = (Integer) Storage.load("__key_new_option_available__");
    if (null != keySeenNewOption) {
      isNewOptionAvailable = false;
    }
    else
    {
      isNewOptionAvailable = false;
    }
    if (!isNewOptionAvailable) {
        if (activity.areAdsEnabled()) {
        // The buy row is added only while ads are enabled. When not signed in, a -1 placeholder
        // takes the achievements slot so the other rows keep their positions. Rebuilding creates
        // new rows, so earlier selection state is lost.
        mainMenu = new Option[] { new Option(labelNewGame), 
                                  new Option(labelUpgrades),
                                  new Option(labelHelp), 
                                  new Option(labelMoreGames), 
                                  new Option(labelCredits), 
                                  activity.GooglePlayIsSignedIn() ? new Option(labelAchievements)
                                                                  : new Option(-1),
                                  buyFullOpt1
        };
      } else {
        mainMenu = new Option[] { new Option(labelNewGame), 
                                  new Option(labelUpgrades),
                                  new Option(labelHelp), 
                                  new Option(labelMoreGames), 
                                  new Option(labelCredits), 
                                  activity.GooglePlayIsSignedIn() ? new Option(labelAchievements)
                                                                  : new Option(-1) };
      }
      get(mainMenu, labelNewGame).pulse = true;
    } else 
    {
      if (activity.areAdsEnabled()) {
        mainMenu = new Option[] { new Option(labelNewGame), 
                                  new Option(labelUpgrades),
                                  new Option(labelHelp), 
                                  new Option(labelMoreGames), 
                                  new Option(labelCreditsNew), 
                                  activity.GooglePlayIsSignedIn() ? new Option(labelAchievements)
                                                                  : new Option(-1),
                                  buyFullOpt1
        };
      } else 
      {
        mainMenu = new Option[] { new Option(labelNewGame), 
                                  new Option(labelUpgrades),
                                  new Option(labelHelp), 
                                  new Option(labelMoreGames), 
                                  new Option(labelCreditsNew), 
                                  activity.GooglePlayIsSignedIn() ? new Option(labelAchievements)
                                                                  : new Option(-1) };
      }
      get(mainMenu, labelNewGame).pulse = true;
      get(mainMenu, labelCreditsNew).pulse = true;
    }
    
    // The leaderboard row exists only when signed in; otherwise it is a placeholder. When present,
    // it pulses.
    challengeActions = new Option[] {
                                    new Option(labelNewChallenge),
                                    new Option(labelFindChallenge),
                                    new Option(labelChallengesHistory),                                    
                                    new Option(labelCredits),
                                    activity.GooglePlayIsSignedIn() ? new Option(labelLeaderboard)
                                                                    : new Option(-1),
                                    new Option(labelHelp)
                                       };
      if (activity.GooglePlayIsSignedIn()) get(challengeActions, labelLeaderboard).pulse = true;

    // The -1 row leaves an empty line between the five difficulties and the leaderboard row.
    gameDifficulty = new Option[] { new Option(labelDiffCasual), 
        new Option(labelDiffEasy),
                          new Option(labelDiffNormal), 
                          new Option(labelDiffHard),
                          new Option(labelDiffPure), 
                          new Option(-1),
                          activity.GooglePlayIsSignedIn() ? new Option(labelLeaderboard)
                                                          : new Option(-1) };
    if (activity.GooglePlayIsSignedIn()) get(gameDifficulty, labelLeaderboard).pulse = true;
    refreshStagesMenu();

  }

  private void buildGameModeMenu() {
    gameMode = new Option[] { new Option(labelStages),
                                      new Option(labelChallenges),
                                      new Option(labelSurvival)};
  }
  
}
