package com.soltenia.speedx.legacy;
import android.util.FloatMath;

import com.soltenia.glu.GLColor;
import com.soltenia.glu.GLU;
import com.soltenia.glu.GLUtils;
import com.soltenia.glu.GLVector;
import com.soltenia.speedx.RendererIf;
import com.soltenia.speedx.TorpedoEffect;
import com.soltenia.speedx.gamedata.GameConfig;
import com.soltenia.utils.PoolList;
import java.nio.IntBuffer;
import java.nio.ShortBuffer;
import java.util.Random;
import javax.microedition.khronos.opengles.GL10;
import javax.microedition.khronos.opengles.GL11;

public final class FixedSpeedxRenderer extends FixedItemsManager implements RendererIf {

	/**
	 * Indexed by tunnelMesh.getCurrentPart(); a movable finishes one step once its angle reaches
	 * this value minus 90 (60, 90 or 120 degrees).
	 */
	private static final int[] PART_INNER_ANGLE = {
		150,
		180,
		210
	};
	
	/**
	 * Chord of a unit circle over 30 degrees: 2*sin(15 deg), about 0.518.
	 */
	private static final float SEGMENT_LEN = (float)(2.0 * Math.sin(0.2617993877991494));
	/**
	 * 2*cos(15 deg) minus one chord, about 1.414; the largest bouncer offset along its direction.
	 */
	private static final float BOUNCERS_OFFSET_MAX = (float)(2.0 * Math.cos(0.2617993877991494) - SEGMENT_LEN);

	private static final GLColor OBSTACLE_TRACE_HL_COLOR = new GLColor(1.0f, 0.2f, 0.2f);

	private static final float[] FOG_COLOR = {0.0f, 0.0f, 0.0f, 0.0f};

    float timeScale = 1.0f;
	
	private enum State {IN_PROGRESS, SPONSORS_DISPLAY, STARTING_NEW_GAME, GAME_OVER, MAIN_MENU, PAUSE};
	
	private State state = State.MAIN_MENU;
	
	private int width, height;
	
	private float morphFactor;
	private boolean isMorphing;
	
	private int trackDarkTex;
	private int spikeDarkTex;
	private int blockDarkTex;
	private int trackTex;
	private int spikeTex;
	private int blockTex;
	private int bandTex;

	private int zone;
	
	private long now;
	private int seg;
	private float position = 0.0625f;
	private int changeSegment = 0;
	
	private int startingSegment = 0;
	
    private PoolList<Movable> movables = new PoolList<Movable>(Movable.class, 50);

    private PoolList<Bouncer> bouncers = new PoolList<Bouncer>(Bouncer.class, 50);

    private FixedObstaclesMeshManager obstaclesMeshManger = new FixedObstaclesMeshManager();
	
	private int spotsCount = 0;
	private int[] spots = new int[150];

	private FixedTunnelMesh tunnelMesh;
	
	private FixedParticleSystem particles;
	
	private float flatBandsAlpha;

	private GLVector currentEye;
	
	private final Random rng;
    private final Random secondaryRng;
	
	private int particleTex;

	private float bouncersSpeedCoeff;
	
	private float movableAngularVelocity;
	
	private long timestampZone;
	private long timestampGameOver;
	private long timestampStomp;
	
	private GameConfig config;
	
	private boolean processGeometry;
	
	private boolean freezed;
	
	private boolean noGameOverAnim;
	
	private boolean phaseShift;
	
	private int runLength;
	private boolean finishMarkAdded;
	
	private PoolList<TileEmiter> emiters;
	
	private int lastEmitSeg;
	
	private ShortBuffer movableIndices;
	private IntBuffer movableTexCoors;
	private IntBuffer bgStarsVertices;

	private TorpedoEffect torpedo;
	private float torpedoX, torpedoY, torpedoZ;
	private boolean torpedoInWater;
	
	@Override
	public void addShield(int segment, int pos) {
		addSpot(0, segment, pos);
	}

	@Override
	public void addBonus(int bonusType, int segment, int pos) {
		int spotType;
		switch (bonusType) {
		case 1:
			spotType = 1;
			break;
		case 2:
			spotType = 2;
			break;
		case 3:
			spotType = 3;
			break;
		default:
			throw new RuntimeException("Invalid bonus type " + bonusType);
		}
		addSpot(spotType, segment, pos);
	}

	// Packs spot type, flags, tile position and segment into a single int.
	private void addSpot(int spotType, int segment, int pos) {
		// Bit layout: segment in the low 18 bits, pos in bits 18-21, a 2-bit flag field in bits
		// 22-23 (3 here), spot type from bit 26. pos must be 0..15 and segment below 2^18 or
		// fields overlap; e.g. type 2, pos 5, segment 40 gives (2<<26)|(3<<22)|(5<<18)|40.
		int spot = (spotType << 26) | (3 << 22) | (pos << 18) | segment;
		// No bounds check: more than 150 live spots throws ArrayIndexOutOfBoundsException.
		spots[spotsCount++] = spot;
	}

	@Override
	public void addZoneMark(int zoneType, int segment) {
		int spotType;
		switch (zoneType) {
		case 1:
			spotType = 4;
			break;
		case 2:
			spotType = 8;
			break;
		case 3:
			spotType = 5;
			break;
		case 4:
			spotType = 6;
			break;
		case 5:
			spotType = 7;
			break;
		default:
			throw new RuntimeException("Invalid zone type " + zoneType);
		}
		// One spot per tile across all 16 tiles, so a zone mark spans the whole ring of the
		// segment; adds 16 entries to spots.
		for (int i = 0; i < 16; i++) {
			int spot = (spotType << 26) | (1 << 22) | (i << 18) | segment;
			spots[spotsCount++] = spot;
		}
	}
	
    void processGeometry() {
		// Segments beyond the first three have been passed and are regenerated; when seg is 3 or
		// less nothing is rebuilt.
		int newSegments = seg - 3;
		if (newSegments > 0) {
			tunnelMesh.generateSegments(newSegments);
			startingSegment += newSegments;
			if (5 == zone) {
				while (emiters.hasFreeElements()) {
					TileEmiter emiter = emiters.addNew();
					// Emitters are placed 5 to 9 segments after the previous one until the pool is
					// full.
					int segment = lastEmitSeg + 5 + rng.nextInt(5);
					emiter.setTile(segment, rng.nextInt(16));
					lastEmitSeg = segment;
					particles.addEmiter(emiter);
				}
			}
			// Removal and generation must sit between beginUpdate and commitUpdate so the obstacle
			// mesh is rebuilt once per batch.
			obstaclesMeshManger.beginUpdate();
			removeSpots(startingSegment);
			removeObstacles(startingSegment);
			generateMissingObstacles();
			config.generate(this, now, tunnelMesh, startingSegment, changeSegment);
			if (runLength > 0 && !finishMarkAdded) {
				// The finish mark goes on segment runLength+2, and only once that segment lies
				// inside the 30-segment window starting at startingSegment.
				if (runLength + 3 - 1 >= startingSegment && runLength + 3 - 1 < startingSegment + 30) {
					int segment = runLength + 3 - 1;
					for (int i = 0; i < 16; i++) {
						int spot = (9 << 26) | (1 << 22) | (i << 18) | segment;
						spots[spotsCount++] = spot;
					}
					finishMarkAdded = true;
				}
			}
			obstaclesMeshManger.commitUpdate();
		}
		if (State.IN_PROGRESS == state && !freezed) {
			for (int i = 0, count = movables.size(); i < count; i++) {
				FixedItemsManager.Movable o = movables.get(i);
				// A negative t means the movable is still in the 200 ms pause set after its last
				// step, so its angle is left as is.
				long t = now - o.timestamp;
				if (t > 0) {
					float angle = (movableAngularVelocity * t / 1000.0f);
					
					// Once the roll reaches a full step the movable snaps to the next tile and its
					// angle resets to zero.
					boolean fullMove = angle >= PART_INNER_ANGLE[tunnelMesh.getCurrentPart()] - 90;
					
					if (fullMove) {
						angle = 0.0f;
						int pos = o.pos + (o.dir ? 1 : -1);
						
						// In part 1 the tiles do not wrap: a movable reaching tile 0 or 15
						// reverses direction. Other parts wrap 15 to 0 and -1 to 15.
						if (1 == tunnelMesh.getCurrentPart()) {
							if (15 == pos || 0 == pos) {
								o.dir = !o.dir;
							}
						}
						else if (pos < 0) {
							pos = 15;
						}
						o.pos = pos % 16;
						if (o.generated && o.segment < startingSegment + 30 - 1) {
							generateMovableMesh(o);
						}
						// Delays the next roll by 200 ms; timestampStomp drives a 100 ms camera
						// shake in renderGeometry.
						o.timestamp = now + 200;
						timestampStomp = now;
					}
					
					if (!o.dir) {
						angle = -angle;
					}
					o.angle = angle;
				}
				// Fraction of the step done, 0..1. Below 0.3 only the current tile can hit, 0.3 to
				// 0.7 both tiles, above 0.7 only the next tile; -1 marks no tile.
				float coeff = Math.abs(o.angle / (PART_INNER_ANGLE[tunnelMesh.getCurrentPart()] - 90));
				if (coeff > 0.3f) {
					int pos = o.pos;
					o.hitpos2 = pos + (o.dir ? 1 : -1);
					if (1 == tunnelMesh.getCurrentPart()) {
						if (o.hitpos2 >= 16) {
							o.hitpos2 = -1;
						}
					}
					else {
						if (o.hitpos2 < 0) {
							o.hitpos2 += 16;
						}
						o.hitpos2 %= 16;
					}
					if (coeff > 0.7f) {
						o.hitpos1 = -1;
					}
					else {
						o.hitpos1 = o.pos;
					}
				}
				else {
					o.hitpos1 = o.pos;
					o.hitpos2 = -1;
				}
				o.pos1 = o.pos;
				int pos = o.pos;
				o.pos2 = pos + (o.dir ? 1 : -1);
				if (1 == tunnelMesh.getCurrentPart()) {
					if (o.pos2 >= 16) {
						o.pos2 = -1;
					}
				}
				else {
					if (o.pos2 < 0) {
						o.pos2 = o.hitpos2 + 16;
					}
					o.pos2 %= 16;
				}
				o.pos1 = o.pos;
			}
			for (int i = 0, count = bouncers.size(); i < count; i++) {
				FixedItemsManager.Bouncer o = bouncers.get(i);
				long t = now - o.timestamp;
		        // Oscillates between 0 and BOUNCERS_OFFSET_MAX with period 2*bouncersSpeedCoeff
		        // ms; the result is written into o.t.
		        float coeff = (float)(BOUNCERS_OFFSET_MAX * (0.5 * Math.sin(Math.PI * t / bouncersSpeedCoeff) + 0.5));
		        GLVector.mul(coeff, o.dir, o.t);
			}
		}
	}

	private void renderGeometry(GL10 gl, int side, int seg, float rem, float gravity) {
		gl.glEnable(GL10.GL_DEPTH_TEST);
		gl.glDepthFunc(GL10.GL_LEQUAL);
		gl.glDisable(GL10.GL_BLEND);
		gl.glDepthMask(true);
		gl.glClear(GL10.GL_COLOR_BUFFER_BIT | GL10.GL_DEPTH_BUFFER_BIT);
		gl.glViewport(0, 0, width, height);
		gl.glMatrixMode(GL10.GL_PROJECTION);
		gl.glLoadIdentity();
		if (2 == zone) {
			// In zone 2 the field of view scales with gravity, e.g. gravity 1.2 gives 96 degrees,
			// the same as other zones.
			GLU.gluPerspective(gl, gravity * 80.0f, (float)width / (float)height, 0.05f, 100.0f);
		}
		else {
			GLU.gluPerspective(gl, 96.0f, (float)width / (float)height, 0.05f, 100.0f);
		}
		gl.glMatrixMode(GL10.GL_MODELVIEW);
		gl.glLoadIdentity();
		if (State.IN_PROGRESS == state) {
			if (isMorphing || 2 == zone || 5 == zone || now - timestampStomp < 100) {
				gl.glTranslatef(timeScale * randomInRange(secondaryRng, -0.015f, 0.015f), timeScale * randomInRange(secondaryRng, -0.015f, 0.015f), 0);
			}
		}
		gl.glRotatef(gravity * 15.0f, 0, 1, 0);
		
		if (State.GAME_OVER == state && !noGameOverAnim) {
			// Tilts the camera at 45 degrees per second after game over, capped at 45 degrees,
			// reached after 1000 ms.
			float angle = Math.min(45.0f, (90.0f * (now - timestampGameOver)) / 2000);
			gl.glRotatef(angle, 1, 0, 0);
		}
		
		setupLookAt(gl, side, seg + rem, position);
		gl.glShadeModel(GL10.GL_FLAT);
		gl.glEnable(GL10.GL_FOG);
		gl.glFogf(GL10.GL_FOG_MODE, GL10.GL_EXP2);
		gl.glFogfv(GL10.GL_FOG_COLOR, FOG_COLOR, 0);
		switch (zone) {
		case 1:
		case 3:
		case 4:
			gl.glFogf(GL10.GL_FOG_DENSITY, 0.3f);
			break;
		case 2:
			// Density pulses between 0.3 and 0.5, one cycle about every 3.14 s.
			gl.glFogf(GL10.GL_FOG_DENSITY, 0.4f + 0.1f * FloatMath.sin(2.0f * (now - timestampZone) / 1000));
			break;
		default:
			gl.glFogf(GL10.GL_FOG_DENSITY, 0.2f);
			break;
		}
		gl.glDisable(GL10.GL_CULL_FACE);
		gl.glPushMatrix();
		
		// Stars are drawn centred on the eye so they stay at a fixed distance and never move
		// closer.
		gl.glTranslatef(currentEye.x, currentEye.y, currentEye.z);
		
		if (tunnelMesh.getCurrentPart() != 0 || isMorphing) {
			// Stars do not write depth, so the tunnel drawn later is never hidden by them.
			gl.glDepthMask(false);
			
			gl.glEnableClientState(GL10.GL_VERTEX_ARRAY);
			
			gl.glVertexPointer(3, GL10.GL_FIXED, 0, bgStarsVertices);

			if (!isMorphing) {
				gl.glColor4f(1.0f, 1.0f, 1.0f, 1.0f);
			}
			else if (tunnelMesh.getCurrentPart() == 0) {
				// When morphing out of part 0 the stars fade in; when morphing into part 0 they
				// fade out.
				gl.glColor4f(morphFactor, morphFactor, morphFactor, 1.0f);
			}
			else if (tunnelMesh.getNextPart() == 0) {
				gl.glColor4f(1.0f - morphFactor, 1.0f - morphFactor, 1.0f - morphFactor, 1.0f);
			}
			
			GL11 gl11 = (GL11)gl;
			
			gl.glEnable(GL11.GL_POINT_SPRITE_OES);
			gl.glEnable(GL11.GL_TEXTURE_2D);
			gl11.glTexEnvi(GL11.GL_POINT_SPRITE_OES, GL11.GL_COORD_REPLACE_OES, GL10.GL_TRUE);
			
			gl.glBindTexture(GL10.GL_TEXTURE_2D, particleTex);
			
			gl.glPointSize(2);
			// bgStarsVertices holds 200 points: the first 100 drawn small, the next 100 larger.
			gl.glDrawArrays(GL10.GL_POINTS, 0, 100);
			gl.glPointSize(4);
			gl.glDrawArrays(GL10.GL_POINTS, 100, 100);
			
			gl.glDisable(GL11.GL_POINT_SPRITE_OES);

			// Restores coordinate replacement so later textured draws are unaffected.
			gl11.glTexEnvi(GL11.GL_POINT_SPRITE_OES, GL11.GL_COORD_REPLACE_OES, GL10.GL_FALSE);
		}

		gl.glPopMatrix();
		
		gl.glDepthMask(true);
		
		gl.glEnable(GL10.GL_TEXTURE_2D);
		if (1 == zone) {
			gl.glDisableClientState(GL10.GL_COLOR_ARRAY);
			gl.glColor4f(0.6f, 0.6f, 0.6f, 1.0f);
			gl.glBindTexture(GL10.GL_TEXTURE_2D, trackDarkTex);
		}
		else {
			gl.glBindTexture(GL10.GL_TEXTURE_2D, trackTex);
		}
		gl.glShadeModel(GL10.GL_FLAT);
		tunnelMesh.render(gl, 1 != zone);
		if (spotsCount > 0) {
			gl.glDisableClientState(GL10.GL_COLOR_ARRAY);
			gl.glEnable(GL10.GL_BLEND);
			gl.glBlendFunc(GL10.GL_SRC_ALPHA, GL10.GL_ONE_MINUS_SRC_ALPHA);
			renderSpots(gl, now);
			gl.glDisable(GL10.GL_BLEND);
		}
		if (flatBandsAlpha > 0) {
			gl.glDisableClientState(GL10.GL_COLOR_ARRAY);
			gl.glColor4f(1.0f, 1.0f, 1.0f, flatBandsAlpha);
			gl.glBindTexture(GL10.GL_TEXTURE_2D, bandTex);
			gl.glEnable(GL10.GL_BLEND);
			gl.glBlendFunc(GL10.GL_SRC_ALPHA, GL10.GL_ONE_MINUS_SRC_ALPHA);
			tunnelMesh.renderBands(gl);
			gl.glDisable(GL10.GL_BLEND);
		}
		setupZone(gl, spikeTex, spikeDarkTex);
		obstaclesMeshManger.renderSpikes(gl, now);
		setupZone(gl, blockTex, blockDarkTex);
		obstaclesMeshManger.renderCubes(gl, now);
		setupZone(gl, blockTex, blockDarkTex);
		obstaclesMeshManger.renderBeams(gl, now);
		gl.glDisableClientState(GL10.GL_COLOR_ARRAY);
		gl.glTexCoordPointer(2, GL10.GL_FIXED, 0, movableTexCoors);
		if (phaseShift) {
			gl.glEnable(GL10.GL_BLEND);
			gl.glAlphaFunc(GL10.GL_SRC_ALPHA, 1);
			gl.glDepthMask(false);
		}
		if (3 == zone) {
			gl.glColor4f(0.8f, 0.8f, 0.8f, 0.2f);
		}
		
		for (int i = movables.size() - 1; i >= 0; i--) {
	        FixedItemsManager.Movable o = movables.get(i);
	        if (o.generated) {
	        	GLColor c1 = o.color;
	        	GLColor c2 = OBSTACLE_TRACE_HL_COLOR;
	        	GLVector axis = o.axis;
		        GLVector pos = o.origin;
				// Maps position to a tile index on the same 0..16 scale as the obstacle tile
				// positions.
				float currentPos = 8 * (1.0f - position);
				float segment = startingSegment + seg + rem;
				// Highlight ramps from 0 at 15 segments ahead to full strength at 5 segments ahead
				// or closer.
				float hlCoeff = (5 + segment + 10 - o.segment) / 10;
				if (hlCoeff > 1.0f) {
					hlCoeff = 1.0f;
				}
				float coeff1 = 0;
				float coeff2 = 0;
				if (o.hitpos1 >= 0) {
					coeff1 = proximityCoeff(o.hitpos1, currentPos);
				}
				if (o.hitpos2 >= 0) {
					coeff2 = proximityCoeff(o.hitpos2, currentPos);
				}
				float coeff = Math.max(coeff1, coeff2) * hlCoeff;
				if (phaseShift) {
					coeff = 0.0f;
				}
				gl.glPushMatrix();
				gl.glTranslatef(pos.x, pos.y, pos.z);
				gl.glRotatef(o.angle, axis.x, axis.y, axis.z);
				gl.glTranslatef(-pos.x, -pos.y, -pos.z);
				if (3 != zone) {
					gl.glColor4f(GLUtils.lerp(c1.getRed(), c2.getRed(), coeff), GLUtils.lerp(c1.getGreen(), c2.getGreen(), coeff), GLUtils.lerp(c1.getBlue(), c2.getBlue(), coeff), 0.3f);
				}
				gl.glVertexPointer(3, GL10.GL_FIXED, 0, o.vertices);
				gl.glDrawElements(GL10.GL_TRIANGLES, 36, GL10.GL_UNSIGNED_SHORT, movableIndices);
				gl.glPopMatrix();
	        }
		}
        for (int i = bouncers.size() - 1; i >= 0; i--) {
	        FixedItemsManager.Bouncer o = bouncers.get(i);
	        GLColor c1 = o.color;
	        GLColor c2 = OBSTACLE_TRACE_HL_COLOR;
			gl.glPushMatrix();
	        gl.glTranslatef(o.t.x, o.t.y, o.t.z);
			float currentPos = 8 * (1.0f - position);
			float segment = startingSegment + seg + rem;
			float coeff = (5 + segment + 10 - o.segment) / 10;
			if (coeff > 1.0f) {
				coeff = 1.0f;
			}
			
			float len = o.t.length();
			// Near either end of its travel a bouncer sits over its own tile or the opposite tile
			// (pos+8); mid-travel it gets no highlight. In parts other than 0 the far end gets
			// none.
			if (len < 0.75f * SEGMENT_LEN) {
				coeff *= proximityCoeff(o.pos, currentPos);
			}
			else if (len > BOUNCERS_OFFSET_MAX - 0.75 * SEGMENT_LEN) {
				if (tunnelMesh.getCurrentPart() == 0) {
					coeff *= proximityCoeff((o.pos + 8)%16, currentPos);
				}
				else {
					coeff = 0;
				}
			}
			else if (len < SEGMENT_LEN) {
				// Fades the highlight linearly over the last quarter chord before the bouncer
				// leaves the tile.
				coeff *= 4.0f * (SEGMENT_LEN - len) * proximityCoeff(o.pos, currentPos);
			}
			else if (len > BOUNCERS_OFFSET_MAX - SEGMENT_LEN) {
				if (tunnelMesh.getCurrentPart() == 0) {
					coeff *= 4.0f * (len - BOUNCERS_OFFSET_MAX + SEGMENT_LEN) * proximityCoeff((o.pos + 8)%16, currentPos);
				}
				else {
					coeff = 0;
				}
			}
			else {
				coeff = 0;
			}
			
			if (phaseShift) {
				coeff = 0.0f;
			}
			if (3 != zone) {
				gl.glColor4f(GLUtils.lerp(c1.getRed(), c2.getRed(), coeff), GLUtils.lerp(c1.getGreen(), c2.getGreen(), coeff), GLUtils.lerp(c1.getBlue(), c2.getBlue(), coeff), 0.3f);
			}
			gl.glVertexPointer(3, GL10.GL_FIXED, 0, o.vertices);
	        gl.glDrawElements(GL10.GL_TRIANGLES, 36, GL10.GL_UNSIGNED_SHORT, movableIndices);
			gl.glPopMatrix();
		}
		// Particles and torpedo are drawn without the tex-coord array used by the obstacles.
		gl.glDisableClientState(GL10.GL_TEXTURE_COORD_ARRAY);
		particles.render((GL11) gl);
		if (torpedoInWater) {
			torpedo.render(gl, now, torpedoX, torpedoY, torpedoZ);
		}
	}

	private void setupZone(GL10 gl, int normalTex, int darkTex) {
		// Zone 3 draws obstacles with a fixed translucent grey instead of per-vertex colours; zone
		// 4 uses the dark textures.
		if (3 == zone) {
			gl.glBindTexture(GL10.GL_TEXTURE_2D, normalTex);
			gl.glColor4f(0.8f, 0.8f, 0.8f, 0.2f);
			gl.glDisableClientState(GL10.GL_COLOR_ARRAY);
		}
		else if (4 == zone) {
			gl.glBindTexture(GL10.GL_TEXTURE_2D, darkTex);
			gl.glEnableClientState(GL10.GL_COLOR_ARRAY);
		}
		else {
			gl.glBindTexture(GL10.GL_TEXTURE_2D, normalTex);
			gl.glEnableClientState(GL10.GL_COLOR_ARRAY);
		}
		
		if (phaseShift) {
			gl.glEnable(GL10.GL_BLEND);
			gl.glAlphaFunc(GL10.GL_SRC_ALPHA, 1);
			gl.glDepthMask(false);
		}
	}
	
}
