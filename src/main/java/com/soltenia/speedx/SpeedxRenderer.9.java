package com.soltenia.speedx;

import com.soltenia.glu.GLColor;
import com.soltenia.glu.GLVector;
import com.soltenia.utils.GlobalSoundPool;
import com.soltenia.utils.PoolList;
import com.norlania.speedx3d.R;
import java.nio.ShortBuffer;
import javax.microedition.khronos.opengles.GL10;

final class SpeedxRenderer extends ItemsManager implements RendererIf {

	/**
	 * Chord of one sixteenth of a unit circle: 2 * sin(pi / 16) is about 0.390.
	 */
	private static final float SEGMENT_LEN = (float) (2.0 * Math.sin(Math.PI / 16));
	/**
	 * 2 * cos(pi / 16) - SEGMENT_LEN is about 1.962 - 0.390 = 1.571.
	 */
	private static final float BOUNCERS_OFFSET_MAX = (float) (2.0 * Math.cos(Math.PI / 16) - SEGMENT_LEN);
	private static final GLColor OBSTACLE_TRACE_HL_COLOR = new GLColor(0.94f, 0.12f, 0.05f);

	private final GameActivity activity;

	private int shields;
	private PoolList<TileEmiter> emiters;
	private int torpedoHits;
	private boolean torpedoMovableHit;
	private boolean collision;
	private boolean plasmaCollision;
	private long now;
	private FloatTunnelMesh tunnelMesh;
	private ShortBuffer spotIndices;
	private boolean phaseShift;
	private boolean freezed;
	private int seg;
	private boolean isMorphing;
	private float morphFactor;
	private int startingSegment = 0;

	/**
	 * All available obstacles.
	 */
	private PoolList<Obstacle> obstacles = new PoolList<Obstacle>(Obstacle.class, 150);

	private PoolList<Movable> movables = new PoolList<Movable>(Movable.class, 50);

	private PoolList<Bouncer> bouncers = new PoolList<Bouncer>(Bouncer.class, 50);

	private ObstaclesMeshManager obstaclesMeshManger = new ObstaclesMeshManager();

	private short[] spotIndicesArray;
	private float[] movableVertexArray = new float[8 * 9];

	private int spotsCount = 0;
	private int[] spots = new int[150];

	private GLVector currentEye;

	/**
	 * Tests the ship at segment seg and angular position pos against spots, plasma traces and
	 * every hazard list, and returns true only when a hazard is hit without enough shields. Spots
	 * are always collected, but while phaseShift is set no hazard is tested and the result is
	 * always false.
	 */
	private boolean testCollisions(final long nowMillis, final float seg, final float pos) {
		final int[] spots_ = spots;
		for (int i = 0, count = spotsCount; i < count; i++) {
			final int currentSpot = spots_[i];
			// Each spot packs bits 0-17 as segment, 18-21 as position (0-15), 22-25 as length in
			// segments and 26-30 as type, with bit 31 marking it consumed. For example seg 5, pos
			// 3, len 2, type 1 packs to 0x048C0005.
			if ((currentSpot & 0x80000000) == 0) {
				final int spotSeg = currentSpot & 0x0003FFFF;
				final int spotPos = ((currentSpot >> 18) & 0x0F);
				final int spotLen = ((currentSpot >> 22) & 0x0F);
				final int spotType = ((currentSpot >> 26) & 0x1F);
				// A spot covers len whole segments from spotSeg, so the test uses a half-open
				// range.
				if (seg >= spotSeg && seg < spotSeg + spotLen) {
					boolean spotHit = testSegment(spotSeg, spotPos, seg, pos,
							true, 0.25f, 0.6f);
					if (spotHit) {
						// Setting the high bit consumes the spot so it cannot be collected twice,
						// while keeping its slot in the array.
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
							enterZone(nowMillis, 1);
							break;
						case 5:
							enterZone(nowMillis, 3);
							break;
						case 6:
							enterZone(nowMillis, 4);
							break;
						case 7:
							enterZone(nowMillis, 5);
							break;
						case 8:
							enterZone(nowMillis, 2);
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
					// A trace spans exactly one segment.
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
			// These counters count only obstacles of each type that were not destroyed, and are
			// passed to the explode calls as the index of the obstacle within its type. They must
			// advance only on a miss, because a hit removes the obstacle.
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
							// The post-decrement re-tests the same index, which now holds the
							// element that followed the removed one.
							obstacles.removeAt(i--);
							updateStateAfterExplosion(nowMillis, 100, 1);
							testCrashAchievements(obstacleSeg);
						} else { // No shields
							// A crash leaves the obstacle in place and stops all further testing,
							// because every later loop checks crashed.
							crashed = true;
							break;
						}
					} else {
						cubeNdx++;
					}
				} else if (2 == current.type) {
					boolean beamHit = testSegment(obstacleSeg, obstaclePos,
							seg, pos);
					boolean invert = false;
					if (!beamHit) {
						if (!isMorphing) {
							if (tunnelMesh.getCurrentPart() == 0) {
								invert = true;
								// Beams also block the opposite side of the tunnel, eight of
								// sixteen positions away (pos 3 maps to 11, pos 12 maps to 4).
								// This is tested only in part 0, or during a morph when the shape
								// is within 0.2 of part 0 at either end.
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
						// A beam costs two shield units, so a single remaining unit is not enough
						// to break it.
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
						// The explosion needs the movable's 8 * 9 = 72 vertex floats. get(float[])
						// requires at least 72 floats to remain after position 0, otherwise it
						// throws BufferUnderflowException.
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
						// The achievement is submitted only when the hit happens while freezed is
						// set. The state string is submitted on every shielded hit.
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
				// The rail's offset length t decides which side it sits near. Within 0.75 of a
				// segment length it counts as being on its own position.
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
	 * Destroys everything the torpedo at seg/pos touches and is never blocked by shields. It uses
	 * wider 0.4/0.4 tolerances than the ship for cubes, spikes, movables, rails and inverted
	 * beams, while the direct beam test uses the default tolerances. Every object hit increments
	 * torpedoHits.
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
				// Marks that at least one moving hazard was hit by a torpedo, not only static
				// ones.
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
	 * Draws every spot of one type as two triangles per covered segment. Rings have 17 vertices,
	 * with the seam vertex repeated, so base + 17 addresses the same position on the next ring.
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
				// Segments are stored as absolute values, so they are made relative to the first
				// segment held in the mesh.
				final int seg = (currentSpot & 0x0003FFFF) - startingSegment;
				final int pos = ((currentSpot >> 18) & 0x0F);
				final int len = ((currentSpot >> 22) & 0x0F);
				int base = seg * 17;
				for (int k = 0; k < len; k++, base += 17) {
					// Quads whose base is 0 or negative are skipped, which drops any spot part at
					// or behind the first ring.
					if (base > 0) {
						// Each quad joins vertices pos and pos + 1 on this ring with pos and pos +
						// 1 on the next ring. For example, base 17 and pos 2 give indices 36, 20,
						// 19, 35, 36, 19.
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
			// The whole array is copied, so spotIndices must be at least as large as
			// spotIndicesArray. Only the first totalCount indices are drawn.
			spotIndices.put(indices_);
			spotIndices.position(0);
			gl.glDrawElements(GL10.GL_TRIANGLES, totalCount,
					GL10.GL_UNSIGNED_SHORT, spotIndices);
		}
	}

	/**
	 * Same as renderSpotType, but draws all spots of types 0 to 3 in a single call.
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
}
