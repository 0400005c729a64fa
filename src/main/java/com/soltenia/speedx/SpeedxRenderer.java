package com.soltenia.speedx;
import android.graphics.BitmapFactory;
import android.graphics.Paint;
import android.view.Display;

import com.soltenia.glu.GLColor;
import com.soltenia.glu.GLVector;
import com.soltenia.glu.particle.ParticleSystem;
import com.soltenia.glu.spritetext.Digits;
import com.soltenia.glu.spritetext.LabelMaker;
import com.soltenia.glu.view.GLSurfaceView;
import com.soltenia.speedx.gamedata.GameConfig;
import com.soltenia.speedx.gamedata.TrackModel;
import com.soltenia.utils.FloatArrayList;
import com.soltenia.utils.LowpassFilter;
import com.soltenia.utils.PoolList;
import com.norlania.speedx3d.R;
import java.nio.FloatBuffer;
import java.nio.ShortBuffer;
import java.util.HashSet;
import java.util.Random;
import java.util.concurrent.BrokenBarrierException;
import java.util.concurrent.CyclicBarrier;

final class SpeedxRenderer extends ItemsManager implements RendererIf {
    private static final String TAG = "SpeedxR";
    private static final boolean WATERMARK = false;
    private static final boolean DUMP_LABELS = false;
    
    private enum State {
        IN_PROGRESS, SPONSORS_DISPLAY, STARTING_NEW_GAME, 
        GAME_OVER, MAIN_MENU, CRASH, PAUSE
    }; 

    private static final boolean ENABLE_SCREENSHOTS = false;
    private static final boolean COLLISIONS_DISABLED = false;
    /**
     * Caps the frame delta in milliseconds, so a long stall advances the game by at most 200 ms in
     * one frame.
     */
    static final long MAX_DELTA = 200L;

    // Bands rendering configuration
    private static final int BANDS_RENDERING_BLEND = 5; 
    private static final int BANDS_RENDERING_ADVANCE = 20;
    
    // Spot bit layout
    private static final int SPOT_SEGMENT_MASK = (1<<18) - 1;
    private static final int SPOT_POSITION_MASK = (1<<4) - 1;
    private static final int SPOT_LEN_MASK = ((1<<4) - 1); 
    private static final int SPOT_TYPE_MASK = (1<<5) - 1;
    /**
     * Spot word packing, low bit first: segment in bits 0-17, position in bits 18-21, length in
     * bits 22-25, type in bits 26-30 and the used flag in bit 31. Each mask is applied after
     * shifting right by its shift, so a segment index must stay below 262144 and position and
     * length below 16.
     */
    private static final int SPOT_POSITION_SHIFT = 18;
    private static final int SPOT_LEN_SHIFT = 22;
    private static final int SPOT_TYPE_SHIFT = 26;
    /**
     * This is the sign bit, so a spot word with this flag set is negative as an int. Compare with
     * (word & SPOT_USED_FLAG) != 0, never with > 0, and use >>> or mask after >> when reading
     * fields.
     */
    private static final int SPOT_USED_FLAG = 1<<31;
    /**
     * Types 4 through 8 inclusive (blackout, hue shift, nebula, plasma, gravity) form the zone
     * range. Keep these bounds in step with the SPOT_TYPE_* values if types are added or
     * renumbered.
     */
    private static final int FIRST_ZONE_SPOT_TYPE = 4;
    private static final int LAST_ZONE_SPOT_TYPE = 8;
    
    private static final int SPOT_TYPE_SHIELD = 0;
    private static final int SPOT_TYPE_QUAKE = 1;
    private static final int SPOT_TYPE_FREEZ = 2;
    private static final int SPOT_TYPE_ZONE_END = 3;
    private static final int SPOT_TYPE_BLACKOUT = 4;
    private static final int SPOT_TYPE_HUE_SHIFT = 5;
    private static final int SPOT_TYPE_NEBULA = 6;
    private static final int SPOT_TYPE_PLASMA = 7;
    private static final int SPOT_TYPE_GRAVITY = 8;
    
    /**
     * This sits outside the zone range and still fits the 5-bit type field, which holds values up
     * to 31.
     */
    private static final int SPOT_TYPE_FINISH_MARK = 9;

    // durations
    private static final int ZONE_DURATION = 7000;
    private static final int FREEZ_DURATION = 7000;
    private static final int SHILED_CHANGE_ANIM_TIME = 250;
    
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
     * Marks that no flash is active. It is negative so it cannot collide with the flash indices 0
     * to 11.
     */
    private static final int FLASH_NONE = -1;//< special state
    
    // game-loop return codes
    private static final int CONTINUE_RACE = 1; 
    private static final int RACE_OVER = 2; 
    
    // particle emiters config
    private static final int EMITERS_MIN_DIST = 5;
    private static final int EMITERS_MAX_DIST = 10;
    private static final int EMITERS_COUNT = 6;
    
    // graphics 
    private static final float SPONSOR_LOGO_ANIM_DURATION = 0.5f;
    private static final float SPONSOR_LOGO_DURATION = 2f;
    private static final float EYE_ELEVATION = .1875f;
    private static final float INITIAL_OFFSET = 3.5f;
    /**
     * Truncates toward zero, so 3.5 becomes 3.
     */
    private static final int INITIAL_OFFSET_INT = (int)INITIAL_OFFSET;
    private static final int OBSTACLE_TRACE_LEN = 25;
    private static final int OBSTACLE_TRACE_BLEND = 10;
    private static final int OBSTACLE_TRACE_HL_OFFSET = 5;
    private static final int OBSTACLE_TRACE_HL_LEN = 10;
    
    private static final int BG_START_COUNT = 200;
    /**
     * Angles in degrees, one per variant.
     */
    private static final int[] PART_INNER_ANGLE = { 150, 180, 210 };
    /**
     * This is the chord of a unit circle spanning an angle of PI/8, about 0.390, which is one of
     * 16 sides of a unit-radius polygon.
     */
    private static final float SEGMENT_LEN = (float)(2 * Math.sin(Math.PI / 16));
    private static final float BEAM_LEN = (float)( 2 * Math.sin(1.3744467859455345) );
    /**
     * This is 2·cos(PI/16) minus one segment chord, about 1.962 - 0.390 = 1.572.
     */
    private static final float BOUNCERS_OFFSET_MAX = (float)(2 * Math.cos(Math.PI / 16) - SEGMENT_LEN);
    private static final int PART_MORPH_LENGTH = 30;
    private static final float MORPH_CONNECTING_MARGIN = .02f;
    private static final float ROLL_FACTOR = 5f;
    private static final float TURN_FACTOR = .75f;
    
    // input methods
    static final String INPUT_ZEEMOTE = "zeemote";
    static final String INPUT_ACCELEROMETER = "tilt";
    
    static final String CONTROLS_NORMAL = "normal";
    static final String CONTROLS_REVERSED = "reversed";

    /**
     * Four spot textures; any index computed into this array must stay within 0 to 3.
     */
    private static final int[] SPOT_TEXTURE_IDS = { R.drawable.spot1, R.drawable.spot2, R.drawable.spot3, R.drawable.spot4 };
    
    private static final GLColor SHIELD_SPOT_COLOR1 = new GLColor(1f, .7f, .2f, .6f);
    private static final GLColor SHIELD_SPOT_COLOR2 = new GLColor(1f, .7f, .2f, 1f);
    
    private static final GLColor QUAKE_SPOT_COLOR1 = new GLColor(0xa2/255f, 0x04/255f, 0x43/255f, .6f);
    private static final GLColor QUAKE_SPOT_COLOR2 = new GLColor(0xa2/255f, 0x04/255f, 0x43/255f, 1f);
    
    private static final GLColor FREEZ_SPOT_COLOR1 = new GLColor(0x4c/255f, 0x80/255f, 1f, .6f);
    private static final GLColor FREEZ_SPOT_COLOR2 = new GLColor(0x4c/255f, 0x80/255f, 1f, 1f);
    
    private static final GLColor ZONE_END_SPOT_COLOR1 = new GLColor(0x78/255f, 0xb0/255f, 0f, .6f);
    private static final GLColor ZONE_END_SPOT_COLOR2 = new GLColor(0x78/255f, 0xb0/255f, 0f, 1f);
    
    private static final GLColor BLACKOUT_SPOT_COLOR1 = new GLColor(0xee/255f, 0xa2/255f, 0x02/255f, .9f);
    private static final GLColor BLACKOUT_SPOT_COLOR2 = new GLColor(0xbc/255f, 0x0a/255f, 0x5e/255f, .6f);
    
    private static final GLColor GRAVITY_SPOT_COLOR1 = new GLColor(1f, 1f, 1f, .6f);
    private static final GLColor GRAVITY_SPOT_COLOR2 = new GLColor(1f, 1f, 1f, .3f);
    
    private static final GLColor NEBULA_SPOT_COLOR1 = new GLColor(0x5a/255f, 0x19/255f, 1f, .9f);
    private static final GLColor NEBULA_SPOT_COLOR2 = new GLColor(.3f, .4f, 1f, .6f);
    
    private static final GLColor HUE_SHIFT_SPOT_COLOR1 = new GLColor(0x13/255f, 0x80/255f, 0x3c/255f, .9f);
    private static final GLColor HUE_SHIFT_SPOT_COLOR2 = new GLColor(0x0d/255f, 0x64/255f, 0x2f/255f, .6f);
    
    private static final GLColor PLASMA_SPOT_COLOR1 = new GLColor(.8f, .8f, 1f, .9f);
    private static final GLColor PLASMA_SPOT_COLOR2 = new GLColor(.5f, .5f, 1f, .6f);
    
    private static final GLColor OBSTACLE_TRACE_HL_COLOR = new GLColor(.94f, .12f, .05f);
    
    private static final float[] FOG_COLOR = new float[] {.2f,.06f,.15f,1f};
    private static final int[] TEX512_CROP;
    private static final int[] TEX256_CROP;
    private static final int[] TEX64_CROP;
    private static final int[] TEX32_CROP;
    private static final int[] RDISP_CROP_LEFT;
    private static final int[] RDISP_CROP_CENTER;
    private static final int[] LDISP_CROP_RIGHT;
    private static final int[] LDISP_CROP_CENTER;
    private static final int[] HL_CROP_LEFT;
    private static final int[] HL_CROP_CENTER;
    private static final int[] HL_CROP_RIGHT;
    private static final int[] SPONSOR_LOGO_CROP;
    private static final GLColor[] START_LIGHTS_COLORS;
    private static final GLColor[] BONUSES_COLORS;
    
    static final BitmapFactory.Options NODPI_OPTS;
    static final BitmapFactory.Options NODPI_565_OPTS;
    static final BitmapFactory.Options FORCEMDPI_OPTS;
    
    private static final int[] PLASMA_COLORS;
    
    private static final int MOVABLES_FREELIST_SIZE = 50;
    private static final int OBSTACLES_FREELIST_SIZE = 150;
    private static final int SPOTS_FREELIST_SIZE = 150;
    
    private static final int MOVABLE_STILL_TIME = 200;
    private static final int MAX_EXPLOSIONS_IN_QUAKE = 8;
    private static final int FLASH_TIME_SHORT_FLASH = 300;
    private static final int FLASH_TIME_MED_FLASH = 500;
    private static final int FLASH_TIME_LONG_FLASH = 1000;
    private static final int FLASH_TIME_QUAKE_FLASH = 800;
    private static final int FLASH_TIME_ZONE_FLASH = 200; 
    
    private static final boolean USE_GEOMETRY_THREAD = true;
    
    // gl view
    private final GLSurfaceView surface;
    private final GameActivity activity;
    private final Display display;
    
    private TrackModel trackModel;
    private PoolList<TileEmiter> emiters;
    
    private GLVector currentEye;
    private float effectiveRoll, value = 0f;
    private int bonus;
    private boolean bonusActivated;

    private int movableAngularVelocity;
    private int startingSegment = 0;
    
    // Spots management
    private int spotsCount = 0;
    /**
     * Fixed capacity of SPOTS_FREELIST_SIZE packed words; spotsCount tracks how many are live. For
     * example, segment 1000, position 3, length 2, type 1 packs to 1000 | 3<<18 | 2<<22 | 1<<26.
     */
    private int[] spots = new int[SPOTS_FREELIST_SIZE];// packed: segment | position << 18 | len << 22 | type << 26 | used flag
    private int[] spotTex;
    
    // Rendering buffers
    private final Random rng;
    private final Random secondaryRng;
    private FloatTunnelMesh tunnelMesh;
    /**
     * The pools are created with fixed initial capacities of 150 obstacles, 50 movables and 50
     * bouncers.
     */
    private PoolList<Obstacle> obstacles = new PoolList<Obstacle>(Obstacle.class, OBSTACLES_FREELIST_SIZE);
    private PoolList<Movable> movables = new PoolList<Movable>(Movable.class, MOVABLES_FREELIST_SIZE);
    private PoolList<Bouncer> bouncers = new PoolList<Bouncer>(Bouncer.class, 50);
    private ObstaclesMeshManager obstaclesMeshManger = new ObstaclesMeshManager();
    /**
     * The scratch array holds up to 200 entries at once.
     */
    private ObstacleBase[] obstaclesTempArray = new ObstacleBase[200];
    private FloatBuffer bgStarsVertices;
    /**
     * Reused for each movable's vertices, 72 floats in all, so nothing is allocated per frame.
     */
    private float[] movableVertexArray = new float[72];
    private FloatBuffer rechargeClock;
    private FloatBuffer flashQuad;
    private short spotIndicesArray[];
    private ShortBuffer spotIndices;
    private ShortBuffer movableIndices;
    private FloatBuffer movableTexCoors;
    private int[] shieldIndCrop;
    private GLColor[] hueShiftFrom;
    private GLColor[] hueShiftTo;
    private GLColor[] hueShift;
    private float[] hueShiftCycle;
    private TorpedoEffect torpedo;
    
    private GLColor tmpColor;
    private Matrix m;
    private GLVector tmp1, tmp2, tmp3;
    private GLVector v;
    private GLVector n1, n2;
    private TrackModel.Part part = new TrackModel.Part();
    
    // Menus
    MainMenu mainMenu;
    private InGameMenu menuGameOver;
    private InGameMenu menuFinishedRun;
    private InGameMenu menuFinishedStage;
    private InGameMenu menuPause;
    
    /**
     * Sets exiting and MAIN_MENU as nextState rather than switching state directly, with
     * timestampFade -1 to mark a fade that has not started yet. The key listener is cleared so
     * keys stop reaching the game.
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
     * timestampPause of -1 marks a pause that has not been timestamped yet. Touches are routed to
     * the pause menu from here on.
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
     * Input is reinstalled through initInputAct before the race resumes, so initInputAct must be
     * set before this runs.
     */
    private Runnable unpauseAct = new Runnable() {
        public void run() {
            initInputAct.run();
            state = State.IN_PROGRESS;
            activity.hideAd();
        }
    };
    
    private boolean getUpgradesSelected = false;

    // states
    private State state = State.MAIN_MENU;
    private State nextState;
    private int gameOverState = 0;
    private float speedCoeff;
    private float bouncersSpeedCoeff;
    private boolean exiting;
    private boolean fadeToBlack;
    private boolean freezed;
    private boolean noGameOverAnim;
    private boolean addHighScore;
    private boolean fullScreenAd;
    private boolean showSponsors;
    private boolean isChallengeMode = false;
    private boolean finishMarkAdded;
    private boolean plasmaCollision;
    
    private int lastEmitSeg;
    private int prevCollisionSegment;
    private InGameMenu currentMenu;
    
    private int selectedOption = 0;
    private int displayedScore = -1;
    private boolean calibrationEnabled = true;
    
    private int shields, shieldsMax, shieldsPrev, shieldsTimeout;
    private float shieldLevel;
    private GameConfig nextRunConfig;
    private GameConfig config;
    private GameConfig lastCrashCfg;

    private Digits digits;
    private boolean doGC = true; 
    private int stereoscopyMode;
    private boolean stereoscopyEnabled;
    private float morphFactor;
    private boolean isMorphing, bandCrash;
    private int currentLogo;
    private int labelNebula;
    private int labelPlasma;
    private int labelBlackout;
    private int labelSponsors;
    
    private int labelHighScore;
    private int labelCalibratingSensor;
    private int labelZeemoteConnected;
    private int labelSlash;
    private int labelChallenge;
    private int labelChallengeCompleted;
    private Digits stageDisplayDigits;
    private int labelRun;
    private int labelStage;
    private int labelHueShift;
    private int labelGravity;

    private int labelDemoWatermark;
    private int labelZoneChangeWarning;
    private int[] labelsZoneTimer;
    private int[] labelsZonePrefixes;
    private float labelHighScorePosX;
    private float labelHighScorePosY;
    private int torpedosLeft;
    private int labelBestScore;
    private int labelBeatScore;
    

    private int shieldTex;
    private int ringTex;
    private HashSet<String> extensions;
    private int trackTex;
    private int spikeTex;
    private int spikeDarkTex;
    private float zoneCoeff2;
    private float prevShieldLevel;
    private int collisionsChain;
    private int zoneCountDown;
    private boolean zoneDisplayLTR;
    private int lastTorpedoSeg;
    private boolean[] lightSoundPlayed;
    private int recharerStrength;
    private float rechargeBoost;
    private boolean hasRecharger;
    private boolean rechargerActivated;
    /**
     * The label atlas is 1024 by 1024 texels, so every label created must fit in that texture.
     */
    private LabelMaker labels = new LabelMaker(true, 1024, 1024, true);
    private int seg;
    private float zoneCoeff1;
    private int zone;
    private int targetZone;
    private float prev;
    private int torpedoHits;
    private int torpedoTex;
    private int trackDarkTex;
    private int crashesInRow;
    private Paint paint0, paint1;
    private float torpedoPos;
    private float torpedoX, torpedoY, torpedoZ;
    private boolean hasTorpedo;
    private boolean torpedoActivated;
    private boolean torpedoInWater;
    private boolean torpedoMovableHit;
    private boolean torpedoRecharing;
    private float torpedoRechargeLevel;
    private boolean hasPhaseShift;
    private boolean phaseShiftActivated;
    private int phaseShiftDuration;
    private boolean phaseShift;
    private boolean phaseShift_1;
    private boolean phaseShift_2;
    private int barTex;
    private int blockTex;
    private int blockDarkTex;
    /**
     * Both barriers have two parties, the render thread and geometryProcessor. The render thread
     * must await inBarier to release one processGeometry() pass and then await outBarier before
     * using its results. Awaiting only one of the two leaves the other thread blocked.
     */
    private CyclicBarrier inBarier = new CyclicBarrier(2);
    private CyclicBarrier outBarier = new CyclicBarrier(2);
    private boolean processGeometry;

    
    float vanishingPointCoeff = 20f;
    float paralaxCoeff = -0.06f;
    private boolean collision;
    
    // runs processGeometry() in step with the render thread
    private Thread geometryProcessor = new Thread() {
        public void run() {
            try {
                while(true) {
                    inBarier.await();
                    processGeometry();
                    outBarier.await();
                }
            } catch (InterruptedException e) {
            } catch (BrokenBarrierException e) {
            }
        }
    };
    private float dt = 0f;
    private int buttonTex;
    private int dispTex;
    private int beamTex;
    private int beamDarkTex;
    private int particleTex;
    private int[] logoTexList;
    private int finishStripTex;
    private int bandTex;
    private int batteryTex;
    private int focusTex;
    private int hlTex;
    private int pauseTex;
    private int phaseShiftTex;
    private int rasterTex;
    private int rechargerTex;
    private int startLightTex;
    private ParticleSystem particles;
    
    // timing
    long lastTime = -1L;
    long time = 0L;
    long lastDelta = 0L;
    float timeScale = 1f;
    private long now;
    private float fps;
    private int count;
    private float timePerSegment;
    private float swapSpeedFlag;
    private int flashType;
    private int flashAnimTime;
    private float flatBandsAlpha;
    
    private long timestampStart;
    private long timestampPause;
    private long timestampLast;
    private long timestampLastUpdate;
    private long timestampShieldsChange;
    private long timestampFreezed;
    private long timestampBonusChanged;
    private long timestampShieldsChangeLevel;
    private long timestampFlash;
    private long timestampFade;
    private long timestampGameOver;
    private long timestampZone;
    private long timestampStomp;
    private long timestampPhaseShift;
    private long timestampTorpedo;
    private long timestampTorpedoRecharged;
    private long timestampLogo;
    private long timestampAd;
    private long timestampAdClose;
    
    // statistics
    private int score = 0;
    private int runLength;
    private int foldsCount;
    private int quakeCount;
    private int freezCount;
    private int crashCount;
    private int zonesCount;
    
    // input
    private Listener l;
    private Runnable initInputAct;
    private LowpassFilter filter = new LowpassFilter();
    private float inclination = 0f;
    private float zeroPoint = 0f;
    /**
     * Holds up to 1000 samples, presumably tilt readings, used while finding zeroPoint.
     */
    private FloatArrayList zeroPointStats = new FloatArrayList(1000);
    private int sensitivity;
    private boolean reversedControls;
    private boolean vibrationEnabled;
    
    // track position
    private float currentSegment = 0f;
    /**
     * Starting value within the segment, 0.0625 = 1/16.
     */
    private float position = 0.0625f;
    private int changeSegment = 0;
    
    private int width;
    private int height;
}
