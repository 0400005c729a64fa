package com.soltenia.speedx.legacy;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Paint;
import android.graphics.Typeface;
import android.util.FloatMath;
import android.view.Display;
import android.view.Surface;

import com.soltenia.glu.GLColor;
import com.soltenia.glu.GLUtils;
import com.soltenia.glu.spritetext.Digits;
import com.soltenia.glu.spritetext.LabelMaker;
import com.soltenia.glu.view.GLSurfaceView;
import com.soltenia.speedx.AdService;
import com.soltenia.speedx.GameActivity;
import com.soltenia.speedx.InGameMenu;
import com.soltenia.speedx.MainMenu;
import com.soltenia.speedx.RendererIf;
import com.soltenia.speedx.TorpedoEffect;
import com.soltenia.speedx.gamedata.ChallengeModeConfig;
import com.soltenia.speedx.gamedata.GameConfig;
import com.soltenia.speedx.gamedata.TrackModel;
import com.soltenia.utils.LowpassFilter;
import com.norlania.speedx3d.R;
import java.util.HashSet;
import java.util.StringTokenizer;

import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.opengles.GL10;

/**
 * Legacy speed-tunnel game renderer.
 */
public final class FixedSpeedxRenderer extends FixedItemsManager implements RendererIf {

    /** Game activity instance */
    private final GameActivity activity;

    /** GL surface instance */
    private final GLSurfaceView surface;

    /** Display used to check the screen orientation */
    private final Display display;

    /** Rendering overlay labels */
    private LabelMaker labels = new LabelMaker(true, 1024, 1024, true);

    /** Large font digits */
    private Digits digits;

    /** Stage and run sections display digits */
    private Digits stageDisplayDigits;

    private boolean fullScreenAd = false;

    /**
     * Application states enumeration
     */
    private static enum State {
        /** regular game */
        IN_PROGRESS,
        /** sponsors information displayed */
        SPONSORS_DISPLAY,
        /** a new game is being started */
        STARTING_NEW_GAME,
        /** game over */
        GAME_OVER,
        /** displaying the Main Menu */
        MAIN_MENU,
        /** game is paused */
        PAUSE,
    }

    /** Current application status */
    private State state = State.MAIN_MENU;

    /** Game main menu */
    MainMenu mainMenu;

    /** Pause menu */
    private InGameMenu menuPause;

    /** Menu to select options at the end of a stage */
    private InGameMenu menuFinishedStage;

    /** Menu to select options at the end of a run */
    private InGameMenu menuFinishedRun;

    /** Menu to select options after game over */
    private InGameMenu menuGameOver;

    /** Menu currently drawing on the screen */
    private InGameMenu currentMenu;

    static final BitmapFactory.Options NODPI_OPTS;
    static final BitmapFactory.Options NODPI_565_OPTS;

    private LowpassFilter filter = new LowpassFilter();
    private float inclination = 0f;
    private float value = 0f;
    private float zeroPoint = 0f;

    private int bonus;

    /** Tunnel mesh */
    private FixedTunnelMesh tunnelMesh;

    /** Current tunnel track model */
    private TrackModel trackModel;

    /** Helper part instance */
    private TrackModel.Part part = new TrackModel.Part();

    /** Current game configuration */
    private GameConfig config;

    /** Torpedo effect manager */
    private TorpedoEffect torpedo;

    private float morphFactor;

    /** Reference segment to calculate zones changes */
    private int changeSegment = 0;

    private int dispTex;

    private int barTex;
    private int trackTex;
    private int blockTex;
    private int spikeTex;
    private int trackDarkTex;
    private int blockDarkTex;
    private int spikeDarkTex;

    /** Spot texture resources */
    private static final int[] SPOT_TEXTURE_IDS = { R.drawable.spot1, R.drawable.spot2, R.drawable.spot3, R.drawable.spot4 };
    private int[] spotTex;

    private int buttonTex;
    private int ringTex;
    private int pauseTex;

    private int particleTex;
    private int rechargerTex;
    private int rasterTex;
    private int batteryTex;

    private int labelStage;
    private int labelRun;
    private int labelChallenge;
    private int labelSlash;

    private int labelHueShift;
    private int labelNebula;
    private int labelPlasma;

    private int labelCalibratingSensor;
    private int labelZeemoteConnected;

    /** Finish strip and starting light upper pictures */
    private int finishStripTex;
    private int startLightTex;

    /** Shield mark picture identifier */
    private int shieldTex;

    /** Phase shift pictures identifiers */
    private int phaseShiftTex;

    /** Torpedo pictures identifiers */
    private int torpedoTex;

    /** Flat level border texture */
    private int bandTex;

    private int hlTex;

    /** Contest sponsors header label */
    private int labelSponsors;
    private int labelZoneChangeWarning;
    private int[] labelsZoneTimer;

    private int labelBlackout;
    private int labelGravity;

    private int labelsZonePrefixes[];

    /** Number of segments in the run */
    private int runLength;

    /** Logo textures */
    private int[] logoTexList;

    /** Particles effects system */
    private FixedParticleSystem particles;

    /** Flat part bands alpha */
    private float flatBandsAlpha;

    /** First visible segment */
    private int startingSegment = 0;

    /** Hue shifting coloring parameters */
    private GLColor[] hueShiftFrom, hueShiftTo, hueShift;
    private float[] hueShiftCycle;

    /** Last frame update system timestamp */
    private long timestampLastUpdate;

    /** Timestamp of the most recent pause in game */
    private long timestampPause;

    private HashSet<String> extensions;

	private boolean isMorphing;

    /**
     * Loads a texture given a resource identifier.
     * @param gl GL10 handle
     * @param r Resources handle
     * @param resId Resource identifier
     * @return texture identifier
     */
    private int loadTex(GL10 gl, Resources r, int resId) {
    	// The no-DPI options keep resources from being rescaled by screen density, so texture
    	// sizes stay as authored.
    	Bitmap bmp = BitmapFactory.decodeResource(r, resId, NODPI_OPTS);
    	// A failed decode is turned into an exception naming the resource, instead of a null
    	// bitmap reaching texImage2D.
    	if (null==bmp)
    		throw new RuntimeException("Bitmap loading failed "+r.getResourceName(resId));
        int tex = GLUtils.createGLTexture(gl);
        gl.glBindTexture(GL10.GL_TEXTURE_2D, tex);
        android.opengl.GLUtils.texImage2D(GL10.GL_TEXTURE_2D, 0, bmp, 0);
        gl.glTexParameterf(GL10.GL_TEXTURE_2D, GL10.GL_TEXTURE_MIN_FILTER, GL10.GL_LINEAR);
		gl.glTexParameterf(GL10.GL_TEXTURE_2D, GL10.GL_TEXTURE_MAG_FILTER, GL10.GL_LINEAR);
        // The pixels have already been uploaded to GL, so the Java bitmap can be freed at once.
        bmp.recycle();
        return tex;
    }

    private int loadTexWithMipMaps(GL10 gl, Resources r, int resId) {
        // Mipmapped tunnel textures are decoded with the 565 options.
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
        // glGetString may return null, so it is treated as an empty list, which enables no
        // extension-dependent features.
        if (null==list)
        	list = "";
        StringTokenizer tok = new StringTokenizer(list);
        // The extension set is rebuilt on each surface creation, because a new GL context may
        // report a different list.
        extensions.clear();
        while (tok.hasMoreTokens()) {
        	String ext = tok.nextToken().trim();
        	extensions.add(ext);
        }
        // Blur and point-size arrays both depend on the point size array extension, checked with
        // and without the GL_ prefix.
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
        logoTexList = new int[] { acLogoTex, tjLogoTex };

        // All labels must be added between beginAdding and endAdding, including those the menus
        // and Digits create internally, so their setup stays inside this block.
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
        	// Three countdown labels are built, numbered 1 to 3 in the text and stored at indexes
        	// 0 to 2.
        	labelsZoneTimer[i] = labels.addWithLabel(gl, "timer"+i, r.getString(R.string.enter_zone_timer,i+1), labelPaint);
        }
        labelBlackout = labels.add(gl, r.getString(R.string.enter_dark_zone_name), labelPaint);
        labelGravity = labels.add(gl, r.getString(R.string.enter_gravity_zone_name), labelPaint);
        labelHueShift = labels.add(gl, r.getString(R.string.enter_hue_shift_zone_name), labelPaint);
        labelNebula = labels.add(gl, r.getString(R.string.enter_nebula_zone_name), labelPaint);
        labelPlasma = labels.add(gl, r.getString(R.string.enter_plasma_zone_name), labelPaint);

        // Index 0 is left unset here; indexes 1 to 5 match the zone type used to pick the zone
        // name label.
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
        // A pause during a full-screen ad, or in the main menu, returns to the main menu and
        // clears the ad flag instead of opening the pause menu.
        if (!fullScreenAd && State.MAIN_MENU != state)  {
        	if (State.IN_PROGRESS == state) {
        		state = State.PAUSE;
        		currentMenu = menuPause;
        		menuPause.setup(getScore(), -1);
        		// Options 1 and 2 of the pause menu are disabled in challenge mode.
        		menuPause.setOptionEnabled(1, !(config instanceof ChallengeModeConfig));
        		menuPause.setOptionEnabled(2, !(config instanceof ChallengeModeConfig));
        		// The pause time is taken from the last frame update, not the clock, so time spent
        		// paused can be excluded from game time.
        		timestampPause = timestampLastUpdate;
        		activity.slideInAd();
        	} else if (State.STARTING_NEW_GAME == state || State.SPONSORS_DISPLAY == state) {
        		// A pause while a game is starting or sponsors are shown restarts the new-game
        		// setup, rather than resuming a half-started game.
        		state = State.STARTING_NEW_GAME;
        		prepareNewGame(true);
        	} else if (State.GAME_OVER == state || State.PAUSE == state) {
        		// nothing to do
        	} else {
        		// Every state should be covered above; a new State value reaching here fails
        		// loudly.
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
    	mainMenu.unlock();
        loadPrefs();
        enableCurrentDialog();
        // Touch input goes to the main menu only when resuming into it; other states keep their
        // current listener.
        if (State.MAIN_MENU == state) {
        	activity.slideInAd();
            surface.setOnTouchListener(mainMenu);
        }
    }

    @Override
    public void onSensorChanged(float[] values) {
        // In the natural orientation the tilt comes from the first axis with its sign flipped; in
        // any other rotation the second axis is used directly.
        if (display.getOrientation() == Surface.ROTATION_0) {
            value = -values[0];
        } else {
            value = values[1];
        }
        // The stored zero point is subtracted before low-pass filtering, so the filter smooths the
        // offset from the calibrated rest position, not the raw reading.
        inclination = filter.correct(value - zeroPoint);
        // The 0.66 power keeps the sign but compresses tilt: an input of 0.5 becomes about 0.63
        // and 2.0 about 1.58, so small tilts respond more strongly and large ones less.
        inclination = (float) (Math.signum(inclination) * Math.pow(Math.abs(inclination), 0.66));
    }

    private boolean hasBonus() {
        return bonus != 0;
    }
    
    private void removeBonus() {
        bonus = 0;
    }

    private void updateBandBlend(int seg, float rem) {
        // The base alpha swings between 0.3 and 1.0 as a sine of half the segment number, which
        // gives the flat bands a pulse along the tunnel.
        float coeff = 0.3f + (1 + FloatMath.sin(seg/2f)) * 0.35f;

        flatBandsAlpha = 0;
        if (1 == tunnelMesh.getCurrentPart()) {
        	// In the flat part (type 1) the bands fade to zero over the last 5 of the 30 morph
        	// segments that follow changeSegment.
        	if (seg > changeSegment + 30 - 5) {
	            // fade out until normal tube texturing comes in
	        	coeff *= Math.max(0, 1f-((seg+rem) - (changeSegment + 30 - 5))/5f);
        	}
        	flatBandsAlpha = coeff;
        } else if (1 == tunnelMesh.getNextPart()) {
        	// Before a flat part, alpha stays 0 until 20 segments ahead of the change; it then
        	// ramps to full over 5 segments and holds there.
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
        // The segment is measured relative to changeSegment. A negative value means the next part
        // has not started, so only the band blend is updated.
        int seg_ = seg - changeSegment;
        isMorphing = false;
        if (seg_ >= 0) {
            if (seg_ < 30) {
            	if (tunnelMesh.getCurrentPart() != tunnelMesh.getNextPart()) {
            		isMorphing = true;
            		// Over 30 segments the morph factor goes from 0 to 1 and is passed as 0 to
            		// 256. At seg_ = 15 with rem = 0 it is 0.5, which passes 128.
            		morphFactor = Math.min(1, Math.max(0, (seg_ + rem) / 30f));
            		morph((int) (morphFactor * 256));
            	}
            } else {
            	if (tunnelMesh.getCurrentPart() != tunnelMesh.getNextPart()) {
            		// At the end of the transition the morph is pinned to its final 256 step, so a
            		// frame that jumps past segment 30 still leaves the mesh fully morphed before
            		// the next part is generated.
            		morph(256);
            	}
            	trackModel.generateNextPart(tunnelMesh, part);
                tunnelMesh.setNextPart(part.partType);
                // The next transition starts partLength segments after the current one, so
                // changeSegment always points at the start of the next morph.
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
    	if (a>=1)
    		return color;
    	if (a<=0)
    		return 0xffffffff;
        // The color is taken as RGBA with red in the top byte. Each channel moves linearly toward
        // 255; with a = 0.5 a channel of 0 becomes 127.
        int r = ((color>>24) & 0xff);
        int g = ((color>>16) & 0xff);
        int b = ((color>> 8) & 0xff);
        int l = ((color)     & 0xff);
        r=(int) ((r-255)*a+255);
        g=(int) ((g-255)*a+255);
        b=(int) ((b-255)*a+255);
        l=(int) ((l-255)*a+255);
        // Red is shifted into the sign bit, so a red value of 128 or more gives a negative int. It
        // is still a valid packed color.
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
        // Linear interpolation truncated toward zero: channels 0 and 255 at a = 0.5 give 127.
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
    	float coeff;
        if (0 == obstaclePos) {
        	// Lanes 0 and 15 also measure the distance across the wrap, to a position 16 lanes
        	// away, so a player near one edge of the 16-lane tube sees the obstacle on the other
        	// edge as close.
        	coeff = Math.min(Math.abs(0.5f-pos), Math.abs(16.5f-pos));
        } else if (15 == obstaclePos) {
        	coeff = Math.min(Math.abs(-0.5f-pos), Math.abs(15.5f-pos));
        } else {
        	coeff = Math.abs(obstaclePos+0.5f-pos);
        }
        // Beyond 1.5 lanes the coefficient is 0. Closer in it is sqrt(1.5 - d), capped at 1: a
        // distance of 0.5 or less gives 1, and a distance of 1.0 gives about 0.71.
        if (coeff>1.5f) {
        	coeff = 0f;
        } else {
        	coeff = Math.min(1, FloatMath.sqrt(1.5f-coeff));
        }
        return coeff;
    }

    private void updateHueShiftColors(long time) {
    	for (int i=0;i<16;i++) {
    		// Each strip follows its own cosine cycle between 0 and 1, at hueShiftCycle[i] cycles
    		// per second; time is in milliseconds, hence the division by 1000.
    		float cycle = (float) (0.5+0.5*Math.cos(Math.PI*2 * (time/1000.0) * hueShiftCycle[i]));
    		GLColor.interpolate(hueShiftFrom[i], hueShiftTo[i], cycle, hueShift[i]);
    		// Alpha is forced back to 1 before blending, so the interpolated alpha never reaches
    		// the tunnel colors.
    		hueShift[i].setAlpha(1f);
    		hueShift[i].blend(0.8f);
    	}

        // Apply the hue shift color to each strip of the visible segments
        for (int i=0;i<16;i++) {
        	int color = hueShift[i].getColorRGBA();
        	// Strips 0 to 15 of segments 0 to 29 are refilled each call, so the run-end fade below
        	// has to be reapplied after every refill.
        	tunnelMesh.fillStrip(0, 29, i, color);
        }
    	// Last segments fading out when the run is finishing
        if (runLength>0) {
        	// The field is copied once so every segment in this pass uses the same starting point.
        	int startingSegment_ = startingSegment;
            for (int i=0;i<=30;i++) {
            	// Only segments past runLength - 2 are blended; the factor grows by 0.1 per
            	// segment and is capped at 1, so it reaches full strength 10 segments later.
            	if (i+startingSegment_>runLength+3-5) {
            		float factor = Math.min(1f, (i+startingSegment_-(runLength+3-5)) / 10f);
                    tunnelMesh.blendSegment(i, 0, factor);
                }
            }
        }
        tunnelMesh.uploadColors();
    }
}
