package com.soltenia.speedx;
import android.app.Service;
import android.content.SharedPreferences;
import android.os.Vibrator;
import android.preference.PreferenceManager;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;

import com.soltenia.glu.GLColor;
import com.soltenia.glu.GLVector;
import com.soltenia.glu.particle.ParticleSystem;
import com.soltenia.glu.particle.Range;
import com.soltenia.glu.view.GLSurfaceView;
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
import java.nio.FloatBuffer;
import java.util.Random;
import javax.microedition.khronos.opengles.GL10;

final class SpeedxRenderer extends ItemsManager implements RendererIf {

    private class Listener implements View.OnTouchListener, View.OnKeyListener {
        float currentTimeScale;

        public boolean onKey(View v, int keyCode, KeyEvent event) {
            if (event.getAction() == KeyEvent.ACTION_DOWN) {
                switch (keyCode) {
                    case KeyEvent.KEYCODE_SPACE:
                    case KeyEvent.KEYCODE_ENTER:
                    case KeyEvent.KEYCODE_DPAD_CENTER:
                        // The action keys fire the bonus only while one is held. Otherwise they
                        // clear any pending activation.
                        bonusActivated = hasBonus();
                        return true;
                }
            }
            return false;
        }

        public boolean onTouch(View v, MotionEvent event) {
            try {
                // Each touch event blocks the UI thread for 20 ms.
                Thread.sleep(20);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
            if (event.getAction() == MotionEvent.ACTION_DOWN) {
                float x = event.getX();
                float y = event.getY();
                // Layout is designed for a 320-pixel-high screen. On a 480-high screen scale is
                // 1.5, so the 40-unit pause corner becomes 60 px.
                float scale = height / 320.0f;
                if (State.IN_PROGRESS == state) {
                    if (x > (width - 40.0f * scale) && y  < 40.0f * scale) {
                        // The pause action is queued to the GL thread, not run here on the UI
                        // thread.
                        surface.queueEvent(pauseAct);
                    } else {
                        // From here y is measured from the bottom so that it matches the bottom-up
                        // button positions below.
                        y = height - event.getY();
                        final int SPACING = (int) (12.0f * scale);
                        boolean consumed = false;
                        // upgrade buttons stacked along the left edge
                        if (x < 48.0f * scale + SPACING / 2) {
                            for (int i = 0; i < 3; ++i) {
                                // Button i sits 64 + 60*i units down from the top. Its 48-unit hit
                                // box extends below py, measured in the flipped y.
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
                                    // Stops the scan once a row is hit, whether or not that
                                    // upgrade was available.
                                    break;
                                }
                            }
                        }
                        // A tap that used no upgrade falls through to firing the bonus, if one is
                        // held.
                        if (!consumed) {
                            bonusActivated = hasBonus();
                        }
                    }
                } else {
                    if (fullScreenAd) {
                        activity.trackInterstitial("custom");
                    }
                }
            }
            // Returns false so the view still gets the event.
            return false;
        }
    }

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

        public boolean begin(float dt) {
            // Emits only while the tile's segment is inside the live mesh window, startingSegment
            // up to startingSegment + 48, since the mesh is indexed relative to startingSegment
            // and outside it there are no vertices to read.
            if (seg >= startingSegment && seg < startingSegment + 50 - 1) {
                t += dt;
                // Time-based emission: accumulated time is turned into whole particles and the
                // used share is subtracted, so the fraction carries over. At 120 per second and dt
                // 0.02, t reaches 0.025 after two frames, giving count 3 and leaving 0.
                count = (int) (t * emission);
                t -= count / (float) emission;
                coeff += 6.0f * dt;
                int seg_ = seg - startingSegment;
                // Vertices are laid out 17 per segment, so this is the tile's first corner. The
                // next index is the neighbour on the same ring and +17 is the same spot on the
                // next ring.
                int basepos = seg_ * 17 + pos;
                tunnelMesh.vectorFromVertices(basepos, basepos + 1, u);
                tunnelMesh.vectorFromVertices(basepos + 1 + 17, basepos + 1, v);
                // The surface normal of the tile comes from the two edge vectors and is used below
                // as the direction particles move in.
                GLVector.normalizedCross(u, v, up);
                tunnelMesh.getVertex(seg_, pos, c);
            } else {
                count = 0;
            }
            return count > 0;
        }

        public boolean emit(ParticleSystem.Particle p) {
            // Emits at most count particles per begin() call. The post-decrement leaves count
            // negative once it is used up, and later calls then do nothing.
            if (count-- > 0) {
                GLVector u_ = u;
                GLVector v_ = v;
                GLVector t_ = tmp;

                GLVector pos = p.pos;

                pos.set(c);
                // Jitters each particle by up to 0.3 of each edge, then shifts it by half of each
                // edge. Particles start near the tile centre, not at its corner vertex.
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

            // Always returns false, whether or not a particle was written.
            return false;
        }

        /**
         * Once the track has scrolled past the tile's segment, the emitter takes itself out of the
         * active list and reports that it is finished.
         */
        public boolean end() {
            if (seg < startingSegment) {
                emiters.remove(this);
                return false;
            }
            return true;
        }

        /**
         * Rebinds a pooled emitter to a new tile. The counters are reset so that nothing left from
         * its last tile is emitted.
         */
        public void setTile(int seg, int pos) {
            this.seg = seg;
            this.pos = pos;
            this.count = 0;
            this.coeff = 0;
            consumed = false;
        }
	}

	private enum State {
		IN_PROGRESS,
		SPONSORS_DISPLAY,
		STARTING_NEW_GAME,
		GAME_OVER,
		MAIN_MENU,
        CRASH,
        PAUSE
        }

	private native void initNative(GameActivity activity);

	private static final GLColor SHIELD_SPOT_COLOR2 = new GLColor(1.0f, 0.7f, 0.2f, 1.0f);
	private static final int[] PLASMA_COLORS;

	private final GameActivity activity;
	private final Random rng;
	private final GLSurfaceView surface;
    float timeScale = 1.0f;

    private int gameOverState = 0;
    private int selectedOption = 0;

    private boolean vibrationEnabled;
    private boolean calibrationEnabled = true;
    private boolean reversedControls;
    private int sensitivity;
    private int stereoscopyMode;
    private boolean stereoscopyEnabled;
    private GameConfig config;
    private InGameMenu currentMenu;
    private int width, height;
    private State state = State.MAIN_MENU;
    private int score = 0;
    private int bonus;
    private float currentSegment = 0;
    private LowpassFilter filter = new LowpassFilter();
    private float inclination = 0, value = 0, dt = 0;
    private float zeroPoint = 0;
	private FloatArrayList zeroPointStats = new FloatArrayList(1000);
	private float position = 0.0625f, effectiveRoll;
	private int changeSegment = 0;
    private float rechargeBoost;
    private int recharerStrength;
    private float timePerSegment;
	private TrackModel.Part part = new TrackModel.Part();
	private int startingSegment = 0;
    private PoolList<Obstacle> obstacles = new PoolList<ItemsManager.Obstacle>(Obstacle.class, 150);
    private PoolList<Movable> movables = new PoolList<ItemsManager.Movable>(Movable.class, 50);
    private PoolList<Bouncer> bouncers = new PoolList<Bouncer>(Bouncer.class, 50);
    private ObstaclesMeshManager obstaclesMeshManger = new ObstaclesMeshManager();
	private int spotsCount = 0, shields, shieldsMax, shieldsTimeout, flashAnimTime;
	private boolean bonusActivated, hasRecharger, rechargerActivated,
		hasTorpedo, torpedoActivated, phaseShiftActivated,
        torpedoRecharing, hasPhaseShift;
    private boolean freezed,
        fullScreenAd, addHighScore;
    private GLVector v;
	private FloatBuffer flashQuad;
	private int flashType;
	private long timestampStart, timestampPause, timestampLast, timestampShieldsChange,
        timestampShieldsChangeLevel, timestampFlash, timestampFade, timestampGameOver;

	private PoolList<TileEmiter> emiters;
	private float labelHighScorePosY;
	private long timestampZone, timestampStomp, timestampPhaseShift,
        timestampTorpedo, timestampTorpedoRecharged;
    private boolean finishMarkAdded;
    private int runLength;
    private int seg;
    private int zone;
    private int zoneCountDown;
    private int phaseShiftDuration;
    private int torpedosLeft;
	private Runnable initInputAct;
    private boolean noGameOverAnim;
    private int foldsCount;
    private int quakeCount;
    private int lastEmitSeg;
    private int freezCount;
    private int crashCount;
    private int zonesCount;
    private boolean[] lightSoundPlayed;
    private float speedCoeff;
    private TrackModel trackModel;
    private float swapSpeedFlag;
    private FloatTunnelMesh tunnelMesh;
    private ParticleSystem particles;
	
	/**
	 * Draws one fading full-screen overlay chosen by flashType. It returns true when no flash is
	 * running, and false while the flash lasts for flashAnimTime ms after timestampFlash.
	 */
	private boolean doFlash(GL10 gl, long now) {
        boolean done = true;

        if (now - timestampFlash < flashAnimTime) {
			// Runs from 0 at the start of the flash to just under 1 at its end, and alpha fades as
			// 1 - coeff.
			float coeff = (float) (now - timestampFlash) / flashAnimTime;
			gl.glViewport(0, 0, width, height);
			gl.glDisable(GL10.GL_TEXTURE_2D);
			gl.glDisableClientState(GL10.GL_TEXTURE_COORD_ARRAY);
			gl.glEnableClientState(GL10.GL_VERTEX_ARRAY);
			gl.glEnable(GL10.GL_BLEND);
			// Additive blending (GL_ONE) brightens the scene. Types 3, 7 and 11 use normal alpha
			// blending, so they can darken or tint it instead.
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

			// Four vertices drawn as a fan form the full-screen quad stored in flashQuad. Any
			// flashType not listed keeps whatever colour and blend were set before.
			gl.glDrawArrays(GL10.GL_TRIANGLE_FAN, 0, 4);
			gl.glDisable(GL10.GL_BLEND);
			done = false;
		}

		return done;
	}
	
	/**
	 * Resets every piece of per-run state for a new game. Pools are emptied and a new track is
	 * generated from a time-seeded rng, so each run differs.
	 */
	private void prepareNewGame(boolean initInput) {
		rng.setSeed(System.currentTimeMillis());
		gameOverState = 0;
		selectedOption = 0;
        addHighScore = false;
        swapSpeedFlag = 0;
		config.timePerSegment = 300;
		// The per-segment time starts at 300 and this step drops by one tenth of the gap to the
		// final value.
		config.acceleration = (config.timePerSegment - config.timePerSegmentFinal) / 10;
		currentSegment = 0;
		// A value of -1 marks each timestamp as not yet set.
		timestampStart = -1;
		timestampLast = -1;
		timestampShieldsChange = -1;
		timestampShieldsChangeLevel = -1;
        timestampFlash = timestampFade = timestampGameOver = -1;
		timestampPause = timestampZone = timestampStomp = timestampPhaseShift = timestampTorpedo = timestampTorpedoRecharged = -1;

        zone = 0;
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
            // A staged race starts with the score for its stage.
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
		
		trackModel = config.initialize(rng);
		// The first track part sets the mesh's part types and the segment where the next part
		// begins.
		trackModel.generateFirstPart(part);

        tunnelMesh.init(trackModel.getInitialPartType(), part.partType);

		changeSegment = part.partLength;
		// Preferences are reread on every new game, so settings changed between runs take effect.
		// The sensitivity filter is also rebuilt here.
		loadPrefs();

		if (initInput) initInput();
		particles.reset();
		emiters.removeAll();
		// Holds the segment index of the last tile emission. It matches the 50-segment mesh window
		// used by the emitters.
		lastEmitSeg = 50;
        timeScale = 1.0f;

        // For achievements
        foldsCount = quakeCount = freezCount = crashCount = zonesCount = 0;
        // The achievement counters were just zeroed, so this reports 0 progress at the start of
        // each run.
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
        shieldsTimeout = 20000;
        shieldsMax = 4;
        recharerStrength = 0;
        torpedosLeft = 0;
        phaseShiftDuration = 0;
        rechargeBoost = 1.0f;

        // Upgrades apply only to the modes listed here. Other survival difficulties keep the base
        // values set above.
        boolean enableUpgrades = (config instanceof StagesModeRaceConfig ||
                config instanceof ChallengeModeConfig || SurvivalModeDifficultyConfig.CASUAL == config ||
                SurvivalModeDifficultyConfig.EASY == config || SurvivalModeDifficultyConfig.STANDARD  == config);
        if (enableUpgrades) {
            if (config instanceof StagesModeRaceConfig) {
                // A staged race with no flow_control level runs slower than 1.0. Levels 1 and 2
                // raise the speed, and any other level keeps 0.87.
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
            // The power is taken from the tachyon_torpedo level. Two levels give 1.25^2 = 1.5625.
            rechargeBoost = (float) Math.pow(1.25, Upgrades.getUpgrade("tachyon_torpedo").activeLevels);

            shieldsTimeout = 20000;
            switch (Upgrades.getUpgrade("strong_shields").activeLevels) {
                case 1: shieldsTimeout = 21000; break;
                case 2: shieldsTimeout = 23000; break;
                case 3: shieldsTimeout = 25000; break;
            }

            if ((config instanceof StagesModeRaceConfig) || (config instanceof ChallengeModeConfig)) {
                // Only race and challenge modes get the extra shield slots, on a base of 3. Other
                // upgrade modes keep 4.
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

        // Scales segment time by speedCoeff and truncates it. In a race with no flow_control
        // level, 300 * 0.87 gives 261.
        timePerSegment = (int) (config.timePerSegment * speedCoeff);
		runLength = config.runLength;
        currentMenu = null;
	}
	
	private void initInput() {
        // Input setup touches views, so it must run on the UI thread.
        activity.runOnUiThread(initInputAct);
	}

	private void setupFilter() {
		// Any sensitivity outside 0 to 2 leaves the filter's earlier setup in place.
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

	private void setupEmiters(int count) {
		emiters = new PoolList<TileEmiter>(count);
		for (int i = 0; i < count; ++i) {
			emiters.addPoolElement(new TileEmiter(120.0f, new Range(20.0f, 40.0f), new Range(1.0f, 2.0f)));
		}
	}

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
	 * Stores the score if it beats the saved best for this builtin difficulty or race stage. It
	 * returns the best, or -1 for modes that keep no record.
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
		// An unsaved key reads as -1, so the first score of 0 or more is always stored.
		int score = prefs.getInt(key, -1); 
		if (score < getScore()) {
			SharedPreferences.Editor editor = prefs.edit();
			editor.putInt(key, getScore());
			editor.commit();
			score = getScore();
		}
		return score;
	}

    private float randomInRange(Random r, float from, float to) {
        return (to - from) * r.nextFloat() + from;
    }

    private void vibrate(long millis) {
		if (vibrationEnabled) {
			Vibrator vibra = (Vibrator) activity.getSystemService(Service.VIBRATOR_SERVICE);
            try {
            // A SecurityException from the vibrator is ignored, so the game goes on without
            // vibration.
            vibra.vibrate(millis);
            } catch (SecurityException e) {
            }
		}
	}
}
