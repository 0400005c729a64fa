package com.soltenia.speedx.legacy;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.util.DisplayMetrics;
import android.view.Display;

import com.soltenia.glu.GLColor;
import com.soltenia.glu.GLVector;
import com.soltenia.glu.spritetext.Digits;
import com.soltenia.glu.spritetext.LabelMaker;
import com.soltenia.glu.view.GLSurfaceView;
import com.soltenia.speedx.GameActivity;
import com.soltenia.speedx.InGameMenu;
import com.soltenia.speedx.MainMenu;
import com.soltenia.speedx.Matrix;
import com.soltenia.speedx.RendererIf;
import com.soltenia.speedx.TorpedoEffect;
import com.soltenia.speedx.gamedata.GameConfig;
import com.soltenia.speedx.gamedata.TrackModel;
import com.soltenia.utils.FloatArrayList;
import com.soltenia.utils.LowpassFilter;
import com.soltenia.utils.PoolList;
import com.norlania.speedx3d.R;

import java.lang.reflect.Field;
import java.nio.IntBuffer;
import java.nio.ShortBuffer;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Random;
import java.util.concurrent.BrokenBarrierException;
import java.util.concurrent.CyclicBarrier;

/**
 * Field-only view of the renderer: state flags, pooled game objects, timers and texture handles;
 * GL draw and update logic live outside this listing.
 */
public final class FixedSpeedxRenderer extends FixedItemsManager implements RendererIf {

	private boolean freezed;
	/**
	 * Upper bound in ms on a single frame step, so a long stall does not advance the simulation in
	 * one huge jump.
	 */
	static final long MAX_DELTA = 200;

    private final Display display;

    private static final String TAG = "SpeedxR";

	private static final boolean USE_GEOMETRY_THREAD = true;
    private static final boolean ENABLE_SCREENSHOTS = false;
    private static final boolean COLLISIONS_DISABLED = false;

	/**
	 * Angles in degrees, multiples of the 30-degree segment step: 150, 180, 210.
	 */
	private static final int[] PART_INNER_ANGLE = {
		5*30, 5*30+30, 5*30+2*30,
	};

    private static final float EYE_ELEVATION = 0.25f;

	private static final float ROLL_FACTOR = 5;
	private static final float TURN_FACTOR = 0.75f;

    /**
     * Chord of a unit circle spanning 30 degrees (2*sin(15deg) ~= 0.5176), so the tunnel
     * cross-section is a 12-sided polygon of radius 1.
     */
    private static final float SEGMENT_LEN = (float)(2*Math.sin(Math.PI/12));
    /**
     * Chord spanning 150 degrees (2*sin(75deg) ~= 1.9319), the span across the tunnel between
     * segments five steps apart.
     */
    private static final float BEAM_LEN = (float)(2*Math.sin(5*Math.PI/12));
	/**
	 * 2*cos(15deg) - SEGMENT_LEN ~= 1.9319 - 0.5176 = 1.4142, the slack left for a bouncer moving
	 * along the track face.
	 */
	private static final float BOUNCERS_OFFSET_MAX = (float)(2*Math.cos(Math.PI/12)-SEGMENT_LEN);

    private static final int ZONE_DURATION = 7000;
    private static final int FREEZ_DURATION = 7000;

	private static final int[] SPOT_TEXTURE_IDS = {
		R.drawable.spot1, R.drawable.spot2, R.drawable.spot3, R.drawable.spot4,
	};

	private static final float TORPEDO_SIZE = 0.4f;
	static final String CONTROLS_NORMAL = "normal";
	static final String CONTROLS_REVERSED = "reversed";

	private static final int SPOTS_FREELIST_SIZE = 150;

	/**
	 * INITIAL_OFFSET_INT is the whole-number part of INITIAL_OFFSET (3 of 3.5) and must be kept in
	 * step with it.
	 */
	private static final float INITIAL_OFFSET = 3.5f;
	private static final int INITIAL_OFFSET_INT = 3;

	static final String INPUT_ZEEMOTE = "zeemote";
	static final String INPUT_ACCELEROMETER = "tilt";
	
	private static final int MOVABLES_FREELIST_SIZE = 50;

	private static final int PART_MORPH_LENGTH = 30;

	private static final int MAX_EXPLOSIONS_IN_QUAKE = 8;

	/**
	 * Spot types at or above this value (BLACKOUT and later) are counted as zone effects, which
	 * relies on the SPOT_TYPE_* numbering order.
	 */
	private static final int FIRST_ZONE_SPOT_TYPE = 4;

	private static final int MOVABLE_STILL_TIME = 200;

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

	private static final float UPGRADE_BUTTON_SIZE = 48;
	private static final float UPGRADE_BUTTON_SPACING = 12;
	private static final float BONUS_INDICATOR_SIZE = 64;

	private static final int OBSTACLES_FREELIST_SIZE = 150;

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
     * 1024x1024 atlas shared by all label* handles below; every label must fit in it.
     */
    private LabelMaker labels = new LabelMaker(true, 1024, 1024, true);
    private State state = State.MAIN_MENU;
    private State nextState;
    MainMenu mainMenu;
    private InGameMenu menuGameOver;
    private InGameMenu menuPause;
    private InGameMenu menuFinishedRun;
    private InGameMenu menuFinishedStage;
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
	 * Smooths raw tilt input; zeroPoint is the calibrated rest value, and zeroPointStats collects
	 * up to 1000 samples for calibration.
	 */
	private LowpassFilter filter = new LowpassFilter();   
	private float inclination = 0;
	private float value = 0;
	private float zeroPoint = 0;	
	private FloatArrayList zeroPointStats = new FloatArrayList(1000);
	private long now;

	private boolean vibrationEnabled;
	private boolean calibrationEnabled = true;

	private int targetZone;
	private boolean torpedoActivated;
	private float timePerSegment;
	private float torpedoPos;

	/**
	 * Clears the key listener before returning to the menu so no further game keys reach the
	 * surface; timestampFade = -1 means the fade clock starts on the next frame.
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
     * timestampPause = -1 means the pause timestamp is taken later; touches are routed to the
     * pause menu from now on.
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
     * initInputAct must be set before this runs, or it throws a NullPointerException; input is
     * reinitialised before the state returns to IN_PROGRESS.
     */
    private Runnable unpauseAct = new Runnable() {
        public void run() {
            initInputAct.run();
            state = State.IN_PROGRESS;
            activity.hideAd();
        }
    };
    private int bonus;
    private int score = 0;

	private float position = 0.0625f;
	private int changeSegment = 0;
	private TrackModel.Part part = new TrackModel.Part();
	private int seg;

	private int sensitivity;
    private boolean doGC = true;

	private int startingSegment = 0;
	/**
	 * Pools with fixed free-list sizes; reuse pooled entries instead of creating new ones to avoid
	 * garbage-collection pauses while rendering.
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
	 * Scratch buffer sized BG_START_COUNT, reused so no array is allocated per frame.
	 */
	private ObstacleBase[] obstaclesTempArray = new ObstacleBase[BG_START_COUNT];
	/**
	 * Sized 6*6*2 ints: six faces, six vertices each, two coordinates per vertex.
	 */
	private int[] movableVertexArray = new int[6*6*2];
    private boolean exiting;

	private int lastEmitSeg;
	private int lastTorpedoSeg;
	private FixedParticleSystem particles;
	
	private int spotsCount = 0;
	// each entry packs segment, position, length, type and a used flag into one int
	private int[] spots = new int[SPOTS_FREELIST_SIZE];
	
    private int shields;
	private int shieldsMax;
	private int shieldsTimeout;
    private float shieldLevel;
    private float torpedoRechargeLevel;

    private int crashesInRow;
    private boolean hasTorpedo;
    private boolean noGameOverAnim;
    private boolean hasRecharger;
    private boolean rechargerActivated;
    private boolean fullScreenAd;
    private float rechargeBoost;
    private boolean hasPhaseShift;
    private int phaseShiftDuration;
	private GameConfig lastCrashCfg;
	private float zoneCoeff1;
	private float zoneCoeff2;
	private boolean bandCrash;
	private boolean isMorphing;
	private float morphFactor;
	private boolean torpedoInWater;
	private float effectiveRoll;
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
	private int[] shieldIndCrop;
	private int trackTex;
	private int pauseTex;
    private long timestampLogo;
    private int currentLogo;
    private boolean reversedControls;
    private GLVector currentEye;

    private FixedTunnelMesh tunnelMesh;
    private TrackModel trackModel;

	private final Random rng;
	private final Random secondaryRng;

	private IntBuffer bgStarsVertices;

	private ShortBuffer spotIndices;
	private ShortBuffer movableIndices;
	private short[] spotIndicesArray;
	private IntBuffer movableTexCoors;
	private IntBuffer flashQuad;
	private IntBuffer rechargeClock;

	private GLColor[] hueShiftFrom;
	private GLColor[] hueShiftTo;
	private GLColor[] hueShift;
	private float[] hueShiftCycle;
	private GLColor tmpColor;
	private boolean plasmaCollision;

	private Matrix m;
	private GLVector tmp1;
	private GLVector tmp2;
	private GLVector tmp3;

	private GLVector n1, n2;

	private long timestampStart;
	private long timestampPause;
	private long timestampLast;
    private long timestampLastUpdate;
	private long timestampShieldsChange;
	private long timestampShieldsChangeLevel;
	private long timestampFlash;

	private long timestampFade;
	private long timestampGameOver;
	private long timestampTorpedo;
	private long timestampTorpedoRecharged;
	private long timestampAd;
	private long timestampAdClose;

	private int torpedosLeft;
	private int torpedoHits;
	private int runLength;
	private int zone;
    private int zonesCount;
    private long timestampZone;
    private long timestampStomp;
    private int zoneCountDown;
    private boolean zoneDisplayLTR;
    private long timestampPhaseShift;
    private boolean showSponsors;
    private boolean phaseShift;

    private int[] labelsZoneTimer;
    private int[] labelsZonePrefixes;
    
    private float flatBandsAlpha;
    
    private static final int FLASH_TIME_MED_FLASH = 500;
	private static final int FLASH_TIME_SHORT_FLASH = 300;
	private static final int FLASH_TIME_LONG_FLASH = 1000;
	private static final int FLASH_TIME_QUAKE_FLASH = 800;
	private static final int FLASH_TIME_ZONE_FLASH = 200;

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

	private int shieldsPrev;

	private boolean phaseShift_1;

	private boolean phaseShift_2;

	private int flashType;
	private int flashAnimTime;
	private boolean[] lightSoundPlayed;

	private int collisionsChain;
	private int prevCollisionSegment;

	private boolean collision;
	private float prevShieldLevel;
	private boolean fadeToBlack;
	private boolean finishMarkAdded;
	private boolean torpedoRecharing;

    private int torpedoTex;
    private int rasterTex;
    private int trackDarkTex;
	private int spikeDarkTex;
	private int[] spotTex;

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

    private int width;
    private int height;
    private boolean stereoscopyEnabled;
    private int stereoscopyMode;
    private boolean processGeometry;

    /**
     * Spot packing layout: bits 26..30 type (5 bits), 22..25 length (4 bits), 18..21 position (4
     * bits), 0..17 segment (18 bits), bit 31 used flag. Segment numbers above 262143 (0x3FFFF) do
     * not fit and would be truncated by the mask.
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
    /**
     * Bit 31 is the int sign bit, so a used entry is negative; test it with a mask, not with a
     * comparison against zero.
     */
    private static final int SPOT_USED_FLAG = 0x80000000;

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

	private static final GLColor OBSTACLE_TRACE_HL_COLOR = new GLColor(1.f, 0.2f, 0.2f);

    /**
     * Runs processGeometry() once per frame in lockstep with the render thread. Both barriers have
     * two parties, so each await blocks until the render thread awaits the same barrier. The
     * render thread must call inBarier.await() to start a pass and outBarier.await() before using
     * the results; missing either call leaves one side blocked forever.
     */
    private Thread geometryProcessor = new Thread() {
        // stating the contract in advance:
        // there are two threads - main rendering thread, let say t1 and this - t2
        // t1 and t2 have contract according to which t1 waits until t2 finish processing current data
        // after all geometry is processed cyclic barrier (with two parties) is used to synchronize between t1 and t2
        @Override
        public void run() {
            try {
                for (;;) {
                    inBarier.await();
                    processGeometry();
                    outBarier.await();
                }
            } catch (InterruptedException | BrokenBarrierException e) {
            }
        };
    };

    private static final float[] FOG_COLOR = {0, 0, 0, 0};

	private static final int BANDS_RENDERING_ADVANCE = 20;
	private static final int BANDS_RENDERING_BLEND = 5;

	private static final boolean WATERMARK = false;
	private static final boolean DUMP_LABELS = false;
	/**
	 * Exactly two parties: this renderer's thread and geometryProcessor. Adding a third caller
	 * would stall both sides.
	 */
	private CyclicBarrier inBarier = new CyclicBarrier(2);
	private CyclicBarrier outBarier = new CyclicBarrier(2);

	float vanishingPointCoeff = 20;
	float paralaxCoeff = -0.06f;

	/**
	 * Crop rectangles are {u, v, width, height} in texels; a negative height flips V, starting at
	 * the bottom row.
	 */
	private static final int[] TEX256_CROP = {0, 256, 256, -256};
	private static final int[] TEX64_CROP = {0, 64, 64, -64};
	private static final int[] TEX32_CROP = {0, 32, 32, -32};
	private static final int[] RDISP_CROP_LEFT = {0, 64, 16, -64};
	private static final int[] RDISP_CROP_CENTER = {16, 64, 48, -64};
	/**
	 * Negative width mirrors the crop horizontally, so the left display reuses the right display's
	 * texels.
	 */
	private static final int[] LDISP_CROP_RIGHT = {16, 64, -16, -64};
	private static final int[] LDISP_CROP_CENTER = {64, 64, -48, -64};
	private static final int[] HL_CROP_LEFT = {0, 64, 30, -64};
	private static final int[] HL_CROP_CENTER = {30, 64, 4, -64};
	private static final int[] HL_CROP_RIGHT = {34, 64, 30, -64};
	private static final int[] SPONSOR_LOGO_CROP = {0, 128, 256, -128};

	private static final GLColor[] START_LIGHTS_COLORS = {
		new GLColor(1f, 0.2f, 0.2f),
		new GLColor(1f, 0.5f, 0.2f),
		new GLColor(0.2f, 1f, 0.2f),
	};


	/**
	 * Index 0 is null, meaning no bonus; callers must not look up a color for bonus 0.
	 */
	private static final GLColor[] BONUSES_COLORS = {
		null,
		new GLColor(1f, 0.2f, 0.2f),
		new GLColor(0.2f, 0.2f, 1f),
		new GLColor(0.2f, 1f, 0.2f),
		new GLColor(1f, 0.2f, 1f),
	};

	/**
	 * Shared decode options: NODPI_* turn off density scaling so bitmaps load at their stored
	 * pixel size, and FORCEMDPI_OPTS makes every image decode as medium density.
	 */
	static final BitmapFactory.Options NODPI_OPTS = new BitmapFactory.Options();
	static final BitmapFactory.Options NODPI_565_OPTS = new BitmapFactory.Options();
	static final BitmapFactory.Options FORCEMDPI_OPTS = new BitmapFactory.Options();

	static {
		// density options are set through reflection
		Field i, d;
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
		// Set after the try so RGB_565 applies even when reflection fails; this variant drops
		// alpha.
		NODPI_565_OPTS.inPreferredConfig = Bitmap.Config.RGB_565;

	}


    /**
     * Packed ints from GLColor.getColor(), built once when the class loads so per-frame code never
     * allocates GLColor objects.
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
	private int crashCount;


    private GameConfig nextRunConfig;
	private boolean bonusActivated;
	private TorpedoEffect torpedo;
	private float torpedoX;
	private float torpedoY;
	private float torpedoZ;
    private GameConfig config;
	private HashSet<String> extensions;

    private Listener l;
    private float bouncersSpeedCoeff;
	private Runnable initInputAct;
	private long timestampFreezed;
	private int freezCount;

	private int quakeCount;

	private int foldsCount;

	long lastTime = -1;

	private long timestampBonusChanged;
	private int recharerStrength;

    long time = 0;
    long lastDelta = 0;
    float timeScale = 1.0f;

}
