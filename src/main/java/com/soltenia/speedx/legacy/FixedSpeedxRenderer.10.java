package com.soltenia.speedx.legacy;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Vibrator;
import android.preference.PreferenceManager;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;

import com.soltenia.glu.GLColor;
import com.soltenia.glu.GLUtils;
import com.soltenia.glu.GLVector;
import com.soltenia.glu.particle.Range;
import com.soltenia.glu.view.GLSurfaceView;
import com.soltenia.speedx.AdService;
import com.soltenia.speedx.GameActivity;
import com.soltenia.speedx.InGameMenu;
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
import java.nio.IntBuffer;
import java.util.Random;
import javax.microedition.khronos.opengles.GL10;

public final class FixedSpeedxRenderer extends FixedItemsManager implements RendererIf {

    private static final int[] PLASMA_COLORS;

    private static final GLColor SHIELD_SPOT_COLOR2 = new GLColor(1.0f, 0.7f, 0.2f, 1f);

    private final Random        rng;

    private final GLSurfaceView surface;
    private final GameActivity  activity;

    // OpenGL data
    private FixedTunnelMesh     tunnelMesh;

    private int                 width, height;

    // Setup for current game
    private State               state = State.MAIN_MENU;
    private GameConfig          config;
    private int                 score = 0;
    private int                 bonus;
    private boolean             bonusActivated,phaseShiftActivated;
    private int                 shields;
    private boolean             freezed;

    private int                 shieldsTimeout,shieldsMax;// Shields timeout in milliseconds
    private int                 recharerStrength;
    
    // Upgrades
    private int                 torpedosLeft;
    private int                 phaseShiftDuration;
    private float               rechargeBoost;

    private boolean             hasRecharger,rechargerActivated,torpedoRecharing;
    private boolean             hasTorpedo,torpedoActivated;
    private boolean             hasPhaseShift;

    private int                 seg;
    private int                 zone;// Racing zone
    private int                 startingSegment = 0;
    private int                 runLength;
    private float               timePerSegment;

    // Visual configuration
    private boolean             stereoscopyEnabled;
    private int                 stereoscopyMode;
    float                       timeScale = 1f;

    // Input
    private boolean             reversedControls;
    private boolean             vibrationEnabled;
    private boolean             calibrationEnabled = true;
    private boolean             fullScreenAd;

    private int                 sensitivity;
    private LowpassFilter       filter = new LowpassFilter();// Orientation processing
    private float               inclination = 0f;
    private float               value = 0f;

    private float               zeroPoint = 0f;
    private FloatArrayList      zeroPointStats = new FloatArrayList(1000);

    private float               effectiveRoll;
    private float               position = 0.0625f;

    // Logical timers
    private long                timestampStart, timestampPause;
    private long                timestampLast;
    private long                timestampShieldsChange, timestampShieldsChangeLevel, timestampFlash, timestampFade;
    private long                timestampGameOver;
    private long                timestampZone;
    private long                timestampStomp;
    private long                timestampPhaseShift;
    private long                timestampTorpedo;
    private long                timestampTorpedoRecharged;

    private int                 zoneCountDown;
    private IntBuffer           flashQuad;
    private int                 flashType;
    private int                 flashAnimTime;
    private boolean[]           lightSoundPlayed;// Light sound playback flags
    private boolean             noGameOverAnim;

    // 3D data
    private int                 changeSegment = 0;
    private TrackModel          trackModel;
    private TrackModel.Part     part = new TrackModel.Part();
    private int                 spotsCount = 0;

    private PoolList<FixedItemsManager.Obstacle> obstacles = new PoolList<>(FixedItemsManager.Obstacle.class, 150);
    private PoolList<FixedItemsManager.Movable>  movables = new PoolList<>(FixedItemsManager.Movable.class, 50);
    private PoolList<FixedItemsManager.Bouncer>  bouncers = new PoolList<>(FixedItemsManager.Bouncer.class, 50);
    private FixedObstaclesMeshManager obstaclesMeshManger = new FixedObstaclesMeshManager();

    private int                 lastEmitSeg;// track last segment generate emiters
    private FixedParticleSystem particles;
    private PoolList<TileEmiter> emiters;// pool of particle emiters

    // Achievements
    private int                 foldsCount, quakeCount, freezCount, crashCount, zonesCount;

    // Misc
    private InGameMenu          currentMenu;
    private boolean             finishMarkAdded;    

    private boolean doFlash(GL10 gl, long now) {
        boolean exit = true;
        // A negative timestampFlash from prepareNewGame makes the elapsed time large, so no flash
        // is drawn until one is triggered. Returns true when no flash is active.
        if (now - timestampFlash < flashAnimTime) {
            // Animation progress runs from 0 to 1. Every branch fades alpha linearly with 1 - a,
            // for example at a = 0.5 the shield flash alpha is 0.375.
            float a = (float) (now - timestampFlash) / flashAnimTime;
            // full screen quad faded out over the flash animation time
            gl.glViewport(0, 0, width, height);
            gl.glDisable(GL10.GL_TEXTURE_2D);
            gl.glDisableClientState(GL10.GL_TEXTURE_COORD_ARRAY);
            gl.glEnableClientState(GL10.GL_VERTEX_ARRAY);
            gl.glEnable(GL10.GL_BLEND);
            // Most types use additive blending (GL_ONE) to brighten the scene. Types 3, 7 and 11
            // use regular alpha blending so they can darken or tint it. Any other type value keeps
            // whatever blend and color state was current.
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
            // flashQuad holds 4 fixed-point vertices drawn as one fan, which gives two triangles
            // covering the viewport.
            gl.glVertexPointer(3, GL10.GL_FIXED, 0, flashQuad);
            gl.glDrawArrays(GL10.GL_TRIANGLE_FAN, 0, 4);
            gl.glDisable(GL10.GL_BLEND);

            exit = false;
        }
        return exit;
    }

    private Runnable initInputAct;
    private void prepareNewGame(boolean taps) {
        // All timestamps are set to -1, meaning the event has not happened yet. Stages mode then
        // starts the score at the accumulated score of the earlier stages.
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
        zone = 0;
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
        // Emitter generation begins at segment 30, the end of the first visible window, so no
        // tiles within the initial view start emitting.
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
        
        if (upgradesUsable) {
            if (config instanceof StagesModeRaceConfig) {
                speedCoeff = SLOW_DOWN;
                // Only levels 0 to 2 are mapped. Any other level keeps SLOW_DOWN from the line
                // above.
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
            // Each phase shift level adds 5 seconds, so level 2 lasts 10000 ms. The recharge boost
            // is 1.25 raised to the torpedo level, for example 1.5625 at level 2.
            phaseShiftDuration = Upgrades.getUpgrade("phase_shift").activeLevels * 5000;
            rechargeBoost = (float) Math.pow(1.25, Upgrades.getUpgrade("tachyon_torpedo").activeLevels);
            shieldsTimeout = 20000;
            int strongShields = Upgrades.getUpgrade("strong_shields").activeLevels;
            // Levels outside 0 to 3 keep the 20000 ms default.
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
                // Only stages and challenge modes take the slot upgrade, and with it the maximum
                // starts from 3 rather than 4. Other usable modes keep the default of 4.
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

        // Truncated to a whole number even though the field is a float. For example, 100 * 0.87
        // gives 87.
        timePerSegment = (int) (config.timePerSegment * speedCoeff);
        runLength = config.runLength;

        currentMenu = null;

    }

    private class Listener implements View.OnTouchListener, View.OnKeyListener {

        float currentTimeScale;

        @Override
        public boolean onTouch(View view, MotionEvent event) {
        	// Each touch event blocks the UI thread for 20 ms, which limits how often touch events
        	// are processed.
        	try {
        		Thread.sleep(20);
        	} catch (InterruptedException e) {
        		e.printStackTrace();
        	}
        	
            if (event.getAction() == MotionEvent.ACTION_DOWN) {
                float x = event.getX(), y = event.getY();

                if (State.IN_PROGRESS == state) {
                    // A 50 by 50 pixel square in the top right corner pauses the game. The pause
                    // is queued to the GL thread rather than run here.
                    if (x > width - 50 && y < 50) {
                        surface.queueEvent(pauseAct);
                    } else {
                        // Layout is scaled from a 320 pixel reference height. y_ flips the touch
                        // so it is measured from the bottom of the screen.
                        float h = height, scale = h / 320f;
                        boolean consumed = false;
                        float y_ = height - event.getY();
						
                        int margin = (int) (12 * scale);
                        margin /= 2;
                        if (x < 48 * scale + margin) {
                            float size = 48f * scale;
                            for (int i = 0; i < 3; i++) {
                                // Three upgrade buttons stacked 60 reference pixels apart, in the
                                // order recharger, torpedo, phase shift. A hit button is used once
                                // and then disabled. The first row hit ends the search even if
                                // that item is unavailable.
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
                        // A tap that did not use an upgrade triggers the bonus if one is
                        // available.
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

            // Returning false leaves the event unconsumed, so later handlers still receive it.
            return false;
        }

        @Override
        public boolean onKey(View v, int keyCode, KeyEvent event) {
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

    private void initInput() {
        activity.runOnUiThread(initInputAct);
    }

    private void setupFilter() {
        // Unknown sensitivity values leave the filter with its previous setup. The default
        // preference is 2.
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

    private void setupEmiters(int count) {
        emiters = new PoolList<TileEmiter>(count);
        for (int i = 0; i < count; i++) {
            emiters.addPoolElement(new TileEmiter(120, new Range(20f, 40f), new Range(1f, 2f)));
        }
    }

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
     * Only built-in survival difficulties and stages have a stored best. Any other mode returns -1
     * without writing anything. The result is the best score after any update.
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
        // The stored score is overwritten only when this run is strictly higher. A missing entry
        // reads as -1, so any score of 0 or more is saved.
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
        return (max - min) * r.nextFloat() + min;
    }

    private void vibrate(long ms) {
        if (vibrationEnabled) {
            Vibrator vibra = (Vibrator) activity.getSystemService(Context.VIBRATOR_SERVICE);
            vibra.vibrate(ms);
        }
    }

    private enum State {
        IN_PROGRESS,//
        SPONSORS_DISPLAY,//
        STARTING_NEW_GAME,//
        GAME_OVER,//
        MAIN_MENU,//
        PAUSE,//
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
            boolean more = false;
            // Emits only while its segment lies inside the 30-segment window that starts at
            // startingSegment, and not on the last row of that window, because the v vector reads
            // the row after it (basepos + 17). Outside the window nothing is emitted this frame.
            if (seg >= startingSegment && seg < startingSegment + 30 - 1) {
                t += dt;
                count = (int) (t * emission);
                // Subtracting only the time spent on whole particles carries the remainder into
                // the next frame, so fractional emission is not lost. For example, at 120 per
                // second with t = 0.02 s, count is 2 and 0.00333 s is kept.
                t -= (count / emission);

                coeff += 6f * dt;

                int seg_ = seg - startingSegment;
                // 17 vertices per segment row
                int basepos = seg_ * 17 + pos;
                tunnelMesh.vectorFromVertices(basepos, basepos + 1, u);
                // v runs from the next row (one stride of 17 further) back to this row, so u and v
                // span the tile, and their normalized cross product gives the tile normal that
                // particles are pushed along.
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
            // Post-decrement means exactly count particles are placed per frame. It always returns
            // false, so the system keeps asking until count runs out.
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
            // Once the track has scrolled past this emitter's segment, it returns itself to the
            // pool and stops. Emitters still ahead of the window stay alive but emit nothing.
            if (seg < startingSegment) {
                emiters.remove(this);
                more = false;
            }
            return more;
        }

        /**
         * Reassigns a pooled emitter to a new tile. The count, coeff and consumed flag are reset
         * so no state leaks from its previous use, but the carried time t is kept.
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
