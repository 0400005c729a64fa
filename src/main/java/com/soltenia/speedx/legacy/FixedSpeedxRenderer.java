/*
 * Runs a tunnel-racing game inside an OpenGL ES surface: each frame reads sensor, touch and key
 * input, moves the ship, tests collisions, and draws the tunnel, obstacles, particles, HUD and
 * in-game menus. A State value moves the game through main menu, sponsor logos, start countdown,
 * play, pause and game over, and fades or an exit animation switch between them. onDrawFrame does
 * the logic and drawing on the GL thread, publishes seg and now, and meets a second thread at
 * inBarier. That thread runs processGeometry to advance the tunnel, drop passed items, spawn new
 * ones and animate movables, and onPreSwap waits for it at outBarier before the buffer swap. Spots
 * (pickups, zone marks and the finish line) are packed one per int in the spots array.
 */
package com.soltenia.speedx.legacy;
import android.annotation.SuppressLint;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Paint;
import android.graphics.Typeface;
import android.os.SystemClock;
import android.os.Vibrator;
import android.preference.PreferenceManager;
import android.util.DisplayMetrics;
import android.util.FloatMath;
import android.util.Log;
import android.view.Display;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.Surface;
import android.view.View;

import com.soltenia.glu.GLColor;
import com.soltenia.glu.GLU;
import com.soltenia.glu.GLUtils;
import com.soltenia.glu.GLVector;
import com.soltenia.glu.particle.Range;
import com.soltenia.glu.spritetext.Digits;
import com.soltenia.glu.spritetext.LabelMaker;
import com.soltenia.glu.view.GLSurfaceView;
import com.soltenia.speedx.AdService;
import com.soltenia.speedx.GameActivity;
import com.soltenia.speedx.InGameMenu;
import com.soltenia.speedx.MainMenu;
import com.soltenia.speedx.Matrix;
import com.soltenia.speedx.RendererIf;
import com.soltenia.speedx.TorpedoEffect;
import com.soltenia.speedx.gamedata.ChallengeModeConfig;
import com.soltenia.speedx.gamedata.GameConfig;
import com.soltenia.speedx.gamedata.Stages;
import com.soltenia.speedx.gamedata.StagesModeRaceConfig;
import com.soltenia.speedx.gamedata.SurvivalModeDifficultyConfig;
import com.soltenia.speedx.gamedata.TrackModel;
import com.soltenia.speedx.gamedata.Upgrades;
import com.soltenia.utils.FloatArrayList;
import com.soltenia.utils.GlobalSoundPool;
import com.soltenia.utils.LowpassFilter;
import com.soltenia.utils.PoolList;
import com.norlania.speedx3d.R;

import java.lang.reflect.Field;
import java.nio.Buffer;
import java.nio.IntBuffer;
import java.nio.ShortBuffer;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Random;
import java.util.StringTokenizer;
import java.util.concurrent.BrokenBarrierException;
import java.util.concurrent.CyclicBarrier;
import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.opengles.GL10;
import javax.microedition.khronos.opengles.GL11;

/**
 * Legacy speed-tunnel game renderer.
 */
public final class FixedSpeedxRenderer extends FixedItemsManager implements RendererIf {

	/**
	 * True while the freeze bonus is active: doGameFrame sets it with a 0.75 time scale and clears
	 * it after 7000 ms, and processGeometry skips movable and bouncer animation while it is set.
	 */
	private boolean freezed;
	static final long MAX_DELTA = 200;

    private final Display display;

    private static final String TAG = "SpeedxR";

	private static final boolean USE_GEOMETRY_THREAD = true;
    private static final boolean ENABLE_SCREENSHOTS = false;
    private static final boolean COLLISIONS_DISABLED = false;

	/**
	 * Indexed by tunnelMesh.getCurrentPart(). Subtracting 90 gives the angle a movable must turn
	 * through to flip onto the next lane: 60, 90 or 120 degrees for parts 0, 1 and 2.
	 */
	private static final int[] PART_INNER_ANGLE = {
		5*30, 5*30+30, 5*30+2*30,
	};

    private static final float EYE_ELEVATION = 0.25f;

	private static final float ROLL_FACTOR = 5;
	private static final float TURN_FACTOR = 0.75f;

    /**
     * Chord of a 30 degree arc on a unit circle, about 0.518; used as the side length of cubes,
     * spikes and movables and as the bouncer hit distance unit.
     */
    private static final float SEGMENT_LEN = (float)(2*Math.sin(Math.PI/12));
    /**
     * Chord of a 150 degree arc on a unit circle, about 1.932; passed as the length of beam
     * meshes.
     */
    private static final float BEAM_LEN = (float)(2*Math.sin(5*Math.PI/12));
	/**
	 * About 1.932 minus 0.518, roughly 1.414: the largest offset a bouncer reaches along its
	 * direction; processGeometry swings each bouncer between 0 and this value.
	 */
	private static final float BOUNCERS_OFFSET_MAX = (float)(2*Math.cos(Math.PI/12)-SEGMENT_LEN);

    /**
     * Seven seconds in milliseconds, the same span doGameFrame applies to zones and to the freeze
     * bonus.
     */
    private static final int ZONE_DURATION = 7000;
    private static final int FREEZ_DURATION = 7000;

	/**
	 * Four animation frames for pickup spots; renderSpots picks one from a cosine of the elapsed
	 * time.
	 */
	private static final int[] SPOT_TEXTURE_IDS = {
		R.drawable.spot1, R.drawable.spot2, R.drawable.spot3, R.drawable.spot4,
	};

	private static final float TORPEDO_SIZE = 0.4f;
	static final String CONTROLS_NORMAL = "normal";
	static final String CONTROLS_REVERSED = "reversed";

	/**
	 * Capacity of the packed spots array; each zone mark or finish line takes 16 entries, one per
	 * lane.
	 */
	private static final int SPOTS_FREELIST_SIZE = 150;

	/**
	 * The run starts 3.5 segments into the tunnel; doGameFrame adds the same 3.5 when turning
	 * elapsed time into a segment coordinate, and 3 is the integer part used as the base for seg.
	 */
	private static final float INITIAL_OFFSET = 3.5f;
	private static final int INITIAL_OFFSET_INT = 3;

	static final String INPUT_ZEEMOTE = "zeemote";
	static final String INPUT_ACCELEROMETER = "tilt";
	
	private static final int MOVABLES_FREELIST_SIZE = 50;

	/**
	 * Number of segments over which one tunnel part morphs into the next; updateTunnelState uses
	 * the same count of 30.
	 */
	private static final int PART_MORPH_LENGTH = 30;

	/**
	 * Upper bound on explosion effects spawned by one quake bonus, matching the literal 8 in
	 * doGameFrame.
	 */
	private static final int MAX_EXPLOSIONS_IN_QUAKE = 8;

	private static final int FIRST_ZONE_SPOT_TYPE = 4;

	private static final int MOVABLE_STILL_TIME = 200;

	/**
	 * Capacity of obstaclesTempArray, which must hold all obstacles plus all movables when
	 * updateColors sorts them together.
	 */
	private static final int BG_START_COUNT = 200;

	private static final float SHIP_LENGTH = 0.6f;
	private static final float SHIP_WIDTH = 0.25f;

	private static final int SHILED_CHANGE_ANIM_TIME = 250;

	private static final int EMITERS_COUNT = 6;
	private static final int EMITERS_MIN_DIST = 5;
	private static final int EMITERS_MAX_DIST = 10;

	private static final float MORPH_CONNECTING_MARGIN = 0.02f;

	private static final float SPONSOR_LOGO_ANIM_DURATION = 0.5f;
	private static final float SPONSOR_LOGO_DURATION = 2.f;

	/**
	 * HUD sizes in units scaled by height / 320; renderUpgrades and Listener.onTouch use the same
	 * 48 and 12 as literals, so drawn buttons and touch areas line up.
	 */
	private static final float UPGRADE_BUTTON_SIZE = 48;
	private static final float UPGRADE_BUTTON_SPACING = 12;
	private static final float BONUS_INDICATOR_SIZE = 64;

	private static final int OBSTACLES_FREELIST_SIZE = 150;

    /**
     * MAIN_MENU leads to SPONSORS_DISPLAY or STARTING_NEW_GAME when the main menu finishes;
     * STARTING_NEW_GAME becomes IN_PROGRESS when the start lights go out; IN_PROGRESS becomes
     * PAUSE or GAME_OVER; a fade to black then applies nextState.
     */
    private enum State {
        IN_PROGRESS,
        SPONSORS_DISPLAY,
        STARTING_NEW_GAME,
        GAME_OVER,
        MAIN_MENU,
        PAUSE,
    }

    private final GameActivity activity;
    private final GLSurfaceView surface;
    /**
     * One label atlas shared by the main menu, the in-game menus and the HUD; its labels are added
     * in onSurfaceCreated between beginAdding and endAdding.
     */
    private LabelMaker labels = new LabelMaker(true, 1024, 1024, true);
    private State state = State.MAIN_MENU;
    /**
     * Target state applied by doGameFrame once doFadeToBlack reports the screen fully black.
     */
    private State nextState;
    MainMenu mainMenu;
    private InGameMenu menuGameOver;
    private InGameMenu menuPause;
    private InGameMenu menuFinishedRun;
    private InGameMenu menuFinishedStage;
    /**
     * Menu drawn and given touch input in GAME_OVER and PAUSE; null outside them, which makes
     * handleUp, handleDown and handleClick do nothing.
     */
    private InGameMenu currentMenu;
    
    private int labelRun;
    private int labelStage;
    private int labelSlash;
    private int labelDemoWatermark;
    private int labelCalibratingSensor;
    private int labelSponsors;
    private int labelZeemoteConnected;
    private int labelPlasma;
    private int labelNebula;
    private int labelBlackout;
    private int labelGravity;
    private int labelHueShift;
    private int labelChallenge;
    private int labelZoneChangeWarning;
  

	/**
	 * Smooths raw sensor readings in onSensorChanged; its coefficients come from setupFilter or
	 * from the controller-mode preset set at countdown start.
	 */
	private LowpassFilter filter = new LowpassFilter();   
	/**
	 * Filtered and curved tilt, written by onSensorChanged and read each frame as the lateral
	 * speed of the ship.
	 */
	private float inclination = 0;
	/**
	 * Raw tilt axis before the zero offset is subtracted; sampled once per countdown frame for
	 * calibration.
	 */
	private float value = 0;
	/**
	 * Calibration offset subtracted from every reading; computed at the end of the countdown, or 0
	 * when calibration is off.
	 */
	private float zeroPoint = 0;	
	private FloatArrayList zeroPointStats = new FloatArrayList(1000);
	/**
	 * Time of the frame most recently handed to the geometry thread; processGeometry,
	 * renderUpgrades and the glow overlays read it.
	 */
	private long now;

	private boolean vibrationEnabled;
	private boolean calibrationEnabled = true;

	/**
	 * Zone that becomes active when zoneCountDown reaches 0; reset to 0 at that moment.
	 */
	private int targetZone;
	private boolean torpedoActivated;
	/**
	 * Milliseconds the ship needs to pass one segment, so a smaller value means a faster game.
	 */
	private float timePerSegment;
	/**
	 * Lateral position at launch, in the same -1 to 1 range as position; the torpedo keeps this
	 * lane while it travels.
	 */
	private float torpedoPos;

	/**
	 * Queued on the GL thread. Setting exiting starts exitAnimation on the next frame, and
	 * resetting timestampFade to -1 makes that animation take its start time from that frame.
	 */
	private Runnable goToMenuAct = new Runnable() {
		public void run() {
			exiting = true;
			timestampFade = -1;
			nextState = State.MAIN_MENU;
            surface.setOnKeyListener(null);
			mainMenu.restart(true);
		}
	};
    /**
     * Resetting timestampPause to -1 lets the PAUSE branch of doGameFrame record when the pause
     * began and set up the pause menu.
     */
    private Runnable pauseAct = new Runnable() {
        public void run() {
            activity.slideInAd();
            state = State.PAUSE;
            timestampPause = -1;
            currentMenu = menuPause;
            surface.setOnTouchListener(menuPause);
        }
    };
    /**
     * Leaves timestampPause set, so the next IN_PROGRESS frame shifts every running timestamp by
     * the paused time before it is cleared.
     */
    private Runnable unpauseAct = new Runnable() {
        public void run() {
            initInputAct.run();
            state = State.IN_PROGRESS;
            activity.hideAd();
        }
    };
    /**
     * Held bonus: 0 none, 1 quake, 2 freeze, 3 ends the active zone; BONUSES_COLORS is indexed by
     * it.
     */
    private int bonus;
    private int score = 0;

	/**
	 * Lateral coordinate in -1 to 1 that wraps around the tube; the lane coordinate is (1 -
	 * position) * 8, so the start value 0.0625 gives 7.5, the middle of lane 7.
	 */
	private float position = 0.0625f;
	/**
	 * Absolute segment where the current tunnel part ends and the morph to the next part begins.
	 */
	private int changeSegment = 0;
	/**
	 * Reused output object that trackModel fills with the next part's type and length.
	 */
	private TrackModel.Part part = new TrackModel.Part();
	/**
	 * The frame's segment relative to startingSegment, published for processGeometry before the
	 * barrier.
	 */
	private int seg;

	private int sensitivity;
    private boolean doGC = true;

	/**
	 * Absolute index of the first segment held by tunnelMesh; processGeometry advances it as
	 * segments are generated.
	 */
	private int startingSegment = 0;
	/**
	 * removeObstacles only pops from the front while an item's segment is at or below the
	 * threshold, so these lists are expected in ascending segment order.
	 */
	private PoolList<Obstacle> obstacles = new PoolList<>(
			Obstacle.class, OBSTACLES_FREELIST_SIZE);
	private PoolList<Movable> movables = new PoolList<Movable>(
			Movable.class, MOVABLES_FREELIST_SIZE);
	private PoolList<Bouncer> bouncers = new PoolList<Bouncer>(
			Bouncer.class, 50);
	private PoolList<TileEmiter> emiters;
	
	private FixedObstaclesMeshManager obstaclesMeshManger = new FixedObstaclesMeshManager();
	/**
	 * Scratch array for sorting obstacles and movables together in updateColors.
	 */
	private ObstacleBase[] obstaclesTempArray = new ObstacleBase[BG_START_COUNT];
	/**
	 * Scratch for one box mesh: 24 vertices of 3 fixed-point coordinates, reused for building
	 * movable and bouncer meshes and for copying them into explosions.
	 */
	private int[] movableVertexArray = new int[6*6*2];
    private boolean exiting;

	/**
	 * Absolute segment of the last plasma emitter placed; each new one goes 5 to 9 segments
	 * further on.
	 */
	private int lastEmitSeg;
	/**
	 * Last absolute segment the torpedo has swept for hits; -1 means the sweep starts at the
	 * torpedo's current segment.
	 */
	private int lastTorpedoSeg;
  private FixedParticleSystem particles = new FixedParticleSystem(1000);
	
	private int spotsCount = 0;
	// each entry packs segment, position, length, type and a used flag into one int
	private int[] spots = new int[SPOTS_FREELIST_SIZE];
	
    private int shields;
	private int shieldsMax;
	/**
	 * Milliseconds one shield unit lasts before renderHud drains it.
	 */
	private int shieldsTimeout;
    /**
     * Fraction of the current shield unit still left, 1 just after a change and falling to 0 over
     * shieldsTimeout.
     */
    private float shieldLevel;
    /**
     * Torpedo recharge progress, 0 to 1, shown by the recharge clock.
     */
    private float torpedoRechargeLevel;

    /**
     * Consecutive crashes with the same stage config object; the fifth shows the upgrades prompt
     * when upgrades can be bought.
     */
    private int crashesInRow;
    private boolean hasTorpedo;
    /**
     * Set when a run is finished rather than crashed, so renderGeometry does not tip the camera
     * down.
     */
    private boolean noGameOverAnim;
    private boolean hasRecharger;
    private boolean rechargerActivated;
    private boolean fullScreenAd = false;
    /**
     * 1.25 raised to the torpedo upgrade level; multiplies the recharge rate.
     */
    private float rechargeBoost;
    private boolean hasPhaseShift;
    /**
     * Phase shift length in milliseconds, 5000 per upgrade level.
     */
    private int phaseShiftDuration;
	private GameConfig lastCrashCfg;
	/**
	 * Random phases for the two sine waves that make the gravity zone's drift.
	 */
	private float zoneCoeff1;
	private float zoneCoeff2;
	/**
	 * True when the crash came from crossing the tunnel seam, which makes the GAME_OVER camera
	 * keep the exact crash position.
	 */
	private boolean bandCrash;
	private boolean isMorphing;
	/**
	 * Progress of the current tunnel morph, 0 to 1, set by updateTunnelState.
	 */
	private float morphFactor;
	private boolean torpedoInWater;
	/**
	 * Camera roll in radians, derived from the tilt and used by setupLookAt on part 1.
	 */
	private float effectiveRoll;
	/**
	 * Degrees per second a movable turns while flipping, 290 minus the time per segment.
	 */
	private float movableAngularVelocity;
	private boolean torpedoMovableHit;
	private boolean phaseShiftActivated;
	private int phaseShiftTex;

	private int[] logoTexList;

    private Digits digits;
    private Digits stageDisplayDigits;

	private int dispTex;
	private int ringTex;
	private int particleTex;
  /**
   * Crop rectangle rewritten before each shield draw so the last slot shows only the remaining
   * level.
   */
  private int[] shieldIndCrop = new int[] {0, 64, 64, -64};
	private int trackTex;
	private int pauseTex;
  private long timestampLogo = -1;
    private int currentLogo;
    private boolean reversedControls;
  private GLVector currentEye = new GLVector();

    private FixedTunnelMesh tunnelMesh;
    private TrackModel trackModel;

  /**
   * rng is reseeded for each game and drives the tunnel and emitter placement; secondaryRng drives
   * camera shake, hue shift colours and zone phases.
   */
  private final Random rng, secondaryRng = new Random();

	/**
	 * 200 background stars in fixed point; the first 100 are drawn 2 pixels wide and the rest 4.
	 */
	private IntBuffer bgStarsVertices;

	private ShortBuffer spotIndices;
	private ShortBuffer movableIndices;
  /**
   * Room for 150 spot segments of 6 indices each, refilled for every spot draw call.
   */
  private short[] spotIndicesArray = new short[900];
	private IntBuffer movableTexCoors;
	private IntBuffer flashQuad;
	/**
	 * Triangle strip of 21 inner/outer vertex pairs forming a ring; renderRechargeClock draws only
	 * a prefix of it.
	 */
	private IntBuffer rechargeClock;

  /**
   * Per-lane hue shift colours: each of 16 strips swings between its From and To colour at its own
   * rate in hueShiftCycle.
   */
  private GLColor[] hueShiftFrom = new GLColor[16], hueShiftTo = new GLColor[16], hueShift = new GLColor[16];
  private float[] hueShiftCycle = new float[16];
  private GLColor tmpColor = new GLColor();
	private boolean plasmaCollision;

  /**
   * Scratch objects shared by setupLookAt, the torpedo code and updateColors; they are all used on
   * the GL thread one after another, so no value survives between those calls.
   */
  private Matrix m = new Matrix();
  private GLVector tmp1 = new GLVector(), tmp2 = new GLVector(), tmp3 = new GLVector();

  private GLVector n1 = new GLVector(), n2 = new GLVector();

  /**
   * Timestamps use the game clock from getTime; -1 means not set, and several code paths set their
   * value on the first frame that sees -1.
   */
  private long timestampStart = -1;
  private long timestampPause = -1;
  private long timestampLast = -1;
  private long timestampLastUpdate = -1;
  private long timestampShieldsChange = -1;
  private long timestampShieldsChangeLevel = -1;
  private long timestampFlash = -1;

  private long timestampFade = -1;
  private long timestampGameOver = -1;
  private long timestampTorpedo = -1;
  private long timestampTorpedoRecharged = -1;
  private long timestampAd = -1, timestampAdClose = -1;

	private int torpedosLeft;
	private int torpedoHits;
	private int runLength;
	private int zone;
  private int zonesCount = 0;
  private long timestampZone = -1;
  private long timestampStomp = -1;
  /**
   * Seconds left before targetZone starts, counting 3, 2, 1; -1 when no zone is pending.
   */
  private int zoneCountDown = -1;
  private boolean zoneDisplayLTR = true, phaseShift = false, phaseShift_2 = false;
  private long timestampPhaseShift = -1;
  private boolean showSponsors = false;

  /**
   * Indexed by zoneCountDown - 1 to pick the 1, 2 or 3 second text.
   */
  private int[] labelsZoneTimer = new int[3];
  /**
   * Indexed by targetZone in renderHud, so each entry's index must equal that zone constant's
   * value.
   */
  private int[] labelsZonePrefixes = new int[6];
    
  /**
   * Opacity of the red band overlay drawn on the flat tunnel part, set by updateBandBlend.
   */
  private float flatBandsAlpha = 0;
    
    private static final int FLASH_TIME_MED_FLASH = 500;
	private static final int FLASH_TIME_SHORT_FLASH = 300;
	private static final int FLASH_TIME_LONG_FLASH = 1000;
	private static final int FLASH_TIME_QUAKE_FLASH = 800;
	private static final int FLASH_TIME_ZONE_FLASH = 200;

	/**
	 * flash and doFlash are called with the bare numbers these constants name, for example
	 * flash(now, 1) for a crash.
	 */
	private static final int FLASH_NONE = -1;
	private static final int FLASH_SHIELD = 0;
	private static final int FLASH_CRASH = 1;
	private static final int FLASH_EXPLOSION = 2;
	private static final int FLASH_FIRST_GAME = 3;
	private static final int FLASH_ZONE = 4;
	private static final int FLASH_QUAKE = 5;
	private static final int FLASH_FREEZE = 6;
	private static final int FLASH_FREEZE_END = 7;
	private static final int FLASH_PLASMA = 8;
	private static final int FLASH_PHASE_SHIFT = 9;	
	private static final int FLASH_TORPEDO = 10;	
	private static final int FLASH_FINISH = 11;

	/**
	 * Shield count before the latest change, used by renderHud to animate the gained or lost slot.
	 */
	private int shieldsPrev;

	/**
	 * Set once the one-second phase shift warning flash has fired; phaseShift_2 does the same for
	 * the two-second warning.
	 */
	private boolean phaseShift_1;


  private int flashType = -1;
	private int flashAnimTime;
  /**
   * One entry per start light so each plays its sound only once.
   */
  private boolean[] lightSoundPlayed = new boolean[3];

	/**
	 * Length of the run of collisions in neighbouring segments, counted by testCrashAchievements.
	 */
	private int collisionsChain;
	private int prevCollisionSegment;

	/**
	 * Set by any shielded collision; cleared when a zone starts so the zone-end checks can tell a
	 * clean pass.
	 */
	private boolean collision;
	private float prevShieldLevel;
	private boolean fadeToBlack;
	/**
	 * Keeps processGeometry from adding the finish line ring more than once per run.
	 */
	private boolean finishMarkAdded;
	/**
	 * True while a launched torpedo is recharging toward the next one.
	 */
	private boolean torpedoRecharing;

    private int torpedoTex;
    private int rasterTex;
    private int trackDarkTex;
	private int spikeDarkTex;
  private int[] spotTex = new int[SPOT_TEXTURE_IDS.length];

	// image textures
    private int batteryTex;
    private int rechargerTex;
    private int shieldTex;
    private int startLightTex;
    private int barTex;
    private int bandTex;
    private int blockTex;
    private int blockDarkTex;
    private int spikeTex;
    private int finishStripTex;
    private int hlTex;
    private int buttonTex;

    /**
     * Surface size in pixels from onSurfaceChanged.
     */
    private int width;
    private int height;
    private boolean stereoscopyEnabled;
    private int stereoscopyMode;
    /**
     * True after doGameFrame has released the geometry thread, telling onPreSwap to wait for it.
     */
    private boolean processGeometry;

    /**
     * Masks and shifts for the fields in spots entries; the code that reads and writes spots uses
     * the same values as literals.
     */
    private static final int SPOT_TYPE_MASK = 0x0000001F;
    private static final int SPOT_TYPE_SHIFT = 26;
    private static final int SPOT_LEN_MASK = 0x0000000F;
    private static final int SPOT_LEN_SHIFT = 22;
    private static final int SPOT_POSITION_MASK = 0x0000000F;
    private static final int SPOT_POSITION_SHIFT = 18;
    private static final int SPOT_SEGMENT_MASK = 0x0003FFFF;
	private static final int SPOT_TYPE_SHIELD = 0;
	private static final int SPOT_TYPE_QUAKE = 1;
    private static final int SPOT_TYPE_FREEZ = 2;
	private static final int SPOT_TYPE_ZONE_END = 3;
	private static final int SPOT_TYPE_BLACKOUT = 4;
	private static final int SPOT_TYPE_HUE_SHIFT = 5;
	private static final int SPOT_TYPE_NEBULA = 6;
	private static final int SPOT_TYPE_PLASMA = 7;
	private static final int SPOT_TYPE_GRAVITY = 8;
	private static final int SPOT_TYPE_FINISH_MARK = 9;
    private static final int SPOT_USED_FLAG = 0x80000000;

	/**
	 * Each pickup type has two colours; renderSpots interpolates between them with a time-based
	 * pulse.
	 */
	private static final GLColor SHIELD_SPOT_COLOR1 = new GLColor(1.f, 0.7f, 0.2f, 0.6f);
	private static final GLColor SHIELD_SPOT_COLOR2 = new GLColor(1.f, 0.7f, 0.2f, 1.0f);
	private static final GLColor QUAKE_SPOT_COLOR1 = new GLColor(1.f, 0.f, 0.2f, 0.6f);
	private static final GLColor QUAKE_SPOT_COLOR2 = new GLColor(1.f, 0.f, 0.2f, 1.0f);
	private static final GLColor FREEZ_SPOT_COLOR1 = new GLColor(0.3f, 0.3f, 1.f, 0.6f);
	private static final GLColor FREEZ_SPOT_COLOR2 = new GLColor(0.3f, 0.2f, 1.f, 1.0f);
	private static final GLColor ZONE_END_SPOT_COLOR1 = new GLColor(0.2f, 1.f, 0.0f, 0.6f);
	private static final GLColor ZONE_END_SPOT_COLOR2 = new GLColor(0.3f, 0.8f, 0.0f, 1.0f);
	private static final GLColor BLACKOUT_SPOT_COLOR1 = new GLColor(1.f, 0.5f, 0.5f, 0.9f);
	private static final GLColor BLACKOUT_SPOT_COLOR2 = new GLColor(0.8f, 0.f, 0.0f, 0.6f);
	private static final GLColor GRAVITY_SPOT_COLOR1 = new GLColor(1.f, 0.7f, 1.0f, 0.9f);
	private static final GLColor GRAVITY_SPOT_COLOR2 = new GLColor(0.5f, 0.0f, 0.5f, 0.6f);
	private static final GLColor NEBULA_SPOT_COLOR1 = new GLColor(0.1f, 0.2f, 1.0f, 0.9f);
	private static final GLColor NEBULA_SPOT_COLOR2 = new GLColor(0.3f, 0.4f, 1.0f, 0.6f);
	private static final GLColor HUE_SHIFT_SPOT_COLOR1 = new GLColor(0.2f, 1.f, 0.3f, 0.9f);
	private static final GLColor HUE_SHIFT_SPOT_COLOR2 = new GLColor(0.1f, 0.6f, 0.3f, 0.6f);
	private static final GLColor PLASMA_SPOT_COLOR1 = new GLColor(0.8f, 0.8f, 1.f, 0.9f);
	private static final GLColor PLASMA_SPOT_COLOR2 = new GLColor(0.5f, 0.5f, 1.f, 0.6f);

	/**
	 * Red blended into obstacle trails, movables and bouncers as the ship gets near their lane.
	 */
	private static final GLColor OBSTACLE_TRACE_HL_COLOR = new GLColor(1.f, 0.2f, 0.2f);

    private Thread geometryProcessor = new Thread() {
        // stating the contract in advance:
        // there are two threads - main rendering thread, let say t1 and this - t2
        // t1 and t2 have contract according to which t1 waits until t2 finish processing current data
        // after all geometry is processed cyclic barrier (with two parties) is used to synchronize between t1 and t2
        @Override
        public void run() {
            // Interrupting the thread through shutdown makes await throw, which leaves the loop
            // and ends the thread.
            try {
                for (;;) {
                    // Released by doGameFrame after it has stored seg and now; outBarier is then
                    // met by onPreSwap, so the GL thread cannot swap before processGeometry is
                    // done.
                    inBarier.await();
                    processGeometry();
                    outBarier.await();
                }
            } catch (InterruptedException | BrokenBarrierException e) {
            }
        };
    };

    /**
     * Fog fades distant geometry to transparent black.
     */
    private static final float[] FOG_COLOR = {0, 0, 0, 0};

	private static final int BANDS_RENDERING_ADVANCE = 20;
	private static final int BANDS_RENDERING_BLEND = 5;

	private static final boolean WATERMARK = false;
	private static final boolean DUMP_LABELS = false;
	/**
	 * Two parties each: the GL thread and the geometry thread.
	 */
	private CyclicBarrier inBarier = new CyclicBarrier(2);
	private CyclicBarrier outBarier = new CyclicBarrier(2);

	/**
	 * The look-at target is pushed this many view vectors ahead; paralaxCoeff is the sideways eye
	 * offset for each stereo eye.
	 */
	float vanishingPointCoeff = 20;
	float paralaxCoeff = -0.06f;

	/**
	 * Crop rectangles passed to GLUtils.drawTexOES: left, bottom, width and height in texels, with
	 * a negative height as in TEX64_CROP for a whole 64 by 64 texture.
	 */
	private static final int[] TEX256_CROP = {0, 256, 256, -256};
	private static final int[] TEX64_CROP = {0, 64, 64, -64};
	private static final int[] TEX32_CROP = {0, 32, 32, -32};
	private static final int[] RDISP_CROP_LEFT = {0, 64, 16, -64};
	private static final int[] RDISP_CROP_CENTER = {16, 64, 48, -64};
	private static final int[] LDISP_CROP_RIGHT = {16, 64, -16, -64};
	private static final int[] LDISP_CROP_CENTER = {64, 64, -48, -64};
	private static final int[] HL_CROP_LEFT = {0, 64, 30, -64};
	private static final int[] HL_CROP_CENTER = {30, 64, 4, -64};
	private static final int[] HL_CROP_RIGHT = {34, 64, 30, -64};
	private static final int[] SPONSOR_LOGO_CROP = {0, 128, 256, -128};

	/**
	 * Colours of the three start lights, left to right.
	 */
	private static final GLColor[] START_LIGHTS_COLORS = {
		new GLColor(1f, 0.2f, 0.2f),
		new GLColor(1f, 0.5f, 0.2f),
		new GLColor(0.2f, 1f, 0.2f),
	};


	/**
	 * Indexed by bonus; entry 0 is never drawn because the button only shows when a bonus is held.
	 */
	private static final GLColor[] BONUSES_COLORS = {
		null,
		new GLColor(1f, 0.2f, 0.2f),
		new GLColor(0.2f, 0.2f, 1f),
		new GLColor(0.2f, 1f, 0.2f),
		new GLColor(1f, 0.2f, 1f),
	};

	/**
	 * Decode options: NODPI variants keep bitmaps at their stored pixel size, NODPI_565 also asks
	 * for 16-bit RGB_565, and FORCEMDPI scales them as medium-density resources.
	 */
	static final BitmapFactory.Options NODPI_OPTS = new BitmapFactory.Options();
	static final BitmapFactory.Options NODPI_565_OPTS = new BitmapFactory.Options();
	static final BitmapFactory.Options FORCEMDPI_OPTS = new BitmapFactory.Options();

	static {
		// density options are set through reflection
		Field i, d;
		// The fields are set through reflection; if that fails the exception is printed and the
		// options keep their defaults.
		try {
			i = BitmapFactory.Options.class.getField("inScaled");
			d = BitmapFactory.Options.class.getField("inDensity");
			i.set(NODPI_OPTS, false);
			i.set(NODPI_565_OPTS, false);
			i.set(FORCEMDPI_OPTS, true);
			d.set(FORCEMDPI_OPTS, DisplayMetrics.DENSITY_MEDIUM);
		} catch (SecurityException e) {
			e.printStackTrace();
		} catch (NoSuchFieldException e) {
			e.printStackTrace();
		} catch (IllegalArgumentException e) {
			e.printStackTrace();
		} catch (IllegalAccessException e) {
			e.printStackTrace();
		}
		NODPI_565_OPTS.inPreferredConfig = Bitmap.Config.RGB_565;

	}


    /**
     * Packed colours picked at random for plasma particles.
     */
    private static final int[] PLASMA_COLORS;
    static {
    	List<GLColor> colors = new ArrayList<GLColor>();
    	colors.add(new GLColor(0.3f, 0.3f, 0.9f));
    	colors.add(new GLColor(0.1f, 0.1f, 1.f));
    	colors.add(new GLColor(0.5f, 0.5f, 0.9f));
    	colors.add(new GLColor(0.1f, 0.1f, 0.7f));
    	colors.add(new GLColor(0.2f, 0.2f, 0.8f));
    	colors.add(new GLColor(0.1f, 0.2f, 1.f));
    	PLASMA_COLORS = new int[colors.size()];
    	for (int i = 0; i < colors.size(); i++) {
    		PLASMA_COLORS[i] = colors.get(i).getColor();
    	}
    }
    private static final int OBSTACLE_TRACE_LEN = 25;
	private static final int OBSTACLE_TRACE_HL_LEN = 10;
	private static final int OBSTACLE_TRACE_HL_OFFSET = 5;
	private static final int OBSTACLE_TRACE_BLEND = 10;
  private int crashCount = 0;


    /**
     * Next run of the stage from Stages.processRaceFinish; null when the finished run was the last
     * of its stage.
     */
    private GameConfig nextRunConfig;
	private boolean bonusActivated;
	private TorpedoEffect torpedo;
	private float torpedoX;
	private float torpedoY;
	private float torpedoZ;
    private GameConfig config;
  private HashSet<String> extensions = new HashSet<String>();

  /**
   * Shared touch and key listener for gameplay and full-screen ads.
   */
  private Listener l = new Listener();
    private float bouncersSpeedCoeff;
  /**
   * Must run on the UI thread, which initInput arranges; requesting focus lets key events reach
   * the listener.
   */
  private Runnable initInputAct = new Runnable() {
    public void run() {
      surface.requestFocus();
      surface.setOnTouchListener(l);
      surface.setOnKeyListener(l);
    }
  };
  /**
   * Start of the freeze bonus, used to end it after 7000 ms and to shift movable timestamps.
   */
  private long timestampFreezed = -1;
  private int freezCount = 0;

  private int quakeCount = 0;

  private int foldsCount = 0;

	/**
	 * lastTime is the last wall-clock reading; time is the game clock, which moves by lastDelta *
	 * timeScale each frame so the freeze bonus slows everything to 0.75.
	 */
	long lastTime = -1;

  private long timestampBonusChanged = -1;
	private int recharerStrength;

    long time = 0;
    long lastDelta = 0;
    float timeScale = 1.0f;


  @SuppressLint("FloatMath")
	public FixedSpeedxRenderer(final GLSurfaceView surface, final GameActivity activity)
  {    
    // Builds the static GL buffers, the in-game menus, the main menu and the star field, and
    // starts the geometry thread so it is waiting at inBarier before the first game frame.
    this.activity = activity;
    this.surface = surface;
    display = activity.getWindowManager().getDefaultDisplay();
    obstaclesMeshManger.initialize();
    
    spotIndices = GLUtils.allocateShortBufferCount(900);
    movableIndices = GLUtils.allocateShortBufferCount(36);
    movableTexCoors = GLUtils.allocateIntBufferCount(48);
        
    // two triangles per face, six faces
    int n = 0; 
    // Each of the six faces uses 4 vertices and two triangles, (0,1,2) and (1,2,3) relative to the
    // face's first vertex.
    short[] movableIndicesTmp = new short[36];
    for (int i = 0; i < 6; ++i)
    {
      int b = i * 4;
      movableIndicesTmp[n++] = (short) (b + 0);
      movableIndicesTmp[n++] = (short) (b + 1);
      movableIndicesTmp[n++] = (short) (b + 2);
      movableIndicesTmp[n++] = (short) (b + 1);
      movableIndicesTmp[n++] = (short) (b + 2);
      movableIndicesTmp[n++] = (short) (b + 3);
    }
    movableIndices.position(0);
    movableIndices.put(movableIndicesTmp, 0, 36);
    movableIndices.position(0);

    n = 0;
    // Every face maps its 4 vertices to the texture corners (0,0), (1,0), (0,1), (1,1), matching
    // the index order above.
    int[] texCoords = new int[48];
    for (int i = 0; i < 6; ++i)
    {
      texCoords[n++] = GLUtils.FIXED_ZERO; texCoords[n++] = GLUtils.FIXED_ZERO;
      texCoords[n++] = GLUtils.FIXED_ONE;  texCoords[n++] = GLUtils.FIXED_ZERO;
      texCoords[n++] = GLUtils.FIXED_ZERO; texCoords[n++] = GLUtils.FIXED_ONE;
      texCoords[n++] = GLUtils.FIXED_ONE;  texCoords[n++] = GLUtils.FIXED_ONE;
    }    
    movableTexCoors.position(0);
    movableTexCoors.put(texCoords, 0, 48);
    movableTexCoors.position(0);
    
    // Full-screen quad in -1 to 1 coordinates, drawn as a triangle fan under the identity or -1 to
    // 1 ortho matrices for flashes, fades and glows.
    flashQuad = GLUtils.allocateIntBufferCount(12);
    new GLVector(-1, -1, 0).put(flashQuad);
    new GLVector(-1,  1, 0).put(flashQuad);
    new GLVector( 1,  1, 0).put(flashQuad);
    new GLVector( 1, -1, 0).put(flashQuad);
    flashQuad.position(0);
    
    // ring strip: inner and outer vertex for each of 21 steps
    rechargeClock = GLUtils.allocateIntBufferCount(126);
    GLVector v = new GLVector();
    // Step 20 lands on the same angle as step 0, so a full strip closes the ring; inner radius 8.4
    // and outer 12 are later multiplied by the HUD scale.
    for (int i = 0; i <= 20; ++i)
    {
      v.set(8.4f * (float) Math.sin(2 * Math.PI * i / 20.0),
            8.4f * (float) Math.cos(2 * Math.PI * i / 20.0), 0);
      v.put(rechargeClock);
      v.set(12.0f * (float) Math.sin(2 * Math.PI * i / 20.0),
            12.0f * (float) Math.cos(2 * Math.PI * i / 20.0), 0);
      v.put(rechargeClock);
    }
    rechargeClock.position(0);
    
    final Resources r = activity.getResources();
    menuGameOver = new InGameMenu(surface, 
        r.getString(R.string.game_over), 
        new String[] { r.getString(R.string.new_game), r.getString(R.string.return_to_menu) }, 
        new InGameMenu.ActionCallback() {
    
      public void doAction(int ndx) {
        surface.setOnTouchListener(null);
        // Option 0 fades to black and then prepareNewGame runs with nextState STARTING_NEW_GAME;
        // the other option leaves through the exit animation.
        if (0 == ndx) 
        {
          fadeToBlack = true;
          nextState = State.STARTING_NEW_GAME;
          activity.fadeOutAd();
        }
        else 
        {
          goToMenuAct.run();
        }
      }
      
    }, activity.areAdsEnabled());
    
    menuPause = new InGameMenu(surface, 
        r.getString(R.string.pause), 
        new String[] { r.getString(R.string.resume_game), r.getString(R.string.restart_game), r.getString(R.string.return_to_menu) }, 
            new InGameMenu.ActionCallback() {
      
      public void doAction(int ndx) {
        initInput();
        if (0 == ndx)
        {
          // Resume clears currentMenu and returns straight to play; the IN_PROGRESS branch then
          // shifts timestamps by the paused time.
          state = State.IN_PROGRESS;
          currentMenu = null;
          activity.hideAd();
        }
        else if (1 == ndx)
        {
          fadeToBlack = true;
          nextState = State.STARTING_NEW_GAME;
          activity.fadeOutAd();
        }
        else if (2 == ndx) goToMenuAct.run();
      }
      
    }, activity.areAdsEnabled());
    
    menuFinishedRun = new InGameMenu(surface, 
        r.getString(R.string.run_finished), 
        new String[] { r.getString(R.string.next_run), r.getString(R.string.menu_upgrades), r.getString(R.string.return_to_menu) }, 
        new InGameMenu.ActionCallback() {
    
      public void doAction(int ndx) {
        surface.setOnTouchListener(null);
        if (0 == ndx) 
        {
          // The next run's config is stored before the fade so prepareNewGame builds that run when
          // the fade completes.
          config = nextRunConfig;
          fadeToBlack = true;
          nextState = State.STARTING_NEW_GAME;
          activity.fadeOutAd();
        }
        else if (1 == ndx) activity.showBuyUpgrades();
        else if (2 == ndx) goToMenuAct.run();
      }
      
    }, activity.areAdsEnabled());
    
    menuFinishedStage = new InGameMenu(surface, 
        r.getString(R.string.stage_finished), 
        new String[] { r.getString(R.string.menu_upgrades), r.getString(R.string.return_to_menu) }, 
        new InGameMenu.ActionCallback() {
    
      public void doAction(int ndx) {
        surface.setOnTouchListener(null);
        if (0 == ndx) activity.showBuyUpgrades();
        else if (1 == ndx) goToMenuAct.run();
      }
      
    }, activity.areAdsEnabled());
    
    // The main menu shares the label atlas and gets touch input until a game starts.
    mainMenu = new MainMenu(surface, activity, this, labels);
    surface.setOnTouchListener(mainMenu);

    // random points inside the unit sphere, pushed out to radius 4 or 5
    bgStarsVertices = GLUtils.allocateIntBuffer(200 * 12);
    Random rand = new Random();
    for (int i = 0; i < 200; ++i)
    {
      float x = -1 + 2 * rand.nextFloat(), 
            y = -1 + 2 * rand.nextFloat(), 
            z = -1 + 2 * rand.nextFloat();
      v.set(x, y, z);
      // Points outside the unit sphere are rejected and retried by stepping i back, so every
      // direction is equally likely; each kept point is then pushed to radius 4 or 5.
      if (v.length() > 1) { --i; continue; }
      GLVector.mul(rand.nextBoolean() ? 4 : 5, GLVector.normalize(v), v);
      v.put(bgStarsVertices);
    }
    bgStarsVertices.position(0);
    
    // Must start before the first doGameFrame reaches inBarier, or that await would block.
    geometryProcessor.start();

    for (int i = 0; i < 16; ++i) hueShift[i] = new GLColor();
    rng = new Random();
    // The tunnel mesh draws from rng, which prepareNewGame reseeds for each game.
    tunnelMesh = new FixedTunnelMesh(rng, false);
    torpedo = new TorpedoEffect();
  }

  public int getScore() { return score; }

  /**
   * Derives speeds from the run's time per segment. For 100 ms: movables turn 190 degrees per
   * second, bouncersSpeedCoeff is 1000, and 6 plasma emitter slots are created; 133 ms or more
   * gives 7 slots, 80 to 99 gives 4, lower gives 3. prepareNewGame later replaces timePerSegment
   * with the upgrade-adjusted value.
   */
  public void setGameConfig(GameConfig run)
  {
    config = run;
    timePerSegment = run.timePerSegment;
    movableAngularVelocity = 290.0f - run.timePerSegment;
    bouncersSpeedCoeff = 1000.0f - 4 * (run.timePerSegment - 100.0f);
    if (timePerSegment >= 133) setupEmiters(7);
    else if (timePerSegment >= 100) setupEmiters(6);
    else if (timePerSegment >= 80) setupEmiters(4);
    else setupEmiters(3);
  }

  public HashSet<String> getExtensions() {
    return extensions;
  }

  public MainMenu getMainMenu() { return mainMenu; }

  public void setShowSponsors(boolean show) {
    showSponsors = show;
  }

  public GameConfig getGameConfig() { return config; }

  /**
   * Interrupting the geometry thread breaks its barrier wait and ends its loop.
   */
  public void shutdown()
  {
    geometryProcessor.interrupt();
  }

  /**
   * The fade starts toffset ms after the last frame's time; doFadeToBlack clamps the negative
   * elapsed time to alpha 0 until then.
   */
  public void fadeToMenu(int toffset)
  {
    surface.setOnTouchListener(null);
    fadeToBlack = true;
    timestampFade = now + toffset;
    nextState = State.MAIN_MENU;
    mainMenu.restart(false);
  }

  /**
   * Queued on the GL thread so the state change happens between frames.
   */
  public void pauseGame() { if (State.IN_PROGRESS == state) surface.queueEvent(pauseAct); }

  public void enableCurrentDialog()
  {
    if (State.GAME_OVER == state || State.PAUSE == state) surface.setOnTouchListener(currentMenu);
  }

  /**
   * Returns false only when the main menu's own back handling does; while a full-screen ad shows,
   * back does nothing and returns true. Controller back presses do not leave a game-over or
   * countdown screen.
   */
  public boolean handleBack(boolean fromZeemote)
  {
    boolean result = true;
    if (!fullScreenAd)
    {
      if (State.MAIN_MENU == state) result = mainMenu.handleBack(fromZeemote);
      else if (State.GAME_OVER == state || State.STARTING_NEW_GAME == state || State.SPONSORS_DISPLAY == state)
      {
        if (!fromZeemote && !exiting) surface.queueEvent(goToMenuAct);
      }
      else if (State.IN_PROGRESS == state)
      {
        surface.queueEvent(pauseAct);
      }
      else if (State.PAUSE == state)
      {
        if (!exiting) surface.queueEvent(unpauseAct);
      }
      else throw new RuntimeException("Unknow state !");
    }
    return result;
  }

  public void handleUp()
  {
    if (State.GAME_OVER == state || State.PAUSE == state) { if (!exiting && currentMenu != null) currentMenu.moveUp(); }
    else if (State.MAIN_MENU == state) mainMenu.moveUp();
  }

  public void handleDown()
  {
    if (State.GAME_OVER == state || State.PAUSE == state) { if (!exiting && currentMenu != null) currentMenu.moveDown(); }
    else if (State.MAIN_MENU == state) mainMenu.moveDown();
  }

  public void handleLeft() { if (State.MAIN_MENU == state) mainMenu.moveLeft(); }

  public void handleRight() { if (State.MAIN_MENU == state) mainMenu.moveRight(); }

  /**
   * During play a click arms the held bonus; hasBonus keeps an empty slot from arming anything.
   */
  public void handleClick()
  {
    if (State.GAME_OVER == state || State.PAUSE == state) { if (!exiting && currentMenu != null) currentMenu.click(); }
    else if (State.MAIN_MENU == state) mainMenu.click();
    else if (State.IN_PROGRESS == state) bonusActivated = hasBonus();
  }

  /**
   * Each call advances the game clock by the real frame gap times timeScale. A 16 ms gap at scale
   * 0.75 adds 12 ms; a gap of 200 ms or more, or a backward jump, reuses the previous gap, so a
   * long stall or resume moves the clock by one ordinary frame.
   */
  private long getTime() {
    long now = SystemClock.uptimeMillis();
    if (lastTime < 0) lastTime = now;
    // ignore backward jumps and long stalls, reuse previous delta instead
    if (now - lastTime >= 0 && now - lastTime < 200) lastDelta = now - lastTime;
    lastTime = now;
    time += (int) (lastDelta * timeScale);
    return time;
  }

  /**
   * Per frame: wait for loading, run one garbage collection after start-up, advance the clock,
   * then draw either the full-screen ad, the main menu or a game frame. processGeometry starts
   * false so onPreSwap only waits when doGameFrame released the geometry thread.
   */
  public void onDrawFrame(GL10 gl) {
    processGeometry = false;
    try { activity.loader.get(); } catch (Exception e) { e.printStackTrace(); }
    if (doGC) { System.gc(); doGC = false; }
    final long now = getTime();
    activity.bgPlayer.update(lastDelta / 1000.0f);
    surface.setSafeModeEnabled(height >= 480);
    if (fullScreenAd) {
      doFullScreenAd(gl, now);
      if (!fullScreenAd) {
        surface.setOnTouchListener(mainMenu);
        mainMenu.unlock();
      }
    }
    else if (State.MAIN_MENU == state) {
      if (mainMenu.render(gl, now, width, height))
      {
        // The main menu signals a game start; sponsor logos run first when requested, and
        // preferences are reloaded after the game is prepared.
        state = showSponsors ? State.SPONSORS_DISPLAY : State.STARTING_NEW_GAME;
        showSponsors = false;
        prepareNewGame(true);
        loadPrefs();
      }
    }
    else {
      surface.setSafeModeEnabled(false);
      doGameFrame(gl, now);
      // Returning from a game to the main menu clears the crash streak and may show an
      // interstitial, which then takes touch input and stays open until closeFullscreenAd sets a
      // close time.
      if (State.MAIN_MENU == state) {
        crashesInRow = 0;
        lastCrashCfg = null;
        fullScreenAd = activity.showInterstitial("main_menu");
        if (fullScreenAd) {
          surface.setOnTouchListener(l);
          timestampAdClose = Long.MAX_VALUE;
        }
      }
    }
  }

  /**
   * Called before the buffer swap; waits for processGeometry to finish so the next frame sees
   * complete tunnel and obstacle data.
   */
  public void onPreSwap() {
    if (processGeometry) {
      try { outBarier.await(); } catch (Exception e) {}
    }
  }

  /**
   * Starts the ad's 500 ms fade out from the last ad frame time.
   */
  public void closeFullscreenAd() {
    timestampAdClose = timestampLast;
  }

  private void doFullScreenAd(GL10 gl, final long now) {
    gl.glViewport(0, 0, width, height);

    gl.glMatrixMode(GL10.GL_PROJECTION);
    gl.glLoadIdentity();
    GLU.gluOrtho2D(gl, -1, 1, -1, 1);

    gl.glMatrixMode(GL10.GL_MODELVIEW);
    gl.glLoadIdentity();

    gl.glClear(GL10.GL_COLOR_BUFFER_BIT);
    gl.glClearColor(0, 0, 0, 0);
    gl.glBlendFunc(GL10.GL_SRC_ALPHA, GL10.GL_ONE_MINUS_SRC_ALPHA);
    gl.glEnable(GL10.GL_BLEND);
    gl.glDisable(GL10.GL_DEPTH_TEST);

    if (timestampAd < 0) timestampAd = now;
    timestampLast = now;

    // fade in over 500 ms, fade out for 500 ms after close
    float alpha = 1.0f;
    if (now - timestampAd < 500) {
      alpha = (now - timestampAd) / 500.0f;
    }
    else if (now - timestampAdClose > 0) {
      alpha = 1.0f - (now - timestampAdClose) / 500.0f;
      if (alpha <= 0) fullScreenAd = false;
    }
    gl.glColor4f(1.0f, 1.0f, 1.0f, alpha);
    AdService.getInstance().renderer(gl, width, height);
  }

	// We do the following:
	//   * First we calculate everything
	//   * Then we wait for render thread to pick up the processed frame
	private void doGameFrame(GL10 gl, long now) {
		// Runs one game frame: update timing and play logic for the current state, update tunnel
		// morph and colours, draw the 3D scene, the HUD, menus, overlays and fades, then publish
		// seg and now and release the geometry thread.
		float additionalGravity = 0; // drift applied in the gravity zone
		float dt = 0;
		
		// time stamps
		long lastUpdate;  
		
		// segment counters (seg = integer, rem = [0,1) remainder)
		int seg;
		float rem;
		
		if (State.IN_PROGRESS == state) {
			// adjust timestamps (if we have been paused)
			if (timestampStart < 0) {
				// game just started
				timestampStart = now;
				timestampZone = now;
			}
			if (timestampLast < 0) {
				timestampLast = now;
			}
			// After a pause every running timestamp moves forward by the paused time so
			// elapsed-time formulas resume where they stopped; paused at 10000 and resumed at
			// 13000, each moves 3000 later.
			if (timestampPause > 0) {
				timestampStart  += now - timestampPause;
				timestampZone   += now - timestampPause; 
				timestampFreezed+= now - timestampPause;
				timestampShieldsChangeLevel += now - timestampPause;
				timestampTorpedo += now - timestampPause;
				timestampPhaseShift += now - timestampPause;
				for (int i = 0, count = movables.size(); i < count; i++) {
					Movable o = movables.get(i);
					o.timestamp += now - timestampPause;
				}
				for (int i = 0, count = bouncers.size(); i < count; i++) {
					Bouncer o = bouncers.get(i);
					o.timestamp += now - timestampPause;
				}
				timestampPause = -1;
			}
			
			// dt is the time in seconds since the previous play frame, 0 on the first one.
			lastUpdate = timestampLastUpdate;
			timestampLastUpdate = now; 
			if (lastUpdate > 0) {
				dt = (now - lastUpdate) / 1000.0f;
			}
			
			// compute segment coordinates
			float segment = 3.5f + ((float) (now - timestampStart)) / timePerSegment;
			seg = ((int) segment) - startingSegment;
			rem = segment - ((int) segment); 
	
			if (seg < 0) {
				Log.e("SpeedxR", "(now - timestampStart) / timePerSeg => ("+now+" - "+timestampStart+") / " + timePerSegment);
				Log.e("SpeedxR", "(now - timestampStart) = " + (now - timestampStart));
				Log.e("SpeedxR", "segment = " + ((float) (now - timestampStart)) / timePerSegment);
				Log.e("SpeedxR", "startingSegment = " + startingSegment);
				Log.e("SpeedxR", "now = " + now + " lastUpdate = " + lastUpdate);
				throw new RuntimeException(
						"SEGMENT CANNOT BE NEGATIVE " +
						now  + " " + timestampStart + " > " + seg
				);
			}
	
			// The ship has run 28 or more segments past the generated tunnel start, so this frame
			// draws nothing; it counts the score, hands the work to the geometry thread and
			// returns so the tunnel can catch up.
			if (seg >= 28) {
				score = Math.max(0, score + (seg - 3));
				this.seg = seg; 
				this.now = now; 
				// wait for graphic thread to get the processed frame 
				processGeometry = true;
				try {
					inBarier.await();
				} catch (Exception e) {
				}
				return;
			}
	
			// ****************************************************************
			// * update ship position
			// ****************************************************************
			float sensitivityCorrectedInclination = inclination;
			if (reversedControls) {
				sensitivityCorrectedInclination = -sensitivityCorrectedInclination;
			}

			// Gravity zone drift: two sines with random phases, at most (2.5 + 1.5) * 0.25 = 1.0
			// in size, of which 0.3 is added to the tilt.
			if (ZONE_GRAVITY == zone) {
				additionalGravity = (float) ( 2.5*Math.sin(2.5*(now - timestampZone)/1000.0 + zoneCoeff1) + 
						              1.5*Math.sin(1.5*(now - timestampZone)/1000.0 + 0.25*Math.PI + zoneCoeff2));
				
				additionalGravity *= 0.25f;
				
				// fade the drift out during the last second of the zone
				if (7000 + timestampZone - now < 1000) {
					// For example with 500 ms of the zone left the drift is halved.
					float coeff = Math.max(0, (7000 + timestampZone - now)/1000f);
					additionalGravity *= coeff;
				}
				sensitivityCorrectedInclination += additionalGravity * 0.3f;
			}

			boolean crash = false;
			bandCrash = false;
			float previousPosition = position;
			// Tilt times seconds times 0.75: a tilt of 1.0 for 100 ms moves 0.075, which is 0.6 of
			// a lane.
			position = position + ((float) (now - timestampLast)) / 1000.0f * sensitivityCorrectedInclination * 0.75f;
			boolean bandCrossed = false;
			// The coordinate wraps around the tube: passing 1 continues from -1 and the other way
			// round.
			if (position > 1.0f) {
				bandCrossed = true;
				position -= 2.0f;
			} else if (position < -1.0f) {
				bandCrossed = true;
				position += 2.0f;
			}
			
			// handle band crash
			if (bandCrossed) {
				// On part 1 the seam is an edge, so crossing it is a crash and the ship is put
				// back where it was. While morphing from part 1 the edge counts until morphFactor
				// reaches 0.98; while morphing from any other part it counts once morphFactor
				// passes 0.02.
				if (!isMorphing) {
					if (1 == tunnelMesh.getCurrentPart()) {
						position = previousPosition;
						crash = true;
						bandCrash = true;
					}
				} else {
					if (1 == tunnelMesh.getCurrentPart()) {
						// report crash if the morph is not yet almost complete
						if (morphFactor < .98f) {
							position = previousPosition;
							crash = true;
							bandCrash = true;
						}
					} else {
						// mirrored when morphing the other way
						if (morphFactor > .02f) {
							position = previousPosition;
							crash = true;
							bandCrash = true;
						}
					}
				}
			}
				
			// ****************************************************************
			// * handle special effects
			// ****************************************************************
			if (phaseShiftActivated) {
				phaseShiftActivated = false;
				flash(now, 9);
				timestampPhaseShift = now;
				phaseShift = true;
				phaseShift_2 = false;
				phaseShift_1 = false;
				vibrate(150);
			}
			
			// Adds recharerStrength units up to shieldsMax; the drain timer restarts even when the
			// shields are already full.
			if (rechargerActivated) {
				rechargerActivated = false;
				timestampShieldsChangeLevel = now;
				if (shields < shieldsMax) {
					shieldsPrev = shields;
					timestampShieldsChange = now;
					prevShieldLevel = shieldLevel;
					shields = Math.min(shieldsMax, shields + recharerStrength);
					GlobalSoundPool.getInstance().play(R.raw.shieldup, 0.9f, 0.9f);
					vibrate(150);
				}
			}
			
			// Launches from the current lane; if torpedoes remain after the decrement a recharge
			// starts, and hasTorpedo comes back only when it completes.
			if (torpedoActivated) {
				torpedoActivated = false;
				torpedoPos = position;
				lastTorpedoSeg = -1;
				torpedosLeft--;
				if (torpedosLeft > 0) {
					torpedoRecharing = true;
					torpedoRechargeLevel = 0.0f;
				}
				torpedoInWater = true;
				torpedoHits = 0;
				torpedoMovableHit = false;
				timestampTorpedo = now;
				flash(now, 10);
				GlobalSoundPool.getInstance().play(R.raw.torpedo, 0.7f, 0.7f);
				vibrate(50);
			}		
			
			if (torpedoInWater) {
				// torpedo travels one segment per segment time ahead of the ship
				float pos = seg + rem + 1.0f * (now - timestampTorpedo) / timePerSegment;
				// The torpedo is drawn and tests hits until it is 25 segments ahead of the base.
				if (!(pos > 25.0f)) {
					GLVector u = n1, n = n2;
					
					// Lane from torpedoPos as elsewhere: 0.0625 gives 7.5, lane 7, and the
					// fraction is passed as 1 minus the part after the point.
					tunnelMesh.getPointAtCoords(
							(int) pos, 
							pos - (int) pos, 
							(int) ((1 - torpedoPos) * 8.0f), 1.0f - ((1 - torpedoPos) * 8.0f - (int) ((1 - torpedoPos) * 8.0f)), 
							!isMorphing, u, n);
					// The head sits 0.2 above the surface along the normal.
					torpedoX = u.x + 0.2f*n.x;
					torpedoY = u.y + 0.2f*n.y;
					torpedoZ = u.z + 0.2f*n.z;
					
					// build the tail from left and right edge points lifted above the surface
					torpedo.beginTail();
					
					// Ten tail samples every half segment back from the head, with edges 0.02 to
					// each side of the launch position, clamped to -1 and 1; the loop stops at the
					// tunnel start.
					GLVector left = tmp1, right = tmp2;
					for (int i = 0; i < 10; i++) {
						float p = pos - (i * 0.50f);
						if (p < 0) break;
						tunnelMesh.getPointAtCoords(
								(int) p,
								p - (int) p, 
								(int) ((1 - Math.max(-1.0f, torpedoPos - 0.02f)) * 8.0f), 1.0f - ((1 - Math.max(-1.0f, torpedoPos - 0.02f)) * 8.0f - (int) ((1 - Math.max(-1.0f, torpedoPos - 0.02f)) * 8.0f)),
								!isMorphing, left, n);
						GLVector.add(left, GLVector.mul(0.2f, n, n), left);
						tunnelMesh.getPointAtCoords(
								(int) p,
								p - (int) p, 
								(int) ((1 - Math.min(1.0f, torpedoPos + 0.02f)) * 8.0f), 1.0f - ((1 - Math.min(1.0f, torpedoPos + 0.02f)) * 8.0f - (int) ((1 - Math.min(1.0f, torpedoPos + 0.02f)) * 8.0f)),
								!isMorphing, right, n);
						GLVector.add(right, GLVector.mul(0.2f, n, n), right);
						torpedo.appendTail(left, right);
					}
					torpedo.endTail();
					
					// does torpedo hit an obstacle?
					if (lastTorpedoSeg < 0) { // init torpedo trajectory start
						lastTorpedoSeg = startingSegment + (int) pos;
					}
					// per segment destroy any obstacles 
					for (int i = lastTorpedoSeg; i <= startingSegment + (int) pos; i++) {
						destroyObstaclesAtTorpedoPos(i, ((1 - torpedoPos) * 8.0f)); 
					}
					lastTorpedoSeg = startingSegment + (int) pos;
				} else {
					// torpedo is out of tunnel
					torpedoInWater = false;
					// Hit thresholds for achievements: 7 or more hits in one launch, or any
					// movable or bouncer hit.
					if (torpedoHits >= 7) {
						activity.submitAchievement("917722");
					}
					if (torpedoMovableHit) {
						activity.submitAchievement("917732");
					}
				}
			}// torpedo in water
			
			if (torpedoRecharing) {
				// With boost 1.25 and 100 ms per segment the level reaches 1 after 8000 ms.
				torpedoRechargeLevel = rechargeBoost * ((float) (now - timestampTorpedo))
						/ (100.0f * timePerSegment);
				if (torpedoRechargeLevel >= 1.0f) {
					timestampTorpedoRecharged = now;
					torpedoRecharing = false;
					hasTorpedo = true;
				}
			}
			
			// Quake explodes every obstacle, movable and bouncer; freeze slows time; the third
			// bonus ends the current zone, and with no zone active it is spent without effect.
			if (bonusActivated) {
				bonusActivated = false;
				// trigger effects
				if (1 == bonus) {
					flash(now, 5);
					quakeCount++;
					if (10 == quakeCount) {
						activity.submitAchievement("633072");
					}
					// explode everything, but show at most 8 explosions
					int explosions = 0;
					int total = 0;
					for (int i = 0, count = obstacles.size(); i < count; i++) {
						Obstacle current = obstacles.get(i);
						if (2 == current.type) { 
							if (explosions < 8) {
								explosions++;
								obstaclesMeshManger.explodeBeam(now, currentEye, current.color, 0);
							}								
						} else if (1 == current.type) {
							if (explosions < 8) {
								explosions++;
								obstaclesMeshManger.explodeCube(now, currentEye, current.color, 0);
							}
						} else if (3 == current.type) {
							if (explosions < 8) {
								explosions++;
								obstaclesMeshManger.explodeSpike(now, currentEye, current.color, 0);
							}
						}
						total++;
					}
					// Lists and the obstacle mesh are cleared together so what is drawn matches
					// what collides.
					obstacles.removeAll();
					obstaclesMeshManger.clear();
					for (int i = 0, count = movables.size(); i < count; i++) {
						Movable current = movables.get(i);
						if (explosions < 8) {
							explosions++;
							((Buffer) current.vertices).position(0);
							current.vertices.get(movableVertexArray);
							obstaclesMeshManger.addCubeExplosion(now, currentEye, OBSTACLE_TRACE_HL_COLOR, movableVertexArray);
						}
						total++;
					}
					for (int i = 0, count = bouncers.size(); i < count; i++) {
						Bouncer current = bouncers.get(i);
						if (explosions < 8) {
							explosions++;
							((Buffer) current.vertices).position(0);
							current.vertices.get(movableVertexArray);
							obstaclesMeshManger.addCubeExplosion(now, currentEye, OBSTACLE_TRACE_HL_COLOR, movableVertexArray);
						}
						total++;
					}
					movables.removeAll();
					bouncers.removeAll();
					vibrate(300);
					GlobalSoundPool.getInstance().play(R.raw.shockwave, 0.9f, 0.9f);					
					// Counts all destroyed objects, including those whose explosion was not shown.
					if (total >= 9) {
						activity.submitAchievement("609932");
					}
				} else if (2 == bonus) {
					freezCount++;
					if (10 == freezCount) {
						activity.submitAchievement("633102");
					}
					freezed = true;
					timestampFreezed = now;
					// The game clock now runs at 0.75, and processGeometry stops animating
					// movables while freezed is set.
					timeScale = 0.75f;
					flash(now, 6);
				} else if (3 == bonus) {
					if (zone != ZONE_NONE) {
						foldsCount++;
						if (5 == foldsCount) {
							activity.submitAchievement("633092");
						}
						// Setting the zone timestamp to 0 makes the 7000 ms check later in this
						// frame end the zone.
						timestampZone = 0; // ends the current zone
					}
				}
				bonus = 0;
			}

			// ****************************************************************
			// * test for collisions 
			// ****************************************************************
			if (!crash && testCollisions(now, seg + rem + startingSegment, (1 - position)*8.0f)) {
				crash = true;
				bandCrash = false;
			}

			// Ends the run: GAME_OVER with normal time scale, score submission by mode, crash
			// streak tracking for stages, then either the challenge callback or the game-over menu
			// with personal best and achievement checks.
			if (crash) {
				timestampGameOver = now;
				timeScale = 1.0f;
				state = State.GAME_OVER;
				fadeToBlack = false;
				activity.slideInAd();
				if (SurvivalModeDifficultyConfig.isBulitinDifficulty(config)) {
					activity.submitScoreToFeint(config.toString());
				} else if (config instanceof StagesModeRaceConfig) {
					int stage = Stages.getRaceStage(config);
					activity.submitScoreToFeint("stage" + (stage + 1));
					Stages.resetStageScore(stage);
					// Counts crashes in a row with the same config object; a different config
					// restarts the count at 1.
					if (lastCrashCfg == config) {
						crashesInRow++;
						if (5 == crashesInRow && Upgrades.canBuy()) {
							activity.showUpgradesAvailable();
						}
					} else {
						crashesInRow = 1;
					}
					lastCrashCfg = config;
				}
				// Challenge runs report their score to the activity and show no game-over menu
				// here.
				if (config instanceof ChallengeModeConfig) {
					activity.challengeRunFinished((ChallengeModeConfig) config, score);
				} else {
					int personalBest = savePersonalBest();
					// pop in-game game over menu
					menuGameOver.setup(getScore(), personalBest);
					currentMenu = menuGameOver;
					surface.setOnTouchListener(currentMenu);
					activity.submitAchievement("609802");
					if (config instanceof SurvivalModeDifficultyConfig) {
						if (SurvivalModeDifficultyConfig.isBulitinDifficulty(config)) {
							if (SurvivalModeDifficultyConfig.CASUAL != config) {
								if (activity.testAllDifficulties(
									config.toString().toLowerCase()) >= 4) {
									activity.submitAchievement("609872"); // all difficulties
								}
							}
						} else {
							activity.submitAchievement("609852");
						}
					}
					if (activity.testEndurance()) {
						activity.submitAchievement("668912");
					}
					if (activity.testShatteredHorizont(crashCount)) {
						activity.submitAchievement("703842");
					}
					if (activity.testAssimilation(quakeCount + freezCount + foldsCount)) {
						activity.submitAchievement("703862");
					}
					if (startingSegment >= 10000) {
						activity.submitAchievement("609832");
					}
					if (startingSegment >= 1000 && config.timePerSegment <= 67.0f) {
						activity.submitAchievement("609822");
					}
					if (startingSegment >= 500 && config.timePerSegment <= 67.0f) {
						activity.submitAchievement("668922");
					}
				}
				flash(now, 1);
				vibrate(500);
			} else {
				// did we reach the finish line of a run?
				if (runLength > 0 && (startingSegment + seg) >= (runLength + 3)) {
					timestampGameOver = now;
					timeScale = 1.0f;
					state = State.GAME_OVER;
					flash(now, 11);
					fadeToBlack = false;
					activity.slideInAd();
					noGameOverAnim = true;
					nextRunConfig = Stages.processRaceFinish(config, score);
					if (Upgrades.unlockUpgrades(Stages.getTotalUnlockedRacesCount())) {
						activity.showUpgradeUnlockedToast();
					}
					// pop in-game finish menu
					if (nextRunConfig == null) {
						if (activity.isOpenFeintEnabled()) {
							int stage = Stages.getRaceStage(config);
							if (activity.isOpenFeintEnabled()) {
								activity.submitScoreToFeint("stage" + (stage + 1));
							}
						}
						int personalBest = savePersonalBest();
						menuFinishedStage.setup(getScore(), personalBest);
						menuFinishedStage.setOptionEnabled(0, Upgrades.canBuy());
						currentMenu = menuFinishedStage;
					} else {
						menuFinishedRun.setup(getScore(), -1);
						menuFinishedRun.setOptionEnabled(1, Upgrades.canBuy());
						currentMenu = menuFinishedRun;
					}
					surface.setOnTouchListener(currentMenu);
				}
			}
			
			// roll the view with the player's inclination (smoothed unless using Zeemote)
			if (activity.isZeemoteEnabled()) {
				// The roll is tilt * pi / 25, about 0.126 radians for a tilt of 1. In controller
				// mode it follows directly; otherwise it closes 5 * dt of the gap per frame, about
				// 8% at 60 frames per second.
				effectiveRoll = ((float) (sensitivityCorrectedInclination * Math.PI / 25.0f));
			} else {
				float currentRoll = ((float) (sensitivityCorrectedInclination * Math.PI / 25.0f));
				effectiveRoll = GLUtils.lerp(effectiveRoll, currentRoll, Math.min(1.0f, 5.0f * ((float) dt)));
			}
		} else if (State.STARTING_NEW_GAME == state || State.SPONSORS_DISPLAY == state) {
			// The countdown and sponsor screens hold the camera at segment 3.5 and set up timing
			// and the input filter on their first frame.
			rem = 1 - 0.5f; 
			seg = 3;
			if (timestampStart < 0) {
				timestampStart = now;
				timestampLogo = now;
				currentLogo = 0;
				flash(now, 3);
				if (activity.isZeemoteEnabled()) {
					// Tune up filter settings for Zeemote responsiveness
					filter.setup(1.0f, 0.0f, 0.05f, 0.05f);
				} else {
					setupFilter();
				}
			}
		} else if (State.GAME_OVER == state) {
			// compute segment coordinates
			float segment = 3.5f + ((float) (timestampGameOver - timestampStart)) / timePerSegment;
			if (bandCrash) {
				seg = ((int) segment) - startingSegment;
				rem = segment - ((int) segment);
			} else {
				// For an obstacle crash the camera is pulled back 0.6 segment: 20.3 gives segment
				// 19.4 and 20.5 gives 20.4. A seam crash keeps the exact position.
				if (segment - ((int) segment) + 0.6f > 1.0f) {
					seg = ((int) segment) - startingSegment;
				} else {
					seg = ((int) segment) - startingSegment - 1;
				}
				rem = 1 - 0.6f;
			}
			timestampLastUpdate = now;  
		} else if (State.PAUSE == state) {
			// First pause frame records the pause time and sets up the menu; restart and back to
			// stages are disabled in challenge mode.
			if (timestampPause < 0) {
				timestampPause = now;
				menuPause.setup(getScore(), -1);
				// do not allow restart from beginning of stage for challenge mode
				menuPause.setOptionEnabled(1, config instanceof ChallengeModeConfig ? false : true);
				// no return to stage selection screen if we are part of challenge mode
				menuPause.setOptionEnabled(2, config instanceof ChallengeModeConfig ? false : true);
				currentMenu = menuPause;
			}
			// segment
			float segment = 3.5f + ((float) (timestampPause - timestampStart)) / timePerSegment;
			seg = ((int) segment) - startingSegment;
			rem = segment - ((int) segment);
			timestampLastUpdate = now;
		} else {
			throw new RuntimeException("Invalid state !? " + state);
		}
		
		// Read next frame to integrate the ship's movement.
		timestampLast = now;
		
		// ********************************************************************
		// * UPDATE VIEWMODEL STATE 
		// ********************************************************************
		updateTunnelState(startingSegment + seg, rem);
		// Hue shift colours the whole tunnel by lane; other zones colour obstacle trails.
		if (ZONE_HUE_SHIFT == zone) { // Hue shift
			updateHueShiftColors(now);
		} else {
			updateColors(seg + startingSegment, rem, ZONE_NEBULA == zone);
		}
		
		// ********************************************************************
		// * render game geometry 
		// ********************************************************************
		tunnelMesh.resetBuffers();
		particles.update(dt);
		
		gl.glEnable(GL10.GL_DEPTH_TEST);
		gl.glDepthFunc(GL10.GL_LEQUAL);
		gl.glDepthMask(true);
		gl.glColorMask(true, true, true, true);

		
		gl.glClear(GL10.GL_COLOR_BUFFER_BIT | GL10.GL_DEPTH_BUFFER_BIT);
		
		// Anaglyph stereo draws the scene twice through a colour mask: mode 0 red then green and
		// blue, mode 1 green then red and blue. The clear inside renderGeometry honours the mask,
		// so the second pass keeps the first eye's channel.
		if (stereoscopyEnabled) {
			if (stereoscopyMode == 0) {
				gl.glColorMask(true, false, false, false);
				renderGeometry(gl, 0, seg, rem, additionalGravity);		
				gl.glColorMask(false, true, true, false);
				renderGeometry(gl, 1, seg, rem, additionalGravity);
				gl.glColorMask(true, true, true, true);
			} else if (stereoscopyMode == 1){
				gl.glColorMask(false, true, false, false);
				renderGeometry(gl, 0, seg, rem, additionalGravity);
				gl.glColorMask(true, false, true, false);
				renderGeometry(gl, 1, seg, rem, additionalGravity);
				gl.glColorMask(true, true, true, true);
			} else {
				throw new RuntimeException();
			}
		} else {
			renderGeometry(gl, -1, seg, rem, additionalGravity);
		}
		
		// ********************************************************************
		// * HUD 
		// ********************************************************************
		gl.glViewport(0, 0, width, height);
		
		gl.glMatrixMode(GL10.GL_PROJECTION);
		gl.glLoadIdentity();
		GLU.gluOrtho2D(gl, -1.0f, 1.0f, -1.0f, 1.0f);
		gl.glMatrixMode(GL10.GL_MODELVIEW);
		gl.glLoadIdentity();
		
		gl.glEnable(GL10.GL_BLEND);
		gl.glBlendFunc(GL10.GL_SRC_ALPHA, GL10.GL_ONE_MINUS_SRC_ALPHA);
			
		gl.glColor4f(1.0f, 1.0f, 1.0f, 1.0f);
		gl.glDisable(GL10.GL_FOG);
		gl.glDisable(GL10.GL_DEPTH_TEST);
		gl.glDepthMask(false);
		
		renderHud(gl, now);
		
		if (State.IN_PROGRESS == state) {			
			// do countdown for zone dropping or expiration
			if (zoneCountDown > 0) {
				if (now - timestampZone > 1000) {
					zoneCountDown--;
					timestampZone = now;
					flash(now, 4);
					if (zoneCountDown == 0) {
						zone = targetZone;
						targetZone = 0;
						zoneCountDown = -1;
						// per zone initialization
						if (ZONE_HUE_SHIFT == zone) {
							// The hue shift zone picks 16 random color pairs and cycle lengths in [0.6, 1.0)
							// from secondaryRng, so that each hue shift zone looks different.
							for (int i = 0; i < 16; i++) {
								hueShiftFrom[i] = OBSTACLES_COLORS[secondaryRng.nextInt(OBSTACLES_COLORS.length)];
								hueShiftTo[i] = OBSTACLES_COLORS[secondaryRng.nextInt(OBSTACLES_COLORS.length)];
								hueShiftCycle[i] = secondaryRng.nextFloat() * 0.4f + 0.6f;
							}
						} else if (ZONE_PLASMA == zone) {
							// Plasma emitters are placed starting after the current tunnel base.
							lastEmitSeg = startingSegment;
						}
						collision = false;
						plasmaCollision = false;
					}
				}
			} else if (ZONE_NONE != zone) {
				if (now - timestampZone > 7000) { // 7 seconds of this effect
					// Leaving plasma removes its emitters; a plasma zone with no hits earns an
					// achievement, as does gravity without collisions at 67 ms per segment or
					// slower.
					if (ZONE_PLASMA == zone) {
						particles.removeAllEmiters();
						emiters.removeAll();
						if (!plasmaCollision && !collision) {
							activity.submitAchievement("609902");
						}
					} else if (ZONE_GRAVITY == zone) {
						if (!collision && config.timePerSegment >= 67.0f) {
							activity.submitAchievement("609842");
						}
					}
					flash(now, 4);
					zone = ZONE_NONE;
					timestampZone = now;
					zonesCount++;
					if (10 == zonesCount) {
						activity.submitAchievement("639334");
					}
				}
			}
			
			// After 7000 ms of freeze the movables' timestamps move forward by the frozen time so
			// their flips resume from the same phase.
			if (freezed && now - timestampFreezed> 7000) {
				flash(now, 7);
				freezed = false;
				timeScale = 1.0f;
				// shift movable timestamps by the frozen time
				for (int i = 0, count = movables.size(); i < count; i++) {
					Movable o = movables.get(i);
					o.timestamp += now - timestampFreezed;
				}
				for (int i = 0, count = bouncers.size(); i < count; i++) {
					Bouncer o = bouncers.get(i);
					o.timestamp += now - timestampFreezed;
				}
			}
			
			if (phaseShift) {
				// warn with flashes 2 and 1 seconds before the phase shift ends
				if (now - timestampPhaseShift > phaseShiftDuration) {
					flash(now, 9);
					phaseShift = false;
				} else if (now - timestampPhaseShift > phaseShiftDuration - 1000) {
					if (!phaseShift_1) { 
						phaseShift_1 = true;
						flash(now, 4);
					} 
				} else if (now - timestampPhaseShift > phaseShiftDuration - 2000) {
					if (!phaseShift_2) { 
						phaseShift_2 = true;
						flash(now, 4);
					}
				}
			}
		}
		
		if (State.STARTING_NEW_GAME == state) { 
			// draw initial countdown sequence
			if (!fadeToBlack) {
				int size = height / 6;
				int xpos = (width - size * 3) / 2;
				int ypos = height - size * 2;
				gl.glEnable(GL10.GL_BLEND);
				gl.glBlendFunc(GL10.GL_SRC_ALPHA, GL10.GL_ONE_MINUS_SRC_ALPHA);	
				// Light i fades from 1300 + 1000 * i ms after the start for 500 ms while growing
				// to twice its size; the whole light set first fades in over 500 ms.
				long countdownStart = timestampStart + 1000 + 300;
				int lightsOn = 3;
				gl.glEnableClientState(GL10.GL_TEXTURE_COORD_ARRAY);
				for (int i = 0; i < 3; i++) {
					float coeff = Math.max(0, ((float) (now - countdownStart))/ 500.0f); 
					float scoeff = Math.min(1.0f, ((float) (now - timestampStart))/ 500.0f); 
					if (coeff <= 1.0f) {
						// draw light / blink / fade out
						int sz = (int) (size * (1.0f + coeff));
						int off = (sz - size) / 2;
						GLColor c = START_LIGHTS_COLORS[i];
						gl.glColor4f(c.getRed(), c.getGreen(), c.getBlue(), (1.0f - coeff) * scoeff);
						
						int tex = startLightTex;
						GLUtils.drawTexOES(gl, 
								tex, xpos - off, ypos - off, sz, sz, TEX64_CROP);
					} else {
						lightsOn--;
					}
					// The sound plays 50 ms after a light starts to fade.
					if (coeff > 0.1f && !lightSoundPlayed[i]) {
						GlobalSoundPool.getInstance().play(R.raw.alarm2, 0.5f, 0.5f);
						lightSoundPlayed[i] = true;
					}
					xpos += size;
					countdownStart += 1000;
				}
				gl.glDisableClientState(GL10.GL_TEXTURE_COORD_ARRAY);
				
				// accumulate samples
				zeroPointStats.add(value);
				// When all three lights are out, about 3800 ms after the start, play begins.
				if (lightsOn == 0) {
					// calibrate: average of the middle half of the sorted samples
					if (calibrationEnabled && !activity.isZeemoteEnabled()) {
						int statsSize = zeroPointStats.size();
						int statsSize4 = statsSize / 4;
						int statsSize2 = statsSize / 2;
						Arrays.sort(zeroPointStats.array(), 0, statsSize);
						float accum = 0;
						for (int i = statsSize4; i < statsSize2 + statsSize4; i++) {
							accum += zeroPointStats.element(i);
						}
						// With 100 samples the sorted entries 25 to 74 are averaged, which leaves
						// out the outer quarters.
						zeroPoint = accum / statsSize2;
						// reset
						zeroPointStats.setSize(0);
					} else {
						zeroPoint = 0;
					}
					System.gc();
					// The play clock restarts on the first IN_PROGRESS frame.
					timestampStart = -1;
					state = State.IN_PROGRESS;
					inclination = 0;
					filter.reset();
					GlobalSoundPool.getInstance().play(R.raw.alarm, 0.5f, 0.5f);
				}
			} else {
				if (doFadeToBlack(gl, now)) {
					// we are now at *main* menu of the game
					prepareNewGame(false);
					surface.setOnTouchListener(mainMenu);
					state = State.MAIN_MENU;
					surface.setOnKeyListener(null);
					fadeToBlack = false;
				}
			}
		}
		
		if (State.GAME_OVER == state && currentMenu != null) {
			currentMenu.render(gl, labels, now, width, height);
		}
		if (State.PAUSE == state) {
			if (currentMenu == null) {
				currentMenu = menuPause;
				currentMenu.setup(getScore(), -1);
			}
			currentMenu.render(gl, labels, now, width, height);
		}
		
		// Freeze and plasma tints are drawn over the HUD.
		if (freezed) {
			renderFreezGlow(gl);
		}
		if (ZONE_PLASMA == zone) {
			renderPlasmaGlow(gl);
		}
		
		// overdraw
		doFlash(gl, now);
		
		if (State.IN_PROGRESS == state) {
			// After processGeometry rebases startingSegment the frame's seg is 3 plus the segments
			// passed since the last frame, so the score grows by one per segment.
			score = Math.max(0, score + (seg - 3));
		}
		
		// render fade to black
		if (fadeToBlack) {
			// When the fade is complete the next game is prepared, except when going to the menu,
			// where input listeners are not installed.
			if (doFadeToBlack(gl, now)) {
				System.gc();
				prepareNewGame(State.MAIN_MENU != nextState);
				if (State.MAIN_MENU == nextState) {
					// re-entered main menu
					surface.setOnTouchListener(mainMenu);
				}
				state = nextState;
				fadeToBlack = false;
			}
		} else if (exiting) {
			exitAnimation(gl, now);
		}

		// Published for the geometry thread, which starts once inBarier is met.
		this.seg = seg;
		this.now = now; 
		// wait for graphic thread to get the processed frame 
		processGeometry = true;
		try {
			inBarier.await(); // notify render thread that calculation finished
		} catch (Exception e) {
		}
	}

	@Override
	public void addShield(int segment, int pos) {
		// Shields are spot type 0 with length 3.
		addSpot(0, segment, pos);
	}

	@Override
	public void addBonus(int bonusType, int segment, int pos) {
		// Bonus types 1 to 3 map to the same spot types; any other value throws.
		int spotType;
		switch (bonusType) {
		case 1:
			spotType = 1;
			break;
		case 2:
			spotType = 2;
			break;
		case 3:
			spotType = 3;
			break;
		default:
			throw new RuntimeException("Invalid bonus type " + bonusType);
		}
		addSpot(spotType, segment, pos);
	}

	// Packs spot type, flags, tile position and segment into a single int.
	private void addSpot(int spotType, int segment, int pos) {
		// For example type 1, lane 5 and segment 1000 give (1 << 26) | (3 << 22) | (5 << 18) |
		// 1000. Fields are not masked, so the segment must be below 262144 and the lane below 16.
		int spot = (spotType << 26) | (3 << 22) | (pos << 18) | segment;
		spots[spotsCount++] = spot;
	}

	@Override
	public void addZoneMark(int zoneType, int segment) {
		int spotType;
		switch (zoneType) {
		case ZONE_BLACKOUT:
			spotType = 4;
			break;
		case ZONE_GRAVITY:
			spotType = 8;
			break;
		case ZONE_HUE_SHIFT:
			spotType = 5;
			break;
		case ZONE_NEBULA:
			spotType = 6;
			break;
		case ZONE_PLASMA:
			spotType = 7;
			break;
		default:
			throw new RuntimeException("Invalid zone type " + zoneType);
		}
		for (int i = 0; i < 16; i++) {
			int spot = (spotType << 26) | (1 << 22) | (i << 18) | segment;
			spots[spotsCount++] = spot;
		}
	}

    /**
     * Runs on the geometry thread between the barriers, using seg and now from the last frame. For
     * seg 5 it generates 2 segments and moves startingSegment 2 forward, so the next frame
     * measures about 3 again; then it drops passed items, builds meshes and places new items.
     */
    void processGeometry() {
		int newSegments = seg - 3;
		if (newSegments > 0) {
			tunnelMesh.generateSegments(newSegments);
			startingSegment += newSegments;
			if (ZONE_PLASMA == zone) {
				// Fills every free emitter slot, each 5 to 9 segments after the previous one.
				while (emiters.hasFreeElements()) {
					TileEmiter emiter = emiters.addNew();
					int segment = lastEmitSeg + 5 + rng.nextInt(5);
					emiter.setTile(segment, rng.nextInt(16));
					lastEmitSeg = segment;
					particles.addEmiter(emiter);
				}
			}
			obstaclesMeshManger.beginUpdate();
			// Order matters: passed spots and obstacles are removed before meshes are built and
			// new items are generated for the new window.
			removeSpots(startingSegment);
			removeObstacles(startingSegment);
			generateMissingObstacles();
			config.generate(this, now, tunnelMesh, startingSegment, changeSegment);
			if (runLength > 0 && !finishMarkAdded) {
				// The finish ring goes at absolute segment runLength + 2 once that segment is
				// within the 30-segment window.
				if (runLength + 3 - 1 >= startingSegment && runLength + 3 - 1 < startingSegment + 30) {
					int segment = runLength + 3 - 1;
					for (int i = 0; i < 16; i++) {
						int spot = (9 << 26) | (1 << 22) | (i << 18) | segment;
						spots[spotsCount++] = spot;
					}
					finishMarkAdded = true;
				}
			}
			obstaclesMeshManger.commitUpdate();
		}
		if (State.IN_PROGRESS == state && !freezed) {
			for (int i = 0, count = movables.size(); i < count; i++) {
				FixedItemsManager.Movable o = movables.get(i);
				long t = now - o.timestamp;
				if (t > 0) {
					// Degrees turned: at 190 degrees per second, 300 ms gives 57.
					float angle = (movableAngularVelocity * t / 1000.0f);
					
					// A flip ends at 60, 90 or 120 degrees depending on the part. The movable then
					// steps one lane: on part 1 it reverses at lanes 0 and 15, elsewhere it wraps.
					// It then waits 200 ms, during which t is negative and the angle is kept, and
					// the stomp time makes the camera shake for 100 ms.
					boolean fullMove = angle >= PART_INNER_ANGLE[tunnelMesh.getCurrentPart()] - 90;
					
					if (fullMove) {
						angle = 0.0f;
						int pos = o.pos + (o.dir ? 1 : -1);
						
						if (1 == tunnelMesh.getCurrentPart()) {
							if (15 == pos || 0 == pos) {
								o.dir = !o.dir;
							}
						}
						else if (pos < 0) {
							pos = 15;
						}
						o.pos = pos % 16;
						if (o.generated && o.segment < startingSegment + 30 - 1) {
							generateMovableMesh(o);
						}
						o.timestamp = now + 200;
						timestampStomp = now;
					}
					
					if (!o.dir) {
						angle = -angle;
					}
					o.angle = angle;
				}
				// Hit lanes depend on flip progress: below 0.3 only the current lane, from 0.3 to
				// 0.7 both lanes, above 0.7 only the target lane; -1 means no lane.
				float coeff = Math.abs(o.angle / (PART_INNER_ANGLE[tunnelMesh.getCurrentPart()] - 90));
				if (coeff > 0.3f) {
					int pos = o.pos;
					o.hitpos2 = pos + (o.dir ? 1 : -1);
					if (1 == tunnelMesh.getCurrentPart()) {
						if (o.hitpos2 >= 16) {
							o.hitpos2 = -1;
						}
					}
					else {
						if (o.hitpos2 < 0) {
							o.hitpos2 += 16;
						}
						o.hitpos2 %= 16;
					}
					if (coeff > 0.7f) {
						o.hitpos1 = -1;
					}
					else {
						o.hitpos1 = o.pos;
					}
				}
				else {
					o.hitpos1 = o.pos;
					o.hitpos2 = -1;
				}
				// pos1 and pos2 are the lanes whose trails updateColors blends by flip progress.
				o.pos1 = o.pos;
				int pos = o.pos;
				o.pos2 = pos + (o.dir ? 1 : -1);
				if (1 == tunnelMesh.getCurrentPart()) {
					if (o.pos2 >= 16) {
						o.pos2 = -1;
					}
				}
				else {
					if (o.pos2 < 0) {
						o.pos2 = o.hitpos2 + 16;
					}
					o.pos2 %= 16;
				}
				o.pos1 = o.pos;
			}
			for (int i = 0, count = bouncers.size(); i < count; i++) {
				FixedItemsManager.Bouncer o = bouncers.get(i);
				long t = now - o.timestamp;
		        // The offset follows a sine: with bouncersSpeedCoeff 1000 one full back-and-forth
		        // takes 2000 ms, ranging from 0 to BOUNCERS_OFFSET_MAX along the bouncer's
		        // direction.
		        float coeff = (float)(BOUNCERS_OFFSET_MAX * (0.5 * Math.sin(Math.PI * t / bouncersSpeedCoeff) + 0.5));
		        GLVector.mul(coeff, o.dir, o.t);
			}
		}
	}

	/**
	 * Draws the 3D scene for one eye: side -1 for mono, 0 and 1 for stereo. It sets projection,
	 * shake, gravity sway and the game-over tilt, places the camera, then draws stars, tunnel,
	 * spots, bands, obstacles, movables, bouncers, particles and the torpedo.
	 */
	private void renderGeometry(GL10 gl, int side, int seg, float rem, float gravity) {
		gl.glEnable(GL10.GL_DEPTH_TEST);
		gl.glDepthFunc(GL10.GL_LEQUAL);
		gl.glDisable(GL10.GL_BLEND);
		gl.glDepthMask(true);
		gl.glClear(GL10.GL_COLOR_BUFFER_BIT | GL10.GL_DEPTH_BUFFER_BIT);
		gl.glViewport(0, 0, width, height);
		gl.glMatrixMode(GL10.GL_PROJECTION);
		gl.glLoadIdentity();
		// The field of view is 96 degrees, changed by 80 degrees per unit of drift in the gravity
		// zone.
		if (ZONE_GRAVITY == zone) {
			// In the gravity zone the field of view swings around the 96 degrees used by other
			// zones, by 80 degrees per unit of gravity, so gravity 0 gives 96 degrees.
			GLU.gluPerspective(gl, 96.0f + gravity * 80.0f, (float)width / (float)height, 0.05f, 100.0f);
		}
		else {
			GLU.gluPerspective(gl, 96.0f, (float)width / (float)height, 0.05f, 100.0f);
		}
		gl.glMatrixMode(GL10.GL_MODELVIEW);
		gl.glLoadIdentity();
		if (State.IN_PROGRESS == state) {
			// Small random camera jitter during morphs, gravity and plasma zones and for 100 ms
			// after a movable lands.
			if (isMorphing || ZONE_GRAVITY == zone || ZONE_PLASMA == zone || now - timestampStomp < 100) {
				gl.glTranslatef(timeScale * randomInRange(secondaryRng, -0.015f, 0.015f), timeScale * randomInRange(secondaryRng, -0.015f, 0.015f), 0);
			}
		}
		gl.glRotatef(gravity * 15.0f, 0, 1, 0);
		
		if (State.GAME_OVER == state && !noGameOverAnim) {
			// Tilts the camera 90 degrees per 2000 ms after a crash, stopping at 45 after 1000 ms.
			float angle = Math.min(45.0f, (90.0f * (now - timestampGameOver)) / 2000);
			gl.glRotatef(angle, 1, 0, 0);
		}
		
		setupLookAt(gl, side, seg + rem, position);
		gl.glShadeModel(GL10.GL_FLAT);
		gl.glEnable(GL10.GL_FOG);
		gl.glFogf(GL10.GL_FOG_MODE, GL10.GL_EXP2);
		gl.glFogfv(GL10.GL_FOG_COLOR, FOG_COLOR, 0);
		// Exponential fog: 0.3 in dark zones, 0.3 to 0.5 pulsing in gravity, 0.2 otherwise.
		switch (zone) {
		case ZONE_BLACKOUT:
		case ZONE_HUE_SHIFT:
		case ZONE_NEBULA:
			gl.glFogf(GL10.GL_FOG_DENSITY, 0.3f);
			break;
		case ZONE_GRAVITY:
			gl.glFogf(GL10.GL_FOG_DENSITY, 0.4f + 0.1f * FloatMath.sin(2.0f * (now - timestampZone) / 1000));
			break;
		default:
			gl.glFogf(GL10.GL_FOG_DENSITY, 0.2f);
			break;
		}
		gl.glDisable(GL10.GL_CULL_FACE);
		gl.glPushMatrix();
		
		// Stars are drawn around the eye without depth writes, so they stay at a fixed distance
		// behind the tunnel; they show only off part 0 and fade with the morph to or from it.
		gl.glTranslatef(currentEye.x, currentEye.y, currentEye.z);
		
		if (tunnelMesh.getCurrentPart() != 0 || isMorphing) {
			gl.glDepthMask(false);
			
			gl.glEnableClientState(GL10.GL_VERTEX_ARRAY);
			
			gl.glVertexPointer(3, GL10.GL_FIXED, 0, bgStarsVertices);

			if (!isMorphing) {
				gl.glColor4f(1.0f, 1.0f, 1.0f, 1.0f);
			}
			else if (tunnelMesh.getCurrentPart() == 0) {
				gl.glColor4f(morphFactor, morphFactor, morphFactor, 1.0f);
			}
			else if (tunnelMesh.getNextPart() == 0) {
				gl.glColor4f(1.0f - morphFactor, 1.0f - morphFactor, 1.0f - morphFactor, 1.0f);
			}
			
			GL11 gl11 = (GL11)gl;
			
			gl.glEnable(GL11.GL_POINT_SPRITE_OES);
			gl.glEnable(GL11.GL_TEXTURE_2D);
			gl11.glTexEnvi(GL11.GL_POINT_SPRITE_OES, GL11.GL_COORD_REPLACE_OES, GL10.GL_TRUE);
			
			gl.glBindTexture(GL10.GL_TEXTURE_2D, particleTex);
			
			gl.glPointSize(2);
			gl.glDrawArrays(GL10.GL_POINTS, 0, 100);
			gl.glPointSize(4);
			gl.glDrawArrays(GL10.GL_POINTS, 100, 100);
			
			gl.glDisable(GL11.GL_POINT_SPRITE_OES);

			gl11.glTexEnvi(GL11.GL_POINT_SPRITE_OES, GL11.GL_COORD_REPLACE_OES, GL10.GL_FALSE);
		}

		gl.glPopMatrix();
		
		gl.glDepthMask(true);
		
		gl.glEnable(GL10.GL_TEXTURE_2D);
		// The dark zone uses the dark track texture with a flat grey and no vertex colours.
		if (ZONE_BLACKOUT == zone) {
			gl.glDisableClientState(GL10.GL_COLOR_ARRAY);
			gl.glColor4f(0.6f, 0.6f, 0.6f, 1.0f);
			gl.glBindTexture(GL10.GL_TEXTURE_2D, trackDarkTex);
		}
		else {
			gl.glBindTexture(GL10.GL_TEXTURE_2D, trackTex);
		}
		gl.glShadeModel(GL10.GL_FLAT);
		tunnelMesh.render(gl, ZONE_BLACKOUT != zone);
		if (spotsCount > 0) {
			gl.glDisableClientState(GL10.GL_COLOR_ARRAY);
			gl.glEnable(GL10.GL_BLEND);
			gl.glBlendFunc(GL10.GL_SRC_ALPHA, GL10.GL_ONE_MINUS_SRC_ALPHA);
			renderSpots(gl, now);
			gl.glDisable(GL10.GL_BLEND);
		}
		// Red bands on the flat part, faded by flatBandsAlpha.
		if (flatBandsAlpha > 0) {
			gl.glDisableClientState(GL10.GL_COLOR_ARRAY);
			gl.glColor4f(1.0f, 1.0f, 1.0f, flatBandsAlpha);
			gl.glBindTexture(GL10.GL_TEXTURE_2D, bandTex);
			gl.glEnable(GL10.GL_BLEND);
			gl.glBlendFunc(GL10.GL_SRC_ALPHA, GL10.GL_ONE_MINUS_SRC_ALPHA);
			tunnelMesh.renderBands(gl);
			gl.glDisable(GL10.GL_BLEND);
		}
		setupZone(gl, spikeTex, spikeDarkTex);
		obstaclesMeshManger.renderSpikes(gl, now);
		setupZone(gl, blockTex, blockDarkTex);
		obstaclesMeshManger.renderCubes(gl, now);
		setupZone(gl, blockTex, blockDarkTex);
		obstaclesMeshManger.renderBeams(gl, now);
		gl.glDisableClientState(GL10.GL_COLOR_ARRAY);
		gl.glTexCoordPointer(2, GL10.GL_FIXED, 0, movableTexCoors);
		// Phase shift draws movables blended and without depth writes, so they read as
		// translucent.
		if (phaseShift) {
			gl.glEnable(GL10.GL_BLEND);
			gl.glAlphaFunc(GL10.GL_SRC_ALPHA, 1);
			gl.glDepthMask(false);
		}
		if (ZONE_HUE_SHIFT == zone) {
			gl.glColor4f(0.8f, 0.8f, 0.8f, 0.2f);
		}
		
		for (int i = movables.size() - 1; i >= 0; i--) {
	        FixedItemsManager.Movable o = movables.get(i);
	        if (o.generated) {
	        	GLColor c1 = o.color;
	        	GLColor c2 = OBSTACLE_TRACE_HL_COLOR;
	        	GLVector axis = o.axis;
		        GLVector pos = o.origin;
				// hlCoeff ramps from 0 to 1 as the ship approaches: at segment 100 a movable at
				// 110 gives 0.5, at 105 or nearer it is 1. It scales the red lane-proximity
				// highlight.
				float currentPos = 8 * (1.0f - position);
				float segment = startingSegment + seg + rem;
				float hlCoeff = (5 + segment + 10 - o.segment) / 10;
				if (hlCoeff > 1.0f) {
					hlCoeff = 1.0f;
				}
				float coeff1 = 0;
				float coeff2 = 0;
				if (o.hitpos1 >= 0) {
					coeff1 = proximityCoeff(o.hitpos1, currentPos);
				}
				if (o.hitpos2 >= 0) {
					coeff2 = proximityCoeff(o.hitpos2, currentPos);
				}
				float coeff = Math.max(coeff1, coeff2) * hlCoeff;
				if (phaseShift) {
					coeff = 0.0f;
				}
				// Rotates the box about its hinge edge: move the pivot to the origin, turn by the
				// flip angle, move back.
				gl.glPushMatrix();
				gl.glTranslatef(pos.x, pos.y, pos.z);
				gl.glRotatef(o.angle, axis.x, axis.y, axis.z);
				gl.glTranslatef(-pos.x, -pos.y, -pos.z);
				if (ZONE_HUE_SHIFT != zone) {
					gl.glColor4f(GLUtils.lerp(c1.getRed(), c2.getRed(), coeff), GLUtils.lerp(c1.getGreen(), c2.getGreen(), coeff), GLUtils.lerp(c1.getBlue(), c2.getBlue(), coeff), 0.3f);
				}
				gl.glVertexPointer(3, GL10.GL_FIXED, 0, o.vertices);
				gl.glDrawElements(GL10.GL_TRIANGLES, 36, GL10.GL_UNSIGNED_SHORT, movableIndices);
				gl.glPopMatrix();
	        }
		}
        for (int i = bouncers.size() - 1; i >= 0; i--) {
	        FixedItemsManager.Bouncer o = bouncers.get(i);
	        GLColor c1 = o.color;
	        GLColor c2 = OBSTACLE_TRACE_HL_COLOR;
			gl.glPushMatrix();
	        gl.glTranslatef(o.t.x, o.t.y, o.t.z);
			float currentPos = 8 * (1.0f - position);
			float segment = startingSegment + seg + rem;
			float coeff = (5 + segment + 10 - o.segment) / 10;
			if (coeff > 1.0f) {
				coeff = 1.0f;
			}
			
			// Near its own lane, closer than 0.75 segment length, a bouncer highlights that lane;
			// near its far end it highlights the opposite lane on part 0 only. In the bands
			// between, the highlight fades with distance, and in the middle there is none.
			float len = o.t.length();
			if (len < 0.75f * SEGMENT_LEN) {
				coeff *= proximityCoeff(o.pos, currentPos);
			}
			else if (len > BOUNCERS_OFFSET_MAX - 0.75 * SEGMENT_LEN) {
				if (tunnelMesh.getCurrentPart() == 0) {
					coeff *= proximityCoeff((o.pos + 8)%16, currentPos);
				}
				else {
					coeff = 0;
				}
			}
			else if (len < SEGMENT_LEN) {
				coeff *= 4.0f * (SEGMENT_LEN - len) * proximityCoeff(o.pos, currentPos);
			}
			else if (len > BOUNCERS_OFFSET_MAX - SEGMENT_LEN) {
				if (tunnelMesh.getCurrentPart() == 0) {
					coeff *= 4.0f * (len - BOUNCERS_OFFSET_MAX + SEGMENT_LEN) * proximityCoeff((o.pos + 8)%16, currentPos);
				}
				else {
					coeff = 0;
				}
			}
			else {
				coeff = 0;
			}
			
			if (phaseShift) {
				coeff = 0.0f;
			}
			if (ZONE_HUE_SHIFT != zone) {
				gl.glColor4f(GLUtils.lerp(c1.getRed(), c2.getRed(), coeff), GLUtils.lerp(c1.getGreen(), c2.getGreen(), coeff), GLUtils.lerp(c1.getBlue(), c2.getBlue(), coeff), 0.3f);
			}
			gl.glVertexPointer(3, GL10.GL_FIXED, 0, o.vertices);
	        gl.glDrawElements(GL10.GL_TRIANGLES, 36, GL10.GL_UNSIGNED_SHORT, movableIndices);
			gl.glPopMatrix();
		}
		gl.glDisableClientState(GL10.GL_TEXTURE_COORD_ARRAY);
		particles.render((GL11) gl);
		if (torpedoInWater) {
			torpedo.render(gl, now, torpedoX, torpedoY, torpedoZ);
		}
	}

	private void setupZone(GL10 gl, int normalTex, int darkTex) {
		// The hue shift zone draws obstacles with a fixed translucent grey instead of per-vertex
		// colours; the nebula zone uses the dark textures.
		if (ZONE_HUE_SHIFT == zone) {
			gl.glBindTexture(GL10.GL_TEXTURE_2D, normalTex);
			gl.glColor4f(0.8f, 0.8f, 0.8f, 0.2f);
			gl.glDisableClientState(GL10.GL_COLOR_ARRAY);
		}
		else if (ZONE_NEBULA == zone) {
			gl.glBindTexture(GL10.GL_TEXTURE_2D, darkTex);
			gl.glEnableClientState(GL10.GL_COLOR_ARRAY);
		}
		else {
			gl.glBindTexture(GL10.GL_TEXTURE_2D, normalTex);
			gl.glEnableClientState(GL10.GL_COLOR_ARRAY);
		}
		
		if (phaseShift) {
			gl.glEnable(GL10.GL_BLEND);
			gl.glAlphaFunc(GL10.GL_SRC_ALPHA, 1);
			gl.glDepthMask(false);
		}
	}

	@Override
	public void onSurfaceChanged(GL10 gl, int width, int height) {
		// Only stores the size; viewports and projections are set each frame.
		this.width = width;
		this.height = height;
		gl.glDisable(GL10.GL_DITHER);
		gl.glHint(GL10.GL_PERSPECTIVE_CORRECTION_HINT, GL10.GL_FASTEST);
	}

	/**
	 * Draws the HUD in pixel units over the 2D pass; during play it also drains shields.
	 */
	private void renderHud(GL10 gl, long now) {
		// dispSize is one fifteenth of the width; the left panel holds 4 digits and the right
		// panel one slot per shield.
		final int dispSize = width / 15;
		final int ldispWidth = dispSize * 4 + 8;
		final int rdispWidth = shieldsMax * dispSize + 8;
		// Scale relative to a 320 pixel tall screen.
		final float customScale = height / 320.0F;
		if (State.IN_PROGRESS == state) { // gather shields info
			// Each unit drains over shieldsTimeout: 5000 ms into a 20000 ms unit leaves 0.75. When
			// the level goes below 0 one unit is lost and the timer restarts.
			shieldLevel = 1.0F -
					(now - timestampShieldsChangeLevel) / (float)(shieldsTimeout);
			if (shieldLevel < 0.0F) {
				if (shields > 0) {
					--shields;
				}
				timestampShieldsChangeLevel = now;
			}
		}
		gl.glEnableClientState(GL10.GL_TEXTURE_COORD_ARRAY);
		gl.glDisableClientState(GL10.GL_COLOR_ARRAY);
		if (activity.isZeemoteEnabled() && activity.getZeemoteBatteryWarning()) {
			gl.glColor4f(1.0F, 1.0F, 1.0F, 0.6F + 0.4F * FloatMath.sin(4.5F * now / 1000.0F));
			if (State.IN_PROGRESS == state || State.STARTING_NEW_GAME == state) {
				GLUtils.drawTexOES(gl, batteryTex, (int)(width - 99.0F * customScale),
						(int)(height - 54.0F * customScale), (int)(54.0F * customScale),
						(int)(54.0F * customScale), TEX64_CROP);
			} else {
				GLUtils.drawTexOES(gl, batteryTex, (int)(width - 54.0F * customScale),
						(int)(height - 54.0F * customScale), (int)(54.0F * customScale),
						(int)(54.0F * customScale), TEX64_CROP);
			}
		}
		if (State.IN_PROGRESS == state || State.STARTING_NEW_GAME == state) {
			int ldIll = 0;
			final int rdIll;
			if (State.STARTING_NEW_GAME == state) {
				// During the countdown the shield panel slides in from the right over the first
				// second and the pause icon fades in from 2.8 to 3.8 seconds.
				final float coeff = (now - timestampStart) / 1000.0F;
				rdIll = width - Math.min(Math.max(-8,
					(int)(coeff * rdispWidth - 8.0F)), rdispWidth);
				gl.glColor4f(1.0F, 1.0F, 1.0F, 0.8F * Math.min(1.0F, Math.max(0.0F, coeff - 2.8F)));
				GLUtils.drawTexOES(gl, pauseTex, (int)(width - 40.0F * customScale),
						(int)(height - 40.0F * customScale), (int)(40.0F * customScale),
						(int)(40.0F * customScale), TEX64_CROP);
			} else {
				rdIll = width - rdispWidth;
				gl.glColor4f(1.0F, 1.0F, 1.0F, 0.8F);
				GLUtils.drawTexOES(gl, pauseTex, (int)(width - 40.0F * customScale),
						(int)(height - 40.0F * customScale), (int)(40.0F * customScale),
						(int)(40.0F * customScale), TEX64_CROP);
			}
			renderUpgrades(gl, customScale);
			gl.glColor4f(1.0F, 1.0F, 1.0F, 1.0F);
			// shields display
			GLUtils.drawTexOES(gl, dispTex, rdIll - 8, dispSize / 2 - 8, 16, dispSize + 16, RDISP_CROP_LEFT);
			GLUtils.drawTexOES(gl, dispTex, rdIll + 8, dispSize / 2 - 8, width - 8, dispSize + 16, RDISP_CROP_CENTER);
			//score display
			if (State.STARTING_NEW_GAME == state) {
				final float part = (now - timestampStart) / 1000.0F;
				// The score panel slides in from the left over the first second.
				ldIll = -(int)(Math.max((ldispWidth + 8) * (1.0F - part), 0.0F));
			}
			GLUtils.drawTexOES(gl, dispTex, ldIll, dispSize / 2 - 8, ldispWidth - 8, dispSize + 16, LDISP_CROP_CENTER);
			GLUtils.drawTexOES(gl, dispTex, ldIll + ldispWidth - 8, dispSize / 2 - 8, 16, dispSize + 16, LDISP_CROP_RIGHT);
			if (hasBonus()) {
				// bonus button
				float coeff1 = (now - timestampBonusChanged) / 250.0F;
				float coeff2 = (now - timestampBonusChanged) / 750.0F;
				coeff2 -= FloatMath.floor(coeff2);
				coeff2 = FloatMath.cos((float)(Math.PI) * coeff2 / 2.0F);
				coeff1 = (coeff1 > 1.0F) ? 1.0F : coeff1;
				final GLColor c = BONUSES_COLORS[bonus];
				gl.glColor4f(c.getRed(), c.getGreen(), c.getBlue(), 0.8F * coeff1);
				final float bonusSize = 64.0F * customScale;
				GLUtils.drawTexOES(gl, buttonTex, (int)(bonusSize / 4.0F),
						(int)(height - 3.0F * (bonusSize / 4.0F)),
						(int)(bonusSize / 2.0F), (int)(bonusSize / 2.0F), TEX64_CROP);

				gl.glColor4f(c.getRed(), c.getGreen(), c.getBlue(), 0.8F * coeff2);
				final float coeff3 = 0.5F * (1.0F - coeff2) + 0.5F;
				final float ringSize = coeff3 * customScale * 64.0F;
				final float ringMargin = (64.0F * customScale - ringSize) / 2.0F;
				GLUtils.drawTexOES(gl, ringTex, (int)(ringMargin + 0.375F),
						(int) (height - ringSize - ringMargin + 0.375F),
						(int)(FloatMath.ceil(ringSize)), (int)(FloatMath.ceil(ringSize)), TEX64_CROP);
				gl.glColor4f(1.0F, 1.0F, 1.0F, 1.0F);
			}
			// calibration / controller label background
			if (State.STARTING_NEW_GAME == state &&
					(calibrationEnabled || activity.isZeemoteEnabled())) {
				final int calibrationLabel = activity.isZeemoteEnabled() ?
						labelZeemoteConnected : labelCalibratingSensor;
				final float width1 = customScale * (30.0F + labels.getWidth(calibrationLabel));
				final float height1 = customScale * (10.0F + labels.getHeight(calibrationLabel));
				final float left = width / 2 - width1 / 2.0F;
				final float bottom = height / 3 - height1 / 2.0F;
				int someWidth = (int)(10.0F * customScale);
				// The label background fades in over 500 ms and fades out from 2.2 to 3.2 seconds.
				final float coeff1 = Math.max(0.0F, 1.0F - Math.max(0.0F, ((now - timestampStart) / 1000.0F - 2.2F)));
				final float coeff2 = Math.min(1.0F, (now - timestampStart) / 500.0F);
				// render background
				gl.glColor4f(0.0F, 0.0F, 0.0F, 0.7F * coeff1 * coeff2);
				GLUtils.drawTexOES(gl, hlTex, (int)left + someWidth, (int)bottom, (int)(width1 - someWidth * 2), (int)height1, HL_CROP_CENTER);
			}
		}
		final float zoneTimerTop = 0.88F * height;
		if (State.IN_PROGRESS == state) {
			// shields indicator rendering
			if (now - timestampShieldsChange < 250) {
				final long delta = now - timestampShieldsChange;
				final float coeff1 = delta / 250.0F;
				if (shieldsPrev < shields) {
					renderShieldInd(gl, 0, shieldsPrev, 0.75F, 1.0F, Math.min(1.0F, prevShieldLevel + coeff1));
					renderShieldInd(gl, shieldsPrev, shields, 0.75F, 1.0F, coeff1);
				} else {
					renderShieldInd(gl, 0, shields, 0.75F, 1.0F, shieldLevel);
					renderShieldInd(gl, shields, shieldsPrev, 0.75F * (1.0F - coeff1), 1.0F + 0.5F * coeff1, prevShieldLevel);
				}
			} else if (shields > 0) {
				renderShieldInd(gl, 0, shields, 0.75F, 1.0F, shieldLevel);
			}
			
			// render zone text timer background
			if (zoneCountDown > 0) {
				// Background box sized for the warning line and the zone name line.
				final float width1 = 0.8F * width;
				final float height1 = 1.2F * customScale * labels.getHeight(labelZoneChangeWarning) +
						labels.getHeight(labelsZonePrefixes[targetZone]) * customScale +
						20.0F * customScale;
				final float left = width / 2 - width1 / 2.0F;
				final float bottom = (zoneTimerTop + labels.getHeight(labelZoneChangeWarning) * customScale / 2.0F +
						10.0F * customScale) - height1;
				int someWidth = (int)(30.0F * customScale);
				gl.glColor4f(0.0F, 0.0F, 0.0F, 0.3F);
				GLUtils.drawTexOES(gl, hlTex, (int)left, (int)bottom, someWidth, (int)height1, HL_CROP_LEFT);
				GLUtils.drawTexOES(gl, hlTex, (int)left + someWidth, (int)bottom, (int)(width1 - someWidth * 2), (int)height1, HL_CROP_CENTER);
				GLUtils.drawTexOES(gl, hlTex, (int)left + (int)(width1 - someWidth), (int)bottom, someWidth, (int)height1, HL_CROP_RIGHT);
			}

			gl.glColor4f(1.0F, 1.0F, 1.0F, 1.0F);
			final float scale = height / 480.0F;
			labels.beginDrawing(gl, width, height);
			digits.draw(gl, ldispWidth - 4, dispSize, scale,
					LabelMaker.Anchor.CENTER_RIGHT, score);
			
			// render zone change warning
			if (zoneCountDown > 0) {
				gl.glColor4f(1.0F, 0.2F, 0.2F, 0.8F);
				labels.draw(gl, width / 2, zoneTimerTop, customScale, LabelMaker.Anchor.CENTER, labelZoneChangeWarning);
				final float timerWidth = 1.05F * customScale * labels.getWidth(labelsZoneTimer[zoneCountDown - 1]);
				final float zoneNameWidth = customScale * labels.getWidth(labelsZonePrefixes[targetZone]);
				final float total = timerWidth + zoneNameWidth;
				// Left-to-right layout puts the timer text after the zone name, both
				// right-anchored; the other order anchors them from the left.
				if (zoneDisplayLTR) {
					final float roff = width - (width - total) / 2.0F;
					labels.draw(gl, roff, zoneTimerTop - 1.2F * customScale * labels.getHeight(labelZoneChangeWarning), customScale, LabelMaker.Anchor.CENTER_RIGHT, labelsZoneTimer[zoneCountDown - 1]);
					labels.draw(gl, roff - timerWidth, zoneTimerTop - 1.2F * customScale * labels.getHeight(labelZoneChangeWarning), customScale, LabelMaker.Anchor.CENTER_RIGHT, labelsZonePrefixes[targetZone]);
				} else {
					final float loff = (width - total) / 2.0F;
					labels.draw(gl, loff, zoneTimerTop - 1.2F * customScale * labels.getHeight(labelZoneChangeWarning), customScale, LabelMaker.Anchor.CENTER_LEFT, labelsZoneTimer[zoneCountDown - 1]);
					labels.draw(gl, loff + timerWidth, zoneTimerTop - 1.2F * customScale * labels.getHeight(labelZoneChangeWarning), customScale, LabelMaker.Anchor.CENTER_LEFT, labelsZonePrefixes[targetZone]);
				}
			}

			labels.endDrawing(gl);
		}
		if (State.STARTING_NEW_GAME == state) {
			// rendering text
			final float coeff1 = Math.max(0.0F, 1.0F - Math.max(0.0F, ((now - timestampStart) / 1000.0F - 2.2F)));
			final float coeff2 = Math.min(1.0F, (now - timestampStart) / 500.0F);
			gl.glColor4f(0.9F, 0.9F, 0.9F, 0.9F * coeff1 * coeff2);
			labels.beginDrawing(gl, width, height);
			if (calibrationEnabled || activity.isZeemoteEnabled()) {
				final int calibrationLabel = activity.isZeemoteEnabled() ?
						labelZeemoteConnected : labelCalibratingSensor;
				labels.draw(gl, width / 2, height / 3, customScale, LabelMaker.Anchor.CENTER,
						calibrationLabel);
			}

			// Stage and run numbers are laid out left to right with two digit widths each, centred
			// as one line.
			if (config instanceof StagesModeRaceConfig) {
				final int stage = Stages.getRaceStage(config);
				final int run = Stages.getCurrentRaceNumber(stage);

				final float labelStageWidth = customScale * labels.getWidth(labelStage);
				final float labelRunWidth = customScale * labels.getWidth(labelRun);
				final float labelSlashWidth = customScale * labels.getWidth(labelSlash);
				final float digitAdvX = customScale * stageDisplayDigits.getMaxDigitWidth();
				final float widthStage = 2 * customScale * stageDisplayDigits.getMaxDigitWidth();
				final float widthRun = 2 * customScale * stageDisplayDigits.getMaxDigitWidth();
				final float total = labelStageWidth + labelRunWidth + labelSlashWidth + widthStage +
						widthRun + digitAdvX;
				float left = (width - total) / 2.0F;
				final float ypos = height * 3 / 5;

				labels.draw(gl, left, ypos, customScale, LabelMaker.Anchor.CENTER_LEFT, labelStage);
				left += digitAdvX / 2.0F + labelStageWidth;
				stageDisplayDigits.draw(gl, left, ypos, customScale, LabelMaker.Anchor.CENTER_LEFT, stage + 1, 2);
				left += widthStage;
				labels.draw(gl, left, ypos, customScale, LabelMaker.Anchor.CENTER_LEFT, labelSlash);
				left += labelSlashWidth;
				labels.draw(gl, left, ypos, customScale, LabelMaker.Anchor.CENTER_LEFT, labelRun);
				left += digitAdvX / 2.0F + labelRunWidth;
				stageDisplayDigits.draw(gl, left, ypos, customScale, LabelMaker.Anchor.CENTER_LEFT, run + 1, 2);
			} else if (config instanceof ChallengeModeConfig) {
				final float ypos = height * 3 / 5;
				labels.draw(gl, width / 2, ypos, customScale, LabelMaker.Anchor.CENTER, labelChallenge);
			}

			labels.endDrawing(gl);
		}
		if (State.SPONSORS_DISPLAY == state && !exiting) { // rendering sponsor logo
			// Each logo lasts 3 seconds: fades in over 0.5 s and out from 2.5 s, stretching
			// horizontally with its alpha. After the last logo the countdown starts from this
			// frame.
			final float t = (now - timestampLogo) / 1000.0F;
			float coeff1 = 1.0F;
			if (t < 0.5F) {
				coeff1 = t / 0.5F;
			} else if (t > 2.5F && t < 3.0F) {
				coeff1 = 1.0F - (t - 2.5F) / 0.5F;
			} else if (t >= 3.0F) {
				++currentLogo;
				timestampLogo = now;
				coeff1 = 0.0F;
			}
			if (currentLogo >= logoTexList.length) {
				state = State.STARTING_NEW_GAME;
				timestampStart = now;
			} else {
				final float scale = height / 480.0F;
				final float dur = logoTexList.length * 3.0F;
				final float sinceStart = (now - timestampStart) / 1000.0F;
				gl.glColor4f(1.0F, 0.7F, 0.17F, 0.99F);
				if (sinceStart < 0.5F) {
					gl.glColor4f(1.0F, 0.7F, 0.17F, 0.8F * (sinceStart / 0.5F));
				} else if (sinceStart > dur - 0.5F) {
					gl.glColor4f(1.0F, 0.7F, 0.17F, 0.99F * (1.0F - ((sinceStart - (dur - 0.5F)) / 0.5F)));
				}
				labels.beginDrawing(gl, width, height);
				labels.draw(gl, width / 2, 0.85F * height, customScale, LabelMaker.Anchor.CENTER, labelSponsors);
				labels.endDrawing(gl);
				
				gl.glEnable(GL10.GL_BLEND);
				gl.glColor4f(1.0F, 1.0F, 1.0F, coeff1);
				GLUtils.drawTexOES(gl, logoTexList[currentLogo],
						(int)((width - 440.0F * scale * coeff1) / 2.0F),
						(int)((height - 220.0F * scale) / 2.0F),
						(int)(440.0F * scale * coeff1), (int)(220.0F * scale), SPONSOR_LOGO_CROP);
			}
		}
		gl.glDisable(GL10.GL_BLEND);
	}

	/**
	 * Upgrade buttons stacked 60 units apart: recharger, torpedo and phase shift, matching the
	 * touch rows in Listener.onTouch.
	 */
	private void renderUpgrades(GL10 gl, float scale) {
		final int margin = (int)(12.0F * scale / 2.0F);
		if (hasRecharger) {
			GLUtils.drawTexOES(gl, rechargerTex, margin, (int)(height - (112.0F + margin) * scale),
					(int)(48.0F * scale), (int)(48.0F * scale), TEX256_CROP);
		}
		if (hasTorpedo) {
			// For 250 ms after recharge the clock fades out while the icon brightens.
			if (now - timestampTorpedoRecharged < 250L) {
				final float coeff = (now - timestampTorpedoRecharged) / 250.0F;
				gl.glColor4f(1.0F, 1.0F, 1.0F, 0.8F * (1.0F - coeff));
				renderRechargeClock(gl, 1.0F, margin + 48.0F * scale / 2.0F, height - (172.0F + margin) * scale + 48.0F * scale / 2.0F, scale, 1.0F * (1.0F - coeff));
				gl.glColor4f(1.0F, 1.0F, 1.0F, 0.2F + 0.6F * coeff);
				GLUtils.drawTexOES(gl, torpedoTex, margin, (int)(height - (172.0F + margin) * scale),
					(int)(48.0F * scale), (int)(48.0F * scale), TEX256_CROP);
			} else {
				GLUtils.drawTexOES(gl, torpedoTex, margin, (int)(height - (172.0F + margin) * scale),
					(int)(48.0F * scale), (int)(48.0F * scale), TEX256_CROP);
			}
		} else if (torpedoRecharing) {
			gl.glColor4f(1.0F, 1.0F, 1.0F, 0.2F);
			GLUtils.drawTexOES(gl, torpedoTex, margin, (int)(height - (172.0F + margin) * scale),
				(int)(48.0F * scale), (int)(48.0F * scale), TEX256_CROP);
			gl.glColor4f(1.0F, 1.0F, 1.0F, 0.8F);
			renderRechargeClock(gl, torpedoRechargeLevel, margin + 48.0F * scale / 2.0F, height - (172.0F + margin) * scale + 48.0F * scale / 2.0F, scale, 1.0F);
		}
		if (hasPhaseShift) {
			GLUtils.drawTexOES(gl, phaseShiftTex, margin, (int)(height - (232.0F + margin) * scale),
					(int)(48.0F * scale), (int)(48.0F * scale), TEX256_CROP);
		}
	}

	/**
	 * Draws floor(20 * level) sectors of the ring: level 0.5 gives 22 vertices, 10 sectors, half a
	 * ring. Below one sector nothing is drawn. Pixel ortho and matrices are restored afterwards.
	 */
	private void renderRechargeClock(GL10 gl, float level, float x, float y, float scale, float alpha) {
		final int count = ((int)(20.0F * level)) * 2 + 2;
		if (count >= 4) {
			gl.glDisable(GL10.GL_TEXTURE_2D);

			gl.glMatrixMode(GL10.GL_PROJECTION);
			gl.glPushMatrix();
			gl.glLoadIdentity();
			gl.glOrthof(0.0F, width, 0.0F, height, 0.0F, 1.0F);
			gl.glMatrixMode(GL10.GL_MODELVIEW);
			gl.glPushMatrix();
			gl.glLoadIdentity();
			gl.glTranslatef(x, y, 0.0F);
			gl.glScalef(scale, scale, 1.0F);
			gl.glVertexPointer(3, GL10.GL_FIXED, 0, rechargeClock);
			gl.glDrawArrays(GL10.GL_TRIANGLE_STRIP, 0, count);
			gl.glMatrixMode(GL10.GL_PROJECTION);
			gl.glPopMatrix();
			gl.glMatrixMode(GL10.GL_MODELVIEW);
			gl.glPopMatrix();
			
			gl.glEnable(GL10.GL_TEXTURE_2D);
		}
	}

	/**
	 * Draws shield slots from index from up to to - 1; the last one is cropped to level, so 0.5
	 * shows 32 of 64 texels at half width.
	 */
	private void renderShieldInd(GL10 gl, int from, int to, float alpha, float zoom, float level) {
		final float cellSize = width / 15;
		final float margin = 0.05F * cellSize;
		final float zoomedSize = zoom * cellSize;
		final float zoomOffset = (zoomedSize - cellSize) / 2.0F;
		// Starts at the left edge of the shield panel plus the offset of slot from.
		float xpos = width - (shieldsMax * cellSize + 8.0F) + from * cellSize;

		gl.glColor4f(SHIELD_SPOT_COLOR1.getRed(), SHIELD_SPOT_COLOR1.getGreen(), SHIELD_SPOT_COLOR1.getBlue(), alpha);
		
		for (int i = from; i < to; ++i) {
			final float sx;
			if (i == to - 1) {
				// last spot is cropped to the current level
				shieldIndCrop[2] = (int)(64.0F * level);
				sx = zoomedSize * level;
			} else {
				shieldIndCrop[2] = 64;
				sx = zoomedSize;
			}

			GLUtils.drawTexOES(gl, shieldTex, (int)(xpos - zoomOffset + margin / 2.0F),
				(int)(cellSize / 2.0F - zoomOffset + margin),
				(int)(0.9F * sx), (int)(0.9F * zoomedSize), shieldIndCrop);

			xpos += cellSize;
		}
	}

    /**
     * Loads a texture given a resource identifier.
     * @param gl GL10 handle
     * @param r Resources handle
     * @param resId Resource identifier
     * @return texture identifier
     */
    private int loadTex(GL10 gl, Resources r, int resId) {
    	// Decoded without density scaling; the bitmap is recycled after upload.
    	Bitmap bmp = BitmapFactory.decodeResource(r, resId, NODPI_OPTS);
    	if (null==bmp)
    		throw new RuntimeException("Bitmap loading failed "+r.getResourceName(resId));
        int tex = GLUtils.createGLTexture(gl);
        gl.glBindTexture(GL10.GL_TEXTURE_2D, tex);
        android.opengl.GLUtils.texImage2D(GL10.GL_TEXTURE_2D, 0, bmp, 0);
        gl.glTexParameterf(GL10.GL_TEXTURE_2D, GL10.GL_TEXTURE_MIN_FILTER, GL10.GL_LINEAR);
		gl.glTexParameterf(GL10.GL_TEXTURE_2D, GL10.GL_TEXTURE_MAG_FILTER, GL10.GL_LINEAR);
        bmp.recycle();
        return tex;
    }

    private int loadTexWithMipMaps(GL10 gl, Resources r, int resId) {
        // 16-bit bitmap uploaded with a mipmap chain and trilinear minification.
        Bitmap bmp = BitmapFactory.decodeResource(r, resId, NODPI_565_OPTS);
        int tex = GLUtils.loadAndCreateMipMaps2D(gl, bmp);
        gl.glTexParameterf(GL10.GL_TEXTURE_2D, GL10.GL_TEXTURE_MIN_FILTER, GL10.GL_LINEAR_MIPMAP_LINEAR);
		gl.glTexParameterf(GL10.GL_TEXTURE_2D, GL10.GL_TEXTURE_MAG_FILTER, GL10.GL_LINEAR_MIPMAP_LINEAR);
        return tex;
    }

    @Override
    public void onSurfaceCreated(GL10 gl, EGLConfig config) {

        // Collect the supported GL extensions
        String list = gl.glGetString(GL10.GL_EXTENSIONS);
        if (null==list)
        	list = "";
        StringTokenizer tok = new StringTokenizer(list);
        extensions.clear();
        while (tok.hasMoreTokens()) {
        	String ext = tok.nextToken().trim();
        	extensions.add(ext);
        }
        particles.setBlurEnabled(extensions.contains("OES_point_size_array")
        		|| extensions.contains("GL_OES_point_size_array"));
        particles.setPointSizeArrayEnabled(extensions.contains("OES_point_size_array")
        		|| extensions.contains("GL_OES_point_size_array"));

        Resources r = activity.getResources();

        trackTex = loadTexWithMipMaps(gl, r, R.drawable.block1);
        trackDarkTex = loadTexWithMipMaps(gl, r, R.drawable.dark1);
        blockTex = loadTexWithMipMaps(gl, r, R.drawable.block1);
        blockDarkTex = loadTexWithMipMaps(gl, r, R.drawable.dark1);
        spikeTex = loadTexWithMipMaps(gl, r, R.drawable.block1);
        spikeDarkTex = loadTexWithMipMaps(gl, r, R.drawable.dark1);

        for (int i=0;i<SPOT_TEXTURE_IDS.length;i++) {
        	spotTex[i] = loadTex(gl, r, SPOT_TEXTURE_IDS[i]);
        }
        barTex = loadTex(gl, r, R.drawable.bar);
        startLightTex = loadTex(gl, r, R.drawable.start_light);
        shieldTex = loadTex(gl, r, R.drawable.shield_mark);
        finishStripTex = loadTex(gl, r, R.drawable.finishstrip);
        bandTex = loadTex(gl, r, R.drawable.redband);
        dispTex = loadTex(gl, r, R.drawable.displaybg);
        hlTex = loadTex(gl, r, R.drawable.hl);
        buttonTex = loadTex(gl, r, R.drawable.button);
        ringTex = loadTex(gl, r, R.drawable.ring);
        particleTex = loadTex(gl, r, R.drawable.particle);
        rasterTex = loadTex(gl, r, R.drawable.raster);
        batteryTex = loadTex(gl, r, R.drawable.battery);
        pauseTex = loadTex(gl, r, R.drawable.pause);
        rechargerTex = loadTex(gl, r, R.drawable.shields_recharger_tex);
        torpedoTex = loadTex(gl, r, R.drawable.tachyon_torpedo_tex);
        phaseShiftTex = loadTex(gl, r, R.drawable.phase_shift_tex);

        // Logo textures
        int acLogoTex = loadTex(gl, r, R.drawable.aclogo);
        int tjLogoTex = loadTex(gl, r, R.drawable.tjlogo);
        // Sponsor logos in display order.
        logoTexList = new int[] { acLogoTex, tjLogoTex };

        // All labels and digit sets must be added between beginAdding and endAdding.
        labels.initialize(gl);
        labels.beginAdding(gl);
        menuGameOver.initialize(gl, activity, labels);
        menuPause.initialize(gl, activity, labels);
        menuFinishedRun.initialize(gl, activity, labels);
        menuFinishedStage.initialize(gl, activity, labels);
        mainMenu.initialize(gl, blockTex);

        Paint labelPaint = new Paint();
        labelPaint.setAntiAlias(true);
        labelPaint.setSubpixelText(true);
        labelPaint.setTypeface(Typeface.createFromAsset(activity.getAssets(), "fonts/quer.ttf"));
        labelPaint.clearShadowLayer();
        labelPaint.setShadowLayer(0, 0, 0, 0xffFFFFFF);
        labelPaint.setColor(0xffFFFFFF);
        labelPaint.setFakeBoldText(false);
        labelPaint.setTextSize(20);

        labelSponsors = labels.add(gl, r.getString(R.string.contest_sponsors_header), labelPaint);
        labelZoneChangeWarning = labels.add(gl, r.getString(R.string.enter_zone_header), labelPaint);
        for (int i=0;i<3;i++) {
        	labelsZoneTimer[i] = labels.addWithLabel(gl, "timer"+i, r.getString(R.string.enter_zone_timer,i+1), labelPaint);
        }
        labelBlackout = labels.add(gl, r.getString(R.string.enter_dark_zone_name), labelPaint);
        labelGravity = labels.add(gl, r.getString(R.string.enter_gravity_zone_name), labelPaint);
        labelHueShift = labels.add(gl, r.getString(R.string.enter_hue_shift_zone_name), labelPaint);
        labelNebula = labels.add(gl, r.getString(R.string.enter_nebula_zone_name), labelPaint);
        labelPlasma = labels.add(gl, r.getString(R.string.enter_plasma_zone_name), labelPaint);

        // Entry 0 is left unset.
        labelsZonePrefixes[1] = labelBlackout;
        labelsZonePrefixes[2] = labelGravity;
        labelsZonePrefixes[3] = labelHueShift;
        labelsZonePrefixes[4] = labelNebula;
        labelsZonePrefixes[5] = labelPlasma;

        labelPaint.setTextSize(18);
        labelStage = labels.add(gl, r.getString(R.string.stage_label), labelPaint, 0xff000000);
        labelRun = labels.add(gl, r.getString(R.string.run_label), labelPaint, 0xff000000);
        labelChallenge = labels.add(gl, r.getString(R.string.challenge_label), labelPaint, 0xff000000);
        labelSlash = labels.add(gl, " / ", labelPaint, 0xff000000);
        stageDisplayDigits = new Digits(gl, labels, labelPaint, 0xff000000);

        labelPaint.setTextSize(11);
        labelCalibratingSensor = labels.add(gl, r.getString(R.string.calibrating_sensor), labelPaint);
        labelZeemoteConnected = labels.add(gl, r.getString(R.string.zeemote_connected), labelPaint);

        particles.setTexture(particleTex);
        Paint digitsPaint = new Paint();
        digitsPaint.setAntiAlias(true);
        digitsPaint.setFakeBoldText(true);
        digitsPaint.setSubpixelText(true);
        digitsPaint.setTextSize(36);
        digitsPaint.setTypeface(Typeface.createFromAsset(activity.getAssets(), "fonts/blockout.ttf"));
        digitsPaint.clearShadowLayer();
        digitsPaint.setColor(0xffFFFFFF);
        digits = new Digits(gl, labels, digitsPaint, 0xff000000);
        labels.endAdding(gl);
        torpedo.initialize(gl);
        AdService.getInstance().initialize(gl);
    }

    @Override
    public void onPause() {
        // In play, pauses at the last update time with the pause menu; a countdown or logo screen
        // restarts the countdown; a full-screen ad or the main menu drops the ad and pauses the
        // menu.
        if (!fullScreenAd && State.MAIN_MENU != state)  {
        	if (State.IN_PROGRESS == state) {
        		state = State.PAUSE;
        		currentMenu = menuPause;
        		menuPause.setup(getScore(), -1);
        		menuPause.setOptionEnabled(1, !(config instanceof ChallengeModeConfig));
        		menuPause.setOptionEnabled(2, !(config instanceof ChallengeModeConfig));
        		timestampPause = timestampLastUpdate;
        		activity.slideInAd();
        	} else if (State.STARTING_NEW_GAME == state || State.SPONSORS_DISPLAY == state) {
        		state = State.STARTING_NEW_GAME;
        		prepareNewGame(true);
        	} else if (State.GAME_OVER == state || State.PAUSE == state) {
        		// nothing to do
        	} else {
        		throw new RuntimeException("Unhandled state " + state);
        	}
        } else {
        	fullScreenAd = false;
        	state = State.MAIN_MENU;
        	mainMenu.pause();
        }
    }

    @Override
    public void onPaused() {}

    @Override
    public void onResume() {
    	// Reloads preferences and gives touch back to the active menu.
    	mainMenu.unlock();
        loadPrefs();
        enableCurrentDialog();
        if (State.MAIN_MENU == state) {
        	activity.slideInAd();
            surface.setOnTouchListener(mainMenu);
        }
    }

    @Override
    public void onSensorChanged(float[] values) {
        // The axis depends on display rotation; the zero point is subtracted, the result is
        // filtered, and then curved to the power 0.66 keeping its sign, so 0.5 becomes about 0.63
        // and 2 about 1.58.
        if (display.getOrientation() == Surface.ROTATION_0) {
            value = -values[0];
        } else {
            value = values[1];
        }
        inclination = filter.correct(value - zeroPoint);
        inclination = (float) (Math.signum(inclination) * Math.pow(Math.abs(inclination), 0.66));
    }

    private boolean hasBonus() {
        return bonus != 0;
    }

    private void removeBonus() {
        bonus = 0;
    }

    private void updateBandBlend(int seg, float rem) {
        // The band strength swings between 0.3 and 1.0 with the segment. On the flat part it fades
        // out over the last 5 segments before the change; before it, it fades in over 5 segments
        // from 20 segments early. With changeSegment 200, segment 182.5 gives half strength.
        float coeff = 0.3f + (1 + FloatMath.sin(seg/2f)) * 0.35f;

        flatBandsAlpha = 0;
        if (1 == tunnelMesh.getCurrentPart()) {
        	if (seg > changeSegment + 30 - 5) {
	            // fade out until normal tube texturing comes in
	        	coeff *= Math.max(0, 1f-((seg+rem) - (changeSegment + 30 - 5))/5f);
        	}
        	flatBandsAlpha = coeff;
        } else if (1 == tunnelMesh.getNextPart()) {
        	if (seg > changeSegment - 20) {
        		// fade in over 5 segments, starting 20 segments before the flat tunnel part
	            coeff *= Math.min(1f, ((seg+rem) - (changeSegment - 20))/5f);
	            flatBandsAlpha = coeff;
        	}
        }
    }

    /**
     * Updates the tunnel morphing state and generates the next part when due.
     * @param seg Segment number
     * @param rem Remainder
     */
    private void updateTunnelState(int seg, float rem) {
        // During the 30 segments after changeSegment the mesh morphs in proportion: 15.0 segments
        // in gives 0.5 and morph(128). After that the morph is completed, the next part is
        // requested and changeSegment moves to its end.
        int seg_ = seg - changeSegment;
        isMorphing = false;
        if (seg_ >= 0) {
            if (seg_ < 30) {
            	if (tunnelMesh.getCurrentPart() != tunnelMesh.getNextPart()) {
            		isMorphing = true;
            		morphFactor = Math.min(1, Math.max(0, (seg_ + rem) / 30f));
            		morph((int) (morphFactor * 256));
            	}
            } else {
            	if (tunnelMesh.getCurrentPart() != tunnelMesh.getNextPart()) {
            		morph(256);
            	}
            	trackModel.generateNextPart(tunnelMesh, part);
                tunnelMesh.setNextPart(part.partType);
                changeSegment = part.partLength + seg;
            }
        }
        updateBandBlend(seg, rem);
    }

    /**
     * Mixes the original color with opaque white by a coefficient (>=1 original color, <=0 white).
     * @param color Original color in RGBA format
     * @param a Mixing coefficient
     * @return The resulting blended color
     */
    static int blendColor(int color, float a) {
    	// Packed as R, G, B, A from high byte to low. Each channel moves toward 255 by 1 - a:
    	// channel 0 with a = 0.5 becomes 127.
    	if (a>=1)
    		return color;
    	if (a<=0)
    		return 0xffffffff;
        int r = ((color>>24) & 0xff);
        int g = ((color>>16) & 0xff);
        int b = ((color>> 8) & 0xff);
        int l = ((color)     & 0xff);
        r=(int) ((r-255)*a+255);
        g=(int) ((g-255)*a+255);
        b=(int) ((b-255)*a+255);
        l=(int) ((l-255)*a+255);
        return (r<<24) | (g<<16) | (b<<8) | l;
    }

    /**
     * Mixes the first color with a second color by a coefficient (>=1 completely second, <=0 completely first).
     * @param color1 First color in RGBA format
     * @param color2 Second color in RGBA format
     * @param a Mixing coefficient (0..1)
     * @return The resulting blended color
     */
    static int blendColor2(int color1, int color2, float a) {
    	// Each channel moves from color1 toward color2 by a: 0 to 200 with a = 0.25 gives 50.
    	if (a>=1)
    		return color2;
    	if (a<=0)
    		return color1;
        int r1 = (color1>>24) & 0xff;
        int g1 = (color1>>16) & 0xff;
        int b1 = (color1>> 8) & 0xff;
        int l1 = (color1)     & 0xff;
        int r2 = (color2>>24) & 0xff;
        int g2 = (color2>>16) & 0xff;
        int b2 = (color2>> 8) & 0xff;
        int l2 = (color2)     & 0xff;
        r1=(int) (r1+(r2-r1)*a);
        g1=(int) (g1+(g2-g1)*a);
        b1=(int) (b1+(b2-b1)*a);
        l1=(int) (l1+(l2-l1)*a);
        return (r1<<24) | (g1<<16) | (b1<<8) | l1;
    }

    /** 
     * Calculate proximity of an obstacle lane to the player.
     * @param obstaclePos Obstacle X coordinate 
     * @param pos Player X coordinate
     */
    private float proximityCoeff(int obstaclePos, float pos) {
    	// Distance from the lane centre, with lanes 0 and 15 wrapping; 1.5 or more gives 0,
    	// otherwise sqrt(1.5 - d) capped at 1. Lane 5 at 5.5 gives 1, at 6.75 gives 0.5.
    	float coeff;
        if (0 == obstaclePos) {
        	coeff = Math.min(Math.abs(0.5f-pos), Math.abs(16.5f-pos));
        } else if (15 == obstaclePos) {
        	coeff = Math.min(Math.abs(-0.5f-pos), Math.abs(15.5f-pos));
        } else {
        	coeff = Math.abs(obstaclePos+0.5f-pos);
        }
        if (coeff>1.5f) {
        	coeff = 0f;
        } else {
        	coeff = Math.min(1, FloatMath.sqrt(1.5f-coeff));
        }
        return coeff;
    }

    private void updateHueShiftColors(long time) {
    	for (int i=0;i<16;i++) {
    		// Each lane cycles between its two colours hueShiftCycle[i] times per second.
    		float cycle = (float) (0.5+0.5*Math.cos(Math.PI*2 * (time/1000.0) * hueShiftCycle[i]));
    		GLColor.interpolate(hueShiftFrom[i], hueShiftTo[i], cycle, hueShift[i]);
    		hueShift[i].setAlpha(1f);
    		hueShift[i].blend(0.8f);
    	}

        // Apply the hue shift color to each strip of the visible segments
        for (int i=0;i<16;i++) {
        	int color = hueShift[i].getColorRGBA();
        	// Every lane's strip over segments 0 to 29 gets its cycling colour.
        	tunnelMesh.fillStrip(0, 29, i, color);
        }
    	// Last segments fading out when the run is finishing
        if (runLength>0) {
        	int startingSegment_ = startingSegment;
            for (int i=0;i<=30;i++) {
            	// Segments past runLength - 2 blend out over 10 segments.
            	if (i+startingSegment_>runLength+3-5) {
            		float factor = Math.min(1f, (i+startingSegment_-(runLength+3-5)) / 10f);
                    tunnelMesh.blendSegment(i, 0, factor);
                }
            }
        }
        tunnelMesh.uploadColors();
    }

    private void updateColors(int seg, float rem, boolean darkNebula) {
        final int endSeg = startingSegment;
        // endPos uses 6 lanes per unit here, while other code uses 8.
        final float endPos = (1.0f - position) * 6.0f;

        // Blend coefficient for the mirrored strip of doubled obstacles.
        float c = 0.0f;
        // Set initial colors.
        int color1 = 0xFFFFFFFF;
        if (darkNebula) {
            float coeff = (float) (0.5 + 0.3 * Math.sin((now - timestampZone) / 200.0));
            int col = Math.min(255, Math.max(0, (int) (255.0f * coeff)));
            color1 = (col << 24) | 0x000000FF | (col << 16) | (col << 8);
        }

        tunnelMesh.clear(color1);

        // c is the opacity of a beam's mirrored half: 1 on part 0, 0 for part 2. Morphing toward
        // part 1 it falls by 4 per unit (0.1 gives 0.6); otherwise it rises from morph 0.5 (0.75
        // gives 0.5).
        if (isMorphing) {
            if (2 == tunnelMesh.getCurrentPart() || 2 == tunnelMesh.getNextPart()) {
                c = 0.0f;
            } else if (1 == tunnelMesh.getNextPart()) {
                c = 1.0f - morphFactor * 4.0f;
                c = Math.max(0.0f, c);
            } else {
                c = morphFactor * 2.0f - 1.0f;
                c = Math.max(0.0f, c);
            }
        } else if (tunnelMesh.getCurrentPart() == 0) {
            c = 1.0f;
        }

        // Prepare for highlighting obstacle traces.
        int highlightColor = OBSTACLE_TRACE_HL_COLOR.getColorRGBA();

        // Draw obstacles.
        ObstacleBase[] sorted = obstaclesTempArray;
        PoolList<Obstacle> obsList = obstacles;
        PoolList<Movable> movList = movables;

        int pos = 0;
        int obstaclesCount = obsList.size();
        int movablesCount = movList.size();
        for (int i = 0; i < obstaclesCount; i++) {
            sorted[pos++] = obsList.get(i);
        }
        for (int i = 0; i < movablesCount; i++) {
            sorted[pos++] = movList.get(i);
        }

        // Sorted with ObstacleBase's natural ordering and then drawn from the end.
        Arrays.sort(sorted, 0, obstaclesCount + movablesCount);

        for (int k = obstaclesCount + movablesCount - 1; k >= 0; k--) {
            ObstacleBase o = sorted[k];
            int oseg = o.segment;

            // Check visibility distance.
            if (oseg - seg < 25) {
                int endseg = oseg - 25 - endSeg;
                if (endseg < 0) {
                    endseg = 0;
                }

                int cc = o.color.getColorRGBA();
                float blendCoeff = (seg + rem - (oseg - 25)) / 10.0f;

                // Blend color based on distance.
                float hlCoeff = (seg + rem + 5.0f + 10.0f - oseg) / 10.0f;
                if (hlCoeff > 1.0f) {
                    hlCoeff = 1.0f;
                }

                // Phase shift removes the highlight and keeps trails at most half visible.
                if (phaseShift) {
                    hlCoeff = 0.0f;
                    blendCoeff = Math.min(0.5f, blendCoeff);
                }

                if (o instanceof Obstacle) {
                    Obstacle obstacle = (Obstacle) o;

                    int opos = obstacle.pos;
                    int color = darkNebula ? blendColor2(color1, highlightColor, proximityCoeff(opos, endPos) * hlCoeff) :
                            blendColor2(
                                    color1,
                                    blendColor2(cc, highlightColor, proximityCoeff(opos, endPos) * hlCoeff),
                                    blendCoeff);
                    // Fill with color.
                    tunnelMesh.fillStrip(endseg, oseg - endSeg, opos, color);

                    // Check doubled.
                    if (2 == obstacle.type) {

                        if (c > 0) {
                            opos = (opos + 16 / 2) % 16;
                            color = darkNebula ? blendColor2(color1, highlightColor, proximityCoeff(opos, endPos) * hlCoeff) :
                                    blendColor2(
                                            color1,
                                            blendColor2(cc, highlightColor, proximityCoeff(opos, endPos) * hlCoeff),
                                            blendCoeff);
                            tunnelMesh.blendStrip(endseg, oseg - endSeg, opos, color, c);
                        }
                    }

                } else {
                    final Movable movable = (Movable) o;

                    // A movable's trail is split between its current and target lane by flip
                    // progress.
                    float coeff = Math.abs(movable.angle / (PART_INNER_ANGLE[tunnelMesh.getCurrentPart()] - 90));

                    int opos;

                    if (movable.pos1 > 0) {

                        opos = movable.pos1;
                        int color = darkNebula ? blendColor2(color1, highlightColor, proximityCoeff(opos, endPos) * hlCoeff) :
                                blendColor2(
                                        color1,
                                        blendColor2(cc, highlightColor, proximityCoeff(opos, endPos) * hlCoeff),
                                        blendCoeff);
                        // Fill with color the polygons adjacent to this strip element.
                        tunnelMesh.blendStrip(endseg, oseg - endSeg, opos, color, 1 - coeff);
                    }

                    if (movable.pos2 > 0) {
                        opos = movable.pos2;

                        int color = darkNebula ? blendColor2(color1, highlightColor, proximityCoeff(opos, endPos) * hlCoeff) :
                                blendColor2(
                                        color1,
                                        blendColor2(cc, highlightColor, proximityCoeff(opos, endPos) * hlCoeff),
                                        blendCoeff);                        // Fill with color the polygons adjacent to this strip element.
                        tunnelMesh.blendStrip(endseg, oseg - endSeg, opos, color, coeff);
                    }
                }
            }
        }

        // Segments from runLength - 2 on blend over 10 segments, so with runLength 500 the blend
        // is full at 508.
        if (runLength > 0) {
            // Endline color.
            for (int i = 0; i <= 30; i++) {
                if (i + endSeg > runLength + 3 - 5) {
                    float coeff = Math.min(1.0f, (i + endSeg - (runLength + 3 - 5)) / 10.0f);
                    tunnelMesh.blendSegment(i, 0, coeff);
                }
            }
        }

        tunnelMesh.uploadColors();
    }

    /**
     * Obstacle meshes are built from the tunnel's vertices, so every generated obstacle is rebuilt
     * after each morph step.
     */
    private void morph(int morphCoeff) {
        tunnelMesh.morph(morphCoeff);
        obstaclesMeshManger.clear();
        obstaclesMeshManger.beginUpdate();
        int count = obstacles.size();
        for (int i = 0; i < count; i++) {
            Obstacle o = obstacles.get(i);
            if (o.generated) {
                generateObstacleMesh(o);
            }
        }
        obstaclesMeshManger.commitUpdate();
    }

    // View setup implementation.
    private void setupLookAt(GL10 gl, int side, float segment, float position) {
        // The eye sits 0.25 above the surface under the ship along an up vector blended between
        // neighbouring segments, which avoids jumps at segment borders. On part 1 the up vector is
        // rolled about the lane edge, blended in or out while morphing. The target is 3 segments
        // ahead and then pushed vanishingPointCoeff view vectors further, and stereo eyes shift
        // along the right vector.
        final float capturedPosition = (1.0f - position) * 8.0f;
        int segInt = (int) segment;
        int posInt = (int) capturedPosition;
        float segRem = segment - segInt;
        float posRem = 1 - (capturedPosition - posInt);

        // Eye is a point with 0.25 coefficient between top points of the nearest segment.
        GLVector pos = n1;
        GLVector up = n2;
        GLVector up2 = tmp3;

        tunnelMesh.getPointAtCoords(segInt, segRem, posInt, posRem, !isMorphing, pos, up);

        if (segRem > 0.5f) {
            tunnelMesh.getPointAtCoords(segInt + 1, segRem, posInt, posRem, !isMorphing, null, up2);
            GLVector.lerp(up, up2, segRem - 0.5f, up);
        } else {
            tunnelMesh.getPointAtCoords(segInt - 1, segRem, posInt, posRem, !isMorphing, null, up2);
            GLVector.lerp(up2, up, 0.5f + segRem, up);
        }

        final float eyeX = pos.x + 0.25f * up.x;
        final float eyeY = pos.y + 0.25f * up.y;
        final float eyeZ = pos.z + 0.25f * up.z;

        // Tunnel is twisted and this is where fun begins!
        // Get position of the particular top edge of the facet (approximately first visible edge of the nearest face).
        int basepos = segInt * 17 + posInt;
        GLVector v = tunnelMesh.vectorFromVertices(basepos + 1 + 17, basepos + 1, tmp2);
        // Add shift roll.

        if (!isMorphing) {
            if (1 == tunnelMesh.getCurrentPart()) {
                m.setRotate(GLVector.normalize(v), effectiveRoll);
                final Matrix r = m;
                r.transform(up, up);
            }
        } else {
            if (1 == tunnelMesh.getCurrentPart()) {
                m.setRotate(GLVector.normalize(v), (1.0f - morphFactor) * effectiveRoll);
                final Matrix r = m;
                r.transform(up, up);
            } else {
                m.setRotate(GLVector.normalize(v), morphFactor * effectiveRoll);
                final Matrix r = m;
                r.transform(up, up);
            }
        }

        final float upX = up.x;
        final float upY = up.y;
        final float upZ = up.z;

        // Look at position is slightly up and ahead.
        pos = n1;
        up = n2;
        up2 = tmp3;

        tunnelMesh.getPointAtCoords(segInt + 3, segRem,
                posInt, posRem, !isMorphing, pos, up);

        if (segRem > 0.5f) {
            tunnelMesh.getPointAtCoords(segInt + 1, segRem, posInt, posRem, !isMorphing, null, up2);
            GLVector.lerp(up, up2, segRem - 0.5f, up);
        } else {
            tunnelMesh.getPointAtCoords(segInt - 1, segRem, posInt, posRem, !isMorphing, null, up2);
            GLVector.lerp(up2, up, 0.5f + segRem, up);
        }

        final float centerX = pos.x + 0.25f * up.x;
        final float centerY = pos.y + 0.25f * up.y;
        final float centerZ = pos.z + 0.25f * up.z;

        // View direction vector (u) is a vector between look at position and eye position.
        GLVector u = tmp1;
        GLVector vv = tmp2;

        u.x = centerX - eyeX;
        u.y = centerY - eyeY;
        u.z = centerZ - eyeZ;

        vv.x = upX;
        vv.y = upY;
        vv.z = upZ;

        GLVector right = tmp3;
        GLVector.normalizedCross(u, vv, right);

        // Check paralax.
        float offsetx, offsety, offsetz;
        if (side < 0) {
            offsetx = 0;
            offsety = 0;
            offsetz = 0;
        } else {
            if (side == 0) {
                offsetx = -paralaxCoeff * right.x;
                offsety = -paralaxCoeff * right.y;
                offsetz = -paralaxCoeff * right.z;
            } else {
                offsetx = paralaxCoeff * right.x;
                offsety = paralaxCoeff * right.y;
                offsetz = paralaxCoeff * right.z;
            }
        }

        // Setup look at.
        GLU.gluLookAt(gl,
                eyeX + offsetx, eyeY + offsety, eyeZ + offsetz,
                centerX + vanishingPointCoeff * u.x, centerY + vanishingPointCoeff * u.y, centerZ + vanishingPointCoeff * u.z,
                upX, upY, upZ);

        // Save eye position for later use.
        currentEye.x = eyeX;
        currentEye.y = eyeY;
        currentEye.z = eyeZ;
    }

    /**
     * Default test: 0.25 lane of width and 0.6 segment before the obstacle.
     */
    private boolean testSegment(int obstacleSeg, int obstaclePos, float seg, float pos) {
        return testSegment(obstacleSeg, obstaclePos, seg, pos, false, 0.25f, 0.6f);
    }

    /**
     * Hit when the segment lies in obstacleSeg - length to obstacleSeg + 1 and the lane coordinate
     * overlaps the obstacle lane widened by width. Lane 5 hits from 4.75 to 6.25. Lanes 0 and 15
     * also reach across the seam, except while morphing or on part 1.
     */
    private boolean testSegment(int obstacleSeg, int obstaclePos, float seg, float pos,
                                boolean skipSegmentTest, float width, float length) {
        boolean cubeHit = false;

        if (skipSegmentTest || (seg >= obstacleSeg - length && seg <= obstacleSeg + 1)) {
            if (0 == obstaclePos) {
                if (pos >= 16 - width) {
                    if (isMorphing || 1 == tunnelMesh.getCurrentPart()) {
                        cubeHit = false;
                    } else {
                        cubeHit = true;
                    }
                } else if (pos <= 1 + width) {
                    cubeHit = true;
                }
            } else if (15 == obstaclePos) {
                if (pos >= obstaclePos - width) {
                    cubeHit = true;
                } else if (pos < width) {
                    if (isMorphing || 1 == tunnelMesh.getCurrentPart()) {
                        cubeHit = false;
                    } else {
                        cubeHit = true;
                    }
                }
            } else {
                if (pos >= obstaclePos - width && pos <= obstaclePos + 1 + width) {
                    cubeHit = true;
                }
            }
        }

        return cubeHit;
    }

    /**
     * The chain grows when no earlier collision is recorded (-1) or the previous one was exactly
     * one segment higher; otherwise it resets to 0.
     */
    private void testCrashAchievements(int obstacleSeg) {
        // Check for "four piece set".
        if ((-1 == prevCollisionSegment) || (1 == prevCollisionSegment - obstacleSeg)) {
            collisionsChain++;
            if (4 == collisionsChain) {
                activity.submitAchievement("609812");
            }
        } else {
            collisionsChain = 0;
        }

        // Check for "the crashers".
        crashCount++;
        if (10 == crashCount) {
            activity.submitAchievement("633082");
        }

        prevCollisionSegment = obstacleSeg;
        collision = true;
    }

    /**
     * Updates display variables and start visual effects.
     */
    private void updateStateAfterExplosion(long now, int pointsScored, int shieldUnitsLost) {
        // Handle shield breakage.
        for (int i = 0; i < shieldUnitsLost; i++) {
            removeShield(now);
        }

        // Adjust overall score.
        score += pointsScored;

        // Flash screen.
        flash(now, 2);

        // Sound.
        GlobalSoundPool.getInstance().play(R.raw.breakobs, 0.9f, 0.9f);
        vibrate(50);
    }

	/**
	 * Test if we are hitting any of the spots, emiters or obstacles with our spaceship.
	 * 
	 * @param time
	 * @param segment
	 * @param pos
	 * @return true if we hit a barrier, false otherwise.
	 */
	private boolean testCollisions(long time, float segment, float pos) {
		int[] ar = spots;
		for (int i = 0, len=spotsCount; i < len; i++) {
			int spot = ar[i];
			if ((spot & 0x80000000) == 0) { // hidden flag
				int sseg = spot & 0x3FFFF;
				int spos = (spot >> 18) & 0xF;
				int slen = (spot >> 22) & 0xF;
				int type = (spot >> 26) & 0x1f;

				// Spots are tested over their whole length, skipping the segment window.
				if (segment >= sseg && segment < sseg + slen) {
					boolean isCollision = testSegment(sseg, spos, segment, pos, true, 0.25f, 0.6f);
					if (isCollision) {
						// make this spot hidden
						spot |= 0x80000000;
						ar[i] = spot;
						// perform specific action depending on type
						switch (type) {
						case 0: addShield(time); break;
						case 1: addBonus(time, 1); break;
						case 2: addBonus(time, 2); break;
						case 3: addBonus(time, 3); break;
						case 4: enterZone(time, ZONE_BLACKOUT); break;
						case 5: enterZone(time, ZONE_HUE_SHIFT); break;
						case 6: enterZone(time, ZONE_NEBULA); break;
						case 7: enterZone(time, ZONE_PLASMA); break;
						case 8: enterZone(time, ZONE_GRAVITY); break;
						default: break;
						}
					}
				}
			}
		}
		
		// Plasma tiles cost a shield and the held bonus, once per tile.
		if (!phaseShift) {
			for (int i = 0, len=emiters.size(); i < len; i++) {
				TileEmiter e = emiters.get(i);
				if (!e.consumed && segment >= e.seg && segment < e.seg + 1) {
					boolean isCollision = testSegment(e.seg, e.pos, segment, pos, true, 0.25f, 0.6f);
					if (isCollision) {
						e.consumed = true;
						removeShield(time);
						removeBonus();
						
						GlobalSoundPool.getInstance().play(R.raw.power_down,0.9f,0.9f);
						vibrate(100);
						flash(time, 8);
						plasmaCollision = true;
					}
				}
			}

			// obstacleNdx, beamNdx and spikeNdx: index of the current cube, beam and spike among the remaining ones
			int obstacleNdx    = 0;
            int beamNdx        = 0;
            int spikeNdx       = 0;
            boolean crashed    = false;
			for (int i = 0; !crashed && i < obstacles.size(); i++) {
				Obstacle o = obstacles.get(i);
				int sseg = o.segment;
				int spos = o.pos;

				// test the collision of the player's coordinate with different kinds of obstacles in different ways
				switch (o.type) {
				case 1: // this is a cube...
					boolean cubeHit = (testSegment(sseg, spos, segment, pos));
					if (cubeHit) {
						if (shields > 0) {
							obstaclesMeshManger.explodeCube(time, currentEye, o.color, obstacleNdx);
							// Stepping i back keeps the loop on the element that moved into the
							// removed slot.
							obstacles.removeAt(i--);
							updateStateAfterExplosion(time, 100, 1);
							testCrashAchievements(sseg);
						} else {
							crashed = true;
						}
					} else {
						obstacleNdx += 1;
					}
					break;
				case 2: // this is a beam...
					boolean beamHit = (testSegment(sseg, spos, segment, pos));
					if (!beamHit) { /*
								   * on tunnel part 0 (or while morphing to or from it) the beam is also tested
								   * at the opposite position of the tunnel
								   */
						if (! isMorphing) {
							if (tunnelMesh.getCurrentPart() == 0) {
								beamHit = (testSegment(sseg, (spos + 8) % 16, segment, pos));
							}
						} else {
							if (tunnelMesh.getCurrentPart() == 0) {
								// morphing away from part 0
								if (morphFactor <= 0.2f) {
									beamHit = (testSegment(sseg, (spos + 8) % 16, segment, pos));
								}
							} else {
								if (tunnelMesh.getNextPart() == 0) {
									// morphing into part 0
									if (morphFactor >= 0.8f) {
										beamHit = (testSegment(sseg, (spos + 8) % 16, segment, pos));
									}
								}
							}
						}
					}
					if (beamHit) {
						// Beams need two shields to break through.
						int minShieldReqToDestroy = 2;
						if (shields >= minShieldReqToDestroy) {
							obstaclesMeshManger.explodeBeam(time, currentEye, o.color, beamNdx);
							obstacles.removeAt(i--);
							updateStateAfterExplosion(time, 300, 2);
							testCrashAchievements(sseg);
						} else {
							crashed = true;
						}

					} else {
						beamNdx += 1;
					}
					break;
				case 3: // this is a spike...
					boolean spikeHit = testSegment(sseg, spos, segment, pos); 
						if (spikeHit) {
						if (shields > 0) {
							obstaclesMeshManger.explodeSpike(time, currentEye, o.color, spikeNdx);
							obstacles.removeAt(i--);
							updateStateAfterExplosion(time, 100, 1);
							testCrashAchievements(sseg);
						} else {
							crashed = true;
						}
					} else {
						spikeNdx += 1;
					}
					break;
				default: break;
				} // end-of-switch

			}
			// end obstacles testing | start movables

            boolean nComparisons;
			for (int i = 0; !crashed && i < movables.size(); i++) {
				Movable m = movables.get(i);
				int sseg = m.segment;
				nComparisons = false;
				if (m.hitpos1 >= 0) {
					nComparisons = nComparisons || testSegment(sseg, m.hitpos1, segment, pos);
				}
				if (m.hitpos2 >= 0) {
					nComparisons = nComparisons || testSegment(sseg, m.hitpos2, segment, pos);
				}
				if (nComparisons) {
					if (shields > 0) {
						m.vertices.position(0);
						m.vertices.get(movableVertexArray);
						obstaclesMeshManger.addCubeExplosion(time, currentEye, OBSTACLE_TRACE_HL_COLOR, movableVertexArray);
						movables.removeAt(i--);
						updateStateAfterExplosion(time, 200, 1);
						if (freezed) {
							activity.submitAchievement("609962");
						}
						collision = true;
					} else {
						crashed = true;
					}
				}
			}
			
			// bouncers collision testing
			for (int i=0; !crashed && i<bouncers.size(); i++) {
				Bouncer m = bouncers.get(i);
				int sseg = m.segment;

				nComparisons = false;
				float bouncersOffsetMax = BOUNCERS_OFFSET_MAX;
				float bouncerSize = 0.75f;
				// A bouncer hits its own lane while its offset is under 0.75 segment length, and
				// on part 0 also the opposite lane near its far end.
				if (m.t.length() < SEGMENT_LEN * bouncerSize) {
					nComparisons = nComparisons || testSegment(sseg, m.pos, segment, pos);
				}
				if (tunnelMesh.getCurrentPart() == 0 && m.t.length() > bouncersOffsetMax - SEGMENT_LEN * bouncerSize) {
					nComparisons = nComparisons || testSegment(sseg, (m.pos+8) % 16, segment, pos);
				}
				if (nComparisons) {
					if (shields > 0) {
						m.vertices.position(0);
						m.vertices.get(movableVertexArray);
						obstaclesMeshManger.addCubeExplosion(time, currentEye, OBSTACLE_TRACE_HL_COLOR, movableVertexArray);
						bouncers.removeAt(i--);
						updateStateAfterExplosion(time, 200, 1);
						
						if (freezed) {
							activity.submitAchievement("609962");
						}
						collision = true;
					} else {
						crashed = true;
					}
				}
			}
			
			return crashed;
		} else {
			return false;
		}
	}

	/**
	 * Test whether torpedo tip position has hit an obstacle.
	 * Removes all obstacles resulting in collision.
	 */
	private void destroyObstaclesAtTorpedoPos(int segment, float pos) {
		boolean	crashed;
		int		i;
		int obstacleNdx = 0, beamNdx = 0, spikeNdx = 0;
        boolean nComparisons;

		for (i = 0; i < obstacles.size(); i += 1) {
			Obstacle o = obstacles.get(i);
			int sseg = o.segment;
			int spos = o.pos;

			crashed = false;

			switch (o.type) {
			case 1: // this is a cube...
				crashed = testSegment(sseg, spos, segment, pos, false, 0.40f, 0.40f);
				if (crashed) {
					obstaclesMeshManger.explodeCube(now, currentEye, o.color, obstacleNdx); 
					obstacles.removeAt(i--);
					flash(now, 2);
					GlobalSoundPool.getInstance().play(R.raw.breakobs, 0.9f, 0.9f);
					vibrate(50);
					this.torpedoHits++;

				} else {
					obstacleNdx += 1;
				}
				break;
			case 2: // this is a beam...
				crashed = testSegment(sseg, spos, segment, pos); 
				if (!crashed) {
					if (! isMorphing) {
						if (tunnelMesh.getCurrentPart() == 0) {
							crashed = testSegment(sseg, (spos + 8) % 16, segment, pos, false, 0.40f, 0.40f);
						}
					} else {
						if (tunnelMesh.getCurrentPart() == 0) {
							// morphing away from part 0
							if (morphFactor <= 0.2f) {
								crashed = testSegment(sseg, (spos + 8) % 16, segment, pos, false, 0.40f, 0.40f);
							}
						} else {
							if (tunnelMesh.getNextPart() == 0) {
								// morphing into part 0
								if (morphFactor >= 0.8f) {
									crashed = testSegment(sseg, (spos + 8) % 16, segment, pos, false, 0.40f, 0.40f);
								}
							}
						}
					}
				}
				if (crashed) {
					obstaclesMeshManger.explodeBeam(now, currentEye, o.color, beamNdx);  
					obstacles.removeAt(i--);
					flash(now, 2);
					GlobalSoundPool.getInstance().play(R.raw.breakobs, 0.9f, 0.9f);
					vibrate(50);
					this.torpedoHits++;
				} else {
					beamNdx += 1;
				}
				break;
			case 3: // this is a spike...
				crashed = testSegment(sseg, spos, segment, pos, false, 0.40f, 0.40f);
				if (crashed) {
					obstaclesMeshManger.explodeSpike(now, currentEye, o.color, spikeNdx); 
					obstacles.removeAt(i--);
					flash(now, 2);
					GlobalSoundPool.getInstance().play(R.raw.breakobs, 0.9f, 0.9f);
					vibrate(50);
					this.torpedoHits++;
				} else {
					spikeNdx += 1;
				}
				break;
			default: break;
			} // end-of-switch
		}

		for (i=0; i<movables.size(); i++) {
			Movable m = movables.get(i);
			int sseg = m.segment;
			nComparisons = false;
			if (m.hitpos1 >= 0) {
				nComparisons = nComparisons || testSegment(sseg, m.hitpos1, segment, pos, false, 0.40f, 0.40f);
			}
			if (m.hitpos2 >= 0) {
				nComparisons = nComparisons || testSegment(sseg, m.hitpos2, segment, pos, false, 0.40f, 0.40f);
			}
			if (nComparisons) {
				m.vertices.position(0);
				m.vertices.get(movableVertexArray);
				obstaclesMeshManger.addCubeExplosion(now, currentEye, OBSTACLE_TRACE_HL_COLOR, movableVertexArray);
				movables.removeAt(i--);
				flash(now, 2);
				GlobalSoundPool.getInstance().play(R.raw.breakobs, 0.9f, 0.9f);
				vibrate(50);
				this.torpedoHits++;
				this.torpedoMovableHit = true;
			}
		}
		
		// now check whether torpedo hit any bouncer
		for (i=0; i<bouncers.size(); i++) {
			Bouncer b = bouncers.get(i);
			int sseg = b.segment;

			nComparisons = false;
			float bouncersOffsetMax = BOUNCERS_OFFSET_MAX;
			float bouncerSize = 0.75f;
			if (b.t.length() < SEGMENT_LEN * bouncerSize) {
				nComparisons = nComparisons || testSegment(sseg, b.pos, segment, pos, false, 0.40f, 0.40f);
			}
			if (tunnelMesh.getCurrentPart() == 0 && b.t.length() > bouncersOffsetMax - SEGMENT_LEN * bouncerSize) {
				nComparisons = nComparisons || testSegment(sseg, (b.pos+8) % 16, segment, pos, false, 0.40f, 0.40f);
			}
			if (nComparisons) {
				b.vertices.position(0);
				b.vertices.get(movableVertexArray);
				obstaclesMeshManger.addCubeExplosion(now, currentEye, OBSTACLE_TRACE_HL_COLOR, movableVertexArray);
				bouncers.removeAt(i--);
				flash(now, 2);
				GlobalSoundPool.getInstance().play(R.raw.breakobs, 0.9f, 0.9f);
				vibrate(50);
				this.torpedoHits++;
				this.torpedoMovableHit = true;
			}
		}
	}

	/**
	 * Helper function to draw only the spots of the given type.
	 * <p>
	 * Will perform at most one indexed draw call.
	 * @param gl
	 * @param type type of the spots to draw.
	 */
	private void renderSpotType(GL10 gl, final int type) {
		int[] ar = spots;
		short[] indices = spotIndicesArray;
		int ndx = 0, idxNdx = 0;
		for (int i = 0, len = spotsCount; i < len; i++) {
			int spot = ar[i];
			int stype = (spot >> 26) & 0x1f;
			if (type == stype) {
				int sseg = (spot & 0x3FFFF) - startingSegment;
				int spos = (spot >> 18) & 0xF;
				int slen = (spot >> 22) & 0xF;
				if (sseg >= 29 - slen) { // spot reaches past the visible tunnel: nothing is drawn
					return;
				}
				for (int ndxOffset = sseg * 17, x = 0; x < slen; x++, ndxOffset += 17) {
					if (ndxOffset > 0) {
						// two triangles per spot segment
						indices[idxNdx++] = (short) (ndxOffset + spos + 16 + 1 + 1);
						indices[idxNdx++] = (short) (ndxOffset + spos + 1);
						indices[idxNdx++] = (short) (ndxOffset + spos);
						indices[idxNdx++] = (short) (ndxOffset + spos + 16 + 1);
						indices[idxNdx++] = (short) (ndxOffset + spos + 16 + 1 + 1);
						indices[idxNdx++] = (short) (ndxOffset + spos);
						ndx += 6;
					}
				}
			}
		}
		if (ndx > 0) {
			spotIndices.position(0);
			spotIndices.put(indices);
			spotIndices.position(0);
			gl.glDrawElements(GL10.GL_TRIANGLES, ndx, GL10.GL_UNSIGNED_SHORT, spotIndices);
		}
	}

	/**
	 * Helper function to draw only the spots with a type below 4.
	 * <p>
	 * Will perform at most one indexed draw call.
	 * @param gl
	 */
	private void renderSpotType2(GL10 gl) {
		int[] ar = spots;
		short[] indices = spotIndicesArray;
		int ndx = 0, idxNdx = 0;
		for (int i = 0, len = spotsCount; i < len; i++) {
			int spot = ar[i];
			int stype = (spot >> 26) & 0x1f;
			if (stype < 4) {
				int sseg = (spot & 0x3FFFF) - startingSegment;
				int spos = (spot >> 18) & 0xF;
				int slen = (spot >> 22) & 0xF;
				if (sseg >= 29 - slen) { // spot reaches past the visible tunnel: nothing is drawn
					return;
				}
				for (int ndxOffset = sseg * 17, x = 0; x < slen; x++, ndxOffset += 17) {
					if (ndxOffset > 0) {
						// two triangles per spot segment
						indices[idxNdx++] = (short) (ndxOffset + spos + 16 + 1 + 1);
						indices[idxNdx++] = (short) (ndxOffset + spos + 1);
						indices[idxNdx++] = (short) (ndxOffset + spos);
						indices[idxNdx++] = (short) (ndxOffset + spos + 16 + 1);
						indices[idxNdx++] = (short) (ndxOffset + spos + 16 + 1 + 1);
						indices[idxNdx++] = (short) (ndxOffset + spos);
						ndx += 6;
					}
				}
			}
		}
		if (ndx > 0) {
			spotIndices.position(0);
			spotIndices.put(indices);
			spotIndices.position(0);
			gl.glDrawElements(GL10.GL_TRIANGLES, ndx, GL10.GL_UNSIGNED_SHORT, spotIndices);
		}
	}

	private void setColor(GL10 gl, GLColor c) {
		float r = c.getRed();
		float g = c.getGreen();
		float b = c.getBlue();
		float a = c.getAlpha();
		gl.glColor4f(r, g, b, a);
	}

	private void renderSpots(GL10 gl, long now) {
		// The colour pulse repeats about every 314 ms and the texture frame cycle every 628 ms;
		// the frame index 4 is clamped to 3.
		final float coeff = (float)(Math.sin((now - timestampStart) / 50.) * 0.5 + 0.5);
		int ndx = (int)(4 * (Math.cos((now - timestampStart) / 100.) * 0.5 + 0.5));
		ndx = Math.min(spotTex.length - 1, ndx);
		gl.glBindTexture(GL10.GL_TEXTURE_2D, spotTex[ndx]);
		
		setColor(gl, GLColor.interpolate(SHIELD_SPOT_COLOR1, SHIELD_SPOT_COLOR2, coeff, tmpColor));
		renderSpotType(gl, 0);

		setColor(gl, GLColor.interpolate(QUAKE_SPOT_COLOR1, QUAKE_SPOT_COLOR2, coeff, tmpColor));
		renderSpotType(gl, 1);

		setColor(gl, GLColor.interpolate(ZONE_END_SPOT_COLOR1, ZONE_END_SPOT_COLOR2, coeff, tmpColor));
		renderSpotType(gl, 3);
		
		setColor(gl, GLColor.interpolate(FREEZ_SPOT_COLOR1, FREEZ_SPOT_COLOR2, coeff, tmpColor));
		renderSpotType(gl, 2);

		gl.glBindTexture(GL10.GL_TEXTURE_2D, rasterTex);
		renderSpotType2(gl);
		
		// Zone marks only show while no zone is active.
		if(ZONE_NONE == zone) {
			gl.glBindTexture(GL10.GL_TEXTURE_2D, barTex);
			
			setColor(gl, GLColor.interpolate(BLACKOUT_SPOT_COLOR1, BLACKOUT_SPOT_COLOR2, coeff, tmpColor));
			renderSpotType(gl, 4);
			
			setColor(gl, GLColor.interpolate(GRAVITY_SPOT_COLOR1, GRAVITY_SPOT_COLOR2, coeff, tmpColor));
			renderSpotType(gl, 8);

			setColor(gl, GLColor.interpolate(HUE_SHIFT_SPOT_COLOR1, HUE_SHIFT_SPOT_COLOR2, coeff, tmpColor));
			renderSpotType(gl, 5);

			setColor(gl, GLColor.interpolate(NEBULA_SPOT_COLOR1, NEBULA_SPOT_COLOR2, coeff, tmpColor));
			renderSpotType(gl, 6);

			setColor(gl, GLColor.interpolate(PLASMA_SPOT_COLOR1, PLASMA_SPOT_COLOR2, coeff, tmpColor));
			renderSpotType(gl, 7);
		}
		
		// The finish ring uses a fixed orange.
		gl.glBindTexture(GL10.GL_TEXTURE_2D, finishStripTex);
		tmpColor.set(1.0f, 0.7f, 0.2f, 0.8f);
		setColor(gl, tmpColor);
		renderSpotType(gl, 9);
	}

	/**
	 * Builds meshes for items that have come within 29 segments of the tunnel start.
	 */
	private void generateMissingObstacles() {
        final int end = startingSegment + 30;
        for(int i = 0, count = obstacles.size() ; i < count ; i ++) {
            Obstacle o = obstacles.get(i);
            if(!o.generated && o.segment < end - 1) {
                generateObstacleMesh(o);
            }
        }
        for(int i = 0, count = movables.size() ; i < count ; i ++) {
            Movable o = movables.get(i);
            if(!o.generated && o.segment < end - 1) {
                generateMovableMesh(o);
            }
        }

        for(int i = 0, count = bouncers.size() ; i < count ; i ++) {
            Bouncer o = bouncers.get(i);
            if(!o.generated && o.segment < end - 1) {
                generateBouncerMesh(o);
            }
        }        
	}

	private void removeSpots(int segment) {
		int removedCount = 0;
		final int[] spotsArr = spots;
		// Counts leading spots at or before segment, which relies on spots being added in
		// ascending segment order; the 18-bit mask ignores the used flag.
		for(int i = 0, count = spotsCount ; i < count && (spotsArr[i] & 0x3FFFF) <= segment  ; i ++, removedCount ++){};
		if(removedCount > 0) {
			System.arraycopy(spots, removedCount, spots, 0, spots.length - removedCount);
			spotsCount -= removedCount;
		}
	}

    /**
     * Called while items are generated; the mesh is built now when inside the window, or later by
     * generateMissingObstacles.
     */
    @Override protected void newMovable(int segment, int pos, long timestamp, GLColor color, boolean dir) {
        Movable o = movables.addNew();
        o.segment = segment;
        o.pos = pos;
        o.angle = 0;
        o.dir = dir;
        o.color = color;
        o.generated = false;
        o.timestamp = timestamp;
        o.hitpos1 = pos;
        o.hitpos2 = -1;

        if(o.segment < startingSegment + 30 - 1) {
            generateMovableMesh(o);
        }
    }

    @Override protected void newBouncer(int segment, int pos, long timestamp, GLColor color) {
        Bouncer o = bouncers.addNew();
        o.segment = segment;
        o.pos = pos;
        o.color = color;
        o.generated = false;
        o.timestamp = timestamp;

        if(o.segment < startingSegment + 30 - 1) {
            generateBouncerMesh(o);
        }
    }

    @Override protected void newObstacle(int type, int segment, int pos, GLColor color) {
        Obstacle o = obstacles.addNew();
        o.type = type;
        o.segment = segment;
        o.pos = pos;
        o.color = color;
        o.generated = false;

        if(o.segment < startingSegment + 30 - 1) {
            generateObstacleMesh(o);
        }
    }

    /**
     * Removes passed items from the front and trims the obstacle mesh by the same counts per type.
     */
    private void removeObstacles(int segment) {
        int cubesCount = 0, beamsCount = 0, spikeCount = 0;
        while(!obstacles.isEmpty()) {
            final Obstacle o = obstacles.get(0);
            if (o.segment > segment) {
                break;
            }
            obstacles.removeAt(0);
            if(1 == o.type) {
                cubesCount ++;
            } else if(2 == o.type) {
                beamsCount ++;
            } else if(3 == o.type) {
                spikeCount ++;
            }
        }
        obstaclesMeshManger.removeCubes(cubesCount);
        obstaclesMeshManger.removeBeams(beamsCount);
        obstaclesMeshManger.removeSpikes(spikeCount);
        
        while(!movables.isEmpty()) {
            final Movable o = movables.get(0);
            if (o.segment > segment) {
                break;
            }
            movables.removeAt(0);
        }

        while(!bouncers.isEmpty()) {
            final Bouncer o = bouncers.get(0);
            if (o.segment > segment) {
                break;
            }
            bouncers.removeAt(0);
        }
    }

    private void generateObstacleMesh(Obstacle o) {
        // 17 vertices of 3 coordinates per tunnel segment
        final int base = (o.segment - startingSegment) * 3 * 17;
        final int x = o.pos * 3;
        if(1 == o.type) {
            obstaclesMeshManger.addCube(
                    tunnelMesh.getVerticesArray(), 
                    base + x, 
                    base + 51 + x,
                    o.color.getColorRGBA(),
                    SEGMENT_LEN);        
        } else if(2 == o.type) {
            obstaclesMeshManger.addBeam(
                    tunnelMesh.getVerticesArray(), 
                    base + x, 
                    base + 51 + x,
                    o.color.getColorRGBA(),
                    BEAM_LEN);            
        } else if(3 == o.type) {
            obstaclesMeshManger.addSpike(
                    tunnelMesh.getVerticesArray(), 
                    base + x, 
                    base + 51 + x,
                    o.color.getColorRGBA(),
                    SEGMENT_LEN);            
        }
        o.generated = true;
    }

    /**
     * Builds the box and picks its hinge on the side it flips toward; the axis runs along that
     * edge and the origin is the pivot.
     */
    private void generateMovableMesh(Movable o) {
        final int base = (o.segment - startingSegment) * 3 * 17;
        final int x = o.pos * 3;
        
        final int[] array = movableVertexArray;
    	obstaclesMeshManger.createCubeMesh(
                array,
                0,
                tunnelMesh.getVerticesArray(), 
                base + x, 
                base + 51 + x,
                SEGMENT_LEN);        
    	
        o.vertices.position(0);
        o.vertices.put(array);
        o.vertices.position(0);
        int originx, originy, originz;
        if(!o.dir) {
        	originx = array[0];
        	originy = array[1];
        	originz = array[2];
        	o.axis.set(originx - array[6], originy - array[7], originz - array[8]);
        } else {
        	originx = array[3];
        	originy = array[4];
        	originz = array[5];
        	o.axis.set(originx - array[9], originy - array[10], originz - array[11]);
        }
        o.origin.set(originx, originy, originz);
        o.generated = true;
    }

    /**
     * The direction returned with the box mesh is the bouncer's travel direction, and it starts at
     * half its range.
     */
    private void generateBouncerMesh(Bouncer o) {
        final int base = (o.segment - startingSegment) * 3 * 17;
        final int x = o.pos * 3;
        
        final int[] array = movableVertexArray;
    	GLVector t = obstaclesMeshManger.createCubeMesh(
                array,
                0,
                tunnelMesh.getVerticesArray(), 
                base + x, 
                base + 51 + x,
                SEGMENT_LEN);        
    	
        o.vertices.position(0);
        o.vertices.put(array);
        o.vertices.position(0);
        o.dir.set(t);
        GLVector.mul(BOUNCERS_OFFSET_MAX * 0.5f, o.dir, o.t);
        o.generated = true;
    }

	/**
	 * Ignored while a zone is active or pending; otherwise starts the 3-second countdown and picks
	 * new gravity phases.
	 */
	private void enterZone(long now, int target) {
		if(zoneCountDown < 0 && ZONE_NONE == zone) {
			zoneCountDown = 3;
			timestampZone = now;
			targetZone = target;
			zoneCoeff1 = (float)(secondaryRng.nextFloat() * Math.PI * 2);
			zoneCoeff2 = (float)(secondaryRng.nextFloat() * Math.PI * 2);
	        flash(now, 4);
	        GlobalSoundPool.getInstance().play(R.raw.warning, 1, 1);
			vibrate(50);
		}
	}

    /**
     * The drain timer restarts even when shields are full; a gained unit animates and flashes.
     */
    private void addShield(long now) {
        timestampShieldsChangeLevel = now;
        if(shields < shieldsMax) {
            shieldsPrev = shields;
            timestampShieldsChange = now;
            prevShieldLevel = shieldLevel;
            shields ++;
            GlobalSoundPool.getInstance().play(R.raw.shieldup, 0.9f, 0.9f);
            vibrate(100);
            flash(now, 0);
        }
    }

	/**
	 * Only one bonus can be held; a pickup while holding one is consumed without effect.
	 */
	private void addBonus(long now, int bonus) {
		if(!hasBonus()) {
			timestampBonusChanged = now;
			GlobalSoundPool.getInstance().play(R.raw.mdcharge, 0.9f, 0.9f);
			vibrate(200);
			this.bonus = bonus;
		}
	}

	/**
	 * Never goes below 0 and starts the loss animation.
	 */
	private void removeShield(long now) {
        shieldsPrev = shields;
        timestampShieldsChange = now;
        timestampShieldsChangeLevel = now;
        prevShieldLevel = shieldLevel;
		shields --;
		if(shields < 0) {
			shields = 0;
		}
	}

	/**
	 * Sets the type and length of the overlay doFlash draws; an unlisted type keeps the previous
	 * length.
	 */
	private void flash(long now, int type) {
		flashType = type;
		timestampFlash = now;
		switch(type) {
		case 0:
		case 2:
			flashAnimTime = 300;break;
		case 3:
		case 1:
			flashAnimTime = 1000;break;
		case 4:
			flashAnimTime = 200;break;
		case 9:
			flashAnimTime = 500;break;
		case 8:
			flashAnimTime = 1000;break;
		case 7:
			flashAnimTime = 300;break;
		case 5:
			flashAnimTime = 800;break;
		case 11:
			flashAnimTime = 1000;break;
		case 6:
			flashAnimTime = 1000;break;
		case 10:
			flashAnimTime = 500;break;
		}
	}

	/**
	 * Non-opaque quads are added onto the scene.
	 */
	private void renderQuad(GL10 gl, boolean opaque) {
        gl.glDisable(GL10.GL_TEXTURE_2D);
        if(opaque) {
            gl.glDisable(GL10.GL_BLEND);
        } else {
            gl.glEnable(GL10.GL_BLEND);
            gl.glBlendFunc(GL10.GL_SRC_ALPHA, GL10.GL_ONE);
        }
        gl.glVertexPointer(3, GL10.GL_FIXED, 0, flashQuad);
        gl.glDrawArrays(GL10.GL_TRIANGLE_FAN, 0, 4);
	}

	/**
	 * Exit sequence: white fades in over 0.25 s, then on black a white bar shrinks vertically
	 * until 0.5 s and horizontally to a 2-pixel line until 0.75 s; a dot grows and shrinks from
	 * 0.45 to 0.85 s, and at 0.85 s the main menu takes over.
	 */
	private void exitAnimation(GL10 gl, long now) {
        if(-1 == timestampFade) {
            timestampFade = now;
        }
        float coeff = (now - timestampFade) / 1000f;
        gl.glEnableClientState(GL10.GL_VERTEX_ARRAY);
        if(coeff < 0.25f) {
            gl.glColor4f(1, 1, 1, (coeff / 0.25f));
            renderQuad(gl, false);
        } else {
            gl.glColor4f(0, 0, 0, 1);
            renderQuad(gl, true);

            if(coeff < 0.75f) {
                gl.glPushMatrix();
                if(coeff < 0.5f){
                    gl.glScalef(1, 1 - (coeff - 0.25f) / 0.25f, 1);
                } else {
                    // The quad spans 2 units over the screen height, so a scale of 2 / height
                    // leaves a 2-pixel line.
                    gl.glScalef(1 - (coeff - 0.5f) / 0.25f, 2f / height, 1);
                }
                gl.glColor4f(1, 1, 1, 1);
                renderQuad(gl, false);
                gl.glPopMatrix();
            }
            
            if(coeff > 0.45f) {
                float size = width * 0.04f * FloatMath.sin((float)Math.PI * (coeff - 0.45f) / 0.4f);
                
                gl.glColor4f(1, 1, 1, 1);
                gl.glEnable(GL10.GL_TEXTURE_2D);
                gl.glEnable(GL10.GL_BLEND);
                gl.glBlendFunc(GL10.GL_SRC_ALPHA, GL10.GL_ONE);
                gl.glEnableClientState(GL10.GL_TEXTURE_COORD_ARRAY);
                GLUtils.drawTexOES(gl, particleTex, (int)((width - size) / 2), (int)((height - size) / 2), (int)size, (int)size, TEX32_CROP);
                gl.glDisableClientState(GL10.GL_TEXTURE_COORD_ARRAY);
            }            
        }
        
        if(coeff >= 0.85f) {
            state = State.MAIN_MENU;
            prepareNewGame(false);
            surface.setOnTouchListener(mainMenu);
            exiting = false;
        }
	}

    private boolean doFadeToBlack(GL10 gl, long now) {
        if(-1 == timestampFade) {
            timestampFade = now;
        }
        // Alpha rises from 0 to 1 over one second and the method returns true once opaque; a start
        // time in the future keeps it at 0.
        float coeff = Math.max(0, (now - timestampFade) / 1000f);
        gl.glDisable(GL10.GL_TEXTURE_2D);
        gl.glDisableClientState(GL10.GL_TEXTURE_COORD_ARRAY);
        gl.glEnable(GL10.GL_BLEND);
        gl.glBlendFunc(GL10.GL_SRC_ALPHA, GL10.GL_ONE_MINUS_SRC_ALPHA);
        gl.glColor4f(0, 0f, 0f, coeff);
        gl.glVertexPointer(3, GL10.GL_FIXED, 0, flashQuad);
        gl.glDrawArrays(GL10.GL_TRIANGLE_FAN, 0, 4);
        return coeff >= 1f;
    }

    private boolean renderFreezGlow(GL10 gl) {
        float coeff = (now - timestampFade) / 1000f;
        gl.glDisable(GL10.GL_TEXTURE_2D);
        gl.glDisableClientState(GL10.GL_TEXTURE_COORD_ARRAY);
        gl.glEnable(GL10.GL_BLEND);
        gl.glBlendFunc(GL10.GL_SRC_ALPHA, GL10.GL_ONE);
        // Constant additive blue tint while frozen.
        gl.glColor4f(0.3f, 0.3f, 1f, 0.2f);
        gl.glVertexPointer(3, GL10.GL_FIXED, 0, flashQuad);
        gl.glDrawArrays(GL10.GL_TRIANGLE_FAN, 0, 4);
        gl.glDisable(GL10.GL_BLEND);
        return coeff >= 1f;
    }

    private void renderPlasmaGlow(GL10 gl) {
        // Additive blue whose alpha swings between 0 and 0.3 about every 1.57 s.
        float coeff = 0.15f + FloatMath.sin(4.0f * (now - timestampZone) / 1000f) * 0.15f;
        gl.glDisable(GL10.GL_TEXTURE_2D);
        gl.glDisableClientState(GL10.GL_TEXTURE_COORD_ARRAY);
        gl.glEnable(GL10.GL_BLEND);
        gl.glBlendFunc(GL10.GL_SRC_ALPHA, GL10.GL_ONE);
        gl.glColor4f(0.5f, 0.5f, 1f, coeff);
        gl.glVertexPointer(3, GL10.GL_FIXED, 0, flashQuad);
        gl.glDrawArrays(GL10.GL_TRIANGLE_FAN, 0, 4);
        gl.glDisable(GL10.GL_BLEND);
    }

    private boolean doFlash(GL10 gl, long now) {
        boolean exit = true;
        // Alpha falls linearly over the flash time: a 1000 ms crash flash is at 0.75 after 250 ms.
        // Returns true when no flash is showing.
        if (now - timestampFlash < flashAnimTime) {
            float a = (float) (now - timestampFlash) / flashAnimTime;
            // full screen quad faded out over the flash animation time
            gl.glViewport(0, 0, width, height);
            gl.glDisable(GL10.GL_TEXTURE_2D);
            gl.glDisableClientState(GL10.GL_TEXTURE_COORD_ARRAY);
            gl.glEnableClientState(GL10.GL_VERTEX_ARRAY);
            gl.glEnable(GL10.GL_BLEND);
            if (flashType == 0) {
                gl.glBlendFunc(GL10.GL_SRC_ALPHA, GL10.GL_ONE);
                gl.glColor4f(SHIELD_SPOT_COLOR2.getRed(), SHIELD_SPOT_COLOR2.getGreen(), SHIELD_SPOT_COLOR2.getBlue(), 0.75f * (1.0f - a));
            } else if (2 == flashType) {
                gl.glBlendFunc(GL10.GL_SRC_ALPHA, GL10.GL_ONE);
                gl.glColor4f(1, 0.5f, 0.5f, 0.75f * (1.0f - a));
            } else if (3 == flashType) {
                gl.glBlendFunc(GL10.GL_SRC_ALPHA, GL10.GL_ONE_MINUS_SRC_ALPHA);
                gl.glColor4f(0, 0, 0, 1.0f - a);
            } else if (1 == flashType) {
                gl.glBlendFunc(GL10.GL_SRC_ALPHA, GL10.GL_ONE);
                gl.glColor4f(1, 1, 1, 1.0f - a);
            } else if (4 == flashType) {
                gl.glBlendFunc(GL10.GL_SRC_ALPHA, GL10.GL_ONE);
                gl.glColor4f(1, 1, 1, 1.0f - a);
            } else if (5 == flashType) {
                gl.glBlendFunc(GL10.GL_SRC_ALPHA, GL10.GL_ONE);
                gl.glColor4f(1, 0.8f, 0.5f, 1.0f - a);
            } else if (6 == flashType) {
                gl.glBlendFunc(GL10.GL_SRC_ALPHA, GL10.GL_ONE);
                gl.glColor4f(0.3f, 0.3f, 1.0f, 1.0f - a);
            } else if (7 == flashType) {
                gl.glBlendFunc(GL10.GL_SRC_ALPHA, GL10.GL_ONE_MINUS_SRC_ALPHA);
                gl.glColor4f(0.3f, 0.3f, 1.0f, 1.0f - a);
            } else if (8 == flashType) {
                gl.glBlendFunc(GL10.GL_SRC_ALPHA, GL10.GL_ONE);
                gl.glColor4f(0.6f, 0.6f, 1.0f, 1.0f - a);
            } else if (9 == flashType) {
                gl.glBlendFunc(GL10.GL_SRC_ALPHA, GL10.GL_ONE);
                gl.glColor4f(1.0f, 1.0f, 1.0f, 1.0f - a);
            } else if (10 == flashType) {
                gl.glBlendFunc(GL10.GL_SRC_ALPHA, GL10.GL_ONE);
                gl.glColor4f(TorpedoEffect.COLOR.getRed(), TorpedoEffect.COLOR.getGreen(), TorpedoEffect.COLOR.getBlue(), 1.0f - a);
            } else if (11 == flashType) {
                gl.glBlendFunc(GL10.GL_SRC_ALPHA, GL10.GL_ONE_MINUS_SRC_ALPHA);
                gl.glColor4f(0.7f, 1f, 0.6f, 1.0f - a);
            }
            gl.glVertexPointer(3, GL10.GL_FIXED, 0, flashQuad);
            gl.glDrawArrays(GL10.GL_TRIANGLE_FAN, 0, 4);
            gl.glDisable(GL10.GL_BLEND);

            exit = false;
        }
        return exit;
    }

    private void prepareNewGame(boolean taps) {
        // Resets everything for a new game: reseeds rng, clears timestamps, input and item lists,
        // builds the first tunnel part, reloads preferences and applies upgrades. With taps true
        // input listeners are also installed.
        rng.setSeed(System.currentTimeMillis());
        timestampStart = -1;
        timestampLast = -1;
        timestampShieldsChange = -1;
        timestampShieldsChangeLevel = -1;
        timestampFlash = -1;
        timestampFade = -1;
        timestampGameOver = -1;
        timestampPause = -1;
        timestampZone = -1;
        timestampStomp = -1;
        timestampPhaseShift = -1;
        timestampTorpedo = -1;
        timestampTorpedoRecharged = -1;
        zone = ZONE_NONE;
        zoneCountDown = -1;
        finishMarkAdded = false;
        noGameOverAnim = false;

        inclination = 0;
        value = 0;
        effectiveRoll = 0;
        zeroPoint = 0;
        zeroPointStats.setSize(0);

        position = 0.0625f;

        startingSegment = 0;
        shields = 0;
        score = 0;
        if (config instanceof StagesModeRaceConfig) {
            int level = Stages.getRaceStage(config);
            score += Stages.getStageScore(level);
        }
        bonus = 0;
        freezed = false;
        bonusActivated = false;
        spotsCount = 0;

        lightSoundPlayed[0] = false;
        lightSoundPlayed[1] = false;
        lightSoundPlayed[2] = false;

        // Clear data
        obstaclesMeshManger.clear();
        obstacles.removeAll();
        movables.removeAll();
        bouncers.removeAll();

        // Generate first parts of the tunnel and init
        trackModel = config.initialize(rng);
        trackModel.generateFirstPart(part);
        tunnelMesh.init(trackModel.getInitialPartType(), part.partType);

        // calculate how many segments to change the type
        changeSegment = part.partLength;

        loadPrefs();
        if (taps) {
            initInput();
        }

        // Set initial state
        particles.reset();
        emiters.removeAll();
        // Plasma emitters start 30 segments in.
        lastEmitSeg = 30;
        timeScale = 1;

        foldsCount = 0;
        quakeCount = 0;
        freezCount = 0;
        crashCount = 0;
        zonesCount = 0;

        final float SLOW_DOWN = .87f;
        final float NORMAL_SPEED = 1f;
        final float GET_FASTER = 1.09f;
        float speedCoeff = NORMAL_SPEED;
        shieldsTimeout = 20000;
        shieldsMax = 4; // 4 by default

        recharerStrength = 0;
        torpedosLeft = 0;
        phaseShiftDuration = 0;
        rechargeBoost = 1f;
        
        final boolean upgradesUsable = 
                config instanceof StagesModeRaceConfig || SurvivalModeDifficultyConfig.CASUAL == config ||
                SurvivalModeDifficultyConfig.EASY == config || SurvivalModeDifficultyConfig.STANDARD == config
                || config instanceof ChallengeModeConfig;
        
        // Stage runs scale time per segment by 0.87, 0.95 or 1.09 for flow_control levels 0 to 2,
        // so 100 ms becomes 87, 95 or 109 after truncation.
        if (upgradesUsable) {
            if (config instanceof StagesModeRaceConfig) {
                speedCoeff = SLOW_DOWN;
                int flow = Upgrades.getUpgrade("flow_control").activeLevels;
                switch (flow) {
                    case 0:
                        speedCoeff = SLOW_DOWN;
                        break;
                    case 1:
                        speedCoeff = 0.95f;
                        break;
                    case 2:
                        speedCoeff = GET_FASTER;
                        break;
                }
            }

            recharerStrength = Upgrades.getUpgrade("shields_recharger").activeLevels;
            torpedosLeft = Upgrades.getUpgrade("tachyon_torpedo").activeLevels;
            phaseShiftDuration = Upgrades.getUpgrade("phase_shift").activeLevels * 5000;
            rechargeBoost = (float) Math.pow(1.25, Upgrades.getUpgrade("tachyon_torpedo").activeLevels);
            shieldsTimeout = 20000;
            int strongShields = Upgrades.getUpgrade("strong_shields").activeLevels;
            // Strong shields lengthen each unit to 21, 23 or 25 seconds.
            switch (strongShields) {
                case 0:
                    shieldsTimeout = 20000;
                    break;
                case 1:
                    shieldsTimeout = 21000;
                    break;
                case 2:
                    shieldsTimeout = 23000;
                    break;
                case 3:
                    shieldsTimeout = 25000;
                    break;
            }
            if (config instanceof StagesModeRaceConfig || config instanceof ChallengeModeConfig ) {
                // Stage and challenge runs get 3 slots plus upgrades; other runs keep 4.
                shieldsMax = 3 + Upgrades.getUpgrade("add_shield_slot").activeLevels;
            }
        }       
        
        hasRecharger = recharerStrength > 0;
        hasTorpedo = torpedosLeft > 0;
        hasPhaseShift = phaseShiftDuration > 0;
        torpedoRecharing = false;
        rechargerActivated = false;
        torpedoActivated = false;
        phaseShiftActivated = false;

        timePerSegment = (int) (config.timePerSegment * speedCoeff);
        runLength = config.runLength;

        currentMenu = null;

    }

    /**
     * Runs on the UI thread and only sets flags the GL thread reads next frame.
     */
    private class Listener implements View.OnTouchListener, View.OnKeyListener {

        float currentTimeScale;

        @Override
        public boolean onTouch(View view, MotionEvent event) {
        	try {
        		// Each touch event blocks the UI thread for 20 ms first.
        		Thread.sleep(20);
        	} catch (InterruptedException e) {
        		e.printStackTrace();
        	}
        	
            if (event.getAction() == MotionEvent.ACTION_DOWN) {
                float x = event.getX(), y = event.getY();

                if (State.IN_PROGRESS == state) {
                    // A 50 by 50 pixel area in the top-right corner pauses.
                    if (x > width - 50 && y < 50) {
                        surface.queueEvent(pauseAct);
                    } else {
                        float h = height, scale = h / 320f;
                        boolean consumed = false;
                        // y_ counts from the bottom. At height 320, margin 6: row 0 accepts y_
                        // between 202 and 250, a touch 70 to 118 pixels from the top.
                        float y_ = height - event.getY();
						
                        int margin = (int) (12 * scale);
                        margin /= 2;
                        if (x < 48 * scale + margin) {
                            float size = 48f * scale;
                            for (int i = 0; i < 3; i++) {
                                float itemY = scale * (64f + i * 60f + margin);
                                if (y_ < h - itemY && y_ > h - itemY - size) {
                                    switch (i) {
                                        case 0:
                                            if (hasRecharger) {
                                                rechargerActivated = true;                                                
                                                hasRecharger = false;
                                                consumed = true;
                                            }
                                            break;
                                        case 1:
                                            if (hasTorpedo) {
                                                torpedoActivated = true;
                                                hasTorpedo = false;
                                                consumed = true;
                                            }
                                            break;
                                        case 2:
                                            if (hasPhaseShift) {
                                                // delegate visual activation to game logic
                                                phaseShiftActivated = true;
                                                hasPhaseShift = false;
                                                consumed = true;
                                            }
                                            break;
                                    }
                                    break;
                                }
                            }
                        }
                        // A tap elsewhere uses the held bonus.
                        if (!consumed) {
                            bonusActivated = hasBonus();
                        }
                    }
                } else {
                    // Outside play, a tap during a full-screen ad opens it.
                    if (fullScreenAd) {
                        activity.trackInterstitial("custom");
                        AdService.getInstance().openAd(activity);
                    }
                }
            }   

            return false;
        }

        @Override
        public boolean onKey(View v, int keyCode, KeyEvent event) {
            // Center, enter and space use the held bonus and consume the key.
            if (event.getAction() == KeyEvent.ACTION_DOWN) {
                switch (keyCode) {
                    case KeyEvent.KEYCODE_DPAD_CENTER:
                    case KeyEvent.KEYCODE_ENTER:
                    case KeyEvent.KEYCODE_SPACE:
                        bonusActivated = hasBonus();
                        return true;
                }
            }
            return false;
        }

    }

    /**
     * Posts listener setup to the UI thread.
     */
    private void initInput() {
        activity.runOnUiThread(initInputAct);
    }

    /**
     * Three presets for sensitivity 0 to 2; other values keep the current setup.
     */
    private void setupFilter() {
        switch (sensitivity) {
            case 0:
                filter.setup(0.7f, 0.2f, 0.2f, 0.2f);
                break;
            case 1:
                filter.setup(0.9f, 0.1f, 0.1f, 0.3f);
                break;
            case 2:
                filter.setup(1f, 0.1f, 0f, 0.4f);
                break;
        }
    }

    /**
     * Replaces the pool with count emitters, each emitting 120 particles per second, sized 20 to
     * 40 and living 1 to 2 seconds.
     */
    private void setupEmiters(int count) {
        emiters = new PoolList<TileEmiter>(count);
        for (int i = 0; i < count; i++) {
            emiters.addPoolElement(new TileEmiter(120, new Range(20f, 40f), new Range(1f, 2f)));
        }
    }

    /**
     * Reads controls, sound, calibration, vibration, stereo and sensitivity, and reapplies the
     * filter.
     */
    private void loadPrefs() {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(activity);

        reversedControls = prefs.getBoolean(activity.getString(R.string.key_controls), false);
        boolean b = prefs.getBoolean(activity.getString(R.string.key_sound), true);
        GlobalSoundPool.getInstance().setSoundEnabled(b);
        calibrationEnabled = prefs.getBoolean(activity.getString(R.string.key_calibrate), true);
        b = prefs.getBoolean(activity.getString(R.string.key_vibrations), true);
        vibrationEnabled = b;
        stereoscopyEnabled = prefs.getBoolean(activity.getString(R.string.key_stereoscopy), false);
        stereoscopyMode = prefs.getInt(activity.getString(R.string.key_stereoscopy_mode), 0);
        sensitivity = prefs.getInt(activity.getString(R.string.key_sensitivity), 2);
        setupFilter();
    }

    /**
     * Built-in difficulties key by their name and stage runs by stage index; any other run returns
     * -1. The stored value is replaced only by a higher score, and the best is returned.
     */
    private int savePersonalBest() {
        String key;
        if (SurvivalModeDifficultyConfig.isBulitinDifficulty(config)) {
            key = activity.getString(R.string.key_personal_best, config.toString().toLowerCase());
        } else if (config instanceof StagesModeRaceConfig) {
            int stage = Stages.getRaceStage(config);
            String seed = "stage" + stage;
            key = activity.getString(R.string.key_personal_best, seed);
        } else {
            return -1;
        }
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(activity);
        int current = prefs.getInt(key, -1);
        if (current < getScore()) {
            SharedPreferences.Editor edit = prefs.edit();
            edit.putInt(key, getScore());
            edit.commit();
            current = getScore();
        }

        return current;
    }

    /*
     * Utils
     */
    private float randomInRange(Random r, float min, float max) {
        // Uniform in min to max.
        return (max - min) * r.nextFloat() + min;
    }

    /**
     * Does nothing when vibration is off in the preferences.
     */
    private void vibrate(long ms) {
        if (vibrationEnabled) {
            Vibrator vibra = (Vibrator) activity.getSystemService(Context.VIBRATOR_SERVICE);
            vibra.vibrate(ms);
        }
    }

    /**
     * Emits particles on tile
     */
    public class TileEmiter implements FixedParticleSystem.Emiter {

        private GLVector c = new GLVector(), u = new GLVector(), v = new GLVector(), up = new GLVector();
        private GLVector tmp = new GLVector();
        private Random rand = new Random();

        int pos, count, seg;
        float t, coeff;
        boolean consumed;
        float emission;
        Range size, lifetime;

        public TileEmiter(float emission, Range size, Range lifetime) {
            this.emission = emission;
            this.size = size;
            this.lifetime = lifetime;
        }

        @Override
        public boolean begin(float dt) {
            // Accumulates time and turns it into whole particles, carrying the rest: at 120 per
            // second and 16 ms frames, the first frame emits 1 and the second 2.
            boolean more = false;
            if (seg >= startingSegment && seg < startingSegment + 30 - 1) {
                t += dt;
                count = (int) (t * emission);
                t -= (count / emission);

                coeff += 6f * dt;

                int seg_ = seg - startingSegment;
                // 17 vertices per segment row
                int basepos = seg_ * 17 + pos;
                // u runs across the lane, v along the segment, up is their normal, and c is the
                // tile's corner vertex.
                tunnelMesh.vectorFromVertices(basepos, basepos + 1, u);
                tunnelMesh.vectorFromVertices(basepos + 1 + 17, basepos + 1, v);
                GLVector.normalizedCross(u, v, up);
                tunnelMesh.getVertex(seg_, pos, c);

                if (count > 0) {
                    more = true;
                }
            } else {
                count = 0;
            }

            return more;
        }

        @Override
        public boolean emit(FixedParticleSystem.Particle p) {
            // Places each particle at the tile centre plus up to 0.3 of each edge, rising at 0.3
            // to 0.8 with 0.05 to 0.25 acceleration along the normal.
            if (count-- > 0) {
                GLVector u_ = u, v_ = v;
                GLVector t_ = tmp;
                GLVector pos = p.pos;
                pos.set(c);

                // randomize particle placement
                GLVector.mul(rand.nextFloat() * 0.6f - 0.3f, u_, t_);
                GLVector.add(t_, pos, pos);
                GLVector.mul(rand.nextFloat() * 0.6f - 0.3f, v_, t_);
                GLVector.add(t_, pos, pos);

                // move to tile center
                GLVector.mul(0.5f, u_, t_);
                GLVector.add(t_, pos, pos);
                GLVector.mul(0.5f, v_, t_);
                GLVector.add(t_, pos, pos);

                GLVector.mul(0.3f + rand.nextFloat() * 0.5f, up, p.v);
                GLVector.mul(0.05f + rand.nextFloat() * 0.2f, up, p.a);

                p.color = PLASMA_COLORS[rand.nextInt(PLASMA_COLORS.length)];
                p.lifetime = (int) (lifetime.generate(rand) * 1000);
                p.size = GLUtils.toFixed(size.generate(rand));
                p.accelerated = true;
                p.blured = true;
            }
            return false;
        }

        @Override
        public boolean end() {
            boolean more = true;
            // Once its tile has scrolled behind the tunnel start the emitter removes itself from
            // the pool.
            if (seg < startingSegment) {
                emiters.remove(this);
                more = false;
            }
            return more;
        }

        /**
         * Resets the accumulators and the consumed flag for a new tile.
         */
        public void setTile(int seg, int pos) {
            this.seg = seg;
            this.pos = pos;
            count = 0;
            coeff = 0;
            consumed = false;
        }

    }
}
