package com.soltenia.speedx.legacy;
import android.util.Log;

import com.soltenia.glu.GLColor;
import com.soltenia.glu.GLU;
import com.soltenia.glu.GLUtils;
import com.soltenia.glu.GLVector;
import com.soltenia.glu.spritetext.LabelMaker;
import com.soltenia.glu.view.GLSurfaceView;
import com.soltenia.speedx.GameActivity;
import com.soltenia.speedx.InGameMenu;
import com.soltenia.speedx.MainMenu;
import com.soltenia.speedx.RendererIf;
import com.soltenia.speedx.TorpedoEffect;
import com.soltenia.speedx.gamedata.ChallengeModeConfig;
import com.soltenia.speedx.gamedata.GameConfig;
import com.soltenia.speedx.gamedata.Stages;
import com.soltenia.speedx.gamedata.StagesModeRaceConfig;
import com.soltenia.speedx.gamedata.SurvivalModeDifficultyConfig;
import com.soltenia.speedx.gamedata.Upgrades;
import com.soltenia.utils.FloatArrayList;
import com.soltenia.utils.GlobalSoundPool;
import com.soltenia.utils.LowpassFilter;
import com.soltenia.utils.PoolList;
import com.norlania.speedx3d.R;
import java.nio.Buffer;
import java.util.Arrays;
import java.util.Random;
import java.util.concurrent.CyclicBarrier;
import javax.microedition.khronos.opengles.GL10;

public final class FixedSpeedxRenderer extends FixedItemsManager implements RendererIf {

	private static final GLColor OBSTACLE_TRACE_HL_COLOR = new GLColor(1.0f, 0.2f, 0.2f);
	private static final int[] TEX64_CROP;
	private static final GLColor[] START_LIGHTS_COLORS;

	private static enum State {
		IN_PROGRESS,		
		SPONSORS_DISPLAY,
		STARTING_NEW_GAME, 
		GAME_OVER,
		MAIN_MENU,				// presenting main menu
		PAUSE,
	}
	private State state = State.MAIN_MENU;
	private int	score = 0;
	
	// track player input parameters 
	private LowpassFilter filter = new LowpassFilter();
	private float inclination = 0.0f;
	private float value = 0.0f;
	private float zeroPoint = 0.0f;			 // zeroPoint or origin of accelerometer
	private FloatArrayList zeroPointStats = new FloatArrayList(1000);
	private boolean calibrationEnabled = true;
	private boolean reversedControls;
	
	private float position = 0.0625f;
	private float effectiveRoll;
	
	// game params  
	private int shields;			// number of shields
	private int shieldsMax;
	private int shieldsPrev;
	private int recharerStrength;
	private float shieldLevel;		// continuous shield level
	private float prevShieldLevel;	// UI effects; level before shield collision/recharging
	private int torpedosLeft;
	private float torpedoRechargeLevel;
	private float rechargeBoost;
	private long timestampShieldsChange;	// UI
	private long timestampShieldsChangeLevel; // UI
	private long timestampTorpedo;  // UI
	private long timestampTorpedoRecharged;  // UI
	private long timestampPhaseShift; // UI
	private long timestampStart;	// start time in milliseconds
	private long timestampPause;	// time when game started pausing in milliseconds
	private long timestampLast;		// actual time in milliseconds
	private long timestampLastUpdate; // time of last game state update in milliseconds
	private long timestampGameOver;	// time in milliseconds when the run ended
	private long timestampZone;		// start of the current zone or of the current zone countdown step
	private long timestampFreezed;  // time in milliseconds when player got freeze shower bonus
	private long timestampLogo;
	private float timePerSegment;
	private int seg;
	private long now;
	float timeScale = 1.0f;
	private int currentLogo;
  
	private int torpedoHits;
	private int lastTorpedoSeg;		// used for torpedo trajectory collision detection
	private boolean hasTorpedo;
	private boolean torpedoRecharing;
	private boolean torpedoMovableHit;
	private boolean torpedoActivated;
	// torpedo state
	private boolean torpedoInWater;
	private float torpedoPos;	
	private float torpedoX, torpedoY, torpedoZ;
	private TorpedoEffect torpedo;
	
	// bonus effect to trigger: 0 = none, 1 = shockwave, 2 = freeze, 3 = fold
	private int bonus;
	private boolean bonusActivated;
	private boolean rechargerActivated;
	private boolean phaseShiftActivated;
	private boolean phaseShift;
	private boolean phaseShift_1;
	private boolean phaseShift_2;
	private int phaseShiftDuration;
	private boolean freezed;
	
	private boolean fadeToBlack;
	private boolean exiting;
	private boolean bandCrash; // did the player just crash into the band edge?
	private boolean collision;
	private boolean plasmaCollision;
	
	// zones
	private int zone;
	private int targetZone;
	private int zoneCountDown;
	private float zoneCoeff1;
	private float zoneCoeff2;
	private int lastEmitSeg;
	private PoolList<TileEmiter> emiters;
	private GLColor[] hueShiftFrom;
	private GLColor[] hueShiftTo;
	private float[] hueShiftCycle;
	private final Random secondaryRng;
	
	// achievements counters
	private int foldsCount;
	private int quakeCount;
	private int freezCount;
	private int crashCount;
	private int zonesCount;
	private int crashesInRow;
	private GameConfig lastCrashCfg;
	
	// ************************************************************************
	// * EXTERNAL SPEEDX RACES CONFIGURATION  
	// ************************************************************************
	private int runLength;
	private GameConfig config;				// main configuration of a run
	private GameConfig nextRunConfig;
	
	private int startingSegment = 0;		// starting segment of current run (within a stage)
	
	// ************************************************************************
	// * IN GAME MENU
	// ************************************************************************
	private InGameMenu currentMenu;
	private InGameMenu menuGameOver;
	private InGameMenu menuPause;
	private InGameMenu menuFinishedRun; // stage not yet finished (multi-level run)
	private InGameMenu menuFinishedStage; // finished stage
	MainMenu mainMenu;
	
	private boolean noGameOverAnim;	
	
	// ************************************************************************
	// * PRE-MADE GEOMETRY
	// ************************************************************************
	private FixedParticleSystem particles;
	private FixedTunnelMesh tunnelMesh;
	private FixedObstaclesMeshManager obstaclesMeshManger = new FixedObstaclesMeshManager();
	private PoolList<Obstacle> obstacles = new PoolList<>(Obstacle.class, 150);
	private PoolList<Movable> movables = new PoolList<>(Movable.class, 50);
	private PoolList<Bouncer> bouncers = new PoolList<>(Bouncer.class, 50);
	private int[] movableVertexArray = new int[72];
	private boolean isMorphing;
	private float morphFactor;
	private GLVector currentEye;
	private GLVector tmp1;
	private GLVector tmp2;
	private GLVector n1;
	private GLVector n2;

	// ************************************************************************
	// * RENDERING
	// ************************************************************************
	private final GameActivity activity;
	private final GLSurfaceView surface;
	private LabelMaker labels = new LabelMaker(true, 1024, 1024, true);
	private int width;
	private int height;
	private boolean stereoscopyEnabled;
	private int stereoscopyMode;
	private int startLightTex;
	private boolean[] lightSoundPlayed;
	private boolean processGeometry;
	private CyclicBarrier inBarier = new CyclicBarrier(2);
	
	private State nextState;
	
	// We do the following:
	//   * First we calculate everything
	//   * Then we wait for render thread to pick up the processed frame
	private void doGameFrame(GL10 gl, long now) {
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
			// Every timestamp that measures elapsed game time is pushed forward by the paused
			// interval. Without this, segment position, zone timers, freeze timers and movable
			// motion would all jump ahead after resuming. Any new game-time timestamp must be
			// shifted here as well.
			if (timestampPause > 0) {
				timestampStart  += now - timestampPause;
				timestampZone   += now - timestampPause; 
				timestampFreezed+= now - timestampPause;
				for (int i = 0, count = movables.size(); i < count; i++) {
					Movable o = movables.get(i);
					o.timestamp += now - timestampPause;
				}
				for (int i = 0, count = bouncers.size(); i < count; i++) {
					Bouncer o = bouncers.get(i);
					o.timestamp += now - timestampPause;
				}
				// Resetting to -1 marks the pause as consumed; the PAUSE branch treats a negative
				// value as the signal to record a fresh pause start.
				timestampPause = -1;
			}
			
			lastUpdate = timestampLastUpdate;
			timestampLastUpdate = now; 
			// On the first update lastUpdate is 0 or negative, so dt stays 0 rather than spanning
			// the time since an arbitrary epoch.
			if (lastUpdate > 0) {
				dt = (now - lastUpdate) / 1000.0f;
			}
			
			// compute segment coordinates
			float segment = 3.5f + ((float) (now - timestampStart)) / timePerSegment;
			// seg counts segments since the start of this run, not the whole stage;
			// startingSegment is subtracted here and added back wherever absolute tunnel positions
			// are needed, such as collisions, zones and the tunnel state.
			seg = ((int) segment) - startingSegment;
			rem = segment - ((int) segment); 
	
			// A negative seg means timestampStart lies ahead of now or startingSegment exceeds the
			// elapsed segments. The values are logged before throwing so the inconsistent
			// timestamps can be traced.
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
	
			// Once seg reaches 28 the frame skips all simulation and rendering. It only adds score
			// and hands the frame to the render thread through the barrier, so that thread is
			// never left waiting.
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

			if (2 == zone) {
				// The two sines use different frequencies and per-zone phase offsets, so the drift
				// does not repeat in an obvious pattern.
				additionalGravity = (float) ( 2.5*Math.sin(2.5*(now - timestampZone)/1000.0 + zoneCoeff1) + 
						              1.5*Math.sin(1.5*(now - timestampZone)/1000.0 + 0.25*Math.PI + zoneCoeff2));
				
				additionalGravity *= 0.25f;
				
				// fade the drift out during the last second of the zone
				if (7000 + timestampZone - now < 1000) {
					float coeff = Math.max(0, (7000 + timestampZone - now)/1000f);
					additionalGravity *= coeff;
				}
				sensitivityCorrectedInclination += additionalGravity * 0.3f;
			}

			boolean crash = false;
			bandCrash = false;
			float previousPosition = position;
			// Position advances by elapsed seconds times inclination times 0.75. For example, 100
			// ms at inclination 1 moves the ship by 0.075. The value wraps within [-1, 1], which
			// spans 2.0 units.
			position = position + ((float) (now - timestampLast)) / 1000.0f * sensitivityCorrectedInclination * 0.75f;
			boolean bandCrossed = false;
			if (position > 1.0f) {
				bandCrossed = true;
				position -= 2.0f;
			} else if (position < -1.0f) {
				bandCrossed = true;
				position += 2.0f;
			}
			
			// handle band crash
			if (bandCrossed) {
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
			
			if (torpedoActivated) {
				torpedoActivated = false;
				torpedoPos = position;
				lastTorpedoSeg = -1;
				// A recharge starts only while torpedoes remain. It is timed from
				// timestampTorpedo, so launch and recharge share the same clock.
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
				float pos = seg + rem + ((float) (1)) * (now - timestampTorpedo) / timePerSegment;
				if (!(pos > 25.0f)) {
					GLVector u = n1, n = n2;
					
					tunnelMesh.getPointAtCoords(
							(int) pos, 
							pos - (int) pos, 
							(int) ((1 - torpedoPos) * 8.0f), 1.0f - ((1 - torpedoPos) * 8.0f - (int) ((1 - torpedoPos) * 8.0f)), 
							!isMorphing, u, n);
					torpedoX = u.x + 0.2f*n.x;
					torpedoY = u.y + 0.2f*n.y;
					torpedoZ = u.z + 0.2f*n.z;
					
					// build the tail from left and right edge points lifted above the surface
					torpedo.beginTail();
					
					GLVector left = tmp1, right = tmp2;
					// The tail is made of up to 10 samples spaced half a segment apart behind the
					// torpedo. Each sample is offset by 0.02 to each side and lifted 0.2 along the
					// surface normal. Sampling stops at the tunnel start.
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
					if (torpedoHits >= 7) {
						activity.submitAchievement("917722");
					}
					if (torpedoMovableHit) {
						activity.submitAchievement("917732");
					}
				}
			}// torpedo in water
			
			if (torpedoRecharing) {
				// The recharge completes after 100 / rechargeBoost segment-times. For example,
				// with boost 2 and timePerSegment 80, 1.0 is reached after 4000 ms.
				torpedoRechargeLevel = rechargeBoost * ((float) (now - timestampTorpedo))
						/ (100.0f * timePerSegment);
				if (torpedoRechargeLevel >= 1.0f) {
					timestampTorpedoRecharged = now;
					torpedoRecharing = false;
					hasTorpedo = true;
				}
			}
			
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
					timeScale = 0.75f;
					flash(now, 6);
				} else if (3 == bonus) {
					if (zone != 0) {
						foldsCount++;
						if (5 == foldsCount) {
							activity.submitAchievement("633092");
						}
						// Setting timestampZone to 0 makes now - timestampZone exceed 7000
						// immediately, so the zone-expiry code below ends the zone during this
						// same frame.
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
					// crashesInRow counts consecutive crashes on the same config object. Crashing
					// on any other config resets it to 1.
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
					// A null next config means the whole stage is complete, so the finished-stage
					// menu is shown instead of the next-run menu.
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
				effectiveRoll = ((float) (sensitivityCorrectedInclination * Math.PI / 25.0f));
			} else {
				float currentRoll = ((float) (sensitivityCorrectedInclination * Math.PI / 25.0f));
				effectiveRoll = GLUtils.lerp(effectiveRoll, currentRoll, Math.min(1.0f, 5.0f * ((float) dt)));
			}
		} else if (State.STARTING_NEW_GAME == state || State.SPONSORS_DISPLAY == state) {
			// While starting, the camera is held at segment 3 with rem 0.5, which equals the 3.5
			// offset at time zero.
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
				// After an obstacle crash the view is pulled back a fixed 0.6 segment from the
				// crash point. When the fraction is too small to absorb that, the view borrows
				// from the previous segment. A band crash instead keeps the exact position.
				if (segment - ((int) segment) + 0.6f > 1.0f) {
					seg = ((int) segment) - startingSegment;
				} else {
					seg = ((int) segment) - startingSegment - 1;
				}
				rem = 1 - 0.6f;
			}
			// Keeping timestampLastUpdate current while paused or after game over stops dt from
			// covering the whole idle interval when updates resume.
			timestampLastUpdate = now;  
		} else if (State.PAUSE == state) {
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
		
		timestampLast = now;
		
		// ********************************************************************
		// * UPDATE VIEWMODEL STATE 
		// ********************************************************************
		updateTunnelState(startingSegment + seg, rem);
		if (3 == zone) { // Hue shift
			updateHueShiftColors(now);
		} else {
			updateColors(seg + startingSegment, rem, 4 == zone);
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
				// Each countdown step lasts at least 1000 ms. When the countdown reaches 0 the
				// target zone becomes active, zoneCountDown is set to -1, and the per-run
				// collision flags used by zone achievements are cleared.
				if (now - timestampZone > 1000) {
					zoneCountDown--;
					timestampZone = now;
					flash(now, 4);
					if (zoneCountDown == 0) {
						zone = targetZone;
						targetZone = 0;
						zoneCountDown = -1;
						// per zone initialization
						if (3 == zone) {
							// Zone 3 picks 16 random color pairs and cycle lengths in [0.6, 1.0)
							// from secondaryRng, so that each hue shift zone looks different.
							for (int i = 0; i < 16; i++) {
								hueShiftFrom[i] = OBSTACLES_COLORS[secondaryRng.nextInt(OBSTACLES_COLORS.length)];
								hueShiftTo[i] = OBSTACLES_COLORS[secondaryRng.nextInt(OBSTACLES_COLORS.length)];
								hueShiftCycle[i] = secondaryRng.nextFloat() * 0.4f + 0.6f;
							}
						} else if (5 == zone) {
							lastEmitSeg = startingSegment;
						}
						collision = false;
						plasmaCollision = false;
					}
				}
			} else if (0 != zone) {
				if (now - timestampZone > 7000) { // 7 seconds of this effect
					if (5 == zone) {
						particles.removeAllEmiters();
						emiters.removeAll();
						if (!plasmaCollision && !collision) {
							activity.submitAchievement("609902");
						}
					} else if (2 == zone) {
						if (!collision && config.timePerSegment >= 67.0f) {
							activity.submitAchievement("609842");
						}
					}
					flash(now, 4);
					zone = 0;
					timestampZone = now;
					zonesCount++;
					if (10 == zonesCount) {
						activity.submitAchievement("639334");
					}
				}
			}
			
			// After the freeze ends, movable timestamps are shifted by its full duration, in the
			// same way as a pause. timeScale returns to 1.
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
				long countdownStart = timestampStart + 1000 + 300;
				int lightsOn = 3;
				gl.glEnableClientState(GL10.GL_TEXTURE_COORD_ARRAY);
				for (int i = 0; i < 3; i++) {
					// Each of the 3 lights begins 1300 ms after the start plus 1000 ms per light,
					// and then grows and fades over 500 ms. scoeff fades them all in during the
					// first 500 ms. The run begins only when all three have faded.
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
						zeroPoint = accum / statsSize2;
						// reset
						zeroPointStats.setSize(0);
					} else {
						zeroPoint = 0;
					}
					System.gc();
					// Setting timestampStart to -1 makes the IN_PROGRESS branch restart the clock
					// on its next frame, so the countdown time is not counted as run time.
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
		
		if (freezed) {
			renderFreezGlow(gl);
		}
		if (5 == zone) {
			renderPlasmaGlow(gl);
		}
		
		// overdraw
		doFlash(gl, now);
		
		// Score grows every in-progress frame by the segments covered beyond 3. It is clamped at
		// zero.
		if (State.IN_PROGRESS == state) {
			score = Math.max(0, score + (seg - 3));
		}
		
		// render fade to black
		if (fadeToBlack) {
			// State changes only after the fade is complete. nextState decides whether
			// prepareNewGame sets up a new run or returns to the main menu.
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

		this.seg = seg;
		this.now = now; 
		// wait for graphic thread to get the processed frame 
		processGeometry = true;
		// Every exit path of this method must reach this barrier exactly once, because the render
		// thread waits on the same two-party barrier and would otherwise block.
		try {
			inBarier.await(); // notify render thread that calculation finished
		} catch (Exception e) {
		}
	}
}
