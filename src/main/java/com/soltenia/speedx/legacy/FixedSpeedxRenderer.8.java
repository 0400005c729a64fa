package com.soltenia.speedx.legacy;

import com.soltenia.glu.GLColor;
import com.soltenia.glu.GLVector;
import com.soltenia.speedx.GameActivity;
import com.soltenia.speedx.RendererIf;
import com.soltenia.utils.GlobalSoundPool;
import com.soltenia.utils.PoolList;
import com.norlania.speedx3d.R;
import java.nio.ShortBuffer;
import javax.microedition.khronos.opengles.GL10;

public final class FixedSpeedxRenderer extends FixedItemsManager implements RendererIf {
	// -----------------------------------------------------------------------------------
	static private final float SEGMENT_LEN          = (float) (2.0 * Math.sin(0.2617993877991494));
	static private final float BOUNCERS_OFFSET_MAX	= (float) (2.0 * Math.cos(0.2617993877991494) - SEGMENT_LEN);
	
	static private final GLColor OBSTACLE_TRACE_HL_COLOR = new GLColor(1.0f, 0.2f, 0.2f);
	// ---------------------------------------------------------------------------------------
	// members
	private final GameActivity activity;
	private FixedTunnelMesh tunnelMesh;
	private int				 startingSegment	= 0;
	private long			 now;

	private boolean			 collision;
	private boolean			 plasmaCollision;
	private boolean		 torpedoMovableHit;
	private boolean			 freezed;

	private float	 morphFactor;
	private boolean isMorphing;

	private PoolList<Obstacle> obstacles		= new PoolList<Obstacle>(Obstacle.class, 150);
	private PoolList<Movable> movables			= new PoolList<Movable>(Movable.class, 50);
	private PoolList<Bouncer> bouncers			= new PoolList<Bouncer>(Bouncer.class, 50);

	private FixedObstaclesMeshManager obstaclesMeshManger = new FixedObstaclesMeshManager();
	private int[]					  movableVertexArray  = new int[72];

	private int	 shields;
	// torpedo state
	private int      torpedoHits;
	private int	seg;
	private PoolList<TileEmiter>				emiters;


	private int[] 			spots			= new int[150];
	private int				spotsCount		= 0;
	private GLVector currentEye;

	private   boolean phaseShift;
	
	// faster spots rendering
	private ShortBuffer spotIndices;
	private short[] spotIndicesArray;

	/**
	 * Test if we are hitting any of the spots, emiters or obstacles with our spaceship.
	 * 
	 * @param time
	 * @param segment
	 * @param pos
	 * @return true if we hit a barrier, false otherwise.
	 */
	private boolean testCollisions(long time, float segment, float pos) {
		int[] ar = spots;
		for (int i = 0, len=spotsCount; i < len; i++) {
			// Spot word layout: bits 0-17 segment, 18-21 position around the ring (0-15), 22-25
			// length in segments (0-15), 26-30 type, bit 31 hidden flag. Hidden spots are skipped
			// by collision testing but still drawn by the render helpers, which do not test bit
			// 31.
			int spot = ar[i];
			if ((spot & 0x80000000) == 0) { // hidden flag
				int sseg = spot & 0x3FFFF;
				int spos = (spot >> 18) & 0xF;
				int slen = (spot >> 22) & 0xF;
				int type = (spot >> 26) & 0x1f;

				if (segment >= sseg && segment < sseg + slen) {
					boolean isCollision = testSegment(sseg, spos, segment, pos, true, 0.25f, 0.6f);
					if (isCollision) {
						// make this spot hidden
						spot |= 0x80000000;
						ar[i] = spot;
						// perform specific action depending on type
						switch (type) {
						case 0: addShield(time); break;
						case 1: addBonus(time, 1); break;
						case 2: addBonus(time, 2); break;
						case 3: addBonus(time, 3); break;
						case 4: enterZone(time, 1); break;
						case 5: enterZone(time, 3); break;
						case 6: enterZone(time, 4); break;
						case 7: enterZone(time, 5); break;
						case 8: enterZone(time, 2); break;
						default: break;
						}
					}
				}
			}
		}
		
		// During a phase shift emitters, obstacles, movables and bouncers are all passed through,
		// and the ship can never crash. Spots above are still collected.
		if (!phaseShift) {
			for (int i = 0, len=emiters.size(); i < len; i++) {
				TileEmiter e = emiters.get(i);
				// An emitter occupies exactly one segment. A consumed emitter is skipped, so each
				// one costs a shield and the bonus only once.
				if (!e.consumed && segment >= e.seg && segment < e.seg + 1) {
					boolean isCollision = testSegment(e.seg, e.pos, segment, pos, true, 0.25f, 0.6f);
					if (isCollision) {
						e.consumed = true;
						removeShield(time);
						removeBonus();
						
						GlobalSoundPool.getInstance().play(R.raw.power_down,0.9f,0.9f);
						vibrate(100);
						flash(time, 8);
						plasmaCollision = true;
					}
				}
			}

			// obstacleNdx, beamNdx and spikeNdx: index of the current cube, beam and spike among the remaining ones
			int obstacleNdx    = 0;
            int beamNdx        = 0;
            int spikeNdx       = 0;
            boolean crashed    = false;
			// The loop stops at the first obstacle that cannot be destroyed. Obstacles removed
			// before that have already given their score and effects in this frame.
			for (int i = 0; !crashed && i < obstacles.size(); i++) {
				Obstacle o = obstacles.get(i);
				int sseg = o.segment;
				int spos = o.pos;

				// test the collision of the player's coordinate with different kinds of obstacles in different ways
				switch (o.type) {
				case 1: // this is a cube...
					boolean cubeHit = (testSegment(sseg, spos, segment, pos));
					if (cubeHit) {
						if (shields > 0) {
							obstaclesMeshManger.explodeCube(time, currentEye, o.color, obstacleNdx);
							// Removing at i and then stepping back keeps the next element from
							// being skipped. The per-type index counts only the surviving
							// obstacles of that type before this one, and that index is what
							// explodeCube, explodeBeam and explodeSpike receive.
							obstacles.removeAt(i--);
							updateStateAfterExplosion(time, 100, 1);
							testCrashAchievements(sseg);
						} else {
							crashed = true;
						}
					} else {
						obstacleNdx += 1;
					}
					break;
				case 2: // this is a beam...
					boolean beamHit = (testSegment(sseg, spos, segment, pos));
					if (!beamHit) { /*
								   * on tunnel part 0 (or while morphing to or from it) the beam is also tested
								   * at the opposite position of the tunnel
								   */
						if (! isMorphing) {
							if (tunnelMesh.getCurrentPart() == 0) {
								// Tunnel part 0 puts a beam across the tunnel, so it blocks both
								// its own position and the one opposite it; on 16 positions, (spos
								// + 8) % 16 gives that opposite, so 12 maps to 4.
								beamHit = (testSegment(sseg, (spos + 8) % 16, segment, pos));
							}
						} else {
							if (tunnelMesh.getCurrentPart() == 0) {
								// morphing away from part 0
								if (morphFactor <= 0.2f) {
									beamHit = (testSegment(sseg, (spos + 8) % 16, segment, pos));
								}
							} else {
								if (tunnelMesh.getNextPart() == 0) {
									// morphing into part 0
									if (morphFactor >= 0.8f) {
										beamHit = (testSegment(sseg, (spos + 8) % 16, segment, pos));
									}
								}
							}
						}
					}
					if (beamHit) {
						// A beam needs at least two shields to break, where cubes, spikes,
						// movables and bouncers need just one.
						int minShieldReqToDestroy = 2;
						if (shields >= minShieldReqToDestroy) {
							obstaclesMeshManger.explodeBeam(time, currentEye, o.color, beamNdx);
							obstacles.removeAt(i--);
							updateStateAfterExplosion(time, 300, 2);
							testCrashAchievements(sseg);
						} else {
							crashed = true;
						}

					} else {
						beamNdx += 1;
					}
					break;
				case 3: // this is a spike...
					boolean spikeHit = testSegment(sseg, spos, segment, pos); 
						if (spikeHit) {
						if (shields > 0) {
							obstaclesMeshManger.explodeSpike(time, currentEye, o.color, spikeNdx);
							obstacles.removeAt(i--);
							updateStateAfterExplosion(time, 100, 1);
							testCrashAchievements(sseg);
						} else {
							crashed = true;
						}
					} else {
						spikeNdx += 1;
					}
					break;
				default: break;
				} // end-of-switch

			}
			// end obstacles testing | start movables

            boolean nComparisons;
			for (int i = 0; !crashed && i < movables.size(); i++) {
				Movable m = movables.get(i);
				int sseg = m.segment;
				// Each movable can be hit at up to two positions. A negative hitpos means that
				// slot is unused.
				nComparisons = false;
				if (m.hitpos1 >= 0) {
					nComparisons = nComparisons || testSegment(sseg, m.hitpos1, segment, pos);
				}
				if (m.hitpos2 >= 0) {
					nComparisons = nComparisons || testSegment(sseg, m.hitpos2, segment, pos);
				}
				if (nComparisons) {
					if (shields > 0) {
						m.vertices.position(0);
						// The 72-int scratch array is filled from the start of the vertex buffer.
						// That buffer must therefore hold at least 72 values, since a shorter
						// buffer cannot fill the array and the get call fails.
						m.vertices.get(movableVertexArray);
						obstaclesMeshManger.addCubeExplosion(time, currentEye, OBSTACLE_TRACE_HL_COLOR, movableVertexArray);
						movables.removeAt(i--);
						updateStateAfterExplosion(time, 200, 1);
						if (freezed) {
							activity.submitAchievement("609962");
						}
						collision = true;
					} else {
						crashed = true;
					}
				}
			}
			
			// bouncers collision testing
			for (int i=0; !crashed && i<bouncers.size(); i++) {
				Bouncer m = bouncers.get(i);
				int sseg = m.segment;

				nComparisons = false;
				float bouncersOffsetMax = BOUNCERS_OFFSET_MAX;
				float bouncerSize = 0.75f;
				// A bouncer near the start of its travel is tested at its own position, and one
				// near the far end at the opposite position, the far test only on part 0. The
				// range 0.75 of a segment is measured from each end of the travel.
				if (m.t.length() < SEGMENT_LEN * bouncerSize) {
					nComparisons = nComparisons || testSegment(sseg, m.pos, segment, pos);
				}
				if (tunnelMesh.getCurrentPart() == 0 && m.t.length() > bouncersOffsetMax - SEGMENT_LEN * bouncerSize) {
					nComparisons = nComparisons || testSegment(sseg, (m.pos+8) % 16, segment, pos);
				}
				if (nComparisons) {
					if (shields > 0) {
						m.vertices.position(0);
						m.vertices.get(movableVertexArray);
						obstaclesMeshManger.addCubeExplosion(time, currentEye, OBSTACLE_TRACE_HL_COLOR, movableVertexArray);
						bouncers.removeAt(i--);
						updateStateAfterExplosion(time, 200, 1);
						
						if (freezed) {
							activity.submitAchievement("609962");
						}
						collision = true;
					} else {
						crashed = true;
					}
				}
			}
			
			return crashed;
		} else {
			return false;
		}
	}

	/**
	 * Test whether torpedo tip position has hit an obstacle.
	 * Removes all obstacles resulting in collision.
	 */
	private void destroyObstaclesAtTorpedoPos(int segment, float pos) {
		boolean	crashed;
		int		i;
		int obstacleNdx = 0, beamNdx = 0, spikeNdx = 0;
        boolean nComparisons;

		// Unlike testCollisions, this loop never stops early: every obstacle the torpedo tip
		// touches is destroyed, each one adding to torpedoHits.
		for (i = 0; i < obstacles.size(); i += 1) {
			Obstacle o = obstacles.get(i);
			int sseg = o.segment;
			int spos = o.pos;

			crashed = false;

			switch (o.type) {
			case 1: // this is a cube...
				// The torpedo uses a symmetric 0.40 margin with no flag, while the ship uses 0.25
				// and 0.6 with the flag set. A plain beam hit at the beam's own position still
				// uses the default testSegment margins.
				crashed = testSegment(sseg, spos, segment, pos, false, 0.40f, 0.40f);
				if (crashed) {
					// The explosion time comes from the field now, not from a parameter, so now
					// must be updated before this method is called.
					obstaclesMeshManger.explodeCube(now, currentEye, o.color, obstacleNdx); 
					obstacles.removeAt(i--);
					flash(now, 2);
					GlobalSoundPool.getInstance().play(R.raw.breakobs, 0.9f, 0.9f);
					vibrate(50);
					this.torpedoHits++;

				} else {
					obstacleNdx += 1;
				}
				break;
			case 2: // this is a beam...
				crashed = testSegment(sseg, spos, segment, pos); 
				if (!crashed) {
					if (! isMorphing) {
						if (tunnelMesh.getCurrentPart() == 0) {
							crashed = testSegment(sseg, (spos + 8) % 16, segment, pos, false, 0.40f, 0.40f);
						}
					} else {
						if (tunnelMesh.getCurrentPart() == 0) {
							// morphing away from part 0
							if (morphFactor <= 0.2f) {
								crashed = testSegment(sseg, (spos + 8) % 16, segment, pos, false, 0.40f, 0.40f);
							}
						} else {
							if (tunnelMesh.getNextPart() == 0) {
								// morphing into part 0
								if (morphFactor >= 0.8f) {
									crashed = testSegment(sseg, (spos + 8) % 16, segment, pos, false, 0.40f, 0.40f);
								}
							}
						}
					}
				}
				if (crashed) {
					obstaclesMeshManger.explodeBeam(now, currentEye, o.color, beamNdx);  
					obstacles.removeAt(i--);
					flash(now, 2);
					GlobalSoundPool.getInstance().play(R.raw.breakobs, 0.9f, 0.9f);
					vibrate(50);
					this.torpedoHits++;
				} else {
					beamNdx += 1;
				}
				break;
			case 3: // this is a spike...
				crashed = testSegment(sseg, spos, segment, pos, false, 0.40f, 0.40f);
				if (crashed) {
					obstaclesMeshManger.explodeSpike(now, currentEye, o.color, spikeNdx); 
					obstacles.removeAt(i--);
					flash(now, 2);
					GlobalSoundPool.getInstance().play(R.raw.breakobs, 0.9f, 0.9f);
					vibrate(50);
					this.torpedoHits++;
				} else {
					spikeNdx += 1;
				}
				break;
			default: break;
			} // end-of-switch
		}

		for (i=0; i<movables.size(); i++) {
			Movable m = movables.get(i);
			int sseg = m.segment;
			nComparisons = false;
			if (m.hitpos1 >= 0) {
				nComparisons = nComparisons || testSegment(sseg, m.hitpos1, segment, pos, false, 0.40f, 0.40f);
			}
			if (m.hitpos2 >= 0) {
				nComparisons = nComparisons || testSegment(sseg, m.hitpos2, segment, pos, false, 0.40f, 0.40f);
			}
			if (nComparisons) {
				m.vertices.position(0);
				m.vertices.get(movableVertexArray);
				obstaclesMeshManger.addCubeExplosion(now, currentEye, OBSTACLE_TRACE_HL_COLOR, movableVertexArray);
				movables.removeAt(i--);
				flash(now, 2);
				GlobalSoundPool.getInstance().play(R.raw.breakobs, 0.9f, 0.9f);
				vibrate(50);
				this.torpedoHits++;
				this.torpedoMovableHit = true;
			}
		}
		
		// now check whether torpedo hit any bouncer
		for (i=0; i<bouncers.size(); i++) {
			Bouncer b = bouncers.get(i);
			int sseg = b.segment;

			nComparisons = false;
			float bouncersOffsetMax = BOUNCERS_OFFSET_MAX;
			float bouncerSize = 0.75f;
			if (b.t.length() < SEGMENT_LEN * bouncerSize) {
				nComparisons = nComparisons || testSegment(sseg, b.pos, segment, pos, false, 0.40f, 0.40f);
			}
			if (tunnelMesh.getCurrentPart() == 0 && b.t.length() > bouncersOffsetMax - SEGMENT_LEN * bouncerSize) {
				nComparisons = nComparisons || testSegment(sseg, (b.pos+8) % 16, segment, pos, false, 0.40f, 0.40f);
			}
			if (nComparisons) {
				b.vertices.position(0);
				b.vertices.get(movableVertexArray);
				obstaclesMeshManger.addCubeExplosion(now, currentEye, OBSTACLE_TRACE_HL_COLOR, movableVertexArray);
				bouncers.removeAt(i--);
				flash(now, 2);
				GlobalSoundPool.getInstance().play(R.raw.breakobs, 0.9f, 0.9f);
				vibrate(50);
				this.torpedoHits++;
				this.torpedoMovableHit = true;
			}
		}
	}

	/**
	 * Helper function to draw only the spots of the given type.
	 * <p>
	 * Will perform at most one indexed draw call.
	 * @param gl
	 * @param type type of the spots to draw.
	 */
	private void renderSpotType(GL10 gl, final int type) {
		int[] ar = spots;
		short[] indices = spotIndicesArray;
		int ndx = 0, idxNdx = 0;
		for (int i = 0, len = spotsCount; i < len; i++) {
			int spot = ar[i];
			int stype = (spot >> 26) & 0x1f;
			if (type == stype) {
				int sseg = (spot & 0x3FFFF) - startingSegment;
				int spos = (spot >> 18) & 0xF;
				int slen = (spot >> 22) & 0xF;
				// The spot list is assumed ordered by segment: the first spot of this type that
				// does not fit ends the whole pass, so no later spot of this type is drawn either,
				// even one that would fit.
				if (sseg >= 29 - slen) { // spot reaches past the visible tunnel: nothing is drawn
					return;
				}
				// The tunnel mesh has 17 vertices per ring, 16 positions plus one repeated seam
				// vertex, so one segment forward adds 17 to the index. For example, sseg 3 and
				// spos 5 give base index 56, and the quad uses 56, 57, 73 and 74.
				for (int ndxOffset = sseg * 17, x = 0; x < slen; x++, ndxOffset += 17) {
					// An offset of 0 means the spot begins at the current starting segment; that
					// ring's quad is skipped and only the later rings are drawn.
					if (ndxOffset > 0) {
						// two triangles per spot segment
						indices[idxNdx++] = (short) (ndxOffset + spos + 16 + 1 + 1);
						indices[idxNdx++] = (short) (ndxOffset + spos + 1);
						indices[idxNdx++] = (short) (ndxOffset + spos);
						indices[idxNdx++] = (short) (ndxOffset + spos + 16 + 1);
						indices[idxNdx++] = (short) (ndxOffset + spos + 16 + 1 + 1);
						indices[idxNdx++] = (short) (ndxOffset + spos);
						ndx += 6;
					}
				}
			}
		}
		if (ndx > 0) {
			spotIndices.position(0);
			// The whole index array is copied, but glDrawElements reads only the first ndx entries
			// written in this pass.
			spotIndices.put(indices);
			spotIndices.position(0);
			gl.glDrawElements(GL10.GL_TRIANGLES, ndx, GL10.GL_UNSIGNED_SHORT, spotIndices);
		}
	}

	/**
	 * Helper function to draw only the spots with a type below 4.
	 * <p>
	 * Will perform at most one indexed draw call.
	 * @param gl
	 */
	private void renderSpotType2(GL10 gl) {
		int[] ar = spots;
		short[] indices = spotIndicesArray;
		int ndx = 0, idxNdx = 0;
		for (int i = 0, len = spotsCount; i < len; i++) {
			int spot = ar[i];
			int stype = (spot >> 26) & 0x1f;
			if (stype < 4) {
				int sseg = (spot & 0x3FFFF) - startingSegment;
				int spos = (spot >> 18) & 0xF;
				int slen = (spot >> 22) & 0xF;
				if (sseg >= 29 - slen) { // spot reaches past the visible tunnel: nothing is drawn
					return;
				}
				for (int ndxOffset = sseg * 17, x = 0; x < slen; x++, ndxOffset += 17) {
					if (ndxOffset > 0) {
						// two triangles per spot segment
						indices[idxNdx++] = (short) (ndxOffset + spos + 16 + 1 + 1);
						indices[idxNdx++] = (short) (ndxOffset + spos + 1);
						indices[idxNdx++] = (short) (ndxOffset + spos);
						indices[idxNdx++] = (short) (ndxOffset + spos + 16 + 1);
						indices[idxNdx++] = (short) (ndxOffset + spos + 16 + 1 + 1);
						indices[idxNdx++] = (short) (ndxOffset + spos);
						ndx += 6;
					}
				}
			}
		}
		if (ndx > 0) {
			spotIndices.position(0);
			spotIndices.put(indices);
			spotIndices.position(0);
			gl.glDrawElements(GL10.GL_TRIANGLES, ndx, GL10.GL_UNSIGNED_SHORT, spotIndices);
		}
	}

	private void setColor(GL10 gl, GLColor c) {
		float r = c.getRed();
		float g = c.getGreen();
		float b = c.getBlue();
		float a = c.getAlpha();
		gl.glColor4f(r, g, b, a);
	}

}
