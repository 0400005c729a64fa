package com.soltenia.speedx;
import android.content.res.Resources;
import android.os.SystemClock;
import android.util.Log;

import com.soltenia.glu.GLColor;
import com.soltenia.glu.GLU;
import com.soltenia.glu.GLUtils;
import com.soltenia.glu.GLVector;
import com.soltenia.glu.particle.ParticleSystem;
import com.soltenia.glu.spritetext.LabelMaker;
import com.soltenia.glu.view.GLSurfaceView;
import com.soltenia.speedx.gamedata.ChallengeModeConfig;
import com.soltenia.speedx.gamedata.GameConfig;
import com.soltenia.speedx.gamedata.Stages;
import com.soltenia.speedx.gamedata.StagesModeRaceConfig;
import com.soltenia.speedx.gamedata.Storage;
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

final class SpeedxRenderer extends ItemsManager implements RendererIf {
  private final GameActivity activity;
  private final GLSurfaceView surface;
  private int crashesInRow;

  // two-party barrier awaited at the end of every frame
  private CyclicBarrier inBarier = new CyclicBarrier(2);

  float timeScale = 1.0f;

  private int gameOverState = 0;
  private int selectedOption = 0;
  private boolean calibrationEnabled = true;
  private LabelMaker labels = new LabelMaker(true, 1024, 1024, true);

  private State state = State.MAIN_MENU;
  MainMenu mainMenu;
  private InGameMenu currentMenu;
  private InGameMenu menuGameOver;
  private InGameMenu menuPause;
  private InGameMenu menuFinishedRun;
  private InGameMenu menuFinishedStage;
  private GameConfig config;
  private int score = 0;
  private float currentSegment = 0.0f;
  private LowpassFilter filter = new LowpassFilter();
  private float inclination = 0.0f;
  private float value = 0.0f;
  private float fps;
  private static final GLColor OBSTACLE_TRACE_HL_COLOR = new GLColor(0.94f, 0.12f, 0.05f);

  private boolean isChallengeMode = false;
  private float dt = 0.0f;
  private float zeroPoint = 0.0f;
  private FloatArrayList zeroPointStats = new FloatArrayList(1000);

  private int seg;

  private long now;

    private int width, height;

    // lateral position on the tunnel band (-1..1)
    private float position = 1 / 16.0f;

    private int startingSegment = 0;

    private PoolList<Obstacle> obstacles = new PoolList<Obstacle>(Obstacle.class, 150);
    private PoolList<Movable> movables = new PoolList<Movable>(Movable.class, 50);
    private PoolList<Bouncer> bouncers = new PoolList<Bouncer>(Bouncer.class, 50);

    private ObstaclesMeshManager obstaclesMeshManger = new ObstaclesMeshManager();

    private float[] movableVertexArray = new float[72];

    private boolean collision;
    private boolean bandCrash;

    private GLVector currentEye;
    private float effectiveRoll;

    // stereoscopy options
    private boolean stereoscopyEnabled;

    // 0 - red/cyan, 1 - green/magenta,
  private int stereoscopyMode;

  private int lastEmitSeg;

  private final Random secondaryRng;

  private GLColor[] hueShiftFrom, hueShiftTo;
  private float[] hueShiftCycle;

  private int bonus;
  private boolean bonusActivated;
  private boolean torpedoActivated;
  private boolean phaseShiftActivated;
  private int phaseShiftDuration;

  private float morphFactor;

  private boolean exiting;

  private boolean plasmaCollision;

  private boolean isMorphing;
  private int recharerStrength;
  private boolean rechargerActivated;
  private float rechargeBoost;

  private GLVector tmp1, tmp2, n1, n2;

  private FloatTunnelMesh tunnelMesh;
  private TorpedoEffect torpedo;

  // time references
  private long timestampStart;
  private long timestampPause;
  private long timestampLast;
  private long timestampLastUpdate;
  private long timestampShieldsChange;
  private long timestampFreezed;
  private long timestampShieldsChangeLevel;
  private long timestampGameOver;
  private long timestampZone;
  private long timestampPhaseShift;
  private long timestampTorpedo;
  private long timestampTorpedoRecharged;

  // seconds left before the target zone starts
  private int zoneCountDown;

  private boolean phaseShift;
  private boolean phaseShift_2;
  private boolean phaseShift_1;
  private boolean[] lightSoundPlayed;
  private boolean noGameOverAnim;
  private boolean processGeometry;

  private ParticleSystem particles;

  private GameConfig lastCrashCfg;
  private GameConfig nextRunConfig;

  private float speedCoeff;
  private float prev;
  private boolean freezed;
  private float timePerSegment;

  private int runLength;

  private State nextState;
  private int startLightTex;
  private boolean fadeToBlack;
  private int targetZone;

  private float prevShieldLevel;
  private float shieldLevel;

  private float zoneCoeff1;

  private float zoneCoeff2;

  private float torpedoPos;
  private float torpedoRechargeLevel;
  private boolean torpedoRecharing;

  private boolean torpedoMovableHit;

  private int torpedosLeft;

  private int torpedoHits;

  private float torpedoX;

  private boolean hasTorpedo;

  private float torpedoY;

  private float torpedoZ;

  private boolean torpedoInWater;

  private int lastTorpedoSeg;

  private PoolList<TileEmiter> emiters;

  private int count;

  private int zone;

  private int movableAngularVelocity;

  private boolean reversedControls;

  private float bouncersSpeedCoeff;

  private int shields;

  private int shieldsPrev;

  private int shieldsMax;

  private int foldsCount;

  private int quakeCount;

  private int freezCount;

  private int crashCount;

  private int zonesCount;

  private static final int[] TEX64_CROP;

  private static final GLColor[] START_LIGHTS_COLORS;

  // advances the game state by one frame and renders the scene, HUD and menus
  private void doGameFrame(GL10 gl, long now) {
    float gravity = 0;
    float currentPosition;
    dt = 0.0f;
        count++;
        if (count >= 10) {
            float cur = SystemClock.uptimeMillis();
            // Average rate over the last ten frames in frames per second: ten frames in 250 ms
            // gives 10 * 1000 / 250 = 40.
            fps = count * 1000.0f / (cur - prev);
            prev = cur;
            count = 0;
        }

        int seg;
        float rem;

    if (State.IN_PROGRESS == state || State.STARTING_NEW_GAME == state ||
        State.SPONSORS_DISPLAY == state) {
      // A negative start timestamp marks a fresh run; every reference time is seeded from the same
      // frame so later differences start at zero.
      if (timestampStart < 0) {
        timestampStart = now;
        timestampZone = now;
        timestampLast = now;
        if (activity.isZeemoteEnabled()) {
          // With the external controller the filter is set up with fixed coefficients instead of
          // the ones chosen by setupFilter.
          filter.setup(1, 0.00f, 0.05f, 0.05f);
        } else {
          setupFilter();
        }
        // Collection is requested once at run start, before timing begins, rather than during
        // play.
        System.gc();
      }

      if (timestampLast < 0) {
        timestampLast = now;
      }

      // Shift every absolute reference forward by the paused span so that elapsed-time checks and
      // moving objects resume where they stopped. Skipping one of them would make it jump by the
      // pause length.
      if (timestampPause > 0) {
        timestampStart += (now - timestampPause);
        timestampZone += (now - timestampPause);
        timestampFreezed += (now - timestampPause);
        for (int i = 0, size = movables.size(); i < size; i++) {
          Movable o = movables.get(i);
          o.timestamp += (now - timestampPause);
        }

        for (int i = 0, size = bouncers.size(); i < size; i++) {
          Bouncer o = bouncers.get(i);
          o.timestamp += (now - timestampPause);
        }
        // A negative value means not paused; the PAUSE branch only records a new pause time while
        // this is negative.
        timestampPause = -1;
      }

      // The first frame after a reset leaves dt at zero because there is no earlier update to
      // measure from.
      long last = timestampLastUpdate;
      timestampLastUpdate = now;
      if (last > 0) {
        dt = (now - last) / 1000.0f;
      }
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
        // Both rates follow segment time: at 100 ms per segment the movables turn at 190 and the
        // bouncer coefficient is 1000. Faster segments give larger values for both.
        movableAngularVelocity = 290 - ((int) config.timePerSegment);
        bouncersSpeedCoeff = 1000.0f - (4.0f * (config.timePerSegment - 100.0f));
        // The effective segment time includes speedCoeff and is cut to a whole number; all
        // time-to-segment conversions below divide by it.
        timePerSegment = (int) (config.timePerSegment * speedCoeff);
      }

      if (currentSegment == 0.0f) {
        // Zero means the position is not set yet, so it is rebuilt from elapsed time with a 3.5
        // segment head start. After that it grows by dt: 16 ms at 80 ms per segment adds 0.2.
        currentSegment = 3.5f + ((now - timestampStart) / timePerSegment);
      } else {
        currentSegment += dt * ((1000.0f) / timePerSegment);
      }
      // seg is relative to startingSegment; rem is the fraction into the current absolute segment.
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
        // At 48 or more relative segments the frame skips simulation and drawing. It only adds
        // score, hands seg and now to the party on the other side of the barrier, and returns; the
        // barrier has to be reached on every path or that party blocks.
        if (seg >= 48) {
          score = Math.max(0, score + (seg - 3));
          this.seg = seg;
          this.now = now;
          processGeometry = true;
          try {
            // Barrier failures, such as interruption, are ignored and the frame just ends.
            inBarier.await();
          } catch (Exception e) {
          }
          return;
        }
      }

      float inclination_;
      // Reversed controls only flip the sign of the tilt. The gravity wave below is added after
      // the flip, so it is not reversed.
      if (reversedControls) {
        inclination_ = -inclination;
      } else {
        inclination_ = inclination;
      }

      if (2 == zone) {
        // In zone 2 the tilt gets two sine waves with random phases, scaled by 0.25. The peak is
        // (2.5 + 1.5) * 0.25 = 1 before the 0.3 factor.
        gravity = (float) (2.5 * Math.sin(2.5 * (now - timestampZone) / 1e3 + zoneCoeff1) +
                           1.5 * Math.sin(1.5 * (now - timestampZone) / 1e3 + Math.PI / 4.0 +
                                          zoneCoeff2));
        gravity *= 0.25f;
              // A zone lasts 7000 ms. In its last second the pull is scaled from 1 down to 0, so
              // gravity ends smoothly.
              if (7000 + timestampZone - now < 1000) {
                // damp the gravity during the last second of the zone
                float coeff = Math.max(0, (7000 + timestampZone - now) / 1000.0f);
                gravity *= coeff;
            }
            inclination_ += 0.3f * gravity;
        }

        boolean bandCrossed = false;
        currentPosition = position;
        // The position moves by the tilt times 0.75 per second. It wraps across the -1..1 band,
        // and crossing the edge is flagged so it can be judged below.
        position += ((now - timestampLast) / 1000.0f) * inclination_ * 0.75f;

            if (position > 1.0) {
                bandCrossed = true;
                position += -2.0f;
            } else if (position < -1.0) {
                bandCrossed = true;
                position += 2.0f;
            }

      boolean crash = false;
      bandCrash = false;
      // Crossing the edge is a crash when tunnel part 1 is shown. While morphing, it is allowed
      // only once the morph is nearly complete in the matching direction: above 0.98 towards part
      // 1, below 0.02 away from it. On a crash the position goes back to the value from before
      // this frame.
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
        // Shields are raised only when below the maximum, capped at shieldsMax. The change
        // timestamps are still reset even when shields are full.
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

      if (torpedoActivated) {
        torpedoActivated = false;
        torpedoPos = position;
        lastTorpedoSeg = -1;
        // Recharge starts only while torpedoes remain, so the last shot never refills hasTorpedo.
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
      if (torpedoInWater) {
        int i;
        // The torpedo moves one segment per timePerSegment ahead of the player. After 25 segments
        // it is retired and the hit-based achievements are reported.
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
          // Maps the band position -1..1 onto the 0..16 tunnel columns, mirrored. For example,
          // 0.25 gives 6.0, so the column is 6 and the remainder becomes 1.0.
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
          // The tail edges sit 0.02 to each side of the torpedo, kept within the band.
          float remappedPosLeft = (1.0f - Math.max(-1, torpedoPos - 0.02f)) * 8.0f;
          int tailPosLeftInt = (int) remappedPosLeft;
          float tailPosLeftRem = 1.0f - (remappedPosLeft - tailPosLeftInt);
          float remappedPosRight = (1.0f - Math.min(1, torpedoPos + 0.02f)) * 8.0f;
          int tailPosRightInt = (int) remappedPosRight;
          float tailPosRightRem = 1.0f - (remappedPosRight - tailPosRightInt);
          // Up to ten tail points are spaced half a segment apart. The loop stops before reaching
          // negative tunnel positions, where there is no mesh.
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

          // On the first flight frame the sweep starts at the current segment. Later frames sweep
          // every segment crossed since the last frame, so fast torpedoes do not skip obstacles.
          if (lastTorpedoSeg < 0) {
            lastTorpedoSeg = startingSegment + torpedoSeg;
          }

          // destroy obstacles in every segment passed since the last frame
          for (i = lastTorpedoSeg; i <= startingSegment + torpedoSeg; i++) {
            destroyObstaclesAtTorpedoPos(i, remappedPos);
          }
          lastTorpedoSeg = startingSegment + torpedoSeg;
        }
      }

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
                    quakeCount++;
                    if (10 == quakeCount) {
              activity.unlockAchievement(activity.getString(R.string.achievement_merciless));
          }

              int idx = 0;
              int exc = 0;
              // Every obstacle, movable and bouncer is removed, but only the first eight get an
              // explosion effect to limit cost. idx counts all removed objects for the
              // achievement.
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
          freezCount++;
                if (10 == freezCount) {
              activity.unlockAchievement(activity.getString(R.string.achievement_theory_of_relativity));
          }
          freezed = true;
          timestampFreezed = now;
          timeScale = 0.75f;
          flash(now, 6);
        } else if (3 == bonus) {
          // Fold only has an effect inside a zone. Setting the zone timestamp to 0 makes the 7000
          // ms zone-end test pass on the next check.
          if (zone != 0) {
            foldsCount++;
                if (5 == foldsCount) {
                  activity.unlockAchievement(activity.getString(R.string.achievement_folded));
              }
            timestampZone = 0;
          }
        }
        bonus = 0;
      }

      // The column coordinate uses the same 0..16 mirrored mapping as the torpedo. Collision is
      // only tested when the player has not already crashed at the band edge.
      if (!crash && testCollisions(now, seg + rem + startingSegment, (1.0f - position) * 8.0f)) {
        crash = true;
        bandCrash = false;
      }

      if (crash) {
        state = State.CRASH;
      } else if (runLength > 0) {
        // check if last segment has been passed
        if (startingSegment + seg >= runLength + 3) {
            timestampGameOver = now;
            timeScale = 1.0f;
            state = State.GAME_OVER;
          flash(now, 11);
          fadeToBlack = false;
          activity.slideInAd();
          noGameOverAnim = true;

          nextRunConfig = Stages.processRaceFinish(config, score);
          int stage = Stages.getRaceStage(config);
          String currentStage = "/newgame/stage" + String.format("%02d", stage + 1) + "_run" +
                  String.format("%02d", Stages.getCurrentRaceNumber(stage)) + "_finished";
          activity.trackPageView(currentStage);

          if (Upgrades.unlockUpgrades(Stages.getTotalUnlockedRacesCount())) {
              activity.showUpgradeUnlockedToast();
          }

          // A null next config means the stage is finished, so the stage result menu is shown
          // instead of the next-run menu.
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

      if (activity.isZeemoteEnabled()) {
        effectiveRoll = (float) (inclination_ * Math.PI / 25);
      } else {
        float currentRoll = (float) (inclination_ * Math.PI / 25);
        // Tilt input is smoothed into the roll with a factor of 5 * dt, capped at 1. At 60 fps
        // this moves about 8% of the way each frame; the external controller uses the roll
        // directly.
        effectiveRoll = GLUtils.lerp(effectiveRoll, currentRoll, Math.min(1, 5 * dt));
      }
    } else if (State.GAME_OVER == state) {
      if (bandCrash) {
        seg = (int) currentSegment - startingSegment;
        rem = currentSegment - ((int) currentSegment);
      } else {
        // After a collision crash the view freezes at a fixed 0.4 into a segment. It stays in the
        // current segment only when the fraction is above 0.4, otherwise it drops back one.
        if (currentSegment - (int) currentSegment + 0.60f > 1.0f) {
          seg = (int) currentSegment - startingSegment;
        } else {
          seg = ((int) currentSegment) - startingSegment - 1;
        }
        rem = 0.39999998f;
      }
      timestampLastUpdate = now;
    } else if (State.PAUSE == state) {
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
      // Refreshing the pause time every crash frame makes the resume code shift timers by the
      // whole crash time if play continues.
      timestampPause = now;
      seg = (int) currentSegment - startingSegment;
      rem = currentSegment - ((int) currentSegment);
          timestampLastUpdate = now;
          // gameOverState 0 offers a paid continue once, 1 waits for the player's choice, and 2
          // ends the run. Band crashes go straight to 2.
          if (gameOverState == 0) {
            if (!bandCrash) {
                Resources r = activity.getResources();

            // ask for continue
            if (config instanceof ChallengeModeConfig) {
              if (isChallengeMode) {
                boolean isChallengeCompleted = score >= ((ChallengeModeConfig) config).GetContenderResult();
                int stake = ((ChallengeModeConfig) config).GetStake();
                // A challenge continue costs half the stake and needs a stake above 1 and a larger
                // balance. In a found challenge it is offered only while the contender's score is
                // not yet beaten.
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
            if (gameOverState == 1) {
              // Option 1 continues by firing a shockwave to clear the tunnel; option 2 declines.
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

              if (SurvivalModeDifficultyConfig.isBulitinDifficulty(config)) {
              activity.submitScoreToFeint(config.toString());
                  // Leaderboards and run achievements count only when the run's segments exceed
                  // score / 8. Boards are chosen by exact float match on the final segment time.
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
                activity.submitScoreToFeint("stage" + (stage + 1));
                Stages.resetStageScore(stage);
                // Compared by reference, so only the same config object counts as a repeat. The
                // fifth crash in a row suggests upgrades.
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

    timestampLast = now;
    // Shared per-frame updates and drawing run for every state that reaches here.
    updateTunnelState(startingSegment + seg, rem);
        if (3 == zone) {
            updateHueShiftColors(now);
      } else {
            updateColors(seg + startingSegment, rem, 4 == zone);
    }

    tunnelMesh.resetBuffers();

      particles.update(dt);

      gl.glEnable(GL10.GL_DEPTH_TEST);
      gl.glDepthFunc(GL10.GL_LEQUAL);
      gl.glDepthMask(true);
      gl.glColorMask(true, true, true, true);
      gl.glClear(GL10.GL_COLOR_BUFFER_BIT | GL10.GL_DEPTH_BUFFER_BIT);

      if (stereoscopyEnabled) {
        if (stereoscopyMode == 0) {
          // Anaglyph passes draw each eye through complementary colour masks. Only modes 0 and 1
          // are defined; any other value throws.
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
          if (zoneCountDown > 0) {
            // The countdown ticks once per second, flashing each time. At zero it enters
            // targetZone and resets collision flags so zone achievements measure only the zone.
            if ((now - timestampZone) > 1000) {
              zoneCountDown--;
              timestampZone = now;
              flash(now, 4);
              if (zoneCountDown == 0) {
                zone = targetZone;
                targetZone = 0;
                zoneCountDown = -1;
                  if (3 == zone) {
                  // The hue-shift zone picks random start and end colours and a cycle factor of
                  // 0.6 to 1.0 for each of its 16 entries.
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
          } else if (zone != 0) {
            // Zones last 7000 ms from their start. Achievements are reported before the zone is
            // cleared.
            if (now - timestampZone > 7000) {
              if (5 == zone) {
                particles.removeAllEmiters();
                emiters.removeAll();
                activity.submitAchievementState("A_PLASMA_DODGER", Boolean.toString(!plasmaCollision && !collision) + "/1");
                if (!plasmaCollision && !collision) {
                  activity.submitAchievement("609902");
                }
              } else if (2 == zone) {
                activity.submitAchievementState("A_EVENT_HORIZONT", Boolean.toString(!collision && config.timePerSegment >= 67) + "/1");
                if (!collision && config.timePerSegment >= 67) {
                  activity.submitAchievement("609842");
                }
              }
              flash(now, 4);
              zone = 0;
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
            // When the freeze ends, moving objects' timestamps are pushed forward by the whole
            // freeze time. This keeps their timed motion from jumping.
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

          if (phaseShift) {
            // Flashes mark two seconds and one second before the phase shift ends. Each one-shot
            // flag makes sure it fires only once.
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
          if (!fadeToBlack) {
              int size = height / 6;
              int xpos = (width - size * 3) / 2;
              int ypos = height - size * 2;
          gl.glEnable(GL10.GL_BLEND);
          gl.glBlendFunc(GL10.GL_SRC_ALPHA, GL10.GL_ONE_MINUS_SRC_ALPHA);
          // The lights fade out one per second, starting 1.3 s after the start. Each one zooms to
          // double size over 500 ms; all three are gone about 3.8 s in.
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

          if (lightsOn == 0) {
            if (calibrationEnabled && !activity.isZeemoteEnabled()) {
              int statsSize = zeroPointStats.size();
              int statsSize4 = statsSize / 4;
              int statsSize2 = statsSize / 2;
              // average the middle 50% of the sorted samples
              Arrays.sort(zeroPointStats.array(), 0, statsSize);
              float acc = 0.0f;
              // With 100 samples this averages sorted entries 25..74 and divides by 50. At fewer
              // than 2 samples the divisor is zero.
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
              surface.setOnTouchListener(mainMenu);
              state = State.MAIN_MENU;
              surface.setOnKeyListener(null);
              fadeToBlack = false;
          }

      }

      if (State.GAME_OVER == state && currentMenu != null) {
        currentMenu.render(gl, labels, now, width, height);
      }

      if (State.PAUSE == state) {
          if (currentMenu == null) {
              menuPause.setup(getScore(), -1);
              currentMenu = menuPause;
          }
        currentMenu.render(gl, labels, now, width, height);
      }

      if (freezed) {
        renderFreezGlow(gl);
      }
      if (5 == zone) {
        renderPlasmaGlow(gl);
      }

      doFlash(gl, now);

      if (State.IN_PROGRESS == state) {
        // Score grows every in-progress frame by the relative segment minus 3, never going below
        // zero.
        score = Math.max(0, score + (seg - 3));
      }

      // HANDLE TRANSITIONS ================================================================

      if (fadeToBlack) {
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
      this.now = now;
      processGeometry = true;
      try {
          inBarier.await();
      } catch (Exception e) {
      }
  }

}
