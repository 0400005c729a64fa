/*
 * Runs the whole game inside a GL renderer: onDrawFrame shows a full-screen ad, the main menu, or
 * a game frame. doGameFrame moves a fixed state machine forward, turns tilt into a lateral
 * position, tests that position against packed spots and pooled obstacles, and draws the tunnel,
 * HUD, menus and flashes. Geometry upkeep runs in processGeometry on a worker thread in lockstep
 * with the render thread: doGameFrame releases the worker through inBarier, and onPreSwap waits on
 * outBarier. Both threads share startingSegment, the spots array and the obstacle pools. Input
 * reaches the renderer from the UI thread through handle*, onSensorChanged and the Listener, and
 * state-changing actions are queued onto the GL thread with surface.queueEvent.
 */
package com.soltenia.speedx;
import android.annotation.SuppressLint;
import android.app.Service;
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
import android.view.View;

import com.soltenia.glu.GLColor;
import com.soltenia.glu.GLU;
import com.soltenia.glu.GLUtils;
import com.soltenia.glu.GLVector;
import com.soltenia.glu.particle.ParticleSystem;
import com.soltenia.glu.particle.Range;
import com.soltenia.glu.spritetext.Digits;
import com.soltenia.glu.spritetext.LabelMaker;
import com.soltenia.glu.view.GLSurfaceView;
import com.soltenia.speedx.gamedata.ChallengeModeConfig;
import com.soltenia.speedx.gamedata.GameConfig;
import com.soltenia.speedx.gamedata.Stages;
import com.soltenia.speedx.gamedata.StagesModeRaceConfig;
import com.soltenia.speedx.gamedata.Storage;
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
import java.nio.FloatBuffer;
import java.nio.ShortBuffer;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Random;
import java.util.StringTokenizer;
import java.util.concurrent.BrokenBarrierException;
import java.util.concurrent.CyclicBarrier;

import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.opengles.GL10;
import javax.microedition.khronos.opengles.GL11;

/**
 * Renderer and game logic in one class. Items placed by the game configuration arrive through
 * addShield, addBonus, addZoneMark and the overridden newObstacle, newMovable and newBouncer.
 * config.generate receives this instance as its target for those calls.
 */
final class SpeedxRenderer extends ItemsManager implements RendererIf {
    private static final String TAG = "SpeedxR";
    private static final boolean WATERMARK = false;
    private static final boolean DUMP_LABELS = false;
    
    /**
     * Transitions in the code: MAIN_MENU goes to SPONSORS_DISPLAY or STARTING_NEW_GAME when the
     * menu asks for a game. SPONSORS_DISPLAY goes to STARTING_NEW_GAME when the logos run out.
     * STARTING_NEW_GAME goes to IN_PROGRESS when the start lights go out. IN_PROGRESS goes to
     * CRASH, to GAME_OVER at the finish, or to PAUSE. CRASH goes back to IN_PROGRESS after an
     * accepted continue, otherwise to GAME_OVER.
     */
    private enum State {
        IN_PROGRESS,

        SPONSORS_DISPLAY,

        STARTING_NEW_GAME,

        GAME_OVER,

        /**
         * Main menu is being displayed
         */
        MAIN_MENU,

        CRASH,

        /**
         * We are in game, in pause
         */
        PAUSE
    }

    private static final boolean ENABLE_SCREENSHOTS = false;
    private static final boolean COLLISIONS_DISABLED = false;
    /**
     * Same 200 ms limit that getTime applies as a literal when it decides whether a frame gap
     * counts as a new delta.
     */
    static final long MAX_DELTA = 200L;

    // Bands rendering configuration
    private static final int BANDS_RENDERING_BLEND = 5; 
    private static final int BANDS_RENDERING_ADVANCE = 20;
    
    // Spot bit layout
    private static final int SPOT_SEGMENT_MASK = (1<<18) - 1;
    /**
     * Spot words pack five fields into one int. Bits 0-17 hold the absolute segment, bits 18-21
     * the lane (0-15), bits 22-25 the length in segments, bits 26-30 the type, and bit 31 the used
     * flag. For example, addSpot for type 1, lane 5, segment 120 produces
     * (1<<26)|(3<<22)|(5<<18)|120, because its 0xC00000 term encodes a length of 3.
     */
    private static final int SPOT_POSITION_MASK = (1<<4) - 1;
    private static final int SPOT_LEN_MASK = ((1<<4) - 1); 
    private static final int SPOT_TYPE_MASK = (1<<5) - 1;
    private static final int SPOT_POSITION_SHIFT = 18;
    private static final int SPOT_LEN_SHIFT = 22;
    private static final int SPOT_TYPE_SHIFT = 26;
    /**
     * testCollisions sets this bit when the player touches a spot, and it skips flagged spots on
     * later frames, so one pickup fires only once.
     */
    private static final int SPOT_USED_FLAG = 1<<31;
    /**
     * Spot types 4 to 8 are zone entry marks. addZoneMark writes them as a full ring of 16
     * one-segment spots.
     */
    private static final int FIRST_ZONE_SPOT_TYPE = 4;
    private static final int LAST_ZONE_SPOT_TYPE = 8;
    
    /**
     * Spot types stored in bits 26-30. renderSpots picks a texture and pulsing colour per type,
     * and testCollisions maps types 0-8 to shield, bonus or zone actions.
     */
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
     * Type 9 is the finish ring that processGeometry writes once per run with the literal word
     * 0x24400000, which is type 9 with length 1.
     */
    private static final int SPOT_TYPE_FINISH_MARK = 9;

    // durations
    private static final int ZONE_DURATION = 7000;
    private static final int FREEZ_DURATION = 7000;
    private static final int SHILED_CHANGE_ANIM_TIME = 250;
    
    /**
     * Codes passed to flash(). flash sets how long each one lasts, and doFlash picks its colour
     * and blend mode.
     */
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
    /**
     * Matches the literal 0.1875 that setupLookAt uses to lift the eye and the look target off the
     * tunnel surface along the smoothed normal.
     */
    private static final float EYE_ELEVATION = .1875f;
    /**
     * Same 3.5 that doGameFrame adds on the first game frame, so the player starts three and a
     * half segments into the mesh.
     */
    private static final float INITIAL_OFFSET = 3.5f;
    private static final int INITIAL_OFFSET_INT = (int)INITIAL_OFFSET;
    /**
     * Same 25-segment length that updateColors uses as a literal: an obstacle's coloured trace
     * starts 25 segments before it.
     */
    private static final int OBSTACLE_TRACE_LEN = 25;
    private static final int OBSTACLE_TRACE_BLEND = 10;
    private static final int OBSTACLE_TRACE_HL_OFFSET = 5;
    private static final int OBSTACLE_TRACE_HL_LEN = 10;
    
    /**
     * The constructor fills exactly 200 star points. renderGeometry draws the first 100 as 2-pixel
     * sprites and the next 100 as 4-pixel sprites.
     */
    private static final int BG_START_COUNT = 200;
    /**
     * Indexed by tunnelMesh.getCurrentPart(). A movable finishes a step when its tilt angle
     * reaches the entry minus 90, which gives 60, 90 or 120 degrees for parts 0, 1 and 2.
     */
    private static final int[] PART_INNER_ANGLE = { 150, 180, 210 };
    /**
     * Chord length of one sixteenth of a unit circle, about 0.390. It is the edge length used for
     * cubes and movables and the unit for bouncer hit bands.
     */
    private static final float SEGMENT_LEN = (float)(2 * Math.sin(Math.PI / 16));
    /**
     * Length handed to addBeam. generateObstacleMesh passes a quarter of it as the spike length.
     */
    private static final float BEAM_LEN = (float)( 2 * Math.sin(1.3744467859455345) );
    /**
     * Largest bouncer offset along its direction: 2*cos(pi/16) - SEGMENT_LEN, about 1.962 - 0.390
     * = 1.571. processGeometry swings each bouncer between 0 and this value.
     */
    private static final float BOUNCERS_OFFSET_MAX = (float)(2 * Math.cos(Math.PI / 16) - SEGMENT_LEN);
    /**
     * Morph length in segments. updateTunnelState uses the literal 30: a part change takes 30
     * segments, and morphFactor is (segments past changeSegment + fraction) / 30.
     */
    private static final int PART_MORPH_LENGTH = 30;
    /**
     * Same margin as the 0.98 and 0.02 thresholds in doGameFrame that decide whether crossing the
     * band edge during a morph counts as a crash.
     */
    private static final float MORPH_CONNECTING_MARGIN = .02f;
    private static final float ROLL_FACTOR = 5f;
    /**
     * Same 0.75 that scales tilt into lateral movement per second in doGameFrame.
     */
    private static final float TURN_FACTOR = .75f;
    
    // input methods
    static final String INPUT_ZEEMOTE = "zeemote";
    static final String INPUT_ACCELEROMETER = "tilt";
    
    static final String CONTROLS_NORMAL = "normal";
    static final String CONTROLS_REVERSED = "reversed";

    /**
     * Four animation frames for pickup spots. renderSpots selects one from a cosine of the time
     * since the start of the run.
     */
    private static final int[] SPOT_TEXTURE_IDS = { R.drawable.spot1, R.drawable.spot2, R.drawable.spot3, R.drawable.spot4 };
    
    /**
     * Each spot type has a COLOR1/COLOR2 pair. renderSpots interpolates between them with a sine
     * of elapsed time, so the spots pulse.
     */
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
    
    /**
     * Colour blended into obstacle traces as the player's lane nears them. It is also the colour
     * used for explosions of movables and bouncers.
     */
    private static final GLColor OBSTACLE_TRACE_HL_COLOR = new GLColor(.94f, .12f, .05f);
    
    /**
     * Also the clear colour in renderGeometry, so empty space and fog blend into the same tint.
     */
    private static final float[] FOG_COLOR = new float[] {.2f,.06f,.15f,1f};
	/**
	 * Crop rectangles for drawTexOES in texels as {u, v, width, height}. The negative height
	 * starts at the top row and reads downward, which matches the bitmap row order after upload.
	 */
	private static final int[] TEX512_CROP = new int[] {0, 512, 512, -512};
	private static final int[] TEX256_CROP = new int[] {0, 256, 256, -256};
	private static final int[] TEX64_CROP = new int[] {0, 64, 64, -64};
	private static final int[] TEX32_CROP = new int[] {0, 32, 32, -32};
	/**
	 * The display background is drawn in slices. RDISP takes a 16-texel edge and a stretchable
	 * centre; the LDISP crops use a negative width to read the same texels mirrored for the
	 * left-hand display.
	 */
	private static final int[] RDISP_CROP_LEFT =
			new int[] {0, 64, 16, -64};
	private static final int[] RDISP_CROP_CENTER =
			new int[] {16, 64, 48, -64};
	private static final int[] LDISP_CROP_RIGHT =
			new int[] {16, 64, -16, -64};
	private static final int[] LDISP_CROP_CENTER =
			new int[] {64, 64, -48, -64};
	/**
	 * Highlight plate split into a 30-texel left cap, a 4-texel centre that renderHud stretches to
	 * any width, and a 30-texel right cap.
	 */
	private static final int[] HL_CROP_LEFT =
			new int[] {0, 64, 30, -64};
	private static final int[] HL_CROP_CENTER =
			new int[] {30, 64, 4, -64};
	private static final int[] HL_CROP_RIGHT =
			new int[] {34, 64, 30, -64};
	private static final int[] SPONSOR_LOGO_CROP = new int[] {0, 128, 256, -128};
	/**
	 * Colours of the three start lights, left to right, indexed by the loop counter in
	 * doGameFrame.
	 */
	private static final GLColor[] START_LIGHTS_COLORS = new GLColor[] { 
		new GLColor(0.6509804f, 0, 0.18431373f), 
		new GLColor(0.972549f, 0.6745098f, 0.007843138f), 
		new GLColor(0.2901961f, 0.65882355f, 0.0627451f) 
	};
	/**
	 * Indexed by bonus (1 shockwave, 2 freeze, 3 fold). Slot 0 stays null because renderHud reads
	 * it only when hasBonus() is true.
	 */
	private static final GLColor[] BONUSES_COLORS = new GLColor[] { 
		null, new GLColor(1.0f, 0.2f, 0.2f), 
		new GLColor(0.2f, 0.2f, 1.0f), new GLColor(0.2f, 1.0f, 0.2f), new GLColor(1.0f, 0.2f, 1.0f)
	};
	/**
	 * Filled by the static block below: the two NODPI options decode at stored pixel size,
	 * FORCEMDPI decodes as default density, and the 565 variant also asks for RGB_565.
	 */
	static final BitmapFactory.Options NODPI_OPTS = new BitmapFactory.Options();
	static final BitmapFactory.Options NODPI_565_OPTS = new BitmapFactory.Options();
	static final BitmapFactory.Options FORCEMDPI_OPTS = new BitmapFactory.Options();
	/**
	 * Packed colours picked at random by TileEmiter.emit for each plasma particle.
	 */
	private static final int[] PLASMA_COLORS;
	static {
		ArrayList<GLColor> plasmaColors = new ArrayList<GLColor>();
		plasmaColors.add(new GLColor(0.3f, 0.3f, 0.9f));
		plasmaColors.add(new GLColor(0.1f, 0.1f, 1.0f));
		plasmaColors.add(new GLColor(0.5f, 0.5f, 0.9f));
		plasmaColors.add(new GLColor(0.1f, 0.1f, 0.7f));
		plasmaColors.add(new GLColor(0.2f, 0.2f, 0.8f));
		plasmaColors.add(new GLColor(0.1f, 0.2f, 1.0f));
		PLASMA_COLORS = new int[plasmaColors.size()];
		for (int i = 0; i < plasmaColors.size(); i++)
			PLASMA_COLORS[i] = plasmaColors.get(i).getColor();
	}
	static {
		// The inScaled and inDensity fields are set through reflection by name. If any step
		// throws, the options keep their library defaults and only a stack trace is printed.
		try {			
			Field field_inScaled = BitmapFactory.Options.class.getField("inScaled");
			Field field_inDensity = BitmapFactory.Options.class.getField("inDensity");
			field_inScaled.set(NODPI_OPTS, false);
			field_inScaled.set(NODPI_565_OPTS, false);
			field_inScaled.set(FORCEMDPI_OPTS, true);
			field_inDensity.set(FORCEMDPI_OPTS, DisplayMetrics.DENSITY_DEFAULT);
		} catch (SecurityException e) {
			e.printStackTrace();
		} catch (NoSuchFieldException e) {
			e.printStackTrace();
		} catch (IllegalArgumentException e) {
			e.printStackTrace();
		} catch (IllegalAccessException e) {
			e.printStackTrace();
		}
		// loadTexWithMipMaps decodes with these options, so every mipmapped tunnel and obstacle
		// texture is RGB_565 without alpha.
		NODPI_565_OPTS.inPreferredConfig = Bitmap.Config.RGB_565;	
	}
    
    /**
     * Fixed capacities of the pools below. The spots array uses SPOTS_FREELIST_SIZE as its length.
     */
    private static final int MOVABLES_FREELIST_SIZE = 50;
    private static final int OBSTACLES_FREELIST_SIZE = 150;
    private static final int SPOTS_FREELIST_SIZE = 150;
    
    /**
     * Same 200 ms that processGeometry adds to a movable's timestamp after each full step, so it
     * rests before it tips again.
     */
    private static final int MOVABLE_STILL_TIME = 200;
    /**
     * Same cap of 8 that the shockwave branch applies across obstacles, movables and bouncers when
     * it spawns explosions.
     */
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
    
    /**
     * Created by config.initialize in prepareNewGame. updateTunnelState asks it for each next
     * tunnel part.
     */
    private TrackModel trackModel;
    /**
     * Rebuilt by setupEmiters from setGameConfig with a capacity of 3 to 7. processGeometry fills
     * free slots only inside the plasma zone.
     */
    private PoolList<TileEmiter> emiters;
    
	/**
	 * Written by setupLookAt on every geometry pass without the stereo offset. It is the origin
	 * for explosions and the centre of the star field.
	 */
	private GLVector currentEye = new GLVector();
    /**
     * value is the raw sensor reading on the chosen axis, kept for calibration. effectiveRoll is
     * the camera roll that setupLookAt applies around the track direction.
     */
    private float effectiveRoll, value = 0f;
    /**
     * 0 means no bonus, 1 shockwave, 2 freeze, 3 fold. addBonus sets it only when it is 0, and the
     * activation branch in doGameFrame clears it.
     */
    private int bonus;
    /**
     * Set from input threads and consumed once by the next game frame.
     */
    private boolean bonusActivated;

    /**
     * Degrees per second that movables tip: 290 minus the segment time, so a 100 ms segment gives
     * 190 deg/s.
     */
    private int movableAngularVelocity;
    /**
     * Absolute segment index of mesh row 0. Only processGeometry advances it, and most mesh
     * offsets are absolute segment minus this value.
     */
    private int startingSegment = 0;
    
    // Spots management
    private int spotsCount = 0;
    /**
     * removeSpots drops only a leading run of entries whose segment is at most its argument. It
     * relies on spots being appended in nondecreasing segment order.
     */
    private int[] spots = new int[SPOTS_FREELIST_SIZE];// packed: segment | position << 18 | len << 22 | type << 26 | used flag
	private int[] spotTex = new int[SPOT_TEXTURE_IDS.length];
    
    // Rendering buffers
    private final Random rng;
	/**
	 * Jitter, hue-shift colours and zone phases draw from this generator, so they do not advance
	 * rng, which prepareNewGame reseeds for track generation.
	 */
	private final Random secondaryRng = new Random();
    private FloatTunnelMesh tunnelMesh;
    /**
     * removeObstacles pops from the front while segments are behind the player, so entries must
     * stay in increasing segment order.
     */
    private PoolList<Obstacle> obstacles = new PoolList<Obstacle>(Obstacle.class, OBSTACLES_FREELIST_SIZE);
    private PoolList<Movable> movables = new PoolList<Movable>(Movable.class, MOVABLES_FREELIST_SIZE);
    private PoolList<Bouncer> bouncers = new PoolList<Bouncer>(Bouncer.class, 50);
    private ObstaclesMeshManager obstaclesMeshManger = new ObstaclesMeshManager();
    /**
     * Scratch array for updateColors, holding obstacles and movables together before sorting. Its
     * 200 slots equal the 150 + 50 pool sizes.
     */
    private ObstacleBase[] obstaclesTempArray = new ObstacleBase[200];
    private FloatBuffer bgStarsVertices;
    /**
     * 72 floats are 24 vertices, four per cube face. This single scratch array receives every
     * movable and bouncer mesh before it is copied into that item's buffer.
     */
    private float[] movableVertexArray = new float[72];
    /**
     * Ring for the torpedo recharge clock, built in the constructor as a triangle strip.
     * renderRechargeClock draws a prefix of it.
     */
    private FloatBuffer rechargeClock;
    /**
     * Full-screen quad in the [-1,1] orthographic space, drawn as a triangle fan by flashes, fades
     * and glows.
     */
    private FloatBuffer flashQuad;
	/**
	 * 900 indices hold 150 quads of two triangles. renderSpotType and renderSpotType2 rebuild it
	 * on every call.
	 */
	private short[] spotIndicesArray = new short[30 * 30];
    private ShortBuffer spotIndices;
    private ShortBuffer movableIndices;
    private FloatBuffer movableTexCoors;
	/**
	 * renderShieldInd rewrites element 2 (the crop width) for each indicator it draws.
	 */
	private int[] shieldIndCrop = new int[] {0, 64, 64, -64};
	/**
	 * Per-lane hue-shift state: start and end colours, a cycle rate in Hz, and the blended colour
	 * written each frame.
	 */
	private GLColor[] hueShiftFrom = new GLColor[16];
	private GLColor[] hueShiftTo = new GLColor[16];
	private GLColor[] hueShift = new GLColor[16];
	private float[] hueShiftCycle = new float[16];
    private TorpedoEffect torpedo;
    
	private GLColor tmpColor = new GLColor();
	private Matrix m = new Matrix();
	/**
	 * Scratch vectors reused on the render thread by setupLookAt and the torpedo tail. Their
	 * contents are only meaningful within a single call.
	 */
	private GLVector tmp1 = new GLVector(), tmp2 = new GLVector(), tmp3 = new GLVector();
	private GLVector v = new GLVector();
	private GLVector n1 = new GLVector();
	private GLVector n2 = new GLVector();
    /**
     * Filled by trackModel with the next part's type and length.
     */
    private TrackModel.Part part = new TrackModel.Part();
    
    // Menus
    MainMenu mainMenu;
    /**
     * The in-game menus share the touch surface. currentMenu names the one that renders and
     * receives input.
     */
    private InGameMenu menuGameOver;
    private InGameMenu menuFinishedRun;
    private InGameMenu menuFinishedStage;
    private InGameMenu menuPause;
    
    /**
     * Queued onto the GL thread. It sets exiting so doGameFrame plays exitAnimation, whose own
     * timer starts because timestampFade is reset to -1. Key input is detached and the main menu
     * restarted.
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
     * Resetting timestampPause makes the PAUSE branch of doGameFrame record the pause start on its
     * next frame and prepare the pause menu.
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
     * It does not clear timestampPause, so on the next IN_PROGRESS frame doGameFrame shifts every
     * running timestamp by the length of the pause.
     */
    private Runnable unpauseAct = new Runnable() {
        public void run() {
            initInputAct.run();
            state = State.IN_PROGRESS;
            activity.hideAd();
        }
    };
    
    /**
     * Set by a finished-run or finished-stage menu choice and cleared by the first
     * isUpgradeClickedInGame call that reads it.
     */
    private boolean getUpgradesSelected = false;

    // states
    private State state = State.MAIN_MENU;
    /**
     * Target state applied by the fade-to-black transition once the fade completes.
     */
    private State nextState;
    /**
     * Continue protocol after a crash: 0 means not yet decided, 1 means a continue offer is
     * waiting for continueRace, 2 means finish the game.
     */
    private int gameOverState = 0;
    /**
     * Multiplies the configured segment time. Values below 1 shorten segments and speed the run
     * up.
     */
    private float speedCoeff;
    /**
     * Half the period in milliseconds of the bouncer swing: 1000 - 4 * (segment time - 100), so a
     * 100 ms segment gives a 2 s full cycle.
     */
    private float bouncersSpeedCoeff;
    private boolean exiting;
    private boolean fadeToBlack;
    private boolean freezed;
    /**
     * Set on a finished run so renderGeometry skips the downward camera tilt it plays after a
     * crash game over.
     */
    private boolean noGameOverAnim;
    /**
     * Guards refreshScore so renderHud calls it once per game.
     */
    private boolean addHighScore;
    private boolean fullScreenAd;
	private boolean showSponsors = false;
    private boolean isChallengeMode = false;
    private boolean finishMarkAdded;
    /**
     * Recorded when a plasma tile is hit during the current zone. The plasma dodge achievement
     * needs it false.
     */
    private boolean plasmaCollision;
    
    /**
     * Absolute segment of the last plasma emitter. Each new one goes 5 to 9 segments further.
     */
    private int lastEmitSeg;
    private int prevCollisionSegment;
    private InGameMenu currentMenu;
    
    /**
     * Answer from continueRace: 0 none, 1 continue, 2 decline.
     */
    private int selectedOption = 0;
    /**
     * -1 means there is no score to show beside the best-score or beat-score label.
     */
    private int displayedScore = -1;
    private boolean calibrationEnabled = true;
    
    /**
     * shields counts charged slots up to shieldsMax and drops by one each shieldsTimeout ms.
     * shieldsPrev and prevShieldLevel hold the previous values so renderHud can animate a change.
     */
    private int shields, shieldsMax, shieldsPrev, shieldsTimeout;
    /**
     * Fraction of the current drain period left, from 1 down to 0, computed each frame in
     * renderHud.
     */
    private float shieldLevel;
    /**
     * Result of Stages.processRaceFinish. null means the stage is complete and the stage-finished
     * menu is shown instead of the next-run menu.
     */
    private GameConfig nextRunConfig;
    private GameConfig config;
    /**
     * Compared by identity with config after a crash to count crashes in a row on the same race.
     */
    private GameConfig lastCrashCfg;

    private Digits digits;
    private boolean doGC = true; 
    // stereoscopy options
    // 0 - red/cyan, 1 - green/magenta,
    private int stereoscopyMode;
    /**
     * Loaded from preferences. When true, doGameFrame draws the scene twice through colour masks
     * instead of once.
     */
    private boolean stereoscopyEnabled;
    private float morphFactor;
    /**
     * isMorphing is recomputed on every frame by updateTunnelState. bandCrash marks a crash caused
     * by crossing the band edge; it changes how the camera position is frozen and suppresses the
     * continue offer.
     */
    private boolean isMorphing, bandCrash;
    /**
     * Index into logoTexList. initNative sets it to 0 and renderHud increments it every 3 s.
     */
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
    /**
     * Ingame label with "Stage"
     */
    private int labelStage;
    private int labelHueShift;
    private int labelGravity;

    private int labelDemoWatermark;
    private int labelZoneChangeWarning;
	/**
	 * Indexed by zoneCountDown - 1, so the label for 3 seconds sits in slot 2.
	 */
	private int[] labelsZoneTimer = new int[3];
	/**
	 * Indexed by targetZone when the zone warning is drawn. Slot 0 is never filled.
	 */
	private int[] labelsZonePrefixes = new int[6];
	/**
	 * Upward offset of the best-score label. renderHud grows it by half the screen height per
	 * second until it passes a third of the height.
	 */
	private float labelHighScorePosX = 0, labelHighScorePosY = 0;
    private int torpedosLeft;
    private int labelBestScore;
    private int labelBeatScore;
    

    private int shieldTex;
    private int ringTex;
	private HashSet<String> extensions = new HashSet<String>();
    private int trackTex;
    private int spikeTex;
    private int spikeDarkTex;
    private float zoneCoeff2;
    private float prevShieldLevel;
    /**
     * Number of collisions in consecutive segments. testCrashAchievements resets it when a
     * collision skips a segment.
     */
    private int collisionsChain;
  // seconds left before the target zone starts
	private int zoneCountDown = -1;
	/**
	 * Chooses whether the zone timer and name are laid out from the right edge inward or from the
	 * left edge.
	 */
	private boolean zoneDisplayLTR = true;
    /**
     * Absolute segment reached by the torpedo on the previous frame. -1 right after launch tells
     * the sweep to begin at the current segment.
     */
    private int lastTorpedoSeg;
	/**
	 * One flag per start light so each light's sound plays once per game.
	 */
	private boolean[] lightSoundPlayed = new boolean[3];
    /**
     * Number of shields one recharger use adds, equal to its upgrade level.
     */
    private int recharerStrength;
    /**
     * Speeds up torpedo recharge: 1.25 to the power of the torpedo upgrade level.
     */
    private float rechargeBoost;
    private boolean hasRecharger;
    private boolean rechargerActivated;
    /**
     * Shared label atlas, 1024 x 1024, filled in onSurfaceCreated and also used by the menus.
     */
    private LabelMaker labels = new LabelMaker(true, 1024, 1024, true);
    /**
     * Values handed to the worker thread: doGameFrame writes them just before inBarier.await, and
     * processGeometry reads them.
     */
    private int seg;
    /**
     * Random phases, set in enterZone, for the two gravity sines in doGameFrame.
     */
    private float zoneCoeff1;
    private int zone;
    private int targetZone;
    /**
     * Time of the previous fps sample.
     */
    private float prev;
    private int torpedoHits;
    private int torpedoTex;
    private int trackDarkTex;
    private int crashesInRow;
	private Paint paint0 = null;
	private Paint paint1 = null;
    /**
     * Lateral player position at launch in the [-1,1] position space. It fixes the torpedo's lane
     * for its whole flight.
     */
    private float torpedoPos;
    private float torpedoX, torpedoY, torpedoZ;
    private boolean hasTorpedo;
    /**
     * Set by the touch listener and consumed once by the next game frame.
     */
    private boolean torpedoActivated;
    private boolean torpedoInWater;
    private boolean torpedoMovableHit;
    private boolean torpedoRecharing;
    /**
     * Torpedo recharge progress: 0 - recharge started, 1 - recharge completed
     */
    private float torpedoRechargeLevel;
    private boolean hasPhaseShift;
    private boolean phaseShiftActivated;
    /**
     * Phase shift length in ms: 5000 per upgrade level.
     */
    private int phaseShiftDuration;
	/**
	 * phaseShift is the active flag. phaseShift_2 and phaseShift_1 record that the warnings 2 s
	 * and 1 s before the end have flashed.
	 */
	private boolean phaseShift = false, phaseShift_2 = false;
    private boolean phaseShift_1;
    private int barTex;
    private int blockTex;
    private int blockDarkTex;
    /**
     * Two-party barriers between the render thread and geometryProcessor. inBarier releases the
     * worker and outBarier lets the render thread know the worker has finished.
     */
    private CyclicBarrier inBarier = new CyclicBarrier(2);
    private CyclicBarrier outBarier = new CyclicBarrier(2);
    /**
     * Tells onPreSwap that the worker was released this frame and must be awaited. onDrawFrame
     * clears it and doGameFrame sets it just before inBarier.await.
     */
    private boolean processGeometry;

    
    /**
     * gluLookAt aims at a point 20 times the eye-to-target distance past the target. paralaxCoeff
     * is the sideways eye shift for stereo passes.
     */
    float vanishingPointCoeff = 20f;
    float paralaxCoeff = -0.06f;
    /**
     * Any collision during the current zone. It is cleared when a zone starts and read by zone-end
     * achievements.
     */
    private boolean collision;
    
    // runs processGeometry() in step with the render thread
    private Thread geometryProcessor = new Thread() {
        // Each pass waits for the render thread, updates geometry, then signals completion. An
        // interrupt from shutdown or a broken barrier ends the loop and the thread.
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
    /**
     * Seconds since the last game update, 0 on the first frame. It drives particles, roll easing,
     * score-label motion and track progress.
     */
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
	/**
	 * Particle system with a capacity of 1000.
	 */
	private ParticleSystem particles = new ParticleSystem(1000);
    
    // timing
    long lastTime = -1L;
    /**
     * time is the game clock: getTime adds each frame delta multiplied by timeScale, so a freeze
     * at 0.75 slows everything that reads it.
     */
    long time = 0L;
    long lastDelta = 0L;
    float timeScale = 1f;
    /**
     * Copy of the frame time for the worker thread and for helpers that receive no time argument.
     */
    private long now;
    private float fps;
    private int count;
    /**
     * Milliseconds to cross one segment after speedCoeff. It sets track speed, movable and torpedo
     * timing, and recharge time.
     */
    private float timePerSegment;
    private float swapSpeedFlag;
	/**
	 * Current flash code and its duration, replaced by every call to flash.
	 */
	private int flashType = -1;
    private int flashAnimTime;
    /**
     * Opacity of the flat bands
     */
	private float flatBandsAlpha = 0;
    
	/**
	 * -1 means unset. A positive timestampPause marks a pause whose length the next IN_PROGRESS
	 * frame adds to the running timestamps.
	 */
	private long timestampStart = -1;
	private long timestampPause = -1;
	private long timestampLast = -1, timestampLastUpdate = -1;
	private long timestampShieldsChange = -1, timestampFreezed = -1;
	private long timestampBonusChanged = -1, timestampShieldsChangeLevel = -1, timestampFlash = -1;
	private long timestampFade = -1, timestampGameOver = -1,timestampZone = -1, timestampStomp = -1,timestampPhaseShift = -1, timestampTorpedo = -1, timestampTorpedoRecharged = -1, timestampLogo = -1, timestampAd = -1, timestampAdClose = -1;
    
    // statistics
    private int score = 0;
    /**
     * Finish segment of a run. 0 means the run has no finish, so no finish mark is added and no
     * finish check is made.
     */
    private int runLength;
	/**
	 * Per-game counters for achievements, cleared in prepareNewGame.
	 */
	private int foldsCount = 0, quakeCount = 0, freezCount = 0, crashCount = 0, zonesCount = 0;
    
    // input
	private Listener l = new Listener();
	/**
	 * Must run on the UI thread, which initInput arranges. requestFocus lets key events reach the
	 * listener.
	 */
	private Runnable initInputAct = new Runnable() { 
		@Override
		public void run() {
			surface.requestFocus();
			surface.setOnTouchListener(l);
			surface.setOnKeyListener(l);
		} 
	};
    private LowpassFilter filter = new LowpassFilter();
    /**
     * Filtered tilt with the power curve from onSensorChanged applied.
     */
    private float inclination = 0f;
    /**
     * Measured device's sensor value which is considered by game as a zero point
     * (reference point)
     */
    private float zeroPoint = 0f;
    /**
     * Raw sensor values collected during the start countdown. Their trimmed mean becomes
     * zeroPoint.
     */
    private FloatArrayList zeroPointStats = new FloatArrayList(1000);
    /**
     * 0, 1 or 2, selecting the filter parameters in setupFilter.
     */
    private int sensitivity;
    private boolean reversedControls;
    private boolean vibrationEnabled;
    
    // track position
    private float currentSegment = 0f;
    /**
     * Lateral position in [-1,1]. Lane code maps it to (1 - position) * 8, a value in [0,16]; the
     * default 0.0625 gives 7.5, the middle of lane 7.
     */
    private float position = 0.0625f;
    /**
     * Segment at which morphing into the next tunnel part starts
     */
    private int changeSegment = 0;
    
    /**
     * Surface size in pixels, set by onSurfaceChanged.
     */
    private int width;
    private int height;

	/**
	 * Reports a pending upgrades choice from a finished-run or finished-stage menu once, then
	 * clears it.
	 */
	public boolean isUpgradeClickedInGame() {
		boolean clicked = false;
		if ((currentMenu == menuFinishedRun || currentMenu == menuFinishedStage) && getUpgradesSelected) {
			getUpgradesSelected = false;
			clicked = true;
		}
		return clicked;
	}

	/**
	 * Builds the fixed buffers, the menus and the tunnel. It also starts the geometry thread,
	 * which blocks at inBarier until the first game frame.
	 */
	@SuppressWarnings("deprecation")
	@SuppressLint("FloatMath")
	SpeedxRenderer(GLSurfaceView surface, final GameActivity activity) { 
		this.activity = activity;
		this.surface = surface;
		display = activity.getWindowManager().getDefaultDisplay();
		
		obstaclesMeshManger.initialize();

		// Room for 900 indices, the same length as spotIndicesArray, which is copied into it
		// whole.
		spotIndices = GLUtils.allocateShortBufferCount(30*30);

		// Each of the six cube faces uses four consecutive vertices. Faces are split into
		// triangles (0,1,2) and (1,2,3), and every face maps to the full texture.
		movableIndices = GLUtils.allocateShortBufferCount(36);
		movableTexCoors = GLUtils.allocateFloatBufferCount(48);
		{
			int pos = 0;
			final short[] tmpIndices = new short[36];
			for (int i = 0; i < 6; i++) {
				tmpIndices[pos++] = (short)(i*4 + 0);
				tmpIndices[pos++] = (short)(i*4 + 1);
				tmpIndices[pos++] = (short)(i*4 + 2);
				tmpIndices[pos++] = (short)(i*4 + 1);
				tmpIndices[pos++] = (short)(i*4 + 2);
				tmpIndices[pos++] = (short)(i*4 + 3);
			}
			movableIndices.position(0); movableIndices.put(tmpIndices, 0, 36);
			movableIndices.position(0);
			pos = 0;
			float[] tmpTexCoors = new float[48];
			for (int i = 0; i < 6; i++) {
					tmpTexCoors[pos++] = 0; tmpTexCoors[pos++] = 0; 
					tmpTexCoors[pos++] = 1; tmpTexCoors[pos++] = 0; 
					tmpTexCoors[pos++] = 0; tmpTexCoors[pos++] = 1; 
					tmpTexCoors[pos++] = 1; tmpTexCoors[pos++] = 1; 
			}
			movableTexCoors.position(0); movableTexCoors.put(tmpTexCoors, 0, 48);
			movableTexCoors.position(0);
		}
		
		
		
		// Corners run bottom-left, top-left, top-right, bottom-right, which a triangle fan covers
		// in two triangles.
		flashQuad = GLUtils.allocateFloatBufferCount(12);
		new GLVector(-1.0f, -1.0f, 0.0f).put(flashQuad);
		new GLVector(-1.0f, 1.0f, 0.0f).put(flashQuad);
		new GLVector(1.0f, 1.0f, 0.0f).put(flashQuad);
		new GLVector(1.0f, -1.0f, 0.0f).put(flashQuad);
		flashQuad.position(0);

		
		// 21 inner/outer pairs, for i from 0 to 20 inclusive, so the strip closes on itself. The
		// inner radius is 8.4, the outer 12, and x = sin, y = cos starts at the top and runs
		// clockwise. A level of 0.5 draws (int)(20*0.5)*2+2 = 22 vertices, which is half the ring.
		rechargeClock = GLUtils.allocateFloatBufferCount(42 * 3);
		GLVector v = new GLVector();
		for (int i = 0; i <= 20; i++) {
			v.set(8.4f * (float)Math.sin(2.0*Math.PI * i / 20.0), 8.4f * (float)Math.cos(2.0*Math.PI * i / 20.0), 0.0f);
			v.put(rechargeClock);
			v.set(10.0f * 1.2f * (float)Math.sin(2.0*Math.PI * i / 20.0), 10.0f * 1.2f * (float)Math.cos(2.0*Math.PI * i / 20.0), 0.0f);
			v.put(rechargeClock);
		}
		rechargeClock.position(0);

		final Resources r = activity.getResources();
		
		// Option 0 fades out and starts a new game. Option 1 plays the exit animation back to the
		// main menu.
		menuGameOver = new InGameMenu(surface, r.getString(R.string.game_over), new String[] { 
				r.getString(R.string.new_game), r.getString(R.string.return_to_menu)		
				}, new InGameMenu.ActionCallback() {
			@Override
			public void doAction(int ndx) {
				surface.setOnTouchListener(null);
				if (ndx == 0) {
					fadeToBlack = true;
					nextState = State.STARTING_NEW_GAME;
					activity.fadeOutAd();
				} else if (1 == ndx) {
					goToMenuAct.run();
				} else {
					activity.showDebug();
				}
			}
		}, activity.areAdsEnabled());
		
		// initInput runs first for every option so game input is restored whichever one is chosen.
		menuPause = new InGameMenu(surface, r.getString(R.string.pause), new String[] { 
				r.getString(R.string.resume_game), r.getString(R.string.restart_game), r.getString(R.string.return_to_menu)
				}, new InGameMenu.ActionCallback() {
			@Override
			public void doAction(int ndx) {
				initInput();
				if (ndx == 0) {
					state = State.IN_PROGRESS;
					currentMenu = null;
					activity.hideAd();
				} else if (1 == ndx) {
					fadeToBlack = true;
					nextState = State.STARTING_NEW_GAME;
					activity.fadeOutAd();
				} else if (2 == ndx) {
					goToMenuAct.run();
				} else {
					activity.showDebug();
				}
			}
		}, activity.areAdsEnabled());
		
		// Option 0 adopts the precomputed next race and starts it through a fade. The page name
		// uses one-based stage and race numbers with two digits.
		menuFinishedRun = new InGameMenu(surface, r.getString(R.string.run_finished), new String[] { 
				r.getString(R.string.next_run),
				r.getString(R.string.menu_upgrades),
				r.getString(R.string.return_to_menu)
				}, new InGameMenu.ActionCallback() {
			@Override
			public void doAction(int ndx) {
				surface.setOnTouchListener(null);
				if (ndx == 0) {

					// prepareNewGame, run when the fade ends, reads config, so it must be replaced
					// before the fade starts.
					config = nextRunConfig;
					fadeToBlack = true;
					nextState = State.STARTING_NEW_GAME;
					int stage = Stages.getRaceStage(config);
					String currentStage = "/newgame/stage" + String.format("%02d", stage+1) + 
							"_run" + String.format("%02d", Stages.getCurrentRaceNumber(stage)+1);
					activity.trackPageView(currentStage);	
					activity.fadeOutAd();
				} else if (1 == ndx) {
					// Shows the purchase screen directly when the activity reports multiplayer
					// available. Otherwise it leaves a flag for isUpgradeClickedInGame.
					if (activity.isMultiplayerAvailable())
						activity.showBuyUpgrades();
					else
						getUpgradesSelected = true;
				} else if (2 == ndx) {
					goToMenuAct.run();
				} else {
					activity.showDebug();
				}
			}
		}, activity.areAdsEnabled());
		
		menuFinishedStage = new InGameMenu(surface, r.getString(R.string.stage_finished), new String[] { 
				r.getString(R.string.menu_upgrades),
				r.getString(R.string.return_to_menu)	
				}, new InGameMenu.ActionCallback() {
			@Override
			public void doAction(int ndx) {
				surface.setOnTouchListener(null);
				if (ndx == 0) {
					if (activity.isMultiplayerAvailable())
						activity.showBuyUpgrades();
					else
						getUpgradesSelected = true;
				} else if (1 == ndx) {
					goToMenuAct.run();
				} else {
					activity.showDebug();
				}
			}
		}, activity.areAdsEnabled());
		
		mainMenu = new MainMenu(surface, activity, this, labels);
		surface.setOnTouchListener(mainMenu);


		// Rejection sampling: points outside the unit sphere are discarded, then each kept point
		// is normalised and pushed to radius 4 or 5. The directions are therefore uniform over the
		// sphere.
		bgStarsVertices = GLUtils.allocateFloatBufferCount(200*3);
		Random rand = new Random();
		for (int i = 0; i < 200; ) {
			float x = -1.0f + 2.0f*rand.nextFloat(), y = -1.0f + 2.0f*rand.nextFloat(), z = -1.0f + 2.0f*rand.nextFloat();
			v.set(x, y, z);
			if (v.length() > 1.0f) continue;
			GLVector.mul(rand.nextBoolean() ? 4.0f : 5.0f, GLVector.normalize(v), v);
			v.put(bgStarsVertices);
			i++;
		}
		bgStarsVertices.position(0);

		// Started here, so the worker is already waiting on inBarier when the first game frame
		// releases it.
		geometryProcessor.start();
		
		for (int i = 0; i < 16; i++)
			hueShift[i] = new GLColor();

		rng = new Random();

		// The tunnel mesh shares rng, so prepareNewGame reseeding rng also resets the mesh's
		// randomness.
		tunnelMesh = new FloatTunnelMesh(rng, false);
		obstaclesMeshManger.SetTunnelMesh(tunnelMesh);

		torpedo = new TorpedoEffect();
	}
	
	@Override
	public int getScore() {
		return score;
	}
	
	/**
	 * Derives speed-dependent values from the run settings. The emitter pool size steps with the
	 * final segment time: 133 ms or more gives 7, 100 gives 6, 80 gives 4, and anything faster
	 * gives 3.
	 */
	@Override
	public void setGameConfig(GameConfig run) {
		config = run;
		timePerSegment = run.timePerSegment;
		movableAngularVelocity = 290 - (int)run.timePerSegment;
		bouncersSpeedCoeff = 1000.0f - 4.0f * (run.timePerSegment - 100);
		if (run.timePerSegmentFinal >= 133.0f) setupEmiters(7);
		else if (run.timePerSegmentFinal >= 100.0f) setupEmiters(6);
		else if (run.timePerSegmentFinal >= 80.0f) setupEmiters(4);
		else setupEmiters(3);
	}
	
	@Override
	public HashSet<String> getExtensions() {
		return extensions;
	}


	@Override
	public MainMenu getMainMenu() {
		return mainMenu;
	}

	@Override
	public void setShowSponsors(boolean show) {
		showSponsors = show;
	}

	public GameConfig getGameConfig() {
		return config;
	}

	/**
	 * Interrupts the worker so its await throws and the loop ends.
	 */
	@Override
	public void shutdown() {
		geometryProcessor.interrupt();
	}
	
	/**
	 * A positive toffset delays the fade, because doFadeToBlack clamps the negative elapsed time
	 * to an alpha of 0.
	 */
	@Override
	public void fadeToMenu(int toffset) {
		surface.setOnTouchListener(null);
		fadeToBlack = true;
		timestampFade = now + toffset;
		nextState = State.MAIN_MENU;
		mainMenu.restart(false);
	}
	
	/**
	 * Runs on the GL thread through queueEvent, and only while a race is running.
	 */
	@Override
	public void pauseGame() {
		if (State.IN_PROGRESS == state)
			surface.queueEvent(pauseAct);
	}
	
	public void enableCurrentDialog() {
		if (State.GAME_OVER == state || State.PAUSE == state) {
			surface.setOnTouchListener(currentMenu);
		}
	}

	/**
	 * Returns true when the back press is consumed. During a full-screen ad it is swallowed. From
	 * game over, start or sponsors it exits to the menu unless an exit is already running or the
	 * press came from the controller. During a race it pauses; after a crash it exits; during a
	 * pause it resumes.
	 */
	@Override
	public boolean handleBack(boolean fromZeemote) {
		if (fullScreenAd) {
			return true;
		}

		if (State.MAIN_MENU == state) {
			return mainMenu.handleBack(fromZeemote);
		}

		if (State.GAME_OVER == state || State.STARTING_NEW_GAME == state || State.SPONSORS_DISPLAY == state) {
			if (!fromZeemote && !exiting)
				surface.queueEvent(goToMenuAct);
			return true;
		}

		if (State.IN_PROGRESS == state) {
			surface.queueEvent(pauseAct);
			return true;
		}
		
		if (State.CRASH == state) {
			surface.queueEvent(goToMenuAct);
			return true;
		}
		
		if (State.PAUSE == state) {
			if (!exiting)
				surface.queueEvent(unpauseAct);
			return true;
		}

		throw new RuntimeException("Unknow state !");
	}

	/**
	 * Menu navigation applies only while a game-over or pause menu is shown and no exit animation
	 * is running.
	 */
	@Override
	public void handleUp() {
		if (State.GAME_OVER == state || State.PAUSE == state) {
			if (!exiting && currentMenu != null)
				currentMenu.moveUp();
			return;
		}
		
		if (State.MAIN_MENU == state)
			mainMenu.moveUp();
	}

	@Override
	public void handleDown() {
		if (State.GAME_OVER == state || State.PAUSE == state) {
			if (!exiting && currentMenu != null)
				currentMenu.moveDown();
			return;
		}

		if (State.MAIN_MENU == state)
			mainMenu.moveDown();
	}

	@Override
	public void handleLeft() {
		if (State.MAIN_MENU == state)
			mainMenu.moveLeft();
	}

	@Override
	public void handleRight() {
		if (State.MAIN_MENU == state)
			mainMenu.moveRight();
	}

	/**
	 * During a race a click fires the held bonus. In menus it activates the selected entry.
	 */
	@Override
	public void handleClick() {
		if (State.GAME_OVER == state || State.PAUSE == state) {
			if (!exiting && currentMenu != null)
				currentMenu.click();
			return;
		}
		
		if (State.IN_PROGRESS == state) {
			bonusActivated = hasBonus();
			return;
		}
			
		if (State.MAIN_MENU == state)
			mainMenu.click();
	}

	/**
	 * Builds the scaled game clock. With frames at 1000 and 1016 ms the delta is 16 and time grows
	 * by 16; under a freeze (timeScale 0.75) it grows by (int)12.0. A gap of 500 ms, or a
	 * backwards step, reuses the previous delta.
	 */
	private long getTime() {
		long now = SystemClock.uptimeMillis();
		if (lastTime < 0)
			lastTime = now;
		// frame gaps of 200 ms or more keep the previous delta
		if (now - lastTime >= 0 && now - lastTime < 200)
			lastDelta = (now - lastTime);
		lastTime = now;
		time += (int) (lastDelta*timeScale);
		return time;
	}

	/**
	 * The activity's loader is queried first, and an exception from it is only printed, so the
	 * frame still runs. Then either the full-screen ad, the main menu, or a game frame is drawn,
	 * in that priority.
	 */
	@Override
	public void onDrawFrame(GL10 gl) {
		processGeometry = false;
		try {
			activity.loader.get();
		} catch (Exception e) {
			e.printStackTrace();
		}
		if (doGC) {
			System.gc();
			doGC = false;
		}

		long now = getTime();
		activity.bgPlayer.update(lastDelta/1000f);

		// Safe mode is requested only for menu frames on screens at least 480 pixels tall. Game
		// frames switch it off below.
		surface.setSafeModeEnabled(height >= 480);

		if (fullScreenAd) {
			doFullScreenAd(gl, now);
			if (!fullScreenAd) {
				surface.setOnTouchListener(mainMenu);
				mainMenu.unlock();
			}
			return;
		}

		if (State.MAIN_MENU == state) {
			// A true result starts a game: the state becomes sponsors or start lights, all run
			// state is reset, and preferences are reloaded.
			if (mainMenu.render(gl, now, width, height)) {
				state = showSponsors ? State.SPONSORS_DISPLAY : State.STARTING_NEW_GAME;
				showSponsors = false;
				initNative(activity);
				prepareNewGame(true);
				loadPrefs();
				fps = 0f;
				count = 0;
			}
			return;
		}
		
		surface.setSafeModeEnabled(false);
		doGameFrame(gl, now);

		// Runs when this frame's game update switched back to the main menu: the crash streak is
		// cleared and an interstitial may take over the next frames.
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

	/**
	 * Called before the buffer swap. It waits until the worker has finished processGeometry for
	 * this frame, so the mesh and pools are not being changed while the next frame reads them.
	 */
	@Override
	public void onPreSwap() {
		if (processGeometry) {
			try {
				outBarier.await();
			} catch (Exception e) {
			}
		}
	}

	/**
	 * The fade-out starts from the last ad frame time and lasts 500 ms.
	 */
	@Override
	public void closeFullscreenAd() {
		timestampAdClose = timestampLast;
	}

	/**
	 * Draws the ad over a cleared screen with alpha blending. Alpha rises to 1 over the first 500
	 * ms, then falls over 500 ms after closeFullscreenAd. When it reaches 0, fullScreenAd is
	 * cleared and onDrawFrame hands input back to the main menu.
	 */
	private void doFullScreenAd(GL10 gl, long now) {

		gl.glViewport(0, 0, width, height);
		gl.glMatrixMode(GL10.GL_PROJECTION);
		gl.glLoadIdentity();
		GLU.gluOrtho2D(gl, -1.0f, 1.0f, -1.0f, 1.0f);
		gl.glMatrixMode(GL10.GL_MODELVIEW);
		gl.glLoadIdentity();
		gl.glClear(GL10.GL_COLOR_BUFFER_BIT);
		gl.glClearColor(0f, 0f, 0f, 0f);
		gl.glBlendFunc(GL10.GL_SRC_ALPHA, GL10.GL_ONE_MINUS_SRC_ALPHA);
		gl.glEnable(GL10.GL_BLEND);
		gl.glDisable(GL10.GL_DEPTH_TEST);
		// Until closeFullscreenAd runs, timestampAdClose is Long.MAX_VALUE, so now -
		// timestampAdClose stays negative and alpha stays 1.
		if (timestampAd < 0)
			timestampAd = now;
		timestampLast = now;
		// fade in for 500 ms, fade out for 500 ms after close
		float const1 = 1.0f;
		if (now - timestampAd < 500)
			const1 = ((float) (now - timestampAd)) / 500f;
		else if (now - timestampAdClose > 0) {
			const1 = 1f - ((float) (now - timestampAdClose)) / 500f;
			if (const1 <= 0)
				fullScreenAd = false;
		}
		gl.glColor4f(1f, 1f, 1f, const1);
		AdService.getInstance().renderer(gl, width, height);
	}

  // advances the game state by one frame and renders the scene, HUD and menus
  private void doGameFrame(GL10 gl, long now) {
    // Gravity stays 0 outside the gravity zone. It is passed on to renderGeometry, which turns it
    // into camera yaw and a change of aspect ratio.
    float gravity = 0;
    float currentPosition;
    dt = 0.0f;
        // fps is recomputed every 10 frames from real uptime, not from the scaled clock.
        count++;
        if (count >= 10) {
            float cur = SystemClock.uptimeMillis();
            fps = count * 1000.0f / (cur - prev);
            prev = cur;
            count = 0;
        }

        int seg;
        float rem;

    if (State.IN_PROGRESS == state || State.STARTING_NEW_GAME == state ||
        State.SPONSORS_DISPLAY == state) {
      // First frame of a game (timestampStart < 0): anchors the start, zone and last-frame times.
      // The controller gets a fixed filter and tilt input uses the sensitivity preset.
      if (timestampStart < 0) {
        timestampStart = now;
        timestampZone = now;
        timestampLast = now;
        if (activity.isZeemoteEnabled()) {
          filter.setup(1, 0.00f, 0.05f, 0.05f);
        } else {
          setupFilter();
        }
        System.gc();
      }

      if (timestampLast < 0) {
        timestampLast = now;
      }

      // After a pause every running time reference moves forward by the pause length, so
      // elapsed-time formulas ignore it. Paused at 10000 and resumed on a frame at 13000, each of
      // these timestamps gains 3000.
      if (timestampPause > 0) {
        timestampStart += (now - timestampPause);
        timestampZone += (now - timestampPause);
        timestampFreezed += (now - timestampPause);
        timestampShieldsChangeLevel += (now - timestampPause);
        timestampTorpedo += (now - timestampPause);
        timestampPhaseShift += (now - timestampPause);
        for (int i = 0, size = movables.size(); i < size; i++) {
          Movable o = movables.get(i);
          o.timestamp += (now - timestampPause);
        }

        for (int i = 0, size = bouncers.size(); i < size; i++) {
          Bouncer o = bouncers.get(i);
          o.timestamp += (now - timestampPause);
        }
        timestampPause = -1;
      }

      // dt is measured from the previous update, so the first frame after timestampLastUpdate is
      // reset gets a dt of 0.
      long last = timestampLastUpdate;
      timestampLastUpdate = now;
      if (last > 0) {
        dt = (now - last) / 1000.0f;
      }
      // Acceleration toward the final segment time: the segment time drops by acceleration * dt *
      // 10, and acceleration itself drops by 0.1 each frame until 0. With a final time of 80,
      // prepareNewGame sets acceleration to (300 - 80) / 10 = 22, so a 16 ms first frame moves 300
      // to about 296.5.
      if (State.IN_PROGRESS == state && config.timePerSegment > config.timePerSegmentFinal) {
        // speed up towards the final segment time
        config.timePerSegment -= config.acceleration * dt * 10;
        if (config.timePerSegment < config.timePerSegmentFinal) {
          config.timePerSegment = config.timePerSegmentFinal;
        }
        config.acceleration -= 0.1f;
        if (config.acceleration < 0) {
          config.acceleration = 0;
        }
        movableAngularVelocity = 290 - ((int) config.timePerSegment);
        bouncersSpeedCoeff = 1000.0f - (4.0f * (config.timePerSegment - 100.0f));
        timePerSegment = (int) (config.timePerSegment * speedCoeff);
      }

      // On the first frame progress comes from elapsed time plus the 3.5 start offset. After that
      // it grows by dt * 1000 / timePerSegment; for example 20 ms at 100 ms per segment adds 0.2.
      if (currentSegment == 0.0f) {
        currentSegment = 3.5f + ((now - timestampStart) / timePerSegment);
      } else {
        currentSegment += dt * ((1000.0f) / timePerSegment);
      }
      // seg is relative to mesh row 0 and rem is the fraction within the segment.
      seg = (int) currentSegment - startingSegment;
      rem = currentSegment - ((int) currentSegment);

      if (seg < 0) {
        Log.e("SpeedxR", "(now - timestampStart) / timePerSeg => (" + now + " - " +
            timestampStart + ") / " + timePerSegment);
        Log.e("SpeedxR", "(now - timestampStart) = " + (now - timestampStart));
        Log.e("SpeedxR", "segment = " + ((now - timestampStart) / timePerSegment));
        Log.e("SpeedxR", "startingSegment = " + startingSegment);
        Log.e("SpeedxR", "now = " + now + " lastUpdate = " + last);
        throw new RuntimeException("SEGMENT CANNOT BE NEGATIVE " + now + " " + timestampStart +
            " > " + seg);
      } else {
        // Once the player is 48 rows into the 50-row mesh, this frame skips simulation and
        // drawing. It still scores, then releases the worker, which generates seg - 3 new segments
        // so the player is back near row 3.
        if (seg >= 48) {
          score = Math.max(0, score + (seg - 3));
          this.seg = seg;
          this.now = now;
          processGeometry = true;
          try {
            inBarier.await();
          } catch (Exception e) {
          }
          return;
        }
      }

      float inclination_;
      if (reversedControls) {
        inclination_ = -inclination;
      } else {
        inclination_ = inclination;
      }

      if (ZONE_GRAVITY == zone) {
        // In the gravity zone the tilt gets two sine waves with random phases, scaled by 0.25. The peak is
        // (2.5 + 1.5) * 0.25 = 1 before the 0.3 factor.
        gravity = (float) (2.5 * Math.sin(2.5 * (now - timestampZone) / 1e3 + zoneCoeff1) +
                           1.5 * Math.sin(1.5 * (now - timestampZone) / 1e3 + Math.PI / 4.0 +
                                          zoneCoeff2));
        // The 0.25 factor limits the raw sum of both sines, at most 2.5 + 1.5 = 4, to 1.
        gravity *= 0.25f;
              if (7000 + timestampZone - now < 1000) {
                // damp the gravity during the last second of the zone
                float coeff = Math.max(0, (7000 + timestampZone - now) / 1000.0f);
                gravity *= coeff;
            }
            // At full strength gravity adds 0.3 to the effective tilt.
            inclination_ += 0.3f * gravity;
        }

        boolean bandCrossed = false;
        // The pre-move position is kept so a band crash can put the player back.
        currentPosition = position;
        // Lateral move is elapsed seconds times tilt times 0.75. For example 20 ms at a tilt of
        // 0.5 moves 0.02 * 0.5 * 0.75 = 0.0075.
        position += ((now - timestampLast) / 1000.0f) * inclination_ * 0.75f;

            // The position space is a ring: leaving past 1 or -1 wraps by 2 and marks that a band
            // edge was crossed.
            if (position > 1.0) {
                bandCrossed = true;
                position += -2.0f;
            } else if (position < -1.0) {
                bandCrossed = true;
                position += 2.0f;
            }

      boolean crash = false;
      bandCrash = false;
      // Crossing the edge is a crash in part 1. During a morph it is a crash unless the tunnel is
      // almost closed: with part 1 current, morphFactor must be at least 0.98; with any other
      // current part, morphFactor must be at most 0.02.
      if (bandCrossed) {
        if (!isMorphing) {
          if (1 == tunnelMesh.getCurrentPart()) {
            position = currentPosition;
            crash = true;
            bandCrash = true;
          }
        } else {
          if (1 == tunnelMesh.getCurrentPart()) {
            if (morphFactor < 0.98f) {
              position = currentPosition;
              crash = true;
              bandCrash = true;
            }
          } else {
            if (morphFactor > 0.02f) {
              position = currentPosition;
              crash = true;
              bandCrash = true;
            }
          }
        }
      }

      // Phase shift starts on the frame after the touch. The two warning flags are cleared so the
      // end-of-phase warnings flash again.
      if (phaseShiftActivated) {
        phaseShiftActivated = false;
        flash(now, 9);
        timestampPhaseShift = now;
        phaseShift = true;
        phaseShift_2 = false;
        phaseShift_1 = false;
        vibrate(150);
      }

      // The drain timer restarts even when shields are already full. Otherwise up to
      // recharerStrength shields are added, capped at shieldsMax.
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

      obstaclesMeshManger.SetTunnelParams(startingSegment, timePerSegment, isMorphing);

      // Launching uses one torpedo. Recharging starts only if more remain, and lastTorpedoSeg = -1
      // makes the obstacle sweep start at the torpedo's current segment.
      if (torpedoActivated) {
        torpedoActivated = false;
        torpedoPos = position;
        lastTorpedoSeg = -1;
        torpedosLeft--;
        if (torpedosLeft > 0) {
          torpedoRecharing = true;
          torpedoRechargeLevel = 0;
        }
        torpedoInWater = true;
        torpedoHits = 0;
        torpedoMovableHit = false;
        timestampTorpedo = now;
        flash(now, 10);
        GlobalSoundPool.getInstance().play(R.raw.torpedo, 0.7f, 0.7f);
        vibrate(50);
      }
      // The torpedo's place is the player's fractional segment plus one segment per timePerSegment
      // ms since launch, so it pulls ahead of the player at track speed. Past relative segment 25
      // it is gone and its achievements are reported.
      if (torpedoInWater) {
        int i;
        float torpedoPosInTunnel = seg + rem + 1.0f * (now - timestampTorpedo) / timePerSegment;
        if (torpedoPosInTunnel > 25) {
          torpedoInWater = false;
          activity.submitAchievementState("A_SHARPSHOOTER", Integer.toString(torpedoHits) + "/7");
          if (torpedoHits >= 7) {
            activity.submitAchievement("917722");
          }

          activity.submitAchievementState("A_FIRE_AT_WILL", Boolean.toString(torpedoMovableHit) + "/1");
          if (torpedoMovableHit) {
            activity.submitAchievement("917732");
          }
        } else {
          GLVector position = n1;
          GLVector normal = n2;
          // Converts the launch position to lane coordinates as setupLookAt does. Position 0.0625
          // gives 7.5: lane 7, with 1 - 0.5 = 0.5 as the in-lane fraction.
          float remappedPos = (1.0f - torpedoPos) * 8.0f;
          int torpedoPosInt = (int) remappedPos;
          float torpedoPosRem = 1.0f - (remappedPos - torpedoPosInt);
          int torpedoSeg = (int) torpedoPosInTunnel;
          float torpedoRem = torpedoPosInTunnel - torpedoSeg;
          tunnelMesh.getPointAtCoords(torpedoSeg,
                  torpedoRem, torpedoPosInt, torpedoPosRem,
                  !isMorphing, position, normal);
          // lift the torpedo 0.2 above the tunnel surface
          torpedoX = position.x + normal.x * 0.2f;
          torpedoY = position.y + normal.y * 0.2f;
          torpedoZ = position.z + normal.z * 0.2f;
          torpedo.beginTail();
          GLVector p1 = tmp1;
          GLVector p2 = tmp2;
          // The tail edges sit 0.02 to each side of the launch position, clamped to [-1,1], which
          // is 0.16 lane units each way.
          float remappedPosLeft = (1.0f - Math.max(-1, torpedoPos - 0.02f)) * 8.0f;
          int tailPosLeftInt = (int) remappedPosLeft;
          float tailPosLeftRem = 1.0f - (remappedPosLeft - tailPosLeftInt);
          float remappedPosRight = (1.0f - Math.min(1, torpedoPos + 0.02f)) * 8.0f;
          int tailPosRightInt = (int) remappedPosRight;
          float tailPosRightRem = 1.0f - (remappedPosRight - tailPosRightInt);
          // Ten cross-sections every half segment behind the head, stopping early if the tail
          // would reach before mesh row 0.
          for (i = 0; i < 10; i++) {
            float tailPosInTunnel = torpedoPosInTunnel - i * 0.5f;
            if (tailPosInTunnel < 0) {
              break;
            }
            int tailSeg = (int) tailPosInTunnel;
            float tailRem = tailPosInTunnel - tailSeg;
            tunnelMesh.getPointAtCoords(tailSeg, tailRem,
                    tailPosLeftInt, tailPosLeftRem,
                    !isMorphing, p1, normal);
            // fix points to hug the tunnel on the outside
            GLVector.add(p1, GLVector.mul(0.2f, normal, normal), p1);
            tunnelMesh.getPointAtCoords(tailSeg, tailRem,
                    tailPosRightInt, tailPosRightRem,
                    !isMorphing, p2, normal);
            GLVector.add(p2, GLVector.mul(0.2f, normal, normal), p2);
            torpedo.appendTail(p1, p2);
          }
          torpedo.endTail();

          // On the first frame after launch the sweep starts and ends at the current absolute
          // segment, so exactly one segment is checked.
          if (lastTorpedoSeg < 0) {
            lastTorpedoSeg = startingSegment + torpedoSeg;
          }

          // destroy obstacles in every segment passed since the last frame
          for (i = lastTorpedoSeg; i <= startingSegment + torpedoSeg; i++) {
            // destroyObstaclesAtTorpedoPos receives an absolute segment and a lane coordinate.
            destroyObstaclesAtTorpedoPos(i, remappedPos);
          }
          lastTorpedoSeg = startingSegment + torpedoSeg;
        }
      }

      // Recharge progress is boost * elapsed / (100 * timePerSegment). With boost 1.25 and 100 ms
      // segments it completes after 8000 ms.
      if (torpedoRecharing) {
        torpedoRechargeLevel = rechargeBoost * (now - timestampTorpedo) / (100.0f * timePerSegment);
        if (torpedoRechargeLevel >= 1.0f) {
          timestampTorpedoRecharged = now;
          torpedoRecharing = false;
          hasTorpedo = true;
        }
      }

      if (bonusActivated) {
        bonusActivated = false;
                if (1 == bonus) {
          // shockwave: remove all obstacles, showing at most 8 explosions
          flash(now, 5);
                    // Shockwave branch: every obstacle, movable and bouncer is removed, and only
                    // the first 8 get an explosion effect.
                    quakeCount++;
                    if (10 == quakeCount) {
              activity.unlockAchievement(activity.getString(R.string.achievement_merciless));
          }

              // idx counts every removed item across all three lists for the shockwave
              // achievement. exc caps explosion effects at 8 in total.
              int idx = 0;
              int exc = 0;
              for (int i = 0, size = obstacles.size(); i < size; i++) {
                  Obstacle o = obstacles.get(i);
                  if (2 == o.type) {
                if (exc < 8) {
                exc++;
                  obstaclesMeshManger.explodeBeam(-1.0f, -1.0f, false, now, currentEye, o.color, 0);
                }
                  } else if (1 == o.type) {
                if (exc < 8) {
                exc++;
                obstaclesMeshManger.explodeCube(-1.0f, -1.0f, now, currentEye, o.color, 0);
                }
                  } else if (3 == o.type) {
                if (exc < 8) {
                exc++;
                obstaclesMeshManger.explodeSpike(-1.0f, -1.0f, now, currentEye, o.color, 0);
              }
                  }
                  idx++;
              }
              // Both the pool and the mesh manager are emptied, so no obstacle mesh survives the
              // shockwave.
              obstacles.removeAll();
              obstaclesMeshManger.clear();
              for (int i = 0, size = movables.size(); i < size; i++) {
                  Movable o = movables.get(i);
                if (exc < 8) {
                exc++;
                ((Buffer)o.vertices).position(0);
                o.vertices.get(movableVertexArray);
                obstaclesMeshManger.addCubeExplosion(-1.0f, -1.0f, now, currentEye, OBSTACLE_TRACE_HL_COLOR,
                  movableVertexArray);
              }
                  idx++;
              }
              for (int i = 0, size = bouncers.size(); i < size; i++) {
                  Bouncer o = bouncers.get(i);
                if (exc < 8) {
                exc++;
                ((Buffer)o.vertices).position(0);
                o.vertices.get(movableVertexArray);
                obstaclesMeshManger.addCubeExplosion(-1.0f, -1.0f, now, currentEye, OBSTACLE_TRACE_HL_COLOR,
                  movableVertexArray);
                }
                  idx++;
              }
              movables.removeAll();
              bouncers.removeAll();
          vibrate(300);
          GlobalSoundPool.getInstance().play(R.raw.shockwave, 0.9f, 0.9f);
          activity.submitAchievementState("A_NOVA_SHOCKWAVE", Integer.toString(idx) + "/9");
          if (idx >= 9) {
            activity.submitAchievement("609932");
          }
        } else if (2 == bonus) {
          // Freeze slows the game clock to 0.75 speed, and processGeometry stops moving movables
          // and bouncers until the freeze ends.
          freezCount++;
                if (10 == freezCount) {
              activity.unlockAchievement(activity.getString(R.string.achievement_theory_of_relativity));
          }
          freezed = true;
          timestampFreezed = now;
          timeScale = 0.75f;
          flash(now, 6);
        } else if (3 == bonus) {
          // Fold sets timestampZone to 0, so the zone end check in this frame sees more than 7000
          // ms elapsed and closes the active zone. It does nothing when no zone is active.
          if (zone != ZONE_NONE) {
            foldsCount++;
                if (5 == foldsCount) {
                  activity.unlockAchievement(activity.getString(R.string.achievement_folded));
              }
            timestampZone = 0;
          }
        }
        // The bonus is spent even when it had no effect, such as a fold outside a zone.
        bonus = 0;
      }

      // The collision test gets the absolute fractional segment and the lane coordinate. It is
      // skipped when the band check already crashed.
      if (!crash && testCollisions(now, seg + rem + startingSegment, (1.0f - position) * 8.0f)) {
        crash = true;
        bandCrash = false;
      }

      if (crash) {
        state = State.CRASH;
      } else if (runLength > 0) {
        // check if last segment has been passed
        if (startingSegment + seg >= runLength + 3) {
            // Finish reached. processGeometry places the finish ring at runLength + 3 - 1, one
            // segment before this threshold.
            timestampGameOver = now;
            timeScale = 1.0f;
            state = State.GAME_OVER;
          flash(now, 11);
          fadeToBlack = false;
          activity.slideInAd();
          noGameOverAnim = true;

          // Records the finished race and returns the next race's config, or null when the stage
          // has no further race.
          nextRunConfig = Stages.processRaceFinish(config, score);
          int stage = Stages.getRaceStage(config);
          String currentStage = "/newgame/stage" + String.format("%02d", stage + 1) + "_run" +
                  String.format("%02d", Stages.getCurrentRaceNumber(stage)) + "_finished";
          activity.trackPageView(currentStage);

          if (Upgrades.unlockUpgrades(Stages.getTotalUnlockedRacesCount())) {
              activity.showUpgradeUnlockedToast();
          }

          // A finished stage saves the personal best and offers upgrades if any can be bought. A
          // finished run offers the next race, with upgrades as option 1.
          if (nextRunConfig == null) {
            if (activity.isOpenFeintEnabled() && activity.isOpenFeintEnabled()) {
              activity.submitScoreToFeint("stage" + (stage + 1));
            }
            int personalBest = savePersonalBest();
            menuFinishedStage.setup(getScore(), personalBest);
            menuFinishedStage.setOptionEnabled(0, Upgrades.canBuy());
            currentMenu = menuFinishedStage;
          } else {
            menuFinishedRun.setup(getScore(), -1);
            menuFinishedRun.setOptionEnabled(1, Upgrades.canBuy());
            currentMenu = menuFinishedRun;
	    activity.showInterstitial("level_finished");
          }
          surface.setOnTouchListener(currentMenu);
        }
      }

      // Roll is tilt * pi / 25, so a tilt of 1 gives about 0.126. With the controller it follows
      // instantly. With tilt input it eases by min(1, 5*dt), for example 10 % of the gap per 20 ms
      // frame.
      if (activity.isZeemoteEnabled()) {
        effectiveRoll = (float) (inclination_ * Math.PI / 25);
      } else {
        float currentRoll = (float) (inclination_ * Math.PI / 25);
        effectiveRoll = GLUtils.lerp(effectiveRoll, currentRoll, Math.min(1, 5 * dt));
      }
    } else if (State.GAME_OVER == state) {
      // Freezes the view. After a band crash the exact position is kept. Otherwise the camera is
      // set just under 0.4 into a segment: 20.7 becomes 20.4 and 20.3 becomes 19.4.
      if (bandCrash) {
        seg = (int) currentSegment - startingSegment;
        rem = currentSegment - ((int) currentSegment);
      } else {
        if (currentSegment - (int) currentSegment + 0.60f > 1.0f) {
          seg = (int) currentSegment - startingSegment;
        } else {
          seg = ((int) currentSegment) - startingSegment - 1;
        }
        rem = 0.39999998f;
      }
      // Keeping timestampLastUpdate current makes dt small again if play resumes.
      timestampLastUpdate = now;
    } else if (State.PAUSE == state) {
      // First pause frame records the pause start and sets up the menu. Later pause frames only
      // hold the position.
      if (timestampPause < 0) {
        timestampPause = now;
            menuPause.setup(getScore(), -1);

            // options 1 and 2 are disabled in challenge mode
        menuPause.setOptionEnabled(1, !(config instanceof ChallengeModeConfig));
            menuPause.setOptionEnabled(2, !(config instanceof ChallengeModeConfig));
            currentMenu = menuPause;
      }
      seg = (int) currentSegment - startingSegment;
      rem = currentSegment - ((int) currentSegment);
      timestampLastUpdate = now;
    } else if (State.CRASH == state) {
      // Refreshing timestampPause and timestampLastUpdate on every crash frame keeps dt small when
      // a continue resumes the race.
      timestampPause = now;
      seg = (int) currentSegment - startingSegment;
      rem = currentSegment - ((int) currentSegment);
          timestampLastUpdate = now;
          // A continue is offered only for obstacle crashes. With a contender to beat it needs a
          // stake above 1, a balance above half the stake and the contender not yet beaten. Other
          // challenges need the stake and balance conditions only. Other modes need a balance
          // above 1 and cost 1. With a stake of 10 the offer needs a balance above 5 and costs 5.
          if (gameOverState == 0) {
            if (!bandCrash) {
                Resources r = activity.getResources();

            // ask for continue
            if (config instanceof ChallengeModeConfig) {
              if (isChallengeMode) {
                boolean isChallengeCompleted = score >= ((ChallengeModeConfig) config).GetContenderResult();
                int stake = ((ChallengeModeConfig) config).GetStake();
                if (stake > 1 && Storage.getPouch().getBalance() > stake / 2 &&
                    !isChallengeCompleted) {
                  activity.showChallengeContinue(r.getString(R.string.keep_going_message_find_challenge,
                                                            ((ChallengeModeConfig) config).GetContenderResult() - score, stake, stake / 2), true, stake / 2);
                  gameOverState = 1;
                } else {
                  gameOverState = 2;
                }
              } else {
                int stake = ((ChallengeModeConfig) config).GetStake();
               if (stake > 1 && Storage.getPouch().getBalance() > stake / 2) {
                activity.showChallengeContinue(r.getString(R.string.keep_going_message, stake / 2), true, stake / 2);
                gameOverState = 1;
              } else {
                gameOverState = 2;
              }
            }
            } else {
              if (Storage.getPouch().getBalance() > 1) {
                activity.showChallengeContinue(r.getString(R.string.keep_going_message, 1), false, 1);
                gameOverState = 1;
              } else {
                gameOverState = 2;
              }
            }
            } else {
              gameOverState = 2;
            }
          } else {
            // Accepting the continue fires a free shockwave to clear the track and resumes the
            // race. gameOverState is left at 2, so a later crash in the same game ends it without
            // another offer.
            if (gameOverState == 1) {
              if (selectedOption == 1) {
                bonusActivated = true;
                bonus = 1;
                state = State.IN_PROGRESS;
                gameOverState = 2;
              } else if (selectedOption == 2) {
                gameOverState = 2;
              }
          } else if (gameOverState == 2) {
            // actually notify end of game
              timeScale = 1.0f;
            state = State.GAME_OVER;
            fadeToBlack = false;
            activity.slideInAd();

              // For built-in difficulties the score goes to a leaderboard picked by the final
              // segment time (50, 67 or 80 ms), and only when startingSegment exceeds score / 8.
              if (SurvivalModeDifficultyConfig.isBulitinDifficulty(config)) {
              activity.submitScoreToFeint(config.toString());
                  if (startingSegment > score / 8) {
                  if (config.timePerSegmentFinal == 50.0f) {
                    activity.submitScore(activity.getString(R.string.leaderboard_survival_pure), getScore());
                  } else if (config.timePerSegmentFinal == 67.0f) {
                    activity.submitScore(activity.getString(R.string.leaderboard_survival_hard), getScore());
                  } else if (config.timePerSegmentFinal == 80.0f) {
                    activity.submitScore(activity.getString(R.string.leaderboard_survival_normal), getScore());
                  }
                }
              } else if (config instanceof StagesModeRaceConfig) {
                // check if crashed in the same difficulty in a row
                int stage = Stages.getRaceStage(config);
                // Stage mode resets the stage's running score. Crashes are counted in a row on the
                // same config object, and the fifth in a row suggests upgrades if any can be
                // bought.
                activity.submitScoreToFeint("stage" + (stage + 1));
                Stages.resetStageScore(stage);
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

            // Challenges report their result to the activity and show no game-over menu here.
            // Other modes save the personal best and open the game-over menu.
            if (config instanceof ChallengeModeConfig) {
                  activity.challengeRunFinished((ChallengeModeConfig) config, score);

              if (startingSegment > score / 8 && score >= 20000) {
                  activity.unlockAchievement(activity.getString(R.string.achievement_the_end_of_universe));
              }
            } else {
              int personalBest = savePersonalBest();
              menuGameOver.setup(getScore(), personalBest);
              currentMenu = menuGameOver;
              surface.setOnTouchListener(currentMenu);

              // these two are checked always - regardless of score
              activity.submitAchievementState("A_SUBSPACE_JUMP", Integer.toString(foldsCount) + "/1");
              activity.submitAchievement("609802");

              if (config instanceof SurvivalModeDifficultyConfig) {
                if (SurvivalModeDifficultyConfig.isBulitinDifficulty(config)) {
                  if (SurvivalModeDifficultyConfig.CASUAL != config) {
                    activity.submitAchievementState("A_CHAIN_WARP", Integer.toString(activity.testAllDifficulties(config.toString().toLowerCase())) + "/4");
                    if (activity.testAllDifficulties(config.toString().toLowerCase()) >= 4) {
                      activity.submitAchievement("609872");
                    }
                  }
                } else {
                  // this is a custom difficulty
                  activity.submitAchievement("609852");
                }
              }
            }
              // Cumulative achievements are incremented only when startingSegment exceeds score /
              // 8.
              if (startingSegment > score / 8) {
                  activity.incrementAchievement(activity.getString(R.string.achievement_endurance), 1);
                  if (crashCount > 0) {
                      activity.incrementAchievement(activity.getString(R.string.achievement_shattered_horizon), crashCount);
                }
                  if (quakeCount + freezCount + foldsCount > 0) {
                      activity.incrementAchievement(activity.getString(R.string.achievement_assimilation),
                      quakeCount + freezCount + foldsCount);
              }
                  if (score >= 5000 && config.timePerSegment <= 67) {
                      activity.unlockAchievement(activity.getString(R.string.achievement_wrap_6));
                }
                  if (score >= 2000 && config.timePerSegment <= 67) {
                      activity.unlockAchievement(activity.getString(R.string.achievement_wrap_3));
                }
            }
            // The crash flash and a long vibration mark the end, and a death interstitial is shown
            // if the activity allows it.
            flash(now, 1);
            vibrate(500);
            if (activity.GetAd("death")) {
              activity.showInterstitial("death");
            }
          }
        }
    } else {
      throw new RuntimeException("Invalid state !? " + state);
    }

    // Next frame's lateral move is measured from this time.
    timestampLast = now;
    // Tunnel morph state is updated before the colours, so traces use this frame's morph values.
    updateTunnelState(startingSegment + seg, rem);
        if (ZONE_HUE_SHIFT == zone) {
            updateHueShiftColors(now);
      } else {
            updateColors(seg + startingSegment, rem, ZONE_NEBULA == zone);
    }

    tunnelMesh.resetBuffers();

      particles.update(dt);

      gl.glEnable(GL10.GL_DEPTH_TEST);
      gl.glDepthFunc(GL10.GL_LEQUAL);
      gl.glDepthMask(true);
      gl.glColorMask(true, true, true, true);
      gl.glClear(GL10.GL_COLOR_BUFFER_BIT | GL10.GL_DEPTH_BUFFER_BIT);

      // Each eye is drawn through a colour mask. Mode 0 gives the first eye red and the second
      // green and blue; mode 1 gives the first green and the second red and blue. The clear in
      // renderGeometry obeys the mask, so each pass clears only its own channels.
      if (stereoscopyEnabled) {
        if (stereoscopyMode == 0) {
          gl.glColorMask(true, false, false, false);
          renderGeometry(gl, 0, seg, rem, gravity);
          gl.glColorMask(false, true, true, false);
          renderGeometry(gl, 1, seg, rem, gravity);
          gl.glColorMask(true, true, true, true);
        } else if (1 == stereoscopyMode) {
          gl.glColorMask(false, true, false, false);
          renderGeometry(gl, 0, seg, rem, gravity);
          gl.glColorMask(true, false, true, false);
          renderGeometry(gl, 1, seg, rem, gravity);
          gl.glColorMask(true, true, true, true);
        } else {
          throw new RuntimeException();
        }
      } else {
        // no stereoscopy, render in the true color
        renderGeometry(gl, -1, seg, rem, gravity);
      }

      // reset OpenGL for 2D rendering
    gl.glViewport(0, 0, width, height);
    // The HUD, menus and overlays below draw in a [-1,1] orthographic space without depth or fog.
    gl.glMatrixMode(GL10.GL_PROJECTION);
    gl.glLoadIdentity();
    GLU.gluOrtho2D(gl, -1.0f, 1.0f, -1.0f, 1.0f);

    gl.glMatrixMode(GL10.GL_MODELVIEW);
    gl.glLoadIdentity();

    gl.glEnable(GL10.GL_BLEND);
    gl.glBlendFunc(GL10.GL_SRC_ALPHA, GL10.GL_ONE_MINUS_SRC_ALPHA);

    gl.glColor4f(1, 1, 1, 1);
    gl.glDisable(GL10.GL_FOG);
      gl.glDisable(GL10.GL_DEPTH_TEST);
      gl.glDepthMask(false);

    renderHud(gl, now);

      // update all timed dependencies

      // zones & events
      if (State.IN_PROGRESS == state) {
          // During a countdown a warning flashes each second. When the count reaches 0 the target
          // zone starts: hue shift picks random colour pairs per lane and plasma sets where
          // emitters begin. With the count at 3, the zone starts about 3 s after enterZone.
          if (zoneCountDown > 0) {
            if ((now - timestampZone) > 1000) {
              zoneCountDown--;
              timestampZone = now;
              flash(now, 4);
              if (zoneCountDown == 0) {
                zone = targetZone;
                targetZone = 0;
                zoneCountDown = -1;
                  if (ZONE_HUE_SHIFT == zone) {
                  for (int i = 0; i < 16; i++) {
                    hueShiftFrom[i] = OBSTACLES_COLORS[secondaryRng.nextInt(OBSTACLES_COLORS.length)];
                        hueShiftTo[i] = OBSTACLES_COLORS[secondaryRng.nextInt(OBSTACLES_COLORS.length)];
                    hueShiftCycle[i] = secondaryRng.nextFloat() * 0.4f + 0.6f;
                  }
                  } else if (ZONE_PLASMA == zone) {
                    lastEmitSeg = startingSegment;
                }
                collision = false;
                plasmaCollision = false;
              }
            }
          } else if (zone != ZONE_NONE) {
            // A zone lasts 7000 ms from its start. Plasma clears every emitter, and the zone
            // achievements and zone counter are updated before the zone resets.
            if (now - timestampZone > 7000) {
              if (ZONE_PLASMA == zone) {
                particles.removeAllEmiters();
                emiters.removeAll();
                activity.submitAchievementState("A_PLASMA_DODGER", Boolean.toString(!plasmaCollision && !collision) + "/1");
                if (!plasmaCollision && !collision) {
                  activity.submitAchievement("609902");
                }
              } else if (ZONE_GRAVITY == zone) {
                activity.submitAchievementState("A_EVENT_HORIZONT", Boolean.toString(!collision && config.timePerSegment >= 67) + "/1");
                if (!collision && config.timePerSegment >= 67) {
                  activity.submitAchievement("609842");
                }
              }
              flash(now, 4);
              zone = ZONE_NONE;
              timestampZone = now;
              zonesCount++;
              activity.submitAchievementState("A_LAST_FRONTIER", Integer.toString(zonesCount) + "/10");
              if (10 == zonesCount) {
                activity.submitAchievement("639334");
              }
            }
          }

          // end the freeze after 7 seconds
          if (freezed) {
            // The movable and bouncer timestamps move forward by the freeze length, so the elapsed
            // time each one measures excludes the freeze.
            if (now - timestampFreezed > 7000) {
              flash(now, 7);
              timeScale = 1.0f;
              freezed = false;
              for (int i = 0, size = movables.size(); i < size; i++) {
                  Movable o = movables.get(i);
                  o.timestamp += (now - timestampFreezed);
              }
              for (int i = 0, size = bouncers.size(); i < size; i++) {
                  Bouncer o = bouncers.get(i);
                  o.timestamp += (now - timestampFreezed);
              }
          }
          }

          // With a 5000 ms phase shift, warning flashes come at 3000 and 4000 ms and the end flash
          // at 5000 ms.
          if (phaseShift) {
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

      // start lights countdown

      if (State.STARTING_NEW_GAME == state) {
          // Three lights centred near the top, each a sixth of the screen height. Light i goes out
          // 1300 + 1000*i ms after the start, zooming and fading over 500 ms, and its sound plays
          // about 50 ms after it starts to fade.
          if (!fadeToBlack) {
              int size = height / 6;
              int xpos = (width - size * 3) / 2;
              int ypos = height - size * 2;
          gl.glEnable(GL10.GL_BLEND);
          gl.glBlendFunc(GL10.GL_SRC_ALPHA, GL10.GL_ONE_MINUS_SRC_ALPHA);
          long countdownStart = timestampStart + 1000 + 300;
          int lightsOn = 3;
          gl.glEnableClientState(GL10.GL_TEXTURE_COORD_ARRAY);
          for (int i = 0; i < 3; i++, xpos += size, countdownStart += 1000) {
            float coeff = Math.max(0, (float) (now - countdownStart) / 500.0f);
            float scoeff = Math.min(1, (float) (now - timestampStart) / 500.0f);

            if (coeff <= 1.0f) {
                  int zoomed = (int) (size * (1.0f + coeff));
                  int off = (zoomed - size) / 2;
              GLColor c = START_LIGHTS_COLORS[i];
              gl.glColor4f(c.getRed(), c.getGreen(), c.getBlue(), (1 - coeff) * scoeff);
              GLUtils.drawTexOES(gl, startLightTex, xpos - off, ypos - off, zoomed, zoomed, TEX64_CROP);
            } else {
              lightsOn--;
            }
            if (coeff > 0.1f && !lightSoundPlayed[i]) {
              GlobalSoundPool.getInstance().play(R.raw.alarm2, 0.5f, 0.5f);
              lightSoundPlayed[i] = true;
            }
          }
          gl.glDisableClientState(GL10.GL_TEXTURE_COORD_ARRAY);

          // calibrate
          zeroPointStats.add(value);

          // All lights out: the zero point becomes the mean of the middle half of the sorted
          // samples (with 100 samples, indices 25 to 74), or 0 when calibration is off or the
          // controller is used. The race then starts with a reset filter.
          if (lightsOn == 0) {
            if (calibrationEnabled && !activity.isZeemoteEnabled()) {
              int statsSize = zeroPointStats.size();
              int statsSize4 = statsSize / 4;
              int statsSize2 = statsSize / 2;
              // average the middle 50% of the sorted samples
              Arrays.sort(zeroPointStats.array(), 0, statsSize);
              float acc = 0.0f;
              for (int i = statsSize4; i < statsSize2 + statsSize4; i++) {
                acc += zeroPointStats.element(i);
              }
              zeroPoint = acc / statsSize2;
              zeroPointStats.setSize(0);
            } else {
              zeroPoint = 0.0f;
            }
                    
            state = State.IN_PROGRESS;
            inclination = 0.0f;
            filter.reset();
            GlobalSoundPool.getInstance().play(R.raw.alarm, 0.5f, 0.5f);
          }
          } else if (doFadeToBlack(gl, now)) {
              // now can go to main menu
              prepareNewGame(false);
              // A fade started during the countdown returns to the main menu with a fresh game
              // prepared and key input detached.
              surface.setOnTouchListener(mainMenu);
              state = State.MAIN_MENU;
              surface.setOnKeyListener(null);
              fadeToBlack = false;
          }

      }

      if (State.GAME_OVER == state && currentMenu != null) {
        currentMenu.render(gl, labels, now, width, height);
      }

      // A pause entered through onPause may reach here without a menu, so it is set up on first
      // use.
      if (State.PAUSE == state) {
          if (currentMenu == null) {
              menuPause.setup(getScore(), -1);
              currentMenu = menuPause;
          }
        currentMenu.render(gl, labels, now, width, height);
      }

      // Both glows are drawn after the menus and before the flash.
      if (freezed) {
        renderFreezGlow(gl);
      }
      if (ZONE_PLASMA == zone) {
        renderPlasmaGlow(gl);
      }

      doFlash(gl, now);

      // Each race frame adds seg - 3 points, clamped at 0. For example seg 10 adds 7.
      if (State.IN_PROGRESS == state) {
        score = Math.max(0, score + (seg - 3));
      }

      // HANDLE TRANSITIONS ================================================================

      if (fadeToBlack) {
          // When the fade finishes, the next game is prepared, with input attached unless the
          // target is the menu, and nextState is applied.
          if (doFadeToBlack(gl, now)) {
          System.gc();
              prepareNewGame(State.MAIN_MENU != nextState);
              if (State.MAIN_MENU == nextState) {
            surface.setOnTouchListener(mainMenu);
          }
              state = nextState;
              fadeToBlack = false;
        }
      } else if (exiting) {
          exitAnimation(gl, now);
      }

      // release the barrier
      this.seg = seg;
      // seg and now are published for the worker before inBarier.await. The worker then runs
      // processGeometry while this thread finishes the frame, and onPreSwap waits for it.
      this.now = now;
      processGeometry = true;
      try {
          inBarier.await();
      } catch (Exception e) {
      }
  }

    /**
     * Records the player's answer to the continue offer. The CRASH branch reads it on the next
     * game frame.
     */
    public void continueRace(boolean value) {
        if (value) selectedOption = 1;
        else selectedOption = 2;
    }

    
    /**
     * A shield pickup is spot type 0, three segments long, in one lane.
     */
    @Override
    public void addShield(int segment, int pos) {
        addSpot(0, segment, pos);
    }

    /**
     * Bonus types 1 to 3 map to the same spot types. Any other value throws.
     */
    @Override
    public void addBonus(int bonusType, int segment, int pos) {
        int spotType = (1 == bonusType) ? 1 : 
                       (2 == bonusType) ? 2 : 
                       (3 == bonusType) ? 3 : -1;
        if (-1 == spotType) {
            throw new RuntimeException( "Invalid bonus type " + bonusType );
        }
        addSpot(spotType, segment, pos);
    }

    /**
     * The spot must lie before row 47 of the 50-row mesh. The word is packed with a fixed length
     * of 3; for example type 2, lane 4, segment 60 is (2<<26)|(3<<22)|(4<<18)|60.
     */
    private void addSpot(int spotType, int segment, int pos) {
        if( segment - startingSegment >= 50 - 3 ) {
            throw new RuntimeException( "Invalid spot segment = " + segment + " current starting segment = " + startingSegment );
        }
        int spot = (spotType << 26) | 0xC00000 | (pos << 18) | segment;
        spots[spotsCount++] = spot;
    }

    /**
     * A zone mark is a ring of 16 one-segment spots, one per lane, all in the same segment and of
     * the type matching the zone.
     */
    @Override
    public void addZoneMark(int zoneType, int segment) {
        int spotType = (ZONE_BLACKOUT == zoneType) ? 4 : 
                       (ZONE_GRAVITY == zoneType) ? 8 : 
                       (ZONE_HUE_SHIFT == zoneType) ? 5 : 
                       (ZONE_NEBULA == zoneType) ? 6 : 
                       (ZONE_PLASMA == zoneType) ? 7 : -1;
        if( -1 == spotType ) {
            throw new RuntimeException( "Invalid zone type " + zoneType );
        }
        for( int i = 0; i < 16; i++ ) {
            int spot = (spotType << 26) | 0x400000 | (i << 18) | segment;
            spots[spotsCount++] = spot;
        }
    }

    /**
     * Runs on the worker between the barriers. It keeps the player near row 3 by generating seg -
     * 3 new segments, moving startingSegment forward, dropping items behind it, building meshes
     * for items now in range, and asking the config for new items. Movables and bouncers then
     * move, but only during an unfrozen race.
     */
    void processGeometry() {
        int newSegments = seg - 3;
        if( newSegments > 0 ) {
            tunnelMesh.generateSegments(newSegments);
            startingSegment += newSegments; 
            // Tile particles are emitted only in the plasma zone
            if( ZONE_PLASMA == zone ) {
                // Every free emitter slot gets a tile 5 to 9 segments after the previous one, in a
                // random lane.
                while( emiters.hasFreeElements() ) {
                    TileEmiter emiter = emiters.addNew();
                    int segment = lastEmitSeg + 5 + rng.nextInt(5);
                    emiter.setTile(segment, rng.nextInt(16));
                    lastEmitSeg = segment;
                    particles.addEmiter(emiter);
                }
            }
            // Removal must come before generation so that mesh indices taken from startingSegment
            // match the meshes the manager still holds.
            obstaclesMeshManger.beginUpdate();
            removeSpots(startingSegment);
            removeObstacles(startingSegment);
            generateMissingObstacles();
            // Generate missing spots/obstacles
            config.generate(this, now, tunnelMesh, startingSegment, changeSegment);
            // Finish marker
            if( runLength > 0 && ! finishMarkAdded && runLength + 3 - 1 >= startingSegment && runLength + 3 - 1 < startingSegment + 50 ) {
                // The ring sits at runLength + 2 and is added once, as soon as that segment enters
                // the 50-row window.
                int segment = runLength + 3 - 1;
                for( int i = 0; i < 16; i++ ) {
                    // Word 0x24400000 is type 9 with length 1; each lane is added by its shift.
                    int spot = 0x24400000 | (i << 18) | segment;
                    spots[spotsCount++] = spot;
                }
                finishMarkAdded = true;
            }
            obstaclesMeshManger.commitUpdate();
        }

        if( State.IN_PROGRESS != state || freezed ) return;
        {
            // Movables ---------------------------------------------------------------------------
            {
                    // A movable tips at movableAngularVelocity degrees per second. Once it reaches
                    // the part's step angle it moves one lane in its direction and waits 200 ms.
                    // In part 0 at 190 deg/s the 60-degree tip takes about 316 ms.
                    for( int oi = 0, count = movables.size(); oi < count; oi++ ) {
                    Movable o = movables.get(oi);
                    long t = now - o.timestamp;
                    if( t > 0 ) {
                        float angle = movableAngularVelocity * t / 1000.0f;
                        boolean fullMove = angle >= (PART_INNER_ANGLE[tunnelMesh.getCurrentPart()] - 90);
                        if( fullMove ) {
                            angle = 0;
                            int pos = o.pos + (o.dir ? 1 : -1);
                            // Part 1 does not wrap, so a movable reaching lane 0 or 15 turns
                            // round. In the other parts lanes wrap, with -1 becoming 15 and 16
                            // becoming 0.
                            if( 1 == tunnelMesh.getCurrentPart() ) {  // Middle part -> don't wrap
                                if( 15 == pos || 0 == pos ) {
                                    o.dir = ! o.dir;
                                }
                            }
                            else if( pos < 0 ) pos = 15;
                            o.pos = pos % 16;
                            // The mesh is rebuilt at the new lane only while the movable is inside
                            // the generated window.
                            if( o.generated && o.segment < startingSegment + 50 - 1 ) {
                                generateMovableMesh(o);
                            }
                            // The timestamp lies 200 ms in the future, so t stays non-positive and
                            // the movable rests until then.
                            o.timestamp = now + 200;
                            timestampStomp = now;
                        }
                        if( ! o.dir ) {
                            angle = -angle;
                        }
                        o.angle = angle;
                    }      
                    // Hitbox
                    float coeff = Math.abs(o.angle / (PART_INNER_ANGLE[tunnelMesh.getCurrentPart()] - 90));
                    // Hit lanes follow the tip: past 30 % of the step angle the target lane is
                    // occupied, and past 70 % the origin lane is free. With a 60-degree step, 30
                    // degrees gives 0.5, so both lanes are occupied.
                    if( coeff > 0.30f ) {
                        int pos = o.pos;
                        o.hitpos2 = pos + (o.dir ? 1 : -1);
                        if( 1 == tunnelMesh.getCurrentPart() ) {  // Middle part -> don't wrap
                            if( o.hitpos2 >= 16 ) o.hitpos2 = -1;
                        }
                        else {
                            if( o.hitpos2 < 0 ) o.hitpos2 += 16;
                            o.hitpos2 = o.hitpos2 % 16;
                        }
                        if( coeff > 0.70f ) {
                            o.hitpos1 = -1;
                        }
                        else o.hitpos1 = o.pos;
                    } else {
                        o.hitpos1 = o.pos;
                        o.hitpos2 = -1;
                    }
                    // pos1 and pos2 are the origin and target lanes that updateColors blends
                    // traces between.
                    o.pos1 = o.pos;
                    int pos = o.pos;
                    o.pos2 = pos + (o.dir ? 1 : -1);
                    if( 1 == tunnelMesh.getCurrentPart() ) {  // Middle part -> don't wrap
                        if( o.pos2 >= 16 ) o.pos2 = -1;
                    }
                    else {
                        if( o.pos2 < 0 ) o.pos2 = o.hitpos2 + 16;
                        o.pos2 = o.pos2 % 16;
                    }
                    o.pos1 = o.pos;
                }
            }

            // Bouncer ----------------------------------------------------------------------------
            {
                // Offset = BOUNCERS_OFFSET_MAX * (sin(pi * t / bouncersSpeedCoeff) + 1) / 2 along
                // the bouncer's direction. With a coefficient of 1000 a full swing takes 2 s.
                for( int oi = 0, count = bouncers.size(); oi < count; oi++ ) {
                    Bouncer o = bouncers.get(oi);
                    long t = now - o.timestamp;
                    float coeff = (float) (BOUNCERS_OFFSET_MAX * (0.5 * (Math.sin(Math.PI * t / bouncersSpeedCoeff) + 1.0)));
                    GLVector.mul(coeff, o.dir, o.t);
                }
            }
        }
    }
    
    /**
     * side -1 draws the normal view, and 0 or 1 draws one stereo eye. The whole 3D scene is drawn
     * here, in the order stars, tunnel, spots, bands, obstacles, movables, bouncers, particles,
     * torpedo.
     */
    private void renderGeometry(GL10 gl, int side, int seg, float rem, float gravity) {
        gl.glEnable(GL10.GL_DEPTH_TEST);
        gl.glDepthFunc(GL10.GL_LEQUAL);
        gl.glDisable(GL10.GL_BLEND);
        gl.glDepthMask(true);
        gl.glClearColor(FOG_COLOR[0], FOG_COLOR[1], FOG_COLOR[2], FOG_COLOR[3]);
        gl.glClear(GL10.GL_COLOR_BUFFER_BIT | GL10.GL_DEPTH_BUFFER_BIT);
        gl.glViewport(0, 0, width, height);
        gl.glMatrixMode(GL10.GL_PROJECTION);
        gl.glLoadIdentity();
        if( ZONE_GRAVITY == zone ) {
            // In the gravity zone the aspect ratio shifts with gravity, which warps the view sideways.
            GLU.gluPerspective(gl, 80, (float) width / height + 0.4f * gravity, 0.1f, 100.0f);
        } else {
            // Outside the gravity zone the field of view is 96 degrees with the true aspect ratio.
            GLU.gluPerspective(gl, 96, (float) width / height, 0.1f, 100.0f);
        }
        gl.glMatrixMode(GL10.GL_MODELVIEW);
        gl.glLoadIdentity();
        // The camera jitters while morphing, in the gravity and plasma zones, and for 100 ms after a stomp. The
        // jitter is scaled by timeScale.
        if( State.IN_PROGRESS == state && ( isMorphing || ZONE_GRAVITY == zone || ZONE_PLASMA == zone || now - timestampStomp < 100 )) {
            gl.glTranslatef(timeScale * randomInRange(secondaryRng, -0.015f, 0.015f), 
                            timeScale * randomInRange(secondaryRng, -0.015f, 0.015f), 0);
        }
        // Gravity also yaws the camera by 15 degrees per unit.
        gl.glRotatef(15.0f * gravity, 0, 1, 0);
        if( State.GAME_OVER == state && ! noGameOverAnim ) {
            // rotate only in game over anyway
            float angle = Math.min(45, 90f * (now - timestampGameOver) / 2000);
            // The tilt grows at 45 degrees per second and stops at 45, one second after game over.
            gl.glRotatef(angle, 1, 0, 0);
        }
        setupLookAt(gl, side, seg + rem, position);
        gl.glShadeModel(GL10.GL_FLAT);
        gl.glEnable(GL10.GL_FOG);
        gl.glFogf(GL10.GL_FOG_MODE, GL10.GL_EXP);
        gl.glFogfv(GL10.GL_FOG_COLOR, FOG_COLOR, 0);
        // Fog is denser in plain tunnel (0.5) than in the blackout, hue-shift and nebula zones
        // (0.3). Gravity pulses it around 0.4.
        switch( zone ) {
        case ZONE_BLACKOUT:
        case ZONE_HUE_SHIFT:
        case ZONE_NEBULA:
            gl.glFogf(GL10.GL_FOG_DENSITY, 0.3f);
            break;
        case ZONE_GRAVITY:
            gl.glFogf(GL10.GL_FOG_DENSITY, 0.4f + 0.1f * FloatMath.sin(2 * (now - timestampZone) / 1000.0f));
            break;
        default:
            gl.glFogf(GL10.GL_FOG_DENSITY, 0.5f);
        }   
        gl.glDisable(GL10.GL_CULL_FACE);

        // Stars ------------------------------------------------------------------------------------
        gl.glPushMatrix();
        // Stars are drawn around the eye without fog or depth writes, so they never get nearer as
        // the player moves. They appear only outside part 0 or during a morph, fading with
        // morphFactor when part 0 is involved.
        gl.glTranslatef(currentEye.x, currentEye.y, currentEye.z);
        if( tunnelMesh.getCurrentPart() != 0 || isMorphing ) {
            gl.glDisable(GL10.GL_FOG);
            gl.glDepthMask(false);
            gl.glEnableClientState(GL10.GL_VERTEX_ARRAY);
            gl.glVertexPointer(3, GL10.GL_FLOAT, 0, bgStarsVertices);
            if( ! isMorphing ) {
                gl.glColor4f(1.0f, 0.8f, 0.8f, 1.0f);
            }
            else if( tunnelMesh.getCurrentPart() == 0 ) {
                gl.glColor4f(morphFactor, morphFactor, morphFactor, 1.0f);
            }
            else if( tunnelMesh.getNextPart() == 0 ) {
                gl.glColor4f(1.0f - morphFactor, 1.0f - morphFactor, 1.0f - morphFactor, 1.0f);
            }
            GL11 gl11 = (GL11) gl;
            gl.glEnable(GL11.GL_POINT_SPRITE_OES);
            gl.glEnable(GL10.GL_TEXTURE_2D);
            gl11.glTexEnvi(GL11.GL_POINT_SPRITE_OES, GL11.GL_COORD_REPLACE_OES, GL10.GL_TRUE);
            gl.glBindTexture(GL10.GL_TEXTURE_2D, particleTex);
            gl11.glPointParameterf(GL11.GL_POINT_SIZE_MIN, 2.0f);
            gl11.glPointParameterf(GL11.GL_POINT_SIZE_MAX, 2.0f);
            gl.glPointSize(2.0f);
                gl.glDrawArrays(GL10.GL_POINTS, 0, 100);
            gl11.glPointParameterf(GL11.GL_POINT_SIZE_MIN, 4.0f);
            gl11.glPointParameterf(GL11.GL_POINT_SIZE_MAX, 4.0f);
            gl.glPointSize(4.0f);
                gl.glDrawArrays(GL10.GL_POINTS, 100, 100);
            gl.glDisable(GL11.GL_POINT_SPRITE_OES);
            gl11.glTexEnvi(GL11.GL_POINT_SPRITE_OES, GL11.GL_COORD_REPLACE_OES, GL10.GL_FALSE);
            gl.glEnable(GL10.GL_FOG);
        }
        gl.glPopMatrix();

        // Tunnel -----------------------------------------------------------------------------------
        gl.glDepthMask(true);
        // The tunnel is drawn textured, with depth writes back on after the stars.
        gl.glEnable(GL10.GL_TEXTURE_2D);
        // The blackout zone uses the dark track with a flat grey colour, so the mesh's colour array is
        // disabled and not used.
        if( ZONE_BLACKOUT == zone ) {
            gl.glDisableClientState(GL10.GL_COLOR_ARRAY);
            gl.glColor4f(0.6f, 0.6f, 0.6f, 1.0f);
            gl.glBindTexture(GL10.GL_TEXTURE_2D, trackDarkTex);
        }
        else {
            gl.glBindTexture(GL10.GL_TEXTURE_2D, trackTex);
        }
        gl.glShadeModel(GL10.GL_FLAT);
        // The second argument says whether the mesh's colour array is used, false only in the
        // blackout zone.
        tunnelMesh.render(gl, ZONE_BLACKOUT != zone);
        
        // Spots are alpha-blended over the tunnel surface, which is drawn first.
        if( spotsCount > 0 ) {
            gl.glDisableClientState(GL10.GL_COLOR_ARRAY);
            gl.glEnable(GL10.GL_BLEND);
            gl.glBlendFunc(GL10.GL_SRC_ALPHA, GL10.GL_ONE_MINUS_SRC_ALPHA);
            {
                renderSpots(gl, now);
            }
            gl.glDisable(GL10.GL_BLEND);
        }
        // Bands ------------------------------------------------------------------------------------
        if( flatBandsAlpha > 0 ) {
            // Flat bands are drawn with the alpha computed by updateBandBlend.
            gl.glDisableClientState(GL10.GL_COLOR_ARRAY);
            gl.glColor4f(1.0f, 1.0f, 1.0f, flatBandsAlpha);
            gl.glBindTexture(GL10.GL_TEXTURE_2D, bandTex);
            gl.glEnable(GL10.GL_BLEND);
            gl.glBlendFunc(GL10.GL_SRC_ALPHA, GL10.GL_ONE_MINUS_SRC_ALPHA);
                tunnelMesh.renderBands(gl);
            gl.glDisable(GL10.GL_BLEND);
        }
        
        // Obstacle meshes --------------------------------------------------------------------------
        setupZone(gl, spikeTex, spikeDarkTex);
        // setupZone before each obstacle type selects normal or dark textures and the colour
        // source for the current zone.
        obstaclesMeshManger.renderSpikes(gl, now);

        setupZone(gl, beamTex, beamDarkTex);
        obstaclesMeshManger.renderBeams(gl, now);
        
        setupZone(gl, blockTex, blockDarkTex);
        obstaclesMeshManger.renderCubes(gl, now);

        // Movables, bouncers and particles ---------------------------------------------------------
        {
            // Movables and bouncers share the cube index and texture-coordinate buffers. During a
            // phase shift they are blended with depth writes off.
            gl.glDisableClientState(GL10.GL_COLOR_ARRAY);
            gl.glTexCoordPointer(2, GL10.GL_FLOAT, 0, movableTexCoors);
            if( phaseShift ) {
                gl.glEnable(GL10.GL_BLEND);
                gl.glAlphaFunc(GL10.GL_SRC_ALPHA, 1.0f);
                gl.glDepthMask(false);
            }
            
            // Movables
            if( ZONE_HUE_SHIFT == zone ) {
                gl.glColor4f(0.8f, 0.8f, 0.8f, 0.2f);    
            }
            // Each movable rotates about its hinge edge by o.angle. Its colour moves toward the
            // highlight as it comes within 15 to 5 segments of the player (hlCoeff) and as the
            // player's lane nears a lane it occupies. For example, 10 segments ahead gives hlCoeff
            // 0.5.
            for( int oi = movables.size() - 1; oi >= 0; oi-- ) {
                Movable o = movables.get(oi);
                if( o.generated ) {
                    GLColor c1 = o.color, c2 = OBSTACLE_TRACE_HL_COLOR;
                    GLVector axis = o.axis, t = o.origin;
                    float currentPos = (1 - position) * 8;
                    float segment = startingSegment + seg + rem;
                    float hlCoeff = (5 + segment + 10 - o.segment) / 10;
                    if( hlCoeff > 1 ) hlCoeff = 1;
                    float coeff1 = 0, coeff2 = 0;
                    if( o.hitpos1 >= 0 ) { coeff1 = proximityCoeff(o.hitpos1, currentPos); }
                    if( o.hitpos2 >= 0 ) { coeff2 = proximityCoeff(o.hitpos2, currentPos); }
                    float coeff = Math.max(coeff1, coeff2) * hlCoeff;
                    if( phaseShift ) {
                        coeff = 0;
                    }
                    gl.glPushMatrix();
                    gl.glTranslatef(t.x, t.y, t.z);
                    gl.glRotatef(o.angle, axis.x, axis.y, axis.z);
                    gl.glTranslatef(-t.x, -t.y, -t.z);
                    if( ZONE_HUE_SHIFT != zone ) {
                        gl.glColor4f(
                                GLUtils.lerp(c1.getRed(), c2.getRed(), coeff), 
                                GLUtils.lerp(c1.getGreen(), c2.getGreen(), coeff), 
                                GLUtils.lerp(c1.getBlue(), c2.getBlue(), coeff), 
                                0.3f
                        );
                    }
                    gl.glVertexPointer(3, GL10.GL_FLOAT, 0, o.vertices);
                    gl.glDrawElements(GL10.GL_TRIANGLES, 6 * 6, GL10.GL_UNSIGNED_SHORT, movableIndices);
                    gl.glPopMatrix();
                }
            }            
            // Bouncer
            for( int oi = bouncers.size() - 1; oi >= 0; oi-- ) {
                // A bouncer is highlighted only near a tunnel side. Within 0.75 segment lengths of
                // its own side it highlights fully for its lane. Near the far side it highlights
                // for the opposite lane, in part 0 only. In the bands up to one segment length it
                // is scaled by 4 times the distance, and in between not at all.
                Bouncer o = bouncers.get(oi);
                GLColor c1 = o.color, c2 = OBSTACLE_TRACE_HL_COLOR;
                gl.glPushMatrix();
                gl.glTranslatef(o.t.x, o.t.y, o.t.z);
                {
                    float currentPos = (1 - position) * 8;
                    float segment = startingSegment + seg + rem;
                    float coeff = (5 + segment + 10 - o.segment) / 10;
                    if( coeff > 1 ) coeff = 1;
                    // Check the offset of the bouncer.
                    float len = o.t.length();
                    if( len < 0.75f * SEGMENT_LEN ) {
                        coeff *= proximityCoeff(o.pos, currentPos);
                    }
                    else if( len > BOUNCERS_OFFSET_MAX - 0.75 * SEGMENT_LEN ) {
                        if( tunnelMesh.getCurrentPart() == 0 ) {
                            coeff *= proximityCoeff((o.pos + 8) % 16, currentPos);
                        }
                        else coeff = 0;
                    }
                    else if( len < SEGMENT_LEN ) {
                        coeff *= 4.0f * (SEGMENT_LEN - len) * proximityCoeff(o.pos, currentPos);
                    }
                    else if( len > BOUNCERS_OFFSET_MAX - SEGMENT_LEN ) {
                        if( tunnelMesh.getCurrentPart() == 0 ) {
                            coeff *= 4.0f * (len - BOUNCERS_OFFSET_MAX + SEGMENT_LEN) * proximityCoeff((o.pos + 8) % 16, currentPos);
                        }
                        else coeff = 0;
                    }
                    else coeff = 0;
                    if( phaseShift ) {
                        coeff = 0;
                    }
                    if( ZONE_HUE_SHIFT != zone ) {
                        gl.glColor4f(
                            GLUtils.lerp(c1.getRed(), c2.getRed(), coeff), 
                            GLUtils.lerp(c1.getGreen(), c2.getGreen(), coeff), 
                            GLUtils.lerp(c1.getBlue(), c2.getBlue(), coeff), 
                            0.3f
                        );
                    }
                }
                gl.glVertexPointer(3, GL10.GL_FLOAT, 0, o.vertices);
                gl.glDrawElements(GL10.GL_TRIANGLES, 6 * 6, GL10.GL_UNSIGNED_SHORT, movableIndices);
                gl.glPopMatrix();
            }
            // Particles and the torpedo are drawn last, without cube texture coordinates.
            gl.glDisableClientState(GL10.GL_TEXTURE_COORD_ARRAY);
            particles.render((GL11) gl);
            if( torpedoInWater ) {
                torpedo.render(gl, now, torpedoX, torpedoY, torpedoZ);
            }
        }
    }

    private void setupZone(GL10 gl, int normalTex, int darkTex) {
        // The hue shift zone draws obstacles with a translucent grey and no vertex colours, the
        // nebula zone uses the dark textures, and the other zones use the normal textures with
        // vertex colours.
        if( ZONE_HUE_SHIFT == zone ) {    
            gl.glBindTexture(GL10.GL_TEXTURE_2D, normalTex);
            gl.glColor4f(0.8f, 0.8f, 0.8f, 0.2f);    
            gl.glDisableClientState(GL10.GL_COLOR_ARRAY);
        }
        else if( ZONE_NEBULA == zone ) {
            gl.glBindTexture(GL10.GL_TEXTURE_2D, darkTex);
            gl.glEnableClientState(GL10.GL_COLOR_ARRAY);
        }
        else {
            gl.glBindTexture(GL10.GL_TEXTURE_2D, normalTex);
            gl.glEnableClientState(GL10.GL_COLOR_ARRAY);
        }
        // During a phase shift obstacles are blended and do not write depth.
        if( phaseShift ) {
            gl.glEnable(GL10.GL_BLEND);
            gl.glAlphaFunc(GL10.GL_SRC_ALPHA, 1.0f);
            gl.glDepthMask(false);
        }
    }

	/**
	 * Draws the 2D HUD for the current state: the shield drain, focus overlay, shield and score
	 * displays sliding in, the bonus button, score labels, zone warning, stage heading and sponsor
	 * logos. It also moves a few states forward: the shield drain, the label slide and the switch
	 * from sponsors to the countdown.
	 */
	private void renderHud(GL10 gl, long timestamp) {
		
		int digitsWidth = width / 15;
		int RDISP_WIDTH = digitsWidth*4 + 8;
		int SHIELDS_DISP_WIDTH = shieldsMax*digitsWidth + 8;
		float scale = height / (float)320;
		float scaleTextLabel = height / (float)385;
		
		if (State.IN_PROGRESS == state) {
			// Shields drain linearly: with a 20000 ms timeout and 5000 ms elapsed the level is
			// 0.75. Below 0 one shield is lost and the period restarts.
			shieldLevel = 1.0f - (timestamp - timestampShieldsChangeLevel) / (float)(shieldsTimeout);
			if (shieldLevel < 0.0f) {
				if (shields > 0)
					--shields;
				timestampShieldsChangeLevel = timestamp;
			}
		}
		gl.glEnableClientState(GL10.GL_TEXTURE_COORD_ARRAY);
		gl.glDisableClientState(GL10.GL_COLOR_ARRAY);
		
		// Draw "focus" overlay
		GLUtils.drawTexOES(gl, focusTex, 0, 0, width, height, TEX256_CROP);
		
		// The battery warning pulses between alpha 0.2 and 1.0 and moves left during play to clear
		// the pause button.
		if (activity.isZeemoteEnabled() && activity.getZeemoteBatteryWarning()) {
			gl.glColor4f(1, 1, 1, 0.6f + 0.4f * FloatMath.sin(4.5f * timestamp/1000));
			if (State.IN_PROGRESS == state || State.STARTING_NEW_GAME == state)
				GLUtils.drawTexOES(gl, batteryTex, (int)(width-  99*scale), (int)(height-54*scale), (int)(54*scale), (int)(54*scale), TEX64_CROP);
			else
				GLUtils.drawTexOES(gl, batteryTex, (int)(width-54*scale), (int)(height-54*scale), (int)(54*scale), (int)(54*scale), TEX64_CROP);
		}			
		
		// During the countdown the shield display slides in from the right over the first second,
		// and the pause button fades in after 2.8 s.
		if (State.IN_PROGRESS == state || State.STARTING_NEW_GAME == state) {
			
			int xpos;
			if (State.STARTING_NEW_GAME == state) {
				float coeff = (timestamp - timestampStart) / (float)(1000);
				xpos = width - Math.min(Math.max(-8, (int)(coeff*(SHIELDS_DISP_WIDTH) - 8.0f)), SHIELDS_DISP_WIDTH);
				gl.glColor4f(1, 1, 1, 0.8F * Math.min(1, Math.max(0, coeff-2.8f)));
			} else {
				xpos = width - SHIELDS_DISP_WIDTH;
				gl.glColor4f(1, 1, 1, 0.8f);
			}
			
			// Draw pause button
			GLUtils.drawTexOES(gl, pauseTex, (int)(width-40*scale), (int)(height-40*scale), (int)(40*scale), (int)(40*scale), TEX64_CROP);
			
			renderUpgrades(gl, scale);
			
			gl.glColor4f(1,1,1,1);
			// Draw shields display base
			GLUtils.drawTexOES(gl, dispTex, xpos - 8 + 0, digitsWidth/2 - 8, 16, digitsWidth + 16, RDISP_CROP_LEFT);
			GLUtils.drawTexOES(gl, dispTex, xpos - 8 + 16, digitsWidth/2 - 8, width - 8, digitsWidth + 16, RDISP_CROP_CENTER);
		
			// The score display slides in from the left during the first second and rests at x =
			// -3.
			int xposr;
			if (State.STARTING_NEW_GAME == state) {
				float coeff = (timestamp - timestampStart) / (float)(1000);
				xposr = -(int)Math.max((RDISP_WIDTH + 8)*(1.0f - coeff), 3);
			} else {
				xposr = -3;
			}
			GLUtils.drawTexOES(gl, dispTex, xposr, digitsWidth/2 - 8, RDISP_WIDTH - 8, digitsWidth + 16, LDISP_CROP_CENTER);
			GLUtils.drawTexOES(gl, dispTex, xposr + RDISP_WIDTH - 8, digitsWidth/2 - 8, 16, digitsWidth + 16, LDISP_CROP_RIGHT);
		
			// Display bonus
			if (hasBonus()) {
				// The bonus button fades in over 250 ms. Its ring repeats every 750 ms, growing
				// from half to full size while its alpha follows cos(pi/2 * phase) from 1 to 0.
				float coeff1 = (timestamp - timestampBonusChanged)/(float)(250);
				float coeff2 = (timestamp - timestampBonusChanged)/(float)(750);
				coeff2 = FloatMath.cos((float)Math.PI*(coeff2 - FloatMath.floor(coeff2)) / 2);
				if (coeff1 > 1)
					coeff1 = 1;
				GLColor c = BONUSES_COLORS[bonus];
				gl.glColor4f(c.getRed(), c.getGreen(), c.getBlue(), 0.8F*coeff1);
				float bonusSize = 64*scale;
				GLUtils.drawTexOES(gl, buttonTex, (int)(bonusSize/4), (int)(height-3*bonusSize/4), (int)(bonusSize/2), (int)(bonusSize/2), TEX64_CROP);
				gl.glColor4f(c.getRed(), c.getGreen(), c.getBlue(), 0.8F*coeff2);
				final float ringSize = (0.50f*(1-coeff2) + 0.50f)*scale*64;
				final float ringMaring = (64*scale - ringSize) / 2;
				GLUtils.drawTexOES(gl, ringTex, (int)(ringMaring+0.375f), (int)(height-ringSize-ringMaring+0.375f), (int)FloatMath.ceil(ringSize), (int)FloatMath.ceil(ringSize), TEX64_CROP);
				gl.glColor4f(1,1,1,1);
			}
			
			// The calibration or controller-connected plate fades in over 500 ms and fades out
			// between 2.2 and 3.2 s after the start.
			if ((State.STARTING_NEW_GAME == state) && (calibrationEnabled || activity.isZeemoteEnabled())) {
				int labelId;
				if (activity.isZeemoteEnabled()) {
					labelId = labelZeemoteConnected;
				} else
					labelId = labelCalibratingSensor;
				float lWidth = scaleTextLabel*(30+labels.getWidth(labelId));
				float lHeight = scaleTextLabel*(10+labels.getHeight(labelId));
				float lLeft = width / 2 - lWidth/2;
				float lBottom = height / 3 - lHeight/2;
				int side = (int)(10*scaleTextLabel);
				float coeff = Math.max(0, 1.0f - Math.max(0, (timestamp-timestampStart)/(float)1000 - 2.2f));
				float scoeff = Math.min(1, (timestamp-timestampStart)/(float)500);
				gl.glColor4f(0F, 0F, 0F, 0.7F*coeff*scoeff);
				GLUtils.drawTexOES(gl, hlTex, (int)lLeft+side, (int)lBottom, (int)(lWidth-side*2), (int)lHeight, HL_CROP_CENTER);
			}		
			// Draw scores with high score (if any) label
			if ((State.IN_PROGRESS == state) || (State.STARTING_NEW_GAME == state)) {
					
				// In a challenge against a contender, the label says beat-score until it is passed
				// and challenge-completed after. Other modes use best-score.
				int labelHighScore = this.labelHighScore;
				int labelId = labelHighScore;  
				if (config instanceof ChallengeModeConfig) {
					if (isChallengeMode)
						if (score < ((ChallengeModeConfig)config).GetContenderResult())
							labelId = labelBeatScore;
						else
							labelId = labelChallengeCompleted;
				} else {
					labelId = labelBestScore;
				}
			
				float scoreWidth = 0.0f;
				if ((labelId == labelBeatScore || labelId == labelBestScore) && (displayedScore >= 0))
					scoreWidth = (30 + digits.getWidth(displayedScore))*scaleTextLabel/2.8f;
				float lWidth = scaleTextLabel*(30+labels.getWidth(labelId)) + scoreWidth;
				float lHeight = scaleTextLabel*(10+labels.getHeight(labelId));
				float lLeft = width / 2 - lWidth/2;
				float lBottom = height / 2.3f - lHeight/2;
				int side = (int)(10*scaleTextLabel);
				float coeff = Math.max(0, 1.0f - Math.max(0, (timestamp-timestampStart)/(float)1000 - 2.2f));
				float scoeff = Math.min(1, (timestamp-timestampStart)/(float)500);
				gl.glColor4f(0, 0, 0, 0.7f*scoeff);
				GLUtils.drawTexOES(gl, hlTex, (int)lLeft+side, (int)(lBottom-labelHighScorePosY), (int)(lWidth-side*2), (int)lHeight, HL_CROP_CENTER);
			}
		}
		
		if (State.IN_PROGRESS == state) {
			// Draw shields indicators
			float zoneWarningTop = height*0.88f;
			// For 250 ms after a change the indicators animate. Gains refill existing slots and
			// grow the new ones. Losses fade the lost slots while they grow to 1.5 times their
			// size.
			if (timestamp - timestampShieldsChange < 250) {
				float coeff = (timestamp - timestampShieldsChange) / (float)(250);
				if (shieldsPrev < shields) {
					renderShieldInd(gl, 0, shieldsPrev, 0.75f, 1.0f, Math.min(1.0f, prevShieldLevel + coeff));
					renderShieldInd(gl, shieldsPrev, shields, 0.75f, 1.0f, coeff);
				} else {
					renderShieldInd(gl, 0, shields, 0.75f, 1, shieldLevel);
					renderShieldInd(gl, shields, shieldsPrev, 0.75f * (1.0f - coeff), 1.0f + 0.5f*coeff, prevShieldLevel);
				}
			} else if (shields > 0) {
				renderShieldInd(gl, 0, shields, 0.75f, 1.0f, shieldLevel);
			}
			
			// The zone warning plate is built from the left cap, stretched centre and right cap of
			// the highlight texture.
			if (zoneCountDown > 0) {
				float lWidth = 0.8f * width;
				float lHeight = 1.2f*scale*labels.getHeight(labelZoneChangeWarning) + labels.getHeight(labelsZonePrefixes[targetZone])*scale + 20*scale;
				float lLeft = width / 2 - lWidth/2;
				float lBottom = zoneWarningTop + labels.getHeight(labelZoneChangeWarning)*scale/2 + 10*scale - lHeight;
				int side = (int)(30*scale);
				gl.glColor4f(0F, 0F, 0F, 0.3F);
				GLUtils.drawTexOES(gl, hlTex, (int)lLeft, (int)lBottom, side, (int)lHeight, HL_CROP_LEFT);
				GLUtils.drawTexOES(gl, hlTex, (int)lLeft+side, (int)lBottom, (int)(lWidth-side*2), (int)lHeight, HL_CROP_CENTER);
				GLUtils.drawTexOES(gl, hlTex, (int)lLeft+(int)(lWidth-side), (int)lBottom, side, (int)lHeight, HL_CROP_RIGHT);
			}
			gl.glColor4f(1,1,1,1);
			// Draw scores
			float scale2 = height / (float)480;
			labels.beginDrawing(gl, width, height);
			digits.draw(gl, RDISP_WIDTH-4, digitsWidth, scale2, LabelMaker.Anchor.CENTER_RIGHT, score);
			// Timer label zoneCountDown - 1 is shown, so the 3-second label comes first, next to
			// the target zone's name.
			if (zoneCountDown > 0) {
				// Draw zone change warning
				gl.glColor4f(1, 1, 1, 0.8f);
				labels.draw(gl, width/2, zoneWarningTop, scale, LabelMaker.Anchor.CENTER, labelZoneChangeWarning);
				float timerWidth = 1.05f*scale*labels.getWidth(labelsZoneTimer[zoneCountDown - 1]);
				float zoneNameWidth = scale*labels.getWidth(labelsZonePrefixes[targetZone]);
				float total = (timerWidth + zoneNameWidth);
				if (zoneDisplayLTR) {
					float roff = width - (width - total)/2; 
					labels.draw(gl, roff, zoneWarningTop - 1.2f*scale*labels.getHeight(labelZoneChangeWarning), scale, LabelMaker.Anchor.CENTER_RIGHT, labelsZoneTimer[zoneCountDown - 1]);
					labels.draw(gl, roff - timerWidth, zoneWarningTop - 1.2f*scale*labels.getHeight(labelZoneChangeWarning), scale, LabelMaker.Anchor.CENTER_RIGHT, labelsZonePrefixes[targetZone]);
				} else {
					float loff = (width - total)/2; 
					labels.draw(gl, loff, zoneWarningTop - 1.2f*scale*labels.getHeight(labelZoneChangeWarning), scale, LabelMaker.Anchor.CENTER_LEFT, labelsZoneTimer[zoneCountDown - 1]);
					labels.draw(gl, loff + timerWidth, zoneWarningTop - 1.2f*scale*labels.getHeight(labelZoneChangeWarning), scale, LabelMaker.Anchor.CENTER_LEFT, labelsZonePrefixes[targetZone]);
				}
			}
			labels.endDrawing(gl);
		}
		
		// The best-score label fades in over 500 ms. Once the race runs it slides up by half the
		// screen height per second until it is above a third of the height.
		if ((State.STARTING_NEW_GAME == state) || (State.IN_PROGRESS == state)) {
			float coeff = Math.max(0, 1.0f - Math.max(0, (timestamp-timestampStart)/(float)1000-2.2f));
			float scoeff = Math.min(1, (timestamp-timestampStart)/(float)500);
			gl.glColor4f(0.9f, 0.9f, 0.9f, 0.9f*scoeff);
			labels.beginDrawing(gl, width, height);
			if (!addHighScore) {
				this.refreshScore();
				addHighScore = true;
			}
			
			int labelHighScore = this.labelHighScore;
			int pointsLabelId = labelHighScore;  
			if (config instanceof ChallengeModeConfig) {
				if (isChallengeMode)
					if (score < ((ChallengeModeConfig)config).GetContenderResult())
						pointsLabelId = labelBeatScore;
					else
						pointsLabelId = labelChallengeCompleted;
			} else {
				pointsLabelId = labelBestScore;
			}
			
			float scoreWidth = 0.0f;
			if ((displayedScore >= 0) && (pointsLabelId == labelBeatScore || pointsLabelId == labelBestScore)) {
				scoreWidth = digits.getWidth(displayedScore)*scaleTextLabel / (float)2.8;
				digits.draw(gl, width/2 - scoreWidth/2 + labels.getWidth(pointsLabelId)*scaleTextLabel / (float)2, height / (float)2.295 - labelHighScorePosY, scaleTextLabel / (float)2.8, LabelMaker.Anchor.CENTER_LEFT, displayedScore);
			}
			labels.draw(gl, width/2 - scoreWidth/2, height / (float)2.3 - labelHighScorePosY, scaleTextLabel, LabelMaker.Anchor.CENTER, pointsLabelId);
			if ((State.IN_PROGRESS == state) && (labelHighScorePosY < height / (float)3.0))
				labelHighScorePosY += (height / 2.0f)*dt;
			
			// The stage and run heading is laid out from measured label widths and two-digit
			// number widths, then centred.
			if (State.STARTING_NEW_GAME == state) {
				gl.glColor4f(0.9f, 0.9f, 0.9f, 0.9f*coeff*scoeff);
				
				if (calibrationEnabled || activity.isZeemoteEnabled()) {
					int i;
					if (activity.isZeemoteEnabled()) {
						i = labelZeemoteConnected;
					} else
						i = labelCalibratingSensor;
					labels.draw(gl, width/2, height / 3, scaleTextLabel, LabelMaker.Anchor.CENTER, i);
				}
				if (config instanceof StagesModeRaceConfig) {
					int stage = Stages.getRaceStage(config);
					int run = Stages.getCurrentRaceNumber(stage);
					float stagesWidth = scale*labels.getWidth(labelStage);
					float runWidth = scale*labels.getWidth(labelRun);
					float slashWidth = scale*labels.getWidth(labelSlash);
					float digitWidth = scale*stageDisplayDigits.getMaxDigitWidth();
					float stageNumberWidth = 2*scale*stageDisplayDigits.getMaxDigitWidth();
					float runNumberWidth = 2*scale*stageDisplayDigits.getMaxDigitWidth();
					float total = stagesWidth + runWidth + slashWidth + stageNumberWidth + runNumberWidth + digitWidth;
					float left = (width - total) / 2;
					float ypos = (height*3)/5;
					labels.draw(gl, left, ypos, scale, LabelMaker.Anchor.CENTER_LEFT, labelStage);
					left += digitWidth/2 + stagesWidth;
					stageDisplayDigits.draw(gl, left, ypos, scale, LabelMaker.Anchor.CENTER_LEFT, stage + 1, 2);
					left += stageNumberWidth;
					labels.draw(gl, left, ypos, scale, LabelMaker.Anchor.CENTER_LEFT, labelSlash);
					left += slashWidth;
					labels.draw(gl, left, ypos, scale, LabelMaker.Anchor.CENTER_LEFT, labelRun);
					left += digitWidth/2 + runWidth;
					stageDisplayDigits.draw(gl, left, ypos, scale, LabelMaker.Anchor.CENTER_LEFT, run + 1, 2);
				} else if (config instanceof ChallengeModeConfig) {
					float ypos = (height*3)/5;
					labels.draw(gl, width/2, ypos, scale, LabelMaker.Anchor.CENTER, labelChallenge);
				}
			}
			labels.endDrawing(gl);
		}
		
		// Each sponsor logo lasts 3 s: it widens in over 0.5 s, holds, and narrows between 2.5 and
		// 3 s; at 2.75 s the scale is 0.5. With no logo list, or after the last logo, the
		// countdown starts and timestampStart is reset.
		if ((State.SPONSORS_DISPLAY == state) && (!exiting)) {
			float logoT = (timestamp - timestampLogo) / (float)1000;
			float coeff = 1.0F;
			if (logoT < 0.5f)
				coeff = logoT / 0.5f;
			else if ((logoT > 2.5f) && (logoT < 3.0f))
				coeff = 1 - (logoT - 2.5f)/0.5f;
			else if (logoT >= 3.0f) {
				++currentLogo;
				timestampLogo = timestamp;
				coeff = 0.0f;
			}
			if (logoTexList == null || currentLogo >= logoTexList.length) {
				state = State.STARTING_NEW_GAME;
				timestampStart = timestamp;
			} else {
				float scale2 = height / (float)480;
				final float totalDuration = 3.0f*logoTexList.length;			
				float t = (timestamp - timestampStart) / (float)1000;
				gl.glColor4f(1.0f, 0.7f, 0.17f, 0.99f);
				if (t < 0.5f) {
					gl.glColor4f(1.0f, 0.7f, 0.17f, 0.8f*(t / 0.5f));
				} else if (t > totalDuration - 0.5f) {
					gl.glColor4f(1.0f, 0.7f, 0.17f, 0.99f*(1.0f - (t - (totalDuration-0.5f)) / (float)(0.5f)));
				}
				labels.beginDrawing(gl, width, height);
				labels.draw(gl, width/2, 0.85f*height, scale, LabelMaker.Anchor.CENTER, labelSponsors);
				labels.endDrawing(gl);
				gl.glEnable(GL10.GL_BLEND);
				gl.glColor4f(1,1,1,coeff);
				GLUtils.drawTexOES(gl, logoTexList[currentLogo], (int)((width - (440*scale2*coeff))/2), (int)((height-220*scale2)/2), (int)(440*scale2*coeff), (int)(220*scale2), SPONSOR_LOGO_CROP);
			}
		}
		gl.glDisable(GL10.GL_BLEND);
	}

    /**
     * Upgrade icons are stacked upward from the bottom-left corner in 48-unit slots with 12-unit
     * gaps above a 64-unit margin: recharger, then torpedo, then phase shift. The touch listener
     * uses matching bands.
     */
    private void renderUpgrades(final GL10 gl, final float uiDensity) {
        int gap = (int) (12f * uiDensity / 2f);
        if (hasRecharger) {
            GLUtils.drawTexOES(gl, rechargerTex, gap,
                    (int) (height - (48 + 64 + gap) * uiDensity), (int) (48f * uiDensity),
                    (int) (48f * uiDensity), TEX256_CROP);
        }
        if (hasTorpedo) {
            // For 250 ms after recharging, a full clock fades out while the torpedo icon brightens
            // from 0.2 to 0.8 alpha.
            if (now - timestampTorpedoRecharged < 250L) {
                float coeff = (now - timestampTorpedoRecharged) / 250f;
                gl.glColor4f(1f, 1f, 1f, 0.8f * (1f - coeff));
                renderRechargeClock(gl, 1f,
                        gap + 48f * uiDensity / 2f,
                        height - (48 + 64 + 12 + 48 + gap) * uiDensity + 48f * uiDensity / 2f,
                        uiDensity, 1f * (1f - coeff));
                gl.glColor4f(1f, 1f, 1f, .2f + .6f * coeff);
                GLUtils.drawTexOES(gl, torpedoTex, gap,
                        (int) (height - (48 + 64 + 12 + 48 + gap) * uiDensity), (int) (48f * uiDensity),
                        (int) (48f * uiDensity), TEX256_CROP);
            } else {
                GLUtils.drawTexOES(gl, torpedoTex, gap,
                        (int) (height - (48 + 64 + 12 + 48 + gap) * uiDensity), (int) (48f * uiDensity),
                        (int) (48f * uiDensity), TEX256_CROP);
            }
        } else {
            // While recharging, a dimmed icon is shown with a clock that fills with
            // torpedoRechargeLevel.
            if (torpedoRecharing) {
                gl.glColor4f(1f, 1f, 1f, 0.2f);
                GLUtils.drawTexOES(gl, torpedoTex, gap,
                        (int) (height - (48 + 64 + 12 + 48 + gap) * uiDensity),
                        (int) (48f * uiDensity), (int) (48f * uiDensity),
                        TEX256_CROP);
                gl.glColor4f(1f, 1f, 1f, 0.8f);
                renderRechargeClock(gl, torpedoRechargeLevel,
                        gap + 48f * uiDensity / 2f,
                        height - (48 + 64 + 12 + 48 + gap) * uiDensity + 48f * uiDensity / 2f,
                        uiDensity, 1f);
            }
        }
        if (hasPhaseShift) {
            GLUtils.drawTexOES(gl, phaseShiftTex, gap,
                    (int) (height - (48 + 64 + 12 + 48 + 12 + 48 + gap) * uiDensity), (int) (48f * uiDensity),
                    (int) (48f * uiDensity), TEX256_CROP);
        }
    }

    /**
     * Draws the first (int)(20*level)*2+2 strip vertices of the ring. Below 4 (a level under 0.05)
     * nothing is drawn. A pixel orthographic projection is pushed and popped, so the caller's 2D
     * matrices are left unchanged.
     */
    private void renderRechargeClock(final GL10 gl, final float level,
                                     final float offx, final float offy, final float uiDensity,
                                     final float alpha) {
        int count = (int) (20 * level) * 2 + 2;

        if (count < 4) {
            return;
        }
        gl.glDisable(GL10.GL_TEXTURE_2D);

        gl.glMatrixMode(GL10.GL_PROJECTION);
        gl.glPushMatrix();
        gl.glLoadIdentity();
        gl.glOrthof(0, width, 0, height, 0, 1);
        gl.glMatrixMode(GL10.GL_MODELVIEW);
        gl.glPushMatrix();
        gl.glLoadIdentity();
        gl.glTranslatef(offx, offy, 0);
        gl.glScalef(uiDensity, uiDensity, 1f);
        gl.glVertexPointer(3, GL10.GL_FLOAT, 0, rechargeClock);
        gl.glDrawArrays(GL10.GL_TRIANGLE_STRIP, 0, count);
        gl.glMatrixMode(GL10.GL_PROJECTION);
        gl.glPopMatrix();
        gl.glMatrixMode(GL10.GL_MODELVIEW);
        gl.glPopMatrix();

        gl.glEnable(GL10.GL_TEXTURE_2D);
    }

    /**
     * Draws shield slots pos to shields-1, left to right from the display's left edge. Only the
     * last slot is cut to shadowCoeff of its width: at 0.5 its crop is 32 texels and its quad is
     * 0.45 of the scaled size.
     */
    private void renderShieldInd(final GL10 gl, final int pos,
                                 final int shields, float alpha, float scale, float shadowCoeff) {
        float size = width / 15;
        float offset = size * 0.05f;
        scale *= size;
        float offs = (scale - size) / 2f;
        float xpos = width - (shieldsMax * size + 8f) + pos * size;
        gl.glColor4f(SHIELD_SPOT_COLOR1.getRed(), SHIELD_SPOT_COLOR1.getGreen(),
                SHIELD_SPOT_COLOR1.getBlue(), alpha);
        float scale2;

        for (int i = pos; i < shields; i++, xpos += size) {
            if (i == shields - 1) {
                // the last spot is cropped to the remaining level
                shieldIndCrop[2] = (int) (64f * shadowCoeff);
                scale2 = scale * shadowCoeff;
            } else {
                shieldIndCrop[2] = 64;
                scale2 = scale;
            }
            GLUtils.drawTexOES(gl, shieldTex, (int) (xpos - offs + offset / 2f),
                    (int) (size / 2f - offs + offset),
                    (int) (0.9f * scale2), (int) (0.9f * scale), shieldIndCrop);
        }
    }

    /**
     * Smallest power of two not below in: 100 gives 128, and any value up to 1 gives 1.
     */
    private int nearestPow2(int in) {
        int out = 1;
        while (out < in) {
            out <<= 1;
        }
        return out;
    }

    /**
     * Only stores the size; each frame sets its own viewport and projection.
     */
    @Override
    public void onSurfaceChanged(GL10 gl, int w, int h) {
        width = w;
        height = h;
        gl.glEnable(GL10.GL_DITHER);
        gl.glHint(GL10.GL_PERSPECTIVE_CORRECTION_HINT, GL10.GL_NICEST);
    }

    /**
     * Decodes without density scaling and uploads with linear filtering. The bitmap is recycled
     * after upload, and a failed decode throws with the resource name.
     */
    private int loadTex(final GL10 gl, final Resources r, final int id) {
        final Bitmap bmp = BitmapFactory.decodeResource(r, id, NODPI_OPTS);
        if (null == bmp) {
            throw new RuntimeException("Bitmap loading failed " + r.getResourceName(id));
        }
        final int tex = GLUtils.createGLTexture(gl);
        gl.glBindTexture(GL10.GL_TEXTURE_2D, tex);
        android.opengl.GLUtils.texImage2D(GL10.GL_TEXTURE_2D, 0, bmp, 0);
        gl.glTexParameterf(GL10.GL_TEXTURE_2D, GL10.GL_TEXTURE_MIN_FILTER, GL10.GL_LINEAR);
        gl.glTexParameterf(GL10.GL_TEXTURE_2D, GL10.GL_TEXTURE_MAG_FILTER, GL10.GL_LINEAR);
        bmp.recycle();
        return tex;
    }


    /**
     * RGB_565 mipmapped upload for the tunnel and obstacle textures.
     */
    private int loadTexWithMipMaps(final GL10 gl, final Resources r, final int id) {
        final Bitmap bmp = BitmapFactory.decodeResource(r, id, NODPI_565_OPTS);
        final int tex = GLUtils.loadAndCreateMipMaps2D(gl, bmp);
        gl.glTexParameterf(GL10.GL_TEXTURE_2D, GL10.GL_TEXTURE_MIN_FILTER, GL10.GL_LINEAR_MIPMAP_LINEAR);
        gl.glTexParameterf(GL10.GL_TEXTURE_2D, GL10.GL_TEXTURE_MAG_FILTER, GL10.GL_LINEAR_MIPMAP_LINEAR);
        return tex;
    }

    /**
     * Every texture, label and menu resource is created again on each call. The extension list
     * decides whether particles use point-size arrays and blur.
     */
    @Override
    public void onSurfaceCreated(GL10 gl, EGLConfig config) {
        String extensionsList = gl.glGetString(GL10.GL_EXTENSIONS);
        if (null == extensionsList) {
            extensionsList = "";
        }
        final StringTokenizer tokenizer = new StringTokenizer(extensionsList);
        extensions.clear();
        while (tokenizer.hasMoreTokens()) {
            final String extension = tokenizer.nextToken().trim();
            extensions.add(extension);
        }
        particles.setBlurEnabled(extensions.contains("OES_point_size_array") ||
                extensions.contains("GL_OES_point_size_array"));
        particles.setPointSizeArrayEnabled(extensions.contains("OES_point_size_array") ||
                extensions.contains("GL_OES_point_size_array"));
        final Resources r = activity.getResources();
        trackTex = loadTexWithMipMaps(gl, r, R.drawable.block1);
        trackDarkTex = loadTexWithMipMaps(gl, r, R.drawable.dark1);

        blockTex = loadTexWithMipMaps(gl, r, R.drawable.obstacle1);
        blockDarkTex = loadTexWithMipMaps(gl, r, R.drawable.dark1);

        beamTex = loadTexWithMipMaps(gl, r, R.drawable.obstacle2);
        beamDarkTex = loadTexWithMipMaps(gl, r, R.drawable.dark2);

        spikeTex = loadTexWithMipMaps(gl, r, R.drawable.obstacle1);
        spikeDarkTex = loadTexWithMipMaps(gl, r, R.drawable.dark1);

        for (int i = 0; i < SPOT_TEXTURE_IDS.length; i++) {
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
        pauseTex = loadTex(gl, r, R.drawable.pause_button);
        focusTex = loadTex(gl, r, R.drawable.focus);
        rechargerTex = loadTex(gl, r, R.drawable.shields_recharger_tex);
        torpedoTex = loadTex(gl, r, R.drawable.tachyon_torpedo_tex);
        phaseShiftTex = loadTex(gl, r, R.drawable.phase_shift_tex);

        particles.setTexture(particleTex);
        paint0 = new Paint();
        paint0.setAntiAlias(true);
        paint0.setSubpixelText(true);
        paint0.setTypeface(Typeface.createFromAsset(activity.getAssets(), "fonts/quer.ttf"));
        paint0.clearShadowLayer();
        paint0.setShadowLayer(0f, 0f, 0f, 0xffffffff);
        paint0.setColor(0xffffffff);
        paint0.setFakeBoldText(false);

        paint1 = new Paint();
        paint1.setAntiAlias(true);
        paint1.setFakeBoldText(true);
        paint1.setSubpixelText(true);
        paint1.setTextSize(36f);
        paint1.setTypeface(Typeface.createFromAsset(activity.getAssets(), "fonts/blockout.ttf"));
        paint1.clearShadowLayer();
        paint1.setColor(0xffffffff);

        // All label ids, including the menus' own labels, must be added between beginAdding and
        // endAdding.
        labels.initialize(gl);
        labels.beginAdding(gl);
        menuGameOver.initialize(gl, activity, labels);
        menuPause.initialize(gl, activity, labels);
        menuFinishedRun.initialize(gl, activity, labels);
        menuFinishedStage.initialize(gl, activity, labels);
        mainMenu.initialize(gl, blockTex);

        paint0.setTextSize(20f);
        labelSponsors = labels.add(gl, r.getString(R.string.contest_sponsors_header), paint0);

        labelZoneChangeWarning = labels.add(gl, r.getString(R.string.enter_zone_header), paint0);

        for (int i = 0; i < 3; i++) {
            labelsZoneTimer[i] = labels.addWithLabel(gl, "timer" + i, r.getString(R.string.enter_zone_timer, i + 1), paint0);
        }

        labelBlackout = labels.add(gl, r.getString(R.string.enter_dark_zone_name), paint0);
        labelGravity = labels.add(gl, r.getString(R.string.enter_gravity_zone_name), paint0);
        labelHueShift = labels.add(gl, r.getString(R.string.enter_hue_shift_zone_name), paint0);
        labelNebula = labels.add(gl, r.getString(R.string.enter_nebula_zone_name), paint0);
        labelPlasma = labels.add(gl, r.getString(R.string.enter_plasma_zone_name), paint0);

        // renderHud reads labelsZonePrefixes[targetZone], so slots 1 to 5 must match the zone
        // numbers the ItemsManager zone constants use.
        labelsZonePrefixes[1] = labelBlackout;
        labelsZonePrefixes[2] = labelGravity;
        labelsZonePrefixes[3] = labelHueShift;
        labelsZonePrefixes[4] = labelNebula;
        labelsZonePrefixes[5] = labelPlasma;

        paint0.setTextSize(18f);
        labelStage = labels.add(gl, r.getString(R.string.stage_label), paint0,
                0xff000000);
        labelRun = labels.add(gl, r.getString(R.string.run_label), paint0,
                0xff000000);
        labelChallenge = labels.add(gl, r.getString(R.string.challenge_label), paint0,
                0xff000000);
        labelSlash = labels.add(gl, " / ", paint0,
                0xff000000);
        stageDisplayDigits = new Digits(gl, labels, paint0,
                0xff000000);

        paint0.setTextSize(11f);

        labelCalibratingSensor = labels.add(gl, r.getString(R.string.calibrating_sensor),
                paint0);

        labelBeatScore = labels.add(gl, r.getString(R.string.high_score_label_beat) + "  "
                , paint0);

        labelHighScore = labels.add(gl, r.getString(R.string.high_score_label_create),
                paint0);

        labelBestScore = labels.add(gl, r.getString(R.string.high_score_label_personal) + "  "
                , paint0);

        refreshScore();

        labelChallengeCompleted = labels.add(gl, r.getString(R.string.challenge_completed), paint0);

        labelZeemoteConnected = labels.add(gl, r.getString(R.string.zeemote_connected), paint0);

        digits = new Digits(gl, labels, paint1, 0xff000000);
        labels.endAdding(gl);

        torpedo.initialize(gl);
        AdService.getInstance().initialize(gl);
    }

    /**
     * Picks the displayed score: the contender's result in challenge mode,
     * the personal best otherwise.
     */
    public void refreshScore() {
        // Also sets isChallengeMode, which chooses the HUD label and the continue offer. Outside
        // challenges the saved best may be updated by this call.
        if (config instanceof ChallengeModeConfig) {
            if (((ChallengeModeConfig) config).GetContenderResult() > 0) {
                displayedScore = ((ChallengeModeConfig) config).GetContenderResult();
                isChallengeMode = true;
            } else {
                displayedScore = -1;
                isChallengeMode = false;
            }
        } else {
            displayedScore = savePersonalBest();
        }
    }

    @Override
    public void onPause() {
        // From the menu or an ad it returns to the menu. During a race it enters pause directly,
        // with the pause start taken from the last update so the compensation covers the time
        // since then. During start or sponsors it prepares the game again from the beginning.
        if (fullScreenAd || State.MAIN_MENU == state) {
            fullScreenAd = false;
            state = State.MAIN_MENU;
            mainMenu.pause();
        } else if (State.IN_PROGRESS == state) {
            state = State.PAUSE;
            currentMenu = menuPause;
            menuPause.setup(getScore(), -1);
            menuPause.setOptionEnabled(1,
                    !(config instanceof ChallengeModeConfig));
            menuPause.setOptionEnabled(2,
                    !(config instanceof ChallengeModeConfig));

            timestampPause = timestampLastUpdate;
            activity.slideInAd();
        } else if (State.STARTING_NEW_GAME == state || State.SPONSORS_DISPLAY == state) {
            state = State.STARTING_NEW_GAME;
            prepareNewGame(true);
        } else if (State.GAME_OVER == state || State.PAUSE == state) {
            //NOP
        } else {
            throw new RuntimeException("Unhandled state " + state);
        }
    }

    @Override
    public void onPaused() {
    }

    /**
     * Reloads preferences and reattaches the active dialog's touch handler. On the menu the banner
     * ad slides in unless the activity reports a window open.
     */
    @Override
    public void onResume() {
        mainMenu.unlock();
        loadPrefs();
        enableCurrentDialog();

        if (State.MAIN_MENU == state) {
            if (!activity.IsWindowOpened()) {
                activity.slideInAd();
            }
            surface.setOnTouchListener(mainMenu);
        }
    }

    /**
     * The axis depends on display orientation. Tilt is filtered against the zero point, then
     * sign(x) * |x|^0.66 boosts small tilts: 0.5 becomes about 0.63 and 0.1 about 0.22. value is
     * always kept for calibration.
     */
    @Override
    public void onSensorChanged(float[] input) {
        if (display.getOrientation() == 0) {
            value = -input[0];
        } else {
            value = input[1];
        }
        if (State.IN_PROGRESS == state) {
            inclination = filter.correct(value - zeroPoint);
            inclination = (float) (Math.signum(inclination) * Math.pow(Math.abs(inclination), 0.66));
        }
    }

    private boolean hasBonus() {
        return bonus != 0;
    }

    private void removeBonus() {
        bonus = 0;
    }

    /**
     * Band alpha pulses between 0.3 and 1.0 with the segment. In part 1 it fades out over the 5
     * segments before morph end (changeSegment + 25 to + 30). When part 1 is next it fades in over
     * 5 segments from changeSegment - 20.
     */
    private void updateBandBlend(final int seg, final float rem) {

        float coeff, mcoeff;
        mcoeff = 0.3f + 0.35f * (FloatMath.sin(seg / 2f) + 1f);

        flatBandsAlpha = 0.0f;
        if (1 == tunnelMesh.getCurrentPart()) {
            if (seg > changeSegment + 30
                    - 5) {
                coeff = Math.max(0.f, 1f -
                        (seg + rem - (changeSegment + 30 - 5)) /
                                5f);
                flatBandsAlpha = coeff * mcoeff;
            } else {
                flatBandsAlpha = mcoeff;
            }
        } else if (1 == tunnelMesh.getNextPart() && seg > changeSegment - 20) {
            coeff = Math.min(1f,
                    (seg + rem - (changeSegment - 20)) / 5f);
            flatBandsAlpha = coeff * mcoeff;
        }
    }

    /**
     * py is the absolute segment. For 30 segments from changeSegment the tunnel morphs between
     * parts; for example changeSegment 100 and py 115.5 give 15.5 / 30, about 0.52. After that the
     * morph is completed, the next part is generated, and changeSegment moves to py plus its
     * length.
     */
    private void updateTunnelState(final int py, final float delta) {
        final int seg_ = py - changeSegment;
        isMorphing = false;
        if (seg_ < 0) {
            // Segment is not yet reached — do nothing
        } else if (seg_ < 30) {
            if (tunnelMesh.getCurrentPart() != tunnelMesh.getNextPart()) {
                isMorphing = true;
                morphFactor = Math.min(1f, Math.max(0f, (seg_ + delta) / 30f));
                morph(morphFactor);
            }
        } else { // time to start next part
            if (tunnelMesh.getCurrentPart() != tunnelMesh.getNextPart()) {
                morph(1f);

            }
            trackModel.generateNextPart(tunnelMesh, part);
            tunnelMesh.setNextPart(part.partType);
            changeSegment = part.partLength + py;
        }
        updateBandBlend(py, delta);
    }


    /**
     * Moves each byte toward 0xff: coeff 1 keeps the colour, coeff 0 gives white. Byte 0x40 at 0.5
     * gives (int)((64 - 255) * 0.5 + 255) = 159.
     */
    static int blendColor(int color, final float coeff) {
        if (coeff >= 1f) {
            // fully blended, color stays as it is
        } else if (coeff <= 0f) {
            color = 0xffffffff;
        } else {
            int x1 = (color >> 24) & 0xFF;
            int x2 = (color >> 16) & 0xFF;
            int x3 = (color >> 8) & 0xFF;
            int x4 = color & 0xFF;
            x1 = (int) ((x1 - 0xff) * coeff + 0xff);
            x2 = (int) ((x2 - 0xff) * coeff + 0xff);
            x3 = (int) ((x3 - 0xff) * coeff + 0xff);
            x4 = (int) ((x4 - 0xff) * coeff + 0xff);
            color = x1 << 24 | x2 << 16 | x3 << 8 | x4;
        }
        return color;
    }

    /**
     * Interpolates each byte from color1 to color2: at 0.5, 0x00 toward 0xff gives (int)127.5 =
     * 127.
     */
    static int blendColor2(int color1, int color2, final float coeff) {
        int x1;
        int x2;
        int x3;
        int x4;

        if (coeff >= 1f) {
            return color2;
        } else if (coeff <= 0f) {
            return color1;
        } else {
            x1 = (color1 >> 24) & 0xFF;
            x2 = (color1 >> 16) & 0xFF;
            x3 = (color1 >> 8) & 0xFF;
            x4 = color1 & 0xFF;

            int x1p = (color2 >> 24) & 0xFF;
            int x2p = (color2 >> 16) & 0xFF;
            int x3p = (color2 >> 8) & 0xFF;
            int x4p = color2 & 0xFF;

            x1 = (int) (x1 + (x1p - x1) * coeff);
            x2 = (int) (x2 + (x2p - x2) * coeff);
            x3 = (int) (x3 + (x3p - x3) * coeff);
            x4 = (int) (x4 + (x4p - x4) * coeff);

            color2 = x1 << 24 | x2 << 16 | x3 << 8 | x4;
        }
        return color2;
    }

	/**
	 * Distance from the lane centre obsPos + 0.5 to the player's lane coordinate. Lanes 0 and 15
	 * also measure across the seam. The result is min(1, sqrt(1.5 - distance)) up to 1.5 lanes and
	 * 0 beyond; player 7.5 near lane 7 gives 1, and 8.5 gives about 0.71.
	 */
	private float proximityCoeff(int obsPos, float pos) {
		float c;
		if (0 == obsPos) {
			c = Math.min(Math.abs(0.5f - pos), Math.abs(16.5f - pos));
		} else if (15 == obsPos) {
			c = Math.min(Math.abs(-0.5f - pos), Math.abs(15.5f - pos));
		} else{
			c = Math.abs(obsPos + 0.5f - pos);
		}
		if (c > 1.5f) {
			c = 0f;
		} else {
			c = Math.min(1f, FloatMath.sqrt(1.5f - c));
		}
		
		return c; 
	}
	
	/**
	 * Each lane swings between its two random colours at its own rate of 0.6 to 1.0 cycles per
	 * second and fills its whole strip. Near a finish the last segments are blended as well.
	 */
	private void updateHueShiftColors(long now) {	
		for (int i = 0; i < 16; i++) {
			float coeff = (float)(0.5 * Math.cos(2 * Math.PI * (now / 1000.0) * hueShiftCycle[i]) + 0.5);
			GLColor.interpolate(hueShiftFrom[i], hueShiftTo[i], coeff, hueShift[i]);
			hueShift[i].setAlpha(1f);
			hueShift[i].blend(0.8f);
		}

		for (int pos = 0; pos < 16; pos++) {
			int color = hueShift[pos].getColorRGBA();
			tunnelMesh.fillStrip(0, 49, pos, color);
		}
		
		// Segments past runLength - 2 are blended progressively over 10 segments: with runLength
		// 100, segment 103 gets 0.5.
		if (runLength > 0) {
			for (int i = 0; i <= 50; i++) {
				int seg = i + startingSegment;
				if (seg > runLength + 3 - 5) {
					float coeff = Math.min(1.0f, ((seg - (runLength + 3 - 5)) / 10.0f));
					tunnelMesh.blendSegment(i, 0, coeff);
				}
			}			
		}
		
		tunnelMesh.uploadColors();
	}
	
	/**
	 * Starts from a base colour (white, or a pulsing grey in the nebula zone) and paints a
	 * coloured trace up to 25 segments before each obstacle or movable. Traces fade in as the
	 * player approaches (trCoeff) and shift to the highlight colour when the player's lane is near
	 * (phalaxCoeff).
	 */
	private void updateColors(int currentSegment, float posCoeff, boolean darkNebula) {
		int baseColor = -1;
		
		final int segment = currentSegment;
		final float position = (1f - this.position) * 8f;
		
		final float morphCoeff;
		// morphCoeff is how strongly a beam's trace shows in the opposite lane: full in part 0,
		// none when part 2 is involved, and ramping while morphing to or from part 1.
		if (isMorphing) {
			if (2 == tunnelMesh.getCurrentPart() || 2 == tunnelMesh.getNextPart()) {
				morphCoeff = 0f;
			} else if (1 == tunnelMesh.getNextPart()) {
				morphCoeff = Math.max(0f, 1 - morphFactor * 4f);
			} else {
				morphCoeff = Math.max(0f, morphFactor * 2f - 1f);
			}
		} else if (tunnelMesh.getCurrentPart() == 0) {
			morphCoeff = 1f;
		} else {
			morphCoeff = 0f;
		}

		if (darkNebula) {
			float v = (float)(0.5 + 0.3 * Math.sin((now - timestampZone) / 200d));
			int bv = Math.min(0xFF, Math.max(0x00, (int)(0xFF * v)));
			baseColor = bv << 24 | 0xFF | bv << 16 | bv << 8;
		}
		
		tunnelMesh.clear(baseColor);
				
		int highlightColor = OBSTACLE_TRACE_HL_COLOR.getColorRGBA();
		
		final ObstacleBase[] tempArray = obstaclesTempArray;
		
		final PoolList<Obstacle> obstacles = this.obstacles;
		final PoolList<Movable> movables = this.movables;
		
		int aux = 0;
		final int obstaclesSize = obstacles.size();
		final int movableSize = movables.size();

		// Obstacles and movables are sorted together with ObstacleBase's ordering, then painted
		// from the last element back to the first.
		for (int i = 0; i < obstaclesSize; i++, aux++) {
			tempArray[aux] = obstacles.get(i);
		}
		for (int i = 0; i < movableSize; i++, aux++) {
			tempArray[aux] = movables.get(i);
		}
		
		Arrays.sort(tempArray, 0, obstaclesSize + movableSize);

		for (int i = obstaclesSize + movableSize - 1; i >= 0; i--) {
			ObstacleBase obs = tempArray[i];
			int obsSegment = obs.segment;
			// 25 is number of segments traces which is visible ahead of the obstacle
			if (obsSegment - segment < 25) {
				int s1 = obsSegment - 25 - startingSegment;

				if (s1 < 0) s1 = 0;
				int c1 = obs.color.getColorRGBA();

				// trCoeff reaches 1 ten segments after the trace begins: for an obstacle at 100,
				// segment 80 gives 0.5. phalaxCoeff rises from 0 at 15 segments before the
				// obstacle to 1 at 5 before.
				float trCoeff = (float)(segment + posCoeff - (obsSegment - 25)) / 10f;
				float phalaxCoeff = Math.min(1f, (float)(segment + posCoeff + 5 + 10 - obsSegment) / 10f);
		
				// During a phase shift traces are dimmed to at most half and never highlighted.
				if (phaseShift) {
					phalaxCoeff = 0f;
					trCoeff = Math.min(0.5f, trCoeff);
				}
				
				if (obs instanceof Obstacle) {
					Obstacle obstacle = (Obstacle)obs;
					int pos = obstacle.pos;
					int color1, color2, color, blended;
					if (darkNebula) {
						color2 = blendColor2(c1, highlightColor, proximityCoeff(pos, position) * phalaxCoeff);
						color1 = blendColor2(baseColor, color2, trCoeff);						
					} else {
						blended = blendColor2(c1, highlightColor, proximityCoeff(pos, position) * phalaxCoeff);
						color1 = blendColor2(baseColor, blended, trCoeff);
					}
					tunnelMesh.fillStrip(s1, obsSegment - startingSegment, pos, color1);
					// A beam spans the tube, so in part 0 its trace is also blended into the
					// opposite lane.
					if (2 == obstacle.type && morphCoeff > 0f) {
						pos = (pos + 8) % 16;
						if (darkNebula) {
							color = blendColor2(baseColor, highlightColor, proximityCoeff(pos, position) * phalaxCoeff);	
						} else {
							blended = blendColor2(c1, highlightColor, proximityCoeff(pos, position) * phalaxCoeff);	
							color = blendColor2(baseColor, blended, trCoeff);
						}
						tunnelMesh.blendStrip(s1, obsSegment - startingSegment, pos, color, morphCoeff);
					}
				} else { 
					// A movable's trace is split between its origin and target lanes by how far it
					// has tipped.
					Movable movable = (Movable)obs;
					int pos;
					final float angle = movable.angle;
					final float currentPartAngle = PART_INNER_ANGLE[tunnelMesh.getCurrentPart()] - 90;
					float coeff = Math.abs(angle / currentPartAngle);

					if (movable.pos1 > 0) {
						pos = movable.pos1;
						int color;
						if (darkNebula) {
							color = blendColor2(baseColor, highlightColor, proximityCoeff(pos, position) * phalaxCoeff);	
						} else {
							int blended = blendColor2(c1, highlightColor, proximityCoeff(pos, position) * phalaxCoeff);
							color = blendColor2(baseColor, blended, trCoeff);
						}
						tunnelMesh.blendStrip(s1, obsSegment - startingSegment, pos, color, 1f - coeff);
					}
					if (movable.pos2 > 0) {
						pos = movable.pos2;
						int color;
						if (darkNebula) {
							color = blendColor2(baseColor, highlightColor, proximityCoeff(pos, position) * phalaxCoeff);	
						} else {
							int blended = blendColor2(c1, highlightColor, proximityCoeff(pos, position) * phalaxCoeff);
							color = blendColor2(baseColor, blended, trCoeff);
						}
						tunnelMesh.blendStrip(s1, obsSegment - startingSegment, pos, color, coeff);
					}
				}
			}
		}
		
		if (runLength > 0) {
			for (int i = 0; i <= 50; i++) {
				int seg = i + startingSegment;
				if (seg > runLength + 3 - 5) {
					float coeff = Math.min(1.0f, ((seg - (runLength + 3 - 5)) / 10.0f));
					tunnelMesh.blendSegment(i, 0, coeff);
				}
			}			
		}
		tunnelMesh.uploadColors();
	}
	
	/**
	 * Every generated obstacle mesh takes its vertices from the tunnel mesh, so all of them are
	 * rebuilt after each morph step.
	 */
	private void morph(float factor) {
		tunnelMesh.morph(factor);
		obstaclesMeshManger.clear();
		obstaclesMeshManger.beginUpdate();
		{
			final int obstaclesCount = obstacles.size();
			for (int i = 0; i < obstaclesCount; i++) {
				Obstacle obstacle = obstacles.get(i);
				if (obstacle.generated) {
					generateObstacleMesh(obstacle);
				}
			}
		}
		obstaclesMeshManger.commitUpdate();
	}
	
	/**
	 * The eye sits above the player's point on the surface and looks at the point three segments
	 * ahead. Normals are smoothed across segments, the up vector is rolled about the track
	 * direction, and stereo passes shift the eye sideways.
	 */
	private void setupLookAt(GL10 gl, int orientation, float seg, float pos) {

		final float position = (1f - pos) * 8f;
		
		int segInt = (int)seg;
		int posInt = (int)position;
		float segRem = seg - segInt;
		float posRem = position - posInt;
		posRem = -posRem + 1.0f;
		
		GLVector n1 = this.n1;
		GLVector n2 = this.n2;
		GLVector tmp3 = this.tmp3;
		
		tunnelMesh.getPointAtCoords(segInt, segRem, posInt, posRem, !isMorphing, n1, n2);

		// The normal is blended with the neighbouring segment's: at segRem 0.25 it is
		// lerp(previous, current, 0.75), and at 0.75 it is lerp(current, next, 0.25).
		if (segRem > 0.5f) {
			tunnelMesh.getPointAtCoords(segInt + 1, segRem, posInt, posRem, !isMorphing, null, tmp3);
			GLVector.lerp(n2, tmp3, segRem - 0.5f, n2);
		} else {
			tunnelMesh.getPointAtCoords(segInt - 1, segRem, posInt, posRem, !isMorphing, null, tmp3);
			GLVector.lerp(tmp3, n2, 0.5f + segRem, n2);
		}
		
		float camX = n1.x + 0.1875f * n2.x;
		float camY = n1.y + 0.1875f * n2.y;
		float camZ = n1.z + 0.1875f * n2.z;

		// Rows hold 17 vertices, so basepos + 1 + 17 is the same corner one row ahead, giving the
		// track direction for the roll axis.
		int basepos = segInt * 17 + posInt;
		GLVector v = tunnelMesh.vectorFromVertices(basepos + 1 + 17, basepos + 1, tmp2);

		// Roll applies only in part 1 and fades in or out with morphFactor while a morph involves
		// it.
		if (!isMorphing) {
			if (1 == tunnelMesh.getCurrentPart()) {				
				m.setRotate(GLVector.normalize(v), effectiveRoll);
				m.transform(n2, n2);
			}
		} else {
			if (1 == tunnelMesh.getCurrentPart()) {
				m.setRotate(GLVector.normalize(v), (1f - morphFactor) * effectiveRoll);
				m.transform(n2, n2);
			} else {
				m.setRotate(GLVector.normalize(v), morphFactor * effectiveRoll);
				m.transform(n2, n2);
			}
		}
		
		float uX = n2.x;
		float uY = n2.y;
		float uZ = n2.z;
		
		n1 = this.n1;
		n2 = this.n2;
		
		// look at
		tunnelMesh.getPointAtCoords(segInt + 3, segRem, posInt, posRem, !isMorphing, n1, n2);

		if (segRem > 0.5f) {
			tunnelMesh.getPointAtCoords(segInt + 1, segRem, posInt, posRem, !isMorphing, null, tmp3);
			GLVector.lerp(n2, tmp3, segRem - 0.5f, n2);
		} else {
			tunnelMesh.getPointAtCoords(segInt - 1, segRem, posInt, posRem, !isMorphing, null, tmp3);
			GLVector.lerp(tmp3, n2, 0.5f + segRem, n2);
		}

		float centerX = n1.x + 0.1875f * n2.x;
		float centerY = n1.y + 0.1875f * n2.y;
		float centerZ = n1.z + 0.1875f * n2.z;
		
		GLVector t = this.tmp1;
		GLVector u = this.tmp2;
		
		t.x = centerX - camX;
		t.y = centerY - camY;
		t.z = centerZ - camZ;
		
		u.x = uX;
		u.y = uY;
		u.z = uZ;
		
		
		// The side vector is normalised cross(view, up), along which stereo eyes are shifted by
		// paralaxCoeff.
		GLVector.normalizedCross(t, u, tmp3);

		// eye offset for the stereo side; the stored eye stays unshifted
		float pX;
		float pY;
		float pZ;
		if (orientation < 0) {
			pX = pY = pZ = 0f;
		} else if (orientation == 0) {
			pX = -paralaxCoeff * tmp3.x;
			pY = -paralaxCoeff * tmp3.y;
			pZ = -paralaxCoeff * tmp3.z;
		} else {
			pX = paralaxCoeff * tmp3.x;
			pY = paralaxCoeff * tmp3.y;
			pZ = paralaxCoeff * tmp3.z;
		}
		
		GLU.gluLookAt(gl, camX + pX, camY + pY, camZ + pZ, 
				vanishingPointCoeff * t.x + centerX, 
				vanishingPointCoeff * t.y + centerY, 
				vanishingPointCoeff * t.z + centerZ, 
				uX, uY, uZ);
		
		// The stored eye leaves out the stereo offset, so both eyes use the same explosion origin.
		currentEye.x = camX;
		currentEye.y = camY;
		currentEye.z = camZ;
	}

	/**
	 * Default collision box: 0.25 lanes of lateral slack, and progress from 0.6 segments before to
	 * 1 after the segment.
	 */
	private boolean testSegment(int segment, int pos, float progress, float position) {
		return testSegment(segment, pos, progress, position, false, 0.25f, 0.6f);
	}

	/**
	 * cubeTest skips the progress check when the caller has already checked it. Lane pos covers
	 * [pos - w, pos + 1 + w]; for example lane 5 with w 0.25 spans 4.75 to 6.25. For lanes 0 and
	 * 15 the seam side counts only when the tube is closed and not morphing.
	 */
	private boolean testSegment(int segment, int pos, float progress, float position, boolean cubeTest, float w, float l) {
		boolean collision = false;
		if (cubeTest || (progress >= segment - l && progress <= segment + 1f)) {
			if (0 == pos) {
				if (position >= 16f - w) {
					collision = isMorphing || 1 == tunnelMesh.getCurrentPart() ? false : true;
				} else if (position <= 1f + w) {
					collision = true;
				}
			} else if (15 == pos) {
				if (position >= pos -w) {
					collision = true;
				} else if (position < w) {
					collision = isMorphing || 1 == tunnelMesh.getCurrentPart() ? false : true;
				}
			} else if (position >= pos - w && position <= pos + 1 + w) {
				collision = true;
			}
		}
		return collision;
	}

	/**
	 * Three collisions in consecutive segments unlock one achievement. The tenth collision of the
	 * game unlocks another.
	 */
	private void testCrashAchievements(int segment) {
		if (1 == segment - prevCollisionSegment) {
			if (++collisionsChain == 3) {
				activity.unlockAchievement(activity.getString(R.string.achievement_strong_shields));
			}
		} else {
			collisionsChain = 0;
		}
		crashCount++;
		if (10 == crashCount) {
			activity.unlockAchievement(activity.getString(R.string.achievement_destructoid));
		}
		prevCollisionSegment = segment;
		collision = true;
	}
	
	/**
	 * Removes shieldPen shields one at a time, adds scorePen to the score, and plays the explosion
	 * feedback.
	 */
	private void updateStateAfterExplosion(long now, int scorePen, int shieldPen) {
		for (int i = 0; i < shieldPen; i++) {
			removeShield(now);
		}
		score += scorePen;
		flash(now, 2);
		GlobalSoundPool.getInstance().play(R.raw.breakobs, 0.9f, 0.9f);
		vibrate(50);
	}

	/**
	 * Takes the absolute fractional segment and the lane coordinate. Pickups are checked first.
	 * Unless a phase shift is active, plasma tiles, obstacles, movables and bouncers follow. A hit
	 * with enough shields explodes the item and costs shields; without enough shields the method
	 * returns true for a crash.
	 */
	private boolean testCollisions(final long nowMillis, final float seg, final float pos) {
		final int[] spots_ = spots;
		for (int i = 0, count = spotsCount; i < count; i++) {
			final int currentSpot = spots_[i];
			if ((currentSpot & 0x80000000) == 0) {
				final int spotSeg = currentSpot & 0x0003FFFF;
				final int spotPos = ((currentSpot >> 18) & 0x0F);
				final int spotLen = ((currentSpot >> 22) & 0x0F);
				final int spotType = ((currentSpot >> 26) & 0x1F);
				// A spot can be picked up anywhere along its length, so the lateral test runs with
				// cubeTest set.
				if (seg >= spotSeg && seg < spotSeg + spotLen) {
					boolean spotHit = testSegment(spotSeg, spotPos, seg, pos,
							true, 0.25f, 0.6f);
					if (spotHit) {
						spots_[i] |= 0x80000000;
						switch (spotType) {
						case 0:
							addShield(nowMillis);
							break;
						case 1:
							addBonus(nowMillis, 1);
							break;
						case 2:
							addBonus(nowMillis, 2);
							break;
						case 3:
							addBonus(nowMillis, 3);
							break;
						case 4:
							enterZone(nowMillis, ZONE_BLACKOUT);
							break;
						case 5:
							enterZone(nowMillis, ZONE_HUE_SHIFT);
							break;
						case 6:
							enterZone(nowMillis, ZONE_NEBULA);
							break;
						case 7:
							enterZone(nowMillis, ZONE_PLASMA);
							break;
						case 8:
							enterZone(nowMillis, ZONE_GRAVITY);
							break;
						}
					}
				}
			}
		}

		// Traces
		boolean crashed = false;
		if (!phaseShift) {
			for (int i = 0, count = emiters.size(); i < count; i++) {
				final TileEmiter emiter = emiters.get(i);
				if (!emiter.consumed) {
					// A plasma tile hurts once: it costs a shield and the held bonus.
					if (seg >= emiter.seg && seg < emiter.seg + 1) {
						boolean emiterHit = testSegment(emiter.seg, emiter.pos,
								seg, pos, true, 0.25f, 0.6f);
						if (emiterHit) {
							emiter.consumed = true;
							removeShield(nowMillis);
							removeBonus();
							GlobalSoundPool.getInstance().play(R.raw.power_down,
									0.9f, 0.9f);
							vibrate(100);
							flash(nowMillis, 8);
							plasmaCollision = true;
						}
					}
				}
			}
			// Each type's index counts the non-hit items of that type seen so far, which
			// identifies the item's mesh slot in the manager.
			int cubeNdx = 0;
			int beamNdx = 0;
			int spikeNdx = 0;
			for (int i = 0; !crashed && i < obstacles.size(); i++) {
				Obstacle current = obstacles.get(i);
				final int obstacleSeg = current.segment;
				final int obstaclePos = current.pos;

				if (1 == current.type) {
					boolean cubeHit = testSegment(obstacleSeg, obstaclePos,
							seg, pos);
					if (cubeHit) {
						if (shields > 0) { // One shield unit
							obstaclesMeshManger.explodeCube(seg, pos,
									nowMillis, currentEye, current.color,
									cubeNdx);
							obstacles.removeAt(i--);
							updateStateAfterExplosion(nowMillis, 100, 1);
							testCrashAchievements(obstacleSeg);
						} else { // No shields
							crashed = true;
							break;
						}
					} else {
						cubeNdx++;
					}
				} else if (2 == current.type) {
					boolean beamHit = testSegment(obstacleSeg, obstaclePos,
							seg, pos);
					// In part 0 a beam also hits in its opposite lane. During a morph this holds
					// only near the part-0 end: morphFactor at most 0.2 when leaving part 0, at
					// least 0.8 when entering it. invert tells the explosion which end was hit.
					boolean invert = false;
					if (!beamHit) {
						if (!isMorphing) {
							if (tunnelMesh.getCurrentPart() == 0) {
								invert = true;
								beamHit = testSegment(obstacleSeg,
										(obstaclePos + 8) % 16, seg, pos);
							}
						} else {
							if (tunnelMesh.getCurrentPart() == 0) {
								if (morphFactor <= 0.2f) {
									invert = true;
									beamHit = testSegment(obstacleSeg,
											(obstaclePos + 8) % 16, seg, pos);
								}
							} else {
								if (tunnelMesh.getNextPart() == 0
										&& morphFactor >= 0.8f) {
									invert = true;
									beamHit = testSegment(obstacleSeg,
											(obstaclePos + 8) % 16, seg, pos);
								}
							}
						}

					}
					if (beamHit) {
						// Beams need two shields; a single shield is not enough and the beam
						// crashes the player.
						if (shields > 1) { // Two shield units
							obstaclesMeshManger.explodeBeam(seg, pos, invert,
									nowMillis, currentEye, current.color,
									beamNdx);
							obstacles.removeAt(i--);
							updateStateAfterExplosion(nowMillis, 300, 2);
							testCrashAchievements(obstacleSeg);
						} else { // Zero or one shield left
							crashed = true;
							break;
						}
					} else {
						beamNdx++;
					}
				} else if (3 == current.type) {
					boolean spikeHit = testSegment(obstacleSeg, obstaclePos,
							seg, pos);
					if (spikeHit) {
						if (shields > 0) { // One shield unit
							obstaclesMeshManger.explodeSpike(seg, pos,
									nowMillis, currentEye, current.color,
									spikeNdx);
							obstacles.removeAt(i--);
							updateStateAfterExplosion(nowMillis, 100, 1);
							testCrashAchievements(obstacleSeg);
						} else { // No shields
							crashed = true;
							break;
						}
					} else {
						spikeNdx++;
					}
				}
			}

			// Check movables
			for (int i = 0; !crashed && i < movables.size(); i++) {
				final Movable current = movables.get(i);
				final int obstacleSeg = current.segment;
				boolean hit = false;

				// Test first set of vertices
				if (current.hitpos1 >= 0) {
					hit = hit
							|| testSegment(obstacleSeg, current.hitpos1, seg,
									pos);
				}

				// Test second set of vertices
				if (current.hitpos2 >= 0) {
					hit = hit
							|| testSegment(obstacleSeg, current.hitpos2, seg,
									pos);
				}

				if (hit) {
					if (shields > 0) { // One shield unit
						current.vertices.position(0);
						current.vertices.get(movableVertexArray);
						obstaclesMeshManger.addCubeExplosion(seg, pos,
								nowMillis, currentEye,
								OBSTACLE_TRACE_HL_COLOR, movableVertexArray);
						movables.removeAt(i--);
						updateStateAfterExplosion(nowMillis, 200, 1);
						activity.submitAchievementState(
								"A_TIME_PARADOX",
								Boolean.toString(freezed) + "/1");
						if (freezed)
							activity.submitAchievement("609962");
						collision = true;
					} else { // No shields
						crashed = true;
						break;
					}
				}
			}

			// Check bouncing rails
			for (int i = 0; !crashed && i < bouncers.size(); i++) {
				final Bouncer current = bouncers.get(i);
				final int obstacleSeg = current.segment;
				final float len = current.t.length();
				boolean hit = false;
				// A bouncer hits in its own lane when close to its side, and in the opposite lane
				// near the far side, in part 0 only.
				if (len < 0.75f * SEGMENT_LEN) { // Rail near its own side
					hit = hit || testSegment(obstacleSeg, current.pos, seg, pos);
				}
				// Rail near the opposite side of the tunnel
				if (tunnelMesh.getCurrentPart() == 0
						&& len > BOUNCERS_OFFSET_MAX - 0.75f * SEGMENT_LEN) {
					hit = hit
							|| testSegment(obstacleSeg, (current.pos + 8) % 16,
									seg, pos);
				}

				if (hit) {
					if (shields > 0) { // One shield unit
						current.vertices.position(0);
						current.vertices.get(movableVertexArray);
						obstaclesMeshManger.addCubeExplosion(seg, pos,
								nowMillis, currentEye,
								OBSTACLE_TRACE_HL_COLOR, movableVertexArray);
						bouncers.removeAt(i--);
						updateStateAfterExplosion(nowMillis, 200, 1);
						activity.submitAchievementState(
								"A_TIME_PARADOX",
								Boolean.toString(freezed) + "/1");
						if (freezed)
							activity.submitAchievement("609962");
						collision = true;
					} else { // No shields
						crashed = true;
						break;
					}
				}
			}
		}
		return crashed;
	}

	/**
	 * The torpedo sweep for one absolute segment. It removes items without any shield cost and
	 * counts hits. Cubes, spikes, movables and bouncers, and beams on their opposite lane, use 0.4
	 * lanes of slack. Matches fall on the swept segment or the one before it.
	 */
	private void destroyObstaclesAtTorpedoPos(final int seg, final float pos) {

		// Cubes, beams and spikes
		int cubeNdx = 0;
		int beamNdx = 0;
		int spikeNdx = 0;
		for (int i = 0; i < obstacles.size(); i++) {
			final Obstacle current = obstacles.get(i);
			final int obstacleSeg = current.segment;
			final int obstaclePos = current.pos;

			if (1 == current.type) {
				boolean cubeHit = testSegment(obstacleSeg, obstaclePos, seg,
						pos, false, 0.4f, 0.4f);
				if (cubeHit) {
					obstaclesMeshManger.explodeCube(seg, pos, now, currentEye,
							current.color, cubeNdx);
					obstacles.removeAt(i--);
					flash(now, 2);
					GlobalSoundPool.getInstance().play(R.raw.breakobs, 0.9f,
							0.9f);
					vibrate(50);
					torpedoHits++;
				} else {
					cubeNdx++;
				}
			} else if (2 == current.type) {
				boolean beamHit = testSegment(obstacleSeg, obstaclePos, seg,
						pos);
				boolean invert = false;
				if (!beamHit) {
					if (!isMorphing) {
						if (tunnelMesh.getCurrentPart() == 0) {
							invert = true;
							beamHit = testSegment(obstacleSeg,
									(obstaclePos + 8) % 16, seg, pos, false,
									0.4f, 0.4f);
						}
					} else {
						if (tunnelMesh.getCurrentPart() == 0) {
							if (morphFactor <= 0.2f) {
								invert = true;
								beamHit = testSegment(obstacleSeg,
										(obstaclePos + 8) % 16, seg, pos,
										false, 0.4f, 0.4f);
							}
						} else {
							if (tunnelMesh.getNextPart() == 0
									&& morphFactor >= 0.8f) {
								invert = true;
								beamHit = testSegment(obstacleSeg,
										(obstaclePos + 8) % 16, seg, pos,
										false, 0.4f, 0.4f);
							}
						}
					}

				}
				if (beamHit) {
					obstaclesMeshManger.explodeBeam(seg, pos, invert, now,
							currentEye, current.color, beamNdx);
					obstacles.removeAt(i--);
					flash(now, 2);
					GlobalSoundPool.getInstance().play(R.raw.breakobs, 0.9f,
							0.9f);
					vibrate(50);
					torpedoHits++;
				} else {
					beamNdx++;
				}
			} else if (3 == current.type) {
				boolean spikeHit = testSegment(obstacleSeg, obstaclePos, seg,
						pos, false, 0.4f, 0.4f);
				if (spikeHit) {
					obstaclesMeshManger.explodeSpike(seg, pos, now, currentEye,
							current.color, spikeNdx);
					obstacles.removeAt(i--);
					flash(now, 2);
					GlobalSoundPool.getInstance().play(R.raw.breakobs, 0.9f,
							0.9f);
					vibrate(50);
					torpedoHits++;
				} else {
					spikeNdx++;
				}
			}
		}

		// Check movables
		for (int i = 0; i < movables.size(); i++) {
			final Movable current = movables.get(i);
			final int obstacleSeg = current.segment;
			boolean hit = false;

			// Test first set of vertices
			if (current.hitpos1 >= 0) {
				hit = hit
						|| testSegment(obstacleSeg, current.hitpos1, seg, pos,
								false, 0.4f, 0.4f);
			}

			// Test second set of vertices
			if (current.hitpos2 >= 0) {
				hit = hit
						|| testSegment(obstacleSeg, current.hitpos2, seg, pos,
								false, 0.4f, 0.4f);
			}

			if (hit) {
				current.vertices.position(0);
				current.vertices.get(movableVertexArray);
				obstaclesMeshManger.addCubeExplosion(seg, pos, now, currentEye,
						OBSTACLE_TRACE_HL_COLOR, movableVertexArray);
				movables.removeAt(i--);
				flash(now, 2);
				GlobalSoundPool.getInstance().play(R.raw.breakobs, 0.9f, 0.9f);
				vibrate(50);
				torpedoHits++;
				torpedoMovableHit = true;
			}
		}

		// Check rails
		for (int i = 0; i < bouncers.size(); i++) {
			final Bouncer current = bouncers.get(i);
			final int obstacleSeg = current.segment;
			final float len = current.t.length();
			boolean hit = false;
			if (len < 0.75f * SEGMENT_LEN) { // Rail near its own side
				hit = hit
						|| testSegment(obstacleSeg, current.pos, seg, pos,
								false, 0.4f, 0.4f);
			}
			// Rail near the opposite side of the tunnel
			if (tunnelMesh.getCurrentPart() == 0
					&& len > BOUNCERS_OFFSET_MAX - 0.75f * SEGMENT_LEN) {
				hit = hit
						|| testSegment(obstacleSeg, (current.pos + 8) % 16,
								seg, pos, false, 0.4f, 0.4f);
			}

			if (hit) {
				current.vertices.position(0);
				current.vertices.get(movableVertexArray);
				obstaclesMeshManger.addCubeExplosion(seg, pos, now, currentEye,
						OBSTACLE_TRACE_HL_COLOR, movableVertexArray);
				bouncers.removeAt(i--);
				flash(now, 2);
				GlobalSoundPool.getInstance().play(R.raw.breakobs, 0.9f, 0.9f);
				vibrate(50);
				torpedoHits++;
				torpedoMovableHit = true;
			}
		}
	}

	/**
	 * Indexes two triangles per covered segment for every spot of one type, using 17-vertex row
	 * strides. A spot in relative segment 10, lane 5 gives triangles (193,176,175) and
	 * (192,193,175). The whole index array is uploaded, but only totalCount indices are drawn.
	 */
	private void renderSpotType(final GL10 gl, final int type) {
		final int[] spots_ = spots;
		final short[] indices_ = spotIndicesArray;
		int ipos = 0;
		int totalCount = 0;
		for (int i = 0, count = spotsCount; i < count; i++) {
			final int currentSpot = spots_[i];
			final int spotType = ((currentSpot >> 26) & 0x1F);
			if (type == spotType) {
				final int seg = (currentSpot & 0x0003FFFF) - startingSegment;
				final int pos = ((currentSpot >> 18) & 0x0F);
				final int len = ((currentSpot >> 22) & 0x0F);
				int base = seg * 17;
				for (int k = 0; k < len; k++, base += 17) {
					if (base > 0) {
						indices_[ipos++] = (short) (base + pos + 16 + 1 + 1);
						indices_[ipos++] = (short) (base + pos + 1);
						indices_[ipos++] = (short) (base + pos);
						indices_[ipos++] = (short) (base + pos + 16 + 1);
						indices_[ipos++] = (short) (base + pos + 16 + 1 + 1);
						indices_[ipos++] = (short) (base + pos);
						totalCount += 6;
					}
				}
			}
		}
		if (totalCount > 0) {
			spotIndices.position(0);
			spotIndices.put(indices_);
			spotIndices.position(0);
			gl.glDrawElements(GL10.GL_TRIANGLES, totalCount,
					GL10.GL_UNSIGNED_SHORT, spotIndices);
		}
	}

	/**
	 * Same indexing for all spot types below 4, drawn again with the raster texture over the first
	 * pass.
	 */
	private void renderSpotType2(final GL10 gl) {
		final int[] spots_ = spots;
		final short[] indices_ = spotIndicesArray;
		int ipos = 0;
		int totalCount = 0;
		for (int i = 0, count = spotsCount; i < count; i++) {
			final int currentSpot = spots_[i];
			final int spotType = ((currentSpot >> 26) & 0x1F);
			if (spotType < 4) {
				final int seg = (currentSpot & 0x0003FFFF) - startingSegment;
				final int pos = ((currentSpot >> 18) & 0x0F);
				final int len = ((currentSpot >> 22) & 0x0F);
				int base = seg * 17;
				for (int k = 0; k < len; k++, base += 17) {
					if (base > 0) {
						indices_[ipos++] = (short) (base + pos + 16 + 1 + 1);
						indices_[ipos++] = (short) (base + pos + 1);
						indices_[ipos++] = (short) (base + pos);
						indices_[ipos++] = (short) (base + pos + 16 + 1);
						indices_[ipos++] = (short) (base + pos + 16 + 1 + 1);
						indices_[ipos++] = (short) (base + pos);
						totalCount += 6;
					}
				}
			}
		}
		if (totalCount > 0) {
			spotIndices.position(0);
			spotIndices.put(indices_);
			spotIndices.position(0);
			gl.glDrawElements(GL10.GL_TRIANGLES, totalCount,
					GL10.GL_UNSIGNED_SHORT, spotIndices);
		}
	}

	private void setColor(final GL10 gl, final GLColor c) {
		final float r = c.getRed();
		final float g = c.getGreen();
		final float b = c.getBlue();
		final float a = c.getAlpha();
		gl.glColor4f(r, g, b, a);
	}

    /**
     * Spot colours pulse with sin(t/50 ms), a period of about 314 ms. Texture frames follow a
     * cosine with twice that period, clamped to index 3. Zone marks are drawn only while no zone
     * is active, and the finish strip always.
     */
    private void renderSpots(GL10 gl, long now) {
        float coeff = (float) (Math.sin((now - timestampStart) / 50.0) * 0.5 + 0.5);
        int ndx = (int) (4 * (Math.cos((now - timestampStart) / 100.0) * 0.5 + 0.5));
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

        if (ZONE_NONE == zone)
        {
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

        gl.glBindTexture(GL10.GL_TEXTURE_2D, finishStripTex);
        tmpColor.set(1, 0.7f, 0.2f, 0.8f);
        setColor(gl, tmpColor);
        renderSpotType(gl, 9);
    }

    /**
     * Items created beyond the 49-row window get no mesh. This builds it once processGeometry
     * brings their segment into range.
     */
    private void generateMissingObstacles() {
        for (int i = 0, I = obstacles.size(); i < I; ++i) {
            final Obstacle obstacle = obstacles.get(i);
            if (!obstacle.generated && obstacle.segment < (startingSegment + 50 - 1)) {
                generateObstacleMesh(obstacle);
            }
        }

        for (int i = 0, I = movables.size(); i < I; ++i) {
            final Movable movable = movables.get(i);
            if (!movable.generated && movable.segment < (startingSegment + 50 - 1)) {
                generateMovableMesh(movable);
            }
        }

        for (int i = 0, I = bouncers.size(); i < I; ++i) {
            final Bouncer bouncer = bouncers.get(i);
            if (!bouncer.generated && bouncer.segment < (startingSegment + 50 - 1)) {
                generateBouncerMesh(bouncer);
            }
        }
    }

    /**
     * Counts the leading spots at or before segment and shifts the rest down. Segments 10, 10, 12,
     * 15 with a cut at 12 remove three.
     */
    private void removeSpots(int segment) {
        int removedCount = 0;
        final int[] spotsLocal = spots;
        for (int i = 0, I = spotsCount; i < I; ++i) {
            // the low 18 bits of a spot hold its segment
            int s = (spotsLocal[i] & 0x3ffff);
            if (s <= segment) {
                ++removedCount;
            } else {
                break;
            }
        }

        if (removedCount > 0) {
            System.arraycopy(spots, removedCount, spots, 0, spots.length - removedCount);
            spotsCount -= removedCount;
        }
    }

    /**
     * A new movable starts still in its lane with only that lane hit. Its mesh is built now if it
     * is within the window.
     */
    @Override
    protected void newMovable(int segment, int pos, long timestamp, GLColor color, boolean dir) {
        Movable movable = movables.addNew();
        movable.segment = segment;
        movable.pos = pos;
        movable.angle = 0;
        movable.dir = dir;
        movable.color = color;
        movable.generated = false;
        movable.timestamp = timestamp;
        movable.hitpos1 = pos;
        movable.hitpos2 = -1;

        if (movable.segment < (startingSegment + 50 - 1)) {
            generateMovableMesh(movable);
        }
    }

    @Override
    protected void newBouncer(int segment, int pos, long timestamp, GLColor color) {
        Bouncer bouncer = bouncers.addNew();
        bouncer.segment = segment;
        bouncer.pos = pos;
        bouncer.color = color;
        bouncer.generated = false;
        bouncer.timestamp = timestamp;

        if (bouncer.segment < (startingSegment + 50 - 1)) {
            generateBouncerMesh(bouncer);
        }
    }

    /**
     * Obstacle types are 1 cube, 2 beam, 3 spike.
     */
    @Override
    protected void newObstacle(int type, int segment, int pos, GLColor color) {
        Obstacle obstacle = obstacles.addNew();
        obstacle.type = type;
        obstacle.segment = segment;
        obstacle.pos = pos;
        obstacle.color = color;
        obstacle.generated = false;

        if (obstacle.segment < (startingSegment + 50 - 1)) {
            generateObstacleMesh(obstacle);
        }
    }

    /**
     * Items are removed from the front while their segment is not ahead of segment. The mesh
     * manager is told only the count per type, so its meshes must be kept in the same order as the
     * pool.
     */
    private void removeObstacles(int segment) {
        int cubesCount = 0;
        int beamsCount = 0;
        int spikeCount = 0;

        while (!obstacles.isEmpty()) {
            Obstacle obstacle = obstacles.get(0);
            if (obstacle.segment > segment) {
                break;
            }

            obstacles.removeAt(0);

            if (1 == obstacle.type) {
                ++cubesCount;
            } else if (2 == obstacle.type) {
                ++beamsCount;
            } else if (3 == obstacle.type) {
                ++spikeCount;
            }
        }

        obstaclesMeshManger.removeCubes(cubesCount);
        obstaclesMeshManger.removeBeams(beamsCount);
        obstaclesMeshManger.removeSpikes(spikeCount);

        while (! movables.isEmpty()) {
            Movable movable = movables.get(0);
            if (movable.segment > segment) {
                break;
            }

            movables.removeAt(0);
        }

        while (! bouncers.isEmpty()) {
            Bouncer bouncer = bouncers.get(0);
            if (bouncer.segment > segment) {
                break;
            }

            bouncers.removeAt(0);
        }
    }

    /**
     * Vertex offsets: 3 floats times 17 vertices per row times the relative segment, plus 3 floats
     * per lane. + 51 is the same corner one row further. Relative segment 2, lane 4 gives 114 and
     * 165.
     */
    private void generateObstacleMesh(Obstacle obstacle) {
        int index = 3 * (obstacle.segment - this.startingSegment) * 17;
        int absPos = 3 * obstacle.pos;
        if (1 == obstacle.type) {
            obstaclesMeshManger.addCube(tunnelMesh.getVerticesArray(), index + absPos, index + 51 + absPos, (obstacle.color.getColorRGBA()), SEGMENT_LEN);
        } else if (2 == obstacle.type) {
            obstaclesMeshManger.addBeam(tunnelMesh.getVerticesArray(), index + absPos, index + 51 + absPos, (obstacle.color.getColorRGBA()), BEAM_LEN);
        } else if (3 == obstacle.type) {
            obstaclesMeshManger.addSpike(tunnelMesh.getVerticesArray(), index + absPos, index + 51 + absPos, (obstacle.color.getColorRGBA()), BEAM_LEN / 4);
        }

        obstacle.generated = true;
    }

    /**
     * The cube is built in scratch space and copied into the movable. The hinge edge runs from
     * vertex 0 to vertex 2 for one direction and from vertex 1 to vertex 3 for the other, and
     * rotation happens about it.
     */
    private void generateMovableMesh(Movable movable) {
        int index = 3 * (movable.segment - this.startingSegment) * 17;
        int absPos = 3 * movable.pos;

        // create temporary static cube mesh and use it for movables
        final float[] vertexArray = movableVertexArray;
        obstaclesMeshManger.createCubeMesh(
                vertexArray,
                0,
                tunnelMesh.getVerticesArray(),
                index + absPos,
                index + 51 + absPos,
                SEGMENT_LEN);

        movable.vertices.position(0);
        movable.vertices.put(vertexArray);
        movable.vertices.position(0);

        float originX;
        float originY;
        float originZ;
        if (!movable.dir) {
            originX = vertexArray[0];
            originY = vertexArray[1];
            originZ = vertexArray[2];
            movable.axis.set(
                    originX - vertexArray[6],
                    originY - vertexArray[7],
                    originZ - vertexArray[8]);
        } else {
            originX = vertexArray[3];
            originY = vertexArray[4];
            originZ = vertexArray[5];
            movable.axis.set(
                    originX - vertexArray[9],
                    originY - vertexArray[10],
                    originZ - vertexArray[11]);
        }
        movable.origin.set(originX, originY, originZ);

        movable.generated = true;
    }

    /**
     * The returned normal becomes the swing direction, and the bouncer starts at half the maximum
     * offset.
     */
    private void generateBouncerMesh(Bouncer bouncer) {
        int index = 3 * (bouncer.segment - this.startingSegment) * 17;
        int absPos = 3 * bouncer.pos;

        // create temporary static cube mesh
        final float[] vertexArray = movableVertexArray;
        GLVector normal = obstaclesMeshManger.createCubeMesh(
                vertexArray,
                0,
                tunnelMesh.getVerticesArray(),
                index + absPos,
                index + 51 + absPos,
                SEGMENT_LEN);

        bouncer.vertices.position(0);
        bouncer.vertices.put(vertexArray);
        bouncer.vertices.position(0);

        bouncer.dir.set(normal);
        GLVector.mul(BOUNCERS_OFFSET_MAX * 0.5f, bouncer.dir, bouncer.t);

        bouncer.generated = true;
    }

    /**
     * Ignored while a zone or countdown is active. Otherwise the 3-second warning starts and new
     * gravity phases are drawn.
     */
    private void enterZone(long now, int target) {
        if (zoneCountDown < 0 && ZONE_NONE == zone) {
            zoneCountDown = 3;
            timestampZone = now;
            targetZone = target;
            zoneCoeff1 = (float) (secondaryRng.nextFloat() * 2 * Math.PI);
            zoneCoeff2 = (float) (secondaryRng.nextFloat() * 2 * Math.PI);
            flash(now, 4);
            GlobalSoundPool.getInstance().play(R.raw.warning, 1, 1);
            vibrate(50);
        }
    }

    /**
     * Touching a shield restarts the drain timer even when all slots are full. The gain and its
     * feedback happen only below shieldsMax.
     */
    private void addShield(long now) {
        timestampShieldsChangeLevel = now;
        if (shields < shieldsMax) {
            shieldsPrev = shields;
            timestampShieldsChange = now;
            prevShieldLevel = shieldLevel;
            ++shields;
            GlobalSoundPool.getInstance().play(R.raw.shieldup, 0.9f, 0.9f);
            vibrate(100);
            flash(now, 0);
        }
    }

    /**
     * A held bonus blocks new ones: later pickups are consumed without effect.
     */
    private void addBonus(long now, int bonus) {
        if (!hasBonus()) {
            timestampBonusChanged = now;
            GlobalSoundPool.getInstance().play(R.raw.mdcharge, 0.9f, 0.9f);
            vibrate(200);
            this.bonus = bonus;
        }
    }

    private void removeShield(long now) {
        shieldsPrev = shields;
        timestampShieldsChange = now;
        timestampShieldsChangeLevel = now;
        prevShieldLevel = shieldLevel;
        --shields;
        if (shields < 0) {
            shields = 0;
        }
    }

    /**
     * Each call replaces any running flash with the new type and its duration.
     */
    private void flash(long now, int type) {
        flashType = type;
        timestampFlash = now;
        switch (type) {
            case 0:
            case 2:
                flashAnimTime = 300;
                break;

            case 1:
            case 3:
                flashAnimTime = 1000;
                break;

            case 4:
                flashAnimTime = 200;
                break;

            case 5:
                flashAnimTime = 800;
                break;

            case 6:
                flashAnimTime = 1000;
                break;

            case 7:
                flashAnimTime = 300;
                break;

            case 8:
                flashAnimTime = 1000;
                break;

            case 9:
                flashAnimTime = 500;
                break;

            case 10:
                flashAnimTime = 500;
                break;

            case 11:
                flashAnimTime = 1000;
                break;

            default:
                break;
        }
    }

    /**
     * Draws flashQuad untextured, either opaque or additive.
     */
    private void renderQuad(GL10 gl, boolean opaque) {
        // disable texture
        gl.glDisable(GL10.GL_TEXTURE_2D);

        if (opaque) {
            gl.glDisable(GL10.GL_BLEND);
        } else {
            gl.glEnable(GL10.GL_BLEND);
            gl.glBlendFunc(GL10.GL_SRC_ALPHA, GL10.GL_ONE);
        }

        gl.glVertexPointer(3, GL10.GL_FLOAT, 0, flashQuad);
        gl.glDrawArrays(GL10.GL_TRIANGLE_FAN, 0, 4);
    }

    /**
     * Exit effect over 0.85 s: fade to white for 0.25 s, then black with a white quad squashed
     * vertically, then horizontally down to a 2-pixel line by 0.75 s, and a glow point that peaks
     * at 0.65 s. At 0.85 s the game returns to the main menu.
     */
    private void exitAnimation(GL10 gl, long now) {
        if (-1 == timestampFade) {
            timestampFade = now;
        }
        float coeff = (now - timestampFade) / 1000f;

        gl.glEnableClientState(GL10.GL_VERTEX_ARRAY);

        if (coeff < 0.25f) {
            gl.glColor4f(1, 1, 1, coeff / 0.25f);
            renderQuad(gl, false);
        } else {
            gl.glColor4f(0, 0, 0, 1);
            renderQuad(gl, true);

            if (coeff < 0.75f) {
                gl.glPushMatrix();
                if (coeff < 0.5f) {
                    gl.glScalef(1, 1 - (coeff - 0.25f) / 0.25f, 1);
                } else {
                    gl.glScalef(1 - (coeff - 0.5f) / 0.25f, 2.0f / height, 1);
                }
                gl.glColor4f(1, 1, 1, 1);
                renderQuad(gl, false);
                gl.glPopMatrix();
            }

            if (coeff > 0.45f) {
                float size = width * 0.04f * FloatMath.sin(3.1415927f * (coeff - 0.45f) / 0.4f);
                gl.glColor4f(1, 1, 1, 1);
                gl.glEnable(GL10.GL_TEXTURE_2D);
                gl.glEnable(GL10.GL_BLEND);
                gl.glBlendFunc(GL10.GL_SRC_ALPHA, GL10.GL_ONE);

                gl.glEnableClientState(GL10.GL_TEXTURE_COORD_ARRAY);
                GLUtils.drawTexOES(gl, particleTex, (int) ((width - size) * 0.5f), (int) ((height - size) * 0.5f), (int) size, (int) size, TEX32_CROP);
                gl.glDisableClientState(GL10.GL_TEXTURE_COORD_ARRAY);
            }
        }

        if (coeff >= 0.85f) {
            state = State.MAIN_MENU;
            prepareNewGame(false);
            surface.setOnTouchListener(mainMenu);
            exiting = false;
        }
    }

    // returns true if animation/fade-out is complete
    private boolean doFadeToBlack(GL10 gl, long now) {
        // Black overlay whose alpha rises over 1 s. It returns true once fully black; a start time
        // still in the future counts as 0.
        if (-1 == timestampFade) {
            timestampFade = now;
        }

        float coeff = Math.max(0, (now - timestampFade) / 1000f);
        gl.glDisable(GL10.GL_TEXTURE_2D);
        gl.glDisableClientState(GL10.GL_TEXTURE_COORD_ARRAY);
        gl.glEnable(GL10.GL_BLEND);
        gl.glBlendFunc(GL10.GL_SRC_ALPHA, GL10.GL_ONE_MINUS_SRC_ALPHA);

        gl.glColor4f(0, 0, 0, coeff);
        gl.glVertexPointer(3, GL10.GL_FLOAT, 0, flashQuad);
        gl.glDrawArrays(GL10.GL_TRIANGLE_FAN, 0, 4);

        return coeff >= 1;
    }

    /**
     * Constant blue additive tint while a freeze is active.
     */
    private boolean renderFreezGlow(GL10 gl) {
        float coeff = (now - timestampFade) / 1000f;
        gl.glDisable(GL10.GL_TEXTURE_2D);
        gl.glDisableClientState(GL10.GL_TEXTURE_COORD_ARRAY);
        gl.glEnable(GL10.GL_BLEND);
        gl.glBlendFunc(GL10.GL_SRC_ALPHA, GL10.GL_ONE);

        gl.glColor4f(0.3f, 0.3f, 1, 0.2f);
        gl.glVertexPointer(3, GL10.GL_FLOAT, 0, flashQuad);
        gl.glDrawArrays(GL10.GL_TRIANGLE_FAN, 0, 4);
        gl.glDisable(GL10.GL_BLEND);

        return coeff >= 1;
    }

    /**
     * Alpha swings between 0 and 0.3 at 4 radians per second of zone time.
     */
    private void renderPlasmaGlow(GL10 gl) {
        float coeff = 0.15f + FloatMath.sin(4 * (now - timestampZone) / 1000.0f) * 0.15f;
        gl.glDisable(GL10.GL_TEXTURE_2D);
        gl.glDisableClientState(GL10.GL_TEXTURE_COORD_ARRAY);
        gl.glEnable(GL10.GL_BLEND);
        gl.glBlendFunc(GL10.GL_SRC_ALPHA, GL10.GL_ONE);

        gl.glColor4f(0.5f, 0.5f, 1, coeff);
        gl.glVertexPointer(3, GL10.GL_FLOAT, 0, flashQuad);
        gl.glDrawArrays(GL10.GL_TRIANGLE_FAN, 0, 4);
        gl.glDisable(GL10.GL_BLEND);
    }

    private class Listener implements View.OnTouchListener, View.OnKeyListener {
        float currentTimeScale;

        /**
         * Space, Enter and D-pad centre fire the held bonus.
         */
        public boolean onKey(View v, int keyCode, KeyEvent event) {
            if (event.getAction() == KeyEvent.ACTION_DOWN) {
                switch (keyCode) {
                    case KeyEvent.KEYCODE_SPACE:
                    case KeyEvent.KEYCODE_ENTER:
                    case KeyEvent.KEYCODE_DPAD_CENTER:
                        bonusActivated = hasBonus();
                        return true;
                }
            }
            return false;
        }

        /**
         * Blocks the calling thread for 20 ms on every touch event. In a race, the top-right
         * corner pauses, the left-edge bands fire an available upgrade, and any other tap fires
         * the bonus. Outside a race a tap opens the full-screen ad while it shows. It returns
         * false, so the event is never marked handled.
         */
        public boolean onTouch(View v, MotionEvent event) {
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
            if (event.getAction() == MotionEvent.ACTION_DOWN) {
                float x = event.getX();
                float y = event.getY();
                float scale = height / 320.0f;
                if (State.IN_PROGRESS == state) {
                    if (x > (width - 40.0f * scale) && y  < 40.0f * scale) {
                        surface.queueEvent(pauseAct);
                    } else {
                        y = height - event.getY();
                        final int SPACING = (int) (12.0f * scale);
                        boolean consumed = false;
                        // upgrade buttons stacked along the left edge
                        if (x < 48.0f * scale + SPACING / 2) {
                            for (int i = 0; i < 3; ++i) {
                                float py = height - (64 + i * 60 + SPACING / 2) * scale;
                                if (y < py && y > py - 48.0f * scale) {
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
                        if (!consumed) {
                            bonusActivated = hasBonus();
                        }
                    }
                } else {
                    if (fullScreenAd) {
                        activity.trackInterstitial("custom");
                        AdService.getInstance().openAd(activity);
                    }
                }
            }
            return false;
        }
    }

    /**
     * Particle source tied to one tunnel tile in the plasma zone. The player touching its tile
     * counts as a plasma hit.
     */
    public class TileEmiter implements ParticleSystem.Emiter {
        private GLVector c = new GLVector();
        private GLVector u = new GLVector();
        private GLVector v = new GLVector();
        private GLVector up = new GLVector();
        private GLVector tmp = new GLVector();
        int pos, seg, count;
        float coeff, t;
        boolean consumed;
        private Random rand = new Random();
        float emission;
        Range size;
        Range lifetime;

        public TileEmiter(float emision, Range size, Range lifetime) {
            emission = emision;
            this.size = size;
            this.lifetime = lifetime;
        }

        /**
         * Recomputes the tile's frame and decides how many particles to emit, carrying fractions
         * over. At 120 per second and 16 ms, t = 0.016 gives 1 particle and leaves about 0.0077.
         * Outside the mesh window it emits nothing.
         */
        public boolean begin(float dt) {
            if (seg >= startingSegment && seg < startingSegment + 50 - 1) {
                t += dt;
                count = (int) (t * emission);
                t -= count / (float) emission;
                coeff += 6.0f * dt;
                int seg_ = seg - startingSegment;
                int basepos = seg_ * 17 + pos;
                tunnelMesh.vectorFromVertices(basepos, basepos + 1, u);
                tunnelMesh.vectorFromVertices(basepos + 1 + 17, basepos + 1, v);
                GLVector.normalizedCross(u, v, up);
                tunnelMesh.getVertex(seg_, pos, c);
            } else {
                count = 0;
            }
            return count > 0;
        }

        /**
         * Places a particle near the tile centre with random offsets along both tile edges, sends
         * it along the surface normal, and picks a random plasma colour. Lifetime is 1000 times
         * the lifetime range, in ms, and size is 1.5 times the size range.
         */
        public boolean emit(ParticleSystem.Particle p) {
            if (count-- > 0) {
                GLVector u_ = u;
                GLVector v_ = v;
                GLVector t_ = tmp;

                GLVector pos = p.pos;

                pos.set(c);
                GLVector.mul(-0.3f + rand.nextFloat() * 0.6f, u_, t_);
                GLVector.add(t_, pos, pos);
                GLVector.mul(-0.3f + rand.nextFloat() * 0.6f, v_, t_);
                GLVector.add(t_, pos, pos);
                GLVector.mul(0.5f, u_, t_);
                GLVector.add(t_, pos, pos);
                GLVector.mul(0.5f, v_, t_);
                GLVector.add(t_, pos, pos);

                GLVector.mul(0.3f + rand.nextFloat() * 0.5f, up, p.v);
                GLVector.mul(0.05f + rand.nextFloat() * 0.2f, up, p.a);
                p.color = PLASMA_COLORS[rand.nextInt(PLASMA_COLORS.length)];
                p.lifetime = (int) (1000 * lifetime.generate(rand));
                p.size = 1.5f * size.generate(rand);
                p.accelerated = true;
                p.blured = true;
            }

            return false;
        }

        /**
         * Once the tile falls behind the mesh the emitter returns itself to the pool and reports
         * false.
         */
        public boolean end() {
            if (seg < startingSegment) {
                emiters.remove(this);
                return false;
            }
            return true;
        }

        /**
         * Resets the emitter for reuse on a new tile.
         */
        public void setTile(int seg, int pos) {
            this.seg = seg;
            this.pos = pos;
            this.count = 0;
            this.coeff = 0;
            consumed = false;
        }
	}

	private void initNative(GameActivity activity) {
		// Only a start from the main menu comes here: the sponsor logos run again from the first one,
		// and the update clock, idle while the menu was shown, gives the first game frame a dt of 0.
		currentLogo = 0;
		// initNative is called only when a game starts from the menu. Resetting the logo clock and
		// the update time makes the sponsor sequence start fresh and gives the first game frame dt
		// = 0.
		timestampLogo = time;
		timestampLastUpdate = -1;
	}
	
	/**
	 * Draws the active flash with alpha falling from full to 0 over its duration; the shield
	 * pickup at 150 of 300 ms has alpha 0.375. Most types are additive; types 3, 7 and 11 use
	 * normal alpha blending. Returns true when no flash is running.
	 */
	private boolean doFlash(GL10 gl, long now) {
        boolean done = true;

        if (now - timestampFlash < flashAnimTime) {
			float coeff = (float) (now - timestampFlash) / flashAnimTime;
			gl.glViewport(0, 0, width, height);
			gl.glDisable(GL10.GL_TEXTURE_2D);
			gl.glDisableClientState(GL10.GL_TEXTURE_COORD_ARRAY);
			gl.glEnableClientState(GL10.GL_VERTEX_ARRAY);
			gl.glEnable(GL10.GL_BLEND);
			if (0 == flashType) {
				gl.glBlendFunc(GL10.GL_SRC_ALPHA, GL10.GL_ONE);
				gl.glColor4f(SHIELD_SPOT_COLOR2.getRed(), SHIELD_SPOT_COLOR2.getGreen(), SHIELD_SPOT_COLOR2.getBlue(), 0.75f * (1 - coeff));
			} else 
			if (2 == flashType) {
				gl.glBlendFunc(GL10.GL_SRC_ALPHA, GL10.GL_ONE);
                gl.glColor4f(1.0f, 0.5f, 0.5f, 0.75f * (1 - coeff));
			} else 
			if (3 == flashType) {
				gl.glBlendFunc(GL10.GL_SRC_ALPHA, GL10.GL_ONE_MINUS_SRC_ALPHA);
				gl.glColor4f(0, 0, 0, 1 - coeff);
			} else
			if (1 == flashType) {
				gl.glBlendFunc(GL10.GL_SRC_ALPHA, GL10.GL_ONE);
				gl.glColor4f(1, 1, 1, 1 - coeff);
			} else
			if (4 == flashType) {
				gl.glBlendFunc(GL10.GL_SRC_ALPHA, GL10.GL_ONE);
				gl.glColor4f(1, 1, 1, 1 - coeff);
			} else
			if (5 == flashType) {
				gl.glBlendFunc(GL10.GL_SRC_ALPHA, GL10.GL_ONE);
				gl.glColor4f(1, 0.8f, 0.5f, 1 - coeff);
			} else
			if (6 == flashType) {
				gl.glBlendFunc(GL10.GL_SRC_ALPHA, GL10.GL_ONE);
				gl.glColor4f(0.3f, 0.3f, 1, 1 - coeff);
			} else
			if (7 == flashType) {
				gl.glBlendFunc(GL10.GL_SRC_ALPHA, GL10.GL_ONE_MINUS_SRC_ALPHA);
				gl.glColor4f(0.3f, 0.3f, 1, 1 - coeff);
			} else
			if (8 == flashType) {
				gl.glBlendFunc(GL10.GL_SRC_ALPHA, GL10.GL_ONE);
				gl.glColor4f(0.6f, 0.6f, 1, 1 - coeff);
			} else
			if (9 == flashType) {
				gl.glBlendFunc(GL10.GL_SRC_ALPHA, GL10.GL_ONE);
				gl.glColor4f(1, 1, 1, 1 - coeff);
			} else
			if (10 == flashType) {
				gl.glBlendFunc(GL10.GL_SRC_ALPHA, GL10.GL_ONE);
				gl.glColor4f(TorpedoEffect.COLOR.getRed(), TorpedoEffect.COLOR.getGreen(),
                        TorpedoEffect.COLOR.getBlue(), 1 - coeff);
			}else
			if (11 == flashType) {
				gl.glBlendFunc(GL10.GL_SRC_ALPHA, GL10.GL_ONE_MINUS_SRC_ALPHA);
				gl.glColor4f(0.7f, 1.0f, 0.6f, 1 - coeff);
			}

			gl.glVertexPointer(3, GL10.GL_FLOAT, 0, flashQuad);

			gl.glDrawArrays(GL10.GL_TRIANGLE_FAN, 0, 4);
			gl.glDisable(GL10.GL_BLEND);
			done = false;
		}

		return done;
	}
	
	/**
	 * Resets all run state before a game. Segment time returns to 300 ms with acceleration (300 -
	 * final) / 10. rng is reseeded before the track model is built, then upgrades set speed,
	 * shields and specials. Stage mode starts with the stage's saved score.
	 */
	private void prepareNewGame(boolean initInput) {
		rng.setSeed(System.currentTimeMillis());
		gameOverState = 0;
		selectedOption = 0;
        addHighScore = false;
        swapSpeedFlag = 0;
		config.timePerSegment = 300;
		config.acceleration = (config.timePerSegment - config.timePerSegmentFinal) / 10;
		currentSegment = 0;
		timestampStart = -1;
		timestampLast = -1;
		timestampShieldsChange = -1;
		timestampShieldsChangeLevel = -1;
        timestampFlash = timestampFade = timestampGameOver = -1;
		timestampPause = timestampZone = timestampStomp = timestampPhaseShift = timestampTorpedo = timestampTorpedoRecharged = -1;

        zone = ZONE_NONE;
		zoneCountDown = -1;
        finishMarkAdded = false;
        noGameOverAnim = false;
		inclination = 0;
		value = 0;
		effectiveRoll = 0;
		labelHighScorePosY = 0;
		zeroPoint = 0;
		zeroPointStats.setSize(0);
		position = 0.0625f;
		startingSegment = 0;
		shields = 0;
		score = 0;
        if (config instanceof StagesModeRaceConfig) {
            score += Stages.getStageScore(Stages.getRaceStage(config));
        }
		bonus = 0;
		freezed = false;
		bonusActivated = false;
		spotsCount = 0;
		lightSoundPlayed[0] = lightSoundPlayed[1] = lightSoundPlayed[2] = false;
		 
		obstaclesMeshManger.clear();
        obstacles.removeAll();
        movables.removeAll();
        bouncers.removeAll();
		
		// config.initialize uses the reseeded rng, and the tunnel needs the first part's type, so
		// this order matters.
		trackModel = config.initialize(rng);
		trackModel.generateFirstPart(part);

        tunnelMesh.init(trackModel.getInitialPartType(), part.partType);

		changeSegment = part.partLength;
		loadPrefs();

		if (initInput) initInput();
		particles.reset();
		emiters.removeAll();
		lastEmitSeg = 50;
        timeScale = 1.0f;

        // For achievements
        foldsCount = quakeCount = freezCount = crashCount = zonesCount = 0;
        // Pushes the zeroed counters to the activity so achievement progress starts fresh each
        // game.
        activity.submitAchievementState("A_FOLDED", Integer.toString(foldsCount) + "/5");
        activity.submitAchievementState("A_CHINA_SYNDROME", Integer.toString(quakeCount) + "/10");
        activity.submitAchievementState("A_RELATIVITY_THEORY", Integer.toString(freezCount) + "/10");
        activity.submitAchievementState("A_DESTRUCTOID", Integer.toString(crashCount) + "/10");
        activity.submitAchievementState("A_LAST_FRONTIER", Integer.toString(zonesCount) + "/10");
        activity.submitAchievementState("A_ASSIMILATION",
                Integer.toString(quakeCount + freezCount + foldsCount) + "/200");
        activity.submitAchievementState("A_AT_THE_END_OF_UNIVERSE",
                Integer.toString(startingSegment) + "/10000");
        activity.submitAchievementState("A_WARP_6",
            Integer.toString(startingSegment) + "/1000");
        activity.submitAchievementState("A_WARP_3",
            Integer.toString(startingSegment) + "/500");

        // Upgrades related
        speedCoeff = 1.0f;
        // Defaults without upgrades: no specials, a 20 s shield drain, 4 slots.
        shieldsTimeout = 20000;
        shieldsMax = 4;
        recharerStrength = 0;
        torpedosLeft = 0;
        phaseShiftDuration = 0;
        rechargeBoost = 1.0f;

        boolean enableUpgrades = (config instanceof StagesModeRaceConfig ||
                config instanceof ChallengeModeConfig || SurvivalModeDifficultyConfig.CASUAL == config ||
                SurvivalModeDifficultyConfig.EASY == config || SurvivalModeDifficultyConfig.STANDARD  == config);
        // Upgrades apply in stage, challenge and the casual, easy and standard difficulties. Stage
        // mode starts slower at 0.87 speed and gets faster with flow_control. Stage and challenge
        // runs get 3 slots plus the add_shield_slot level.
        if (enableUpgrades) {
            if (config instanceof StagesModeRaceConfig) {
                speedCoeff = 0.87f;
                switch (Upgrades.getUpgrade("flow_control").activeLevels) {
                    case 1: speedCoeff = 0.95f;
                        break;
                    case 2: speedCoeff = 1.09f;
                        break;
                }
            }

            recharerStrength = Upgrades.getUpgrade("shields_recharger").activeLevels;
            torpedosLeft = Upgrades.getUpgrade("tachyon_torpedo").activeLevels;
            phaseShiftDuration = Upgrades.getUpgrade("phase_shift").activeLevels * 5000;
            rechargeBoost = (float) Math.pow(1.25, Upgrades.getUpgrade("tachyon_torpedo").activeLevels);

            shieldsTimeout = 20000;
            switch (Upgrades.getUpgrade("strong_shields").activeLevels) {
                case 1: shieldsTimeout = 21000; break;
                case 2: shieldsTimeout = 23000; break;
                case 3: shieldsTimeout = 25000; break;
            }

            if ((config instanceof StagesModeRaceConfig) || (config instanceof ChallengeModeConfig)) {
                shieldsMax = 3 + Upgrades.getUpgrade("add_shield_slot").activeLevels;
            }
        }

        hasRecharger = recharerStrength  > 0;
        hasTorpedo = torpedosLeft > 0;
        hasPhaseShift = phaseShiftDuration > 0;
        torpedoRecharing = false;
        rechargerActivated = false;
        torpedoActivated = false;
        phaseShiftActivated = false;

        // The effective segment time applies speedCoeff to the freshly reset 300 ms.
        timePerSegment = (int) (config.timePerSegment * speedCoeff);
		runLength = config.runLength;
        currentMenu = null;
	}
	
	/**
	 * Listener attachment must run on the UI thread.
	 */
	private void initInput() {
        activity.runOnUiThread(initInputAct);
	}

	/**
	 * Other sensitivity values leave the filter as it was.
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
			filter.setup(1.0f, 0.1f, 0, 0.4f);
			break;
		}
	}

	/**
	 * Replaces the emitter pool with count emitters that each emit 120 particles per second, with
	 * sizes 20 to 40 and lifetimes of 1 to 2 s.
	 */
	private void setupEmiters(int count) {
		emiters = new PoolList<TileEmiter>(count);
		for (int i = 0; i < count; ++i) {
			emiters.addPoolElement(new TileEmiter(120.0f, new Range(20.0f, 40.0f), new Range(1.0f, 2.0f)));
		}
	}

	/**
	 * Reads controls, sound, calibration, vibration, stereo and sensitivity, with defaults for
	 * missing keys, and rebuilds the filter.
	 */
	private void loadPrefs() {
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(activity);
		reversedControls = prefs.getBoolean(activity.getString(R.string.key_controls), false);
        boolean soundEnabled = prefs.getBoolean(activity.getString(R.string.key_sound), true);
        GlobalSoundPool.getInstance().setSoundEnabled(soundEnabled);
		calibrationEnabled = prefs.getBoolean(activity.getString(R.string.key_calibrate), true);
		vibrationEnabled = prefs.getBoolean(activity.getString(R.string.key_vibrations), true);
		stereoscopyEnabled = prefs.getBoolean(activity.getString(R.string.key_stereoscopy), false);
		stereoscopyMode = prefs.getInt(activity.getString(R.string.key_stereoscopy_mode), 0);
        sensitivity = prefs.getInt(activity.getString(R.string.key_sensitivity), 2);
		setupFilter();
	}

	/**
	 * Keys the best score by built-in difficulty or stage number, stores the current score only
	 * when it is higher, and returns the stored best. Other modes return -1 without reading
	 * preferences.
	 */
	private int savePersonalBest() {
		String key;
		if (SurvivalModeDifficultyConfig.isBulitinDifficulty(config)) {
			key = activity.getString(R.string.key_personal_best, config.toString().toLowerCase());
        } else if (config instanceof StagesModeRaceConfig) {
            int stage = Stages.getRaceStage(config);
            String stageName = "stage" + stage;
            key = activity.getString(R.string.key_personal_best, stageName);
        } else {
			return -1;
		}
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(activity);
		int score = prefs.getInt(key, -1); 
		if (score < getScore()) {
			SharedPreferences.Editor editor = prefs.edit();
			editor.putInt(key, getScore());
			editor.commit();
			score = getScore();
		}
		return score;
	}

    /**
     * Uniform float in [from, to).
     */
    private float randomInRange(Random r, float from, float to) {
        return (to - from) * r.nextFloat() + from;
    }

    /**
     * A SecurityException from the vibrator is ignored, so vibration failing never stops the game.
     */
    private void vibrate(long millis) {
		if (vibrationEnabled) {
			Vibrator vibra = (Vibrator) activity.getSystemService(Service.VIBRATOR_SERVICE);
            try {
            vibra.vibrate(millis);
            } catch (SecurityException e) {
            }
		}
	}
}
