package com.soltenia.speedx;

import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Paint;
import android.graphics.Typeface;
import android.util.FloatMath;
import android.view.Display;

import com.soltenia.glu.GLColor;
import com.soltenia.glu.GLUtils;
import com.soltenia.glu.particle.ParticleSystem;
import com.soltenia.glu.spritetext.Digits;
import com.soltenia.glu.spritetext.LabelMaker;
import com.soltenia.glu.view.GLSurfaceView;
import com.soltenia.speedx.gamedata.ChallengeModeConfig;
import com.soltenia.speedx.gamedata.GameConfig;
import com.soltenia.speedx.gamedata.TrackModel;
import com.soltenia.utils.LowpassFilter;
import com.norlania.speedx3d.R;
import java.nio.FloatBuffer;
import java.util.HashSet;
import java.util.StringTokenizer;

import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.opengles.GL10;

final class SpeedxRenderer extends ItemsManager implements RendererIf {
    final static BitmapFactory.Options NODPI_OPTS;
    final static BitmapFactory.Options NODPI_565_OPTS;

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

    private static final int[] SPOT_TEXTURE_IDS = new int[]{
            R.drawable.spot1,
            R.drawable.spot2,
            R.drawable.spot3,
            R.drawable.spot4
    };

    private static final GLColor SHIELD_SPOT_COLOR1 = new GLColor(1f, .7f, .2f, .6f);

    private static final int[] TEX256_CROP;

    private int displayedScore = -1;

    private int shieldsMax;

    private boolean isChallengeMode = false;

    private GameConfig config;

    private InGameMenu currentMenu;

    private Digits digits;

    private State state = State.MAIN_MENU;

    private LowpassFilter filter = new LowpassFilter();
    private float inclination = 0f;
    private float value = 0.0f;

    private Digits stageDisplayDigits;

    /**
     * Measured device's sensor value which is considered by game as a zero point
     * (reference point)
     */
    private float zeroPoint = 0f;
    private HashSet<String> extensions;
    private ParticleSystem particles;
    private TrackModel trackModel;
    private TrackModel.Part part = new TrackModel.Part();
    private float morphFactor;
    private boolean isMorphing;
    MainMenu mainMenu;
    private int[] spotTex;
    private FloatTunnelMesh tunnelMesh;
    private Paint paint0;
    private Paint paint1;
    private long now;
    private long timestampPause;
    private long timestampLastUpdate;
    private boolean fullScreenAd;

    private int width;
    private int height;

    private int[] shieldIndCrop;

    private int startLightTex;
    private int shieldTex;
    private int finishStripTex;
    private int bandTex;
    private int dispTex;
    private int hlTex;
    private int buttonTex;
    private int ringTex;
    private int particleTex;
    private int rasterTex;
    private int batteryTex;
    private int blockTex;
    private int beamTex;
    private int spikeTex;
    private int pauseTex;

    private InGameMenu menuPause;

    private int barTex;

    private int rechargerTex;
    private int torpedoTex;
    private int phaseShiftTex;

    /**
     * Torpedo recharge progress: 0 - recharge started, 1 - recharge completed
     */
    private float torpedoRechargeLevel;

    private TorpedoEffect torpedo;

    private boolean torpedoRecharing;

    private final GameActivity activity;

    private final GLSurfaceView surface;

    private boolean hasPhaseShift;

    private long timestampTorpedoRecharged;

    private boolean hasTorpedo;

    private int focusTex;

    private InGameMenu menuFinishedRun;

    private InGameMenu menuGameOver;

    private InGameMenu menuFinishedStage;

    /**
     * Segment at which morphing into the next tunnel part starts
     */
    private int changeSegment = 0;

    private int labelChallengeCompleted;

    private int[] labelsZonePrefixes;
    private int[] labelsZoneTimer;
    private int labelZoneChangeWarning;
    private int labelBlackout;
    private int labelGravity;
    private int labelHueShift;
    private int labelPlasma;
    private int labelNebula;

    /**
     * Opacity of the flat bands
     */
    private float flatBandsAlpha;

    private int labelCalibratingSensor;

    private int labelBeatScore;

    private int labelSponsors;

    private final Display display;

    private int labelChallenge;

    /**
     * Ingame label with "Stage"
     */
    private int labelStage;

    private int labelRun;

    private int labelSlash;

    private int labelHighScore;

    private int labelBestScore;

    private boolean hasRecharger;
    private int bonus;

    private int blockDarkTex;
    private int beamDarkTex;
    private int spikeDarkTex;
    private int trackTex;
    private int trackDarkTex;

    private int labelZeemoteConnected;

    private LabelMaker labels = new LabelMaker(true, 1024, 1024, true);

    private void renderUpgrades(final GL10 gl, final float uiDensity) {
        // The gap is half of 12 dp: at uiDensity 2 it is 12 px.
        int gap = (int) (12f * uiDensity / 2f);
        if (hasRecharger) {
            // The icon y positions count 48 dp slots plus 12 dp gaps up from a 64 dp band at the
            // bottom. drawTexOES places them in window pixels, so a larger offset puts the icon
            // higher on screen.
            GLUtils.drawTexOES(gl, rechargerTex, gap,
                    (int) (height - (48 + 64 + gap) * uiDensity), (int) (48f * uiDensity),
                    (int) (48f * uiDensity), TEX256_CROP);
        }
        if (hasTorpedo) {
            // For 250 ms after the torpedo recharges, the clock fades out and the icon fades in.
            // At 125 ms, coeff is 0.5, so the clock alpha is 0.4 and the icon alpha is 0.5.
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
            // While the torpedo is recharging, the icon is dimmed and the clock shows how far the
            // recharge has gone.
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

    private FloatBuffer rechargeClock;

    private void renderRechargeClock(final GL10 gl, final float level,
                                     final float offx, final float offy, final float uiDensity,
                                     final float alpha) {
        // Each step of the level adds one quad (two strip vertices), plus the two starting
        // vertices: level 0.5 gives 10*2+2 = 22 vertices, level 1 gives 42. The rechargeClock
        // buffer must hold at least 42 vertices of three floats each.
        int count = (int) (20 * level) * 2 + 2;

        // Fewer than 4 vertices cannot form a quad, so a level below 0.05 draws nothing and leaves
        // the GL state untouched.
        if (count < 4) {
            return;
        }
        gl.glDisable(GL10.GL_TEXTURE_2D);

        gl.glMatrixMode(GL10.GL_PROJECTION);
        gl.glPushMatrix();
        gl.glLoadIdentity();
        // The clock is drawn in window pixels with the origin at the bottom left, so offy is
        // measured up from the bottom edge.
        gl.glOrthof(0, width, 0, height, 0, 1);
        gl.glMatrixMode(GL10.GL_MODELVIEW);
        gl.glPushMatrix();
        gl.glLoadIdentity();
        gl.glTranslatef(offx, offy, 0);
        gl.glScalef(uiDensity, uiDensity, 1f);
        gl.glVertexPointer(3, GL10.GL_FLOAT, 0, rechargeClock);
        gl.glDrawArrays(GL10.GL_TRIANGLE_STRIP, 0, count);
        // Both matrix stacks are popped in the order they were pushed, so the caller's projection
        // and modelview are restored.
        gl.glMatrixMode(GL10.GL_PROJECTION);
        gl.glPopMatrix();
        gl.glMatrixMode(GL10.GL_MODELVIEW);
        gl.glPopMatrix();

        // Texturing is switched back on because the sprite draws that follow rely on it.
        gl.glEnable(GL10.GL_TEXTURE_2D);
    }

    private void renderShieldInd(final GL10 gl, final int pos,
                                 final int shields, float alpha, float scale, float shadowCoeff) {
        // Integer division: with width 480, size is 32, not 32.0 plus a remainder.
        float size = width / 15;
        float offset = size * 0.05f;
        scale *= size;
        float offs = (scale - size) / 2f;
        // The row is right-aligned, so shieldsMax spots end 8 px short of the right edge. pos
        // skips the leading spots.
        float xpos = width - (shieldsMax * size + 8f) + pos * size;
        gl.glColor4f(SHIELD_SPOT_COLOR1.getRed(), SHIELD_SPOT_COLOR1.getGreen(),
                SHIELD_SPOT_COLOR1.getBlue(), alpha);
        float scale2;

        // shieldIndCrop is a shared array that each iteration overwrites. Its index 2 must be
        // reset to 64 for every spot that is not the last.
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
     * Returns the smallest power of two that is at least in. Any input of 1 or less gives 1, and
     * 100 gives 128.
     */
    private int nearestPow2(int in) {
        int out = 1;
        while (out < in) {
            out <<= 1;
        }
        return out;
    }

    @Override
    public void onSurfaceChanged(GL10 gl, int w, int h) {
        width = w;
        height = h;
        gl.glEnable(GL10.GL_DITHER);
        gl.glHint(GL10.GL_PERSPECTIVE_CORRECTION_HINT, GL10.GL_NICEST);
    }

    private int loadTex(final GL10 gl, final Resources r, final int id) {
        // NODPI_OPTS keeps the resource at its pixel size, so the crop rectangles match the
        // texture. A failed decode is reported with the resource name, not left as a null bitmap.
        final Bitmap bmp = BitmapFactory.decodeResource(r, id, NODPI_OPTS);
        if (null == bmp) {
            throw new RuntimeException("Bitmap loading failed " + r.getResourceName(id));
        }
        final int tex = GLUtils.createGLTexture(gl);
        gl.glBindTexture(GL10.GL_TEXTURE_2D, tex);
        android.opengl.GLUtils.texImage2D(GL10.GL_TEXTURE_2D, 0, bmp, 0);
        gl.glTexParameterf(GL10.GL_TEXTURE_2D, GL10.GL_TEXTURE_MIN_FILTER, GL10.GL_LINEAR);
        gl.glTexParameterf(GL10.GL_TEXTURE_2D, GL10.GL_TEXTURE_MAG_FILTER, GL10.GL_LINEAR);
        // The pixels have already been uploaded to GL, so the bitmap can be freed right away.
        bmp.recycle();
        return tex;
    }


    private int loadTexWithMipMaps(final GL10 gl, final Resources r, final int id) {
        final Bitmap bmp = BitmapFactory.decodeResource(r, id, NODPI_565_OPTS);
        final int tex = GLUtils.loadAndCreateMipMaps2D(gl, bmp);
        // The magnification filter receives a mipmap mode here, which is only valid for
        // minification.
        gl.glTexParameterf(GL10.GL_TEXTURE_2D, GL10.GL_TEXTURE_MIN_FILTER, GL10.GL_LINEAR_MIPMAP_LINEAR);
        gl.glTexParameterf(GL10.GL_TEXTURE_2D, GL10.GL_TEXTURE_MAG_FILTER, GL10.GL_LINEAR_MIPMAP_LINEAR);
        return tex;
    }

    @Override
    public void onSurfaceCreated(GL10 gl, EGLConfig config) {
        // The extension set is rebuilt on every surface creation, because a new GL context can
        // report a different list. A null list is treated as empty.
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
        // Both the bare and the GL_-prefixed spellings of the extension are accepted.
        particles.setBlurEnabled(extensions.contains("OES_point_size_array") ||
                extensions.contains("GL_OES_point_size_array"));
        particles.setPointSizeArrayEnabled(extensions.contains("OES_point_size_array") ||
                extensions.contains("GL_OES_point_size_array"));
        final Resources r = activity.getResources();
        // Every texture is reloaded here, because textures from a lost context are no longer
        // valid.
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

        labels.initialize(gl);
        // Every label and digit glyph must be added between beginAdding and endAdding. The menus
        // add their own labels, so they are initialised inside this block.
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
            // The timer labels use indices 0 to 2 and show the counts 1 to 3.
            labelsZoneTimer[i] = labels.addWithLabel(gl, "timer" + i, r.getString(R.string.enter_zone_timer, i + 1), paint0);
        }

        labelBlackout = labels.add(gl, r.getString(R.string.enter_dark_zone_name), paint0);
        labelGravity = labels.add(gl, r.getString(R.string.enter_gravity_zone_name), paint0);
        labelHueShift = labels.add(gl, r.getString(R.string.enter_hue_shift_zone_name), paint0);
        labelNebula = labels.add(gl, r.getString(R.string.enter_nebula_zone_name), paint0);
        labelPlasma = labels.add(gl, r.getString(R.string.enter_plasma_zone_name), paint0);

        // Slot 0 of labelsZonePrefixes is never set here, so it has no zone name.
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

        // The displayed score is refreshed while labels can still be added.
        refreshScore();

        labelChallengeCompleted = labels.add(gl, r.getString(R.string.challenge_completed), paint0);

        labelZeemoteConnected = labels.add(gl, r.getString(R.string.zeemote_connected), paint0);

        digits = new Digits(gl, labels, paint1, 0xff000000);
        labels.endAdding(gl);

        torpedo.initialize(gl);
    }

    /**
     * Picks the displayed score: the contender's result in challenge mode,
     * the personal best otherwise.
     */
    public void refreshScore() {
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
        // A paused full-screen ad, or the main menu, always returns to the main menu.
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

            // The pause time is taken from the last update rather than the wall clock, so resuming
            // can skip the frames that were never shown.
            timestampPause = timestampLastUpdate;
            activity.slideInAd();
        } else if (State.STARTING_NEW_GAME == state || State.SPONSORS_DISPLAY == state) {
            // A pause during sponsors or the countdown restarts game preparation from the
            // beginning.
            state = State.STARTING_NEW_GAME;
            prepareNewGame(true);
        } else if (State.GAME_OVER == state || State.PAUSE == state) {
            //NOP
        } else {
            // Any state not handled above is treated as a programming error.
            throw new RuntimeException("Unhandled state " + state);
        }
    }

    @Override
    public void onPaused() {
    }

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

    @Override
    public void onSensorChanged(float[] input) {
        // Orientation 0 reads the sensor's axis 0 with its sign flipped. Other orientations read
        // axis 1.
        if (display.getOrientation() == 0) {
            value = -input[0];
        } else {
            value = input[1];
        }
        if (State.IN_PROGRESS == state) {
            // Tilt is only applied while a game is in progress. The other states keep only the raw
            // value, which is used for calibration.
            inclination = filter.correct(value - zeroPoint);
            // An exponent of 0.66 keeps the sign and softens large tilts more than small ones: 0.5
            // becomes about 0.63 and 2 becomes about 1.58.
            inclination = (float) (Math.signum(inclination) * Math.pow(Math.abs(inclination), 0.66));
        }
    }

    private boolean hasBonus() {
        return bonus != 0;
    }

    private void removeBonus() {
        bonus = 0;
    }

    private void updateBandBlend(final int seg, final float rem) {

        float coeff, mcoeff;
        // mcoeff swings between 0.3 and 1.0 as the segment changes.
        mcoeff = 0.3f + 0.35f * (FloatMath.sin(seg / 2f) + 1f);

        flatBandsAlpha = 0.0f;
        if (1 == tunnelMesh.getCurrentPart()) {
            // In part 1, the bands fade out over the 5 segments before the morph ends, at
            // changeSegment + 30.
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

    private void updateTunnelState(final int py, final float delta) {
        final int seg_ = py - changeSegment;
        isMorphing = false;
        // Morphing covers the 30 segments from changeSegment onward. morphFactor is clamped to
        // 0..1, so at seg_ = 15 with a delta of 0 it is 0.5.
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
                // Morphing to 1 is forced before the next part is generated, so the mesh reaches
                // its target even if segments were skipped.
                morph(1f);

            }
            trackModel.generateNextPart(tunnelMesh, part);
            tunnelMesh.setNextPart(part.partType);
            // The next change is scheduled part.partLength segments after the current one.
            changeSegment = part.partLength + py;
        }
        updateBandBlend(py, delta);
    }


    /**
     * Fades each ARGB channel, alpha included, toward 0xff. coeff 1 keeps the color and coeff 0
     * gives opaque white. For example, channel 0x00 with coeff 0.5 becomes 127.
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
     * Interpolates each ARGB channel linearly from color1 at coeff 0 to color2 at coeff 1. Values
     * outside that range are clamped to the end colors.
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
}
