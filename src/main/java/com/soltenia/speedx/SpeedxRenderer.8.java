package com.soltenia.speedx;
import android.util.FloatMath;

import com.soltenia.glu.GLColor;
import com.soltenia.glu.GLU;
import com.soltenia.glu.GLVector;
import com.soltenia.utils.GlobalSoundPool;
import com.soltenia.utils.PoolList;
import com.norlania.speedx3d.R;
import java.util.Arrays;
import javax.microedition.khronos.opengles.GL10;

final class SpeedxRenderer extends ItemsManager implements RendererIf {
	
	float vanishingPointCoeff = 20f;
	float paralaxCoeff = -0.06f;
	
	private int score = 0;
	private float position = .0625f;
	private int startingSegment = 0;
	private int runLength;
	private FloatTunnelMesh tunnelMesh;
	private PoolList<Obstacle> obstacles = new PoolList<Obstacle>(Obstacle.class, 150);
	private PoolList<Movable> movables = new PoolList<Movable>(Movable.class, 50);
	private ObstaclesMeshManager obstaclesMeshManger = new ObstaclesMeshManager();
	
	private ObstacleBase[] obstaclesTempArray = new ObstacleBase[200];

	private GLVector currentEye;
	
	private float morphFactor;
	private boolean isMorphing;
	
	private GLColor[] hueShiftFrom;
	private GLColor[] hueShiftTo;
	private GLColor[] hueShift;
	private float[] hueShiftCycle;
	
	private Matrix m;
	private GLVector tmp1, tmp2, tmp3, n1, n2;
	
	private static final int[] PART_INNER_ANGLE = {150, 180, 210};
	private static final GLColor OBSTACLE_TRACE_HL_COLOR = new GLColor(0.94f, 0.12f, 0.05f);
	
	private long timestampZone;
	
	private float effectiveRoll;
	
	private boolean phaseShift;
	
	private final GameActivity activity;
	
	private int collisionsChain;
	private int crashCount;
	private int prevCollisionSegment;
	private long now;
	private boolean collision;
	
	/**
	 * Returns 0..1 for how close the lateral position is to strip obsPos: 0 beyond 1.5 strips from
	 * its centre, otherwise sqrt(1.5 - distance) capped at 1. For example, at distance 0.75 it
	 * gives sqrt(0.75), about 0.87.
	 */
	private float proximityCoeff(int obsPos, float pos) {
		float c;
		// Edge strips 0 and 15 also measure against their neighbour across the seam (16.5 and
		// -0.5), so the highlight wraps around the tunnel.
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
	
	private void updateHueShiftColors(long now) {	
		for (int i = 0; i < 16; i++) {
			// Each strip pulses on its own cosine cycle, with coeff running 0..1 and completing
			// hueShiftCycle[i] cycles per second.
			float coeff = (float)(0.5 * Math.cos(2 * Math.PI * (now / 1000.0) * hueShiftCycle[i]) + 0.5);
			GLColor.interpolate(hueShiftFrom[i], hueShiftTo[i], coeff, hueShift[i]);
			hueShift[i].setAlpha(1f);
			hueShift[i].blend(0.8f);
		}

		for (int pos = 0; pos < 16; pos++) {
			int color = hueShift[pos].getColorRGBA();
			tunnelMesh.fillStrip(0, 49, pos, color);
		}
		
		// Fades the last segments of the run toward colour 0, starting two segments before
		// runLength and reaching full blend ten segments later. For example, with runLength 100,
		// segment 103 blends at 0.1.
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
	 * Rebuilds the tunnel colours from scratch on every call: clear to the base colour, paint the
	 * obstacle traces, fade the run end, then upload.
	 */
	private void updateColors(int currentSegment, float posCoeff, boolean darkNebula) {
		int baseColor = -1;
		
		final int segment = currentSegment;
		// Converts the 0..2 position into strip units, where position .0625 maps to 7.5, the
		// middle of strip 7.
		final float position = (1f - this.position) * 8f;
		
		// Sets how strongly the mirrored strip of type-2 obstacles shows while the mesh morphs
		// between parts. It is always 0 when part 2 is involved.
		final float morphCoeff;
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
			// The dark nebula base pulses grey between about 0.2 and 0.8 intensity, measured from
			// timestampZone.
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

		// obstaclesTempArray holds 200 entries, which matches the pool sizes of 150 plus 50, so
		// both lists fit together.
		for (int i = 0; i < obstaclesSize; i++, aux++) {
			tempArray[aux] = obstacles.get(i);
		}
		for (int i = 0; i < movableSize; i++, aux++) {
			tempArray[aux] = movables.get(i);
		}
		
		// Sorting and then walking from the end paints the traces in reverse sort order, so
		// later-painted strips overwrite earlier ones on the same pos.
		Arrays.sort(tempArray, 0, obstaclesSize + movableSize);

		for (int i = obstaclesSize + movableSize - 1; i >= 0; i--) {
			ObstacleBase obs = tempArray[i];
			int obsSegment = obs.segment;
			// 25 is number of segments traces which is visible ahead of the obstacle
			if (obsSegment - segment < 25) {
				int s1 = obsSegment - 25 - startingSegment;

				if (s1 < 0) s1 = 0;
				int c1 = obs.color.getColorRGBA();

				// trCoeff fades a trace in across the first 10 segments after it comes within 25
				// segments. phalaxCoeff ramps the highlight in over the 10 segments up to 15
				// before the obstacle.
				float trCoeff = (float)(segment + posCoeff - (obsSegment - 25)) / 10f;
				float phalaxCoeff = Math.min(1f, (float)(segment + posCoeff + 5 + 10 - obsSegment) / 10f);
		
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
					if (2 == obstacle.type && morphCoeff > 0f) {
						// Type-2 obstacles also mark the opposite strip, half of the 16 strips
						// away.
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
					Movable movable = (Movable)obs;
					int pos;
					final float angle = movable.angle;
					final float currentPartAngle = PART_INNER_ANGLE[tunnelMesh.getCurrentPart()] - 90;
					// Movables split their trace between pos1 and pos2 in proportion to their
					// angle against the current part's inner angle minus 90 degrees.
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
	
	private void setupLookAt(GL10 gl, int orientation, float seg, float pos) {

		final float position = (1f - pos) * 8f;
		
		int segInt = (int)seg;
		int posInt = (int)position;
		float segRem = seg - segInt;
		float posRem = position - posInt;
		// posRem is inverted because position runs opposite to the strip index.
		posRem = -posRem + 1.0f;
		
		GLVector n1 = this.n1;
		GLVector n2 = this.n2;
		GLVector tmp3 = this.tmp3;
		
		tunnelMesh.getPointAtCoords(segInt, segRem, posInt, posRem, !isMorphing, n1, n2);

		// Blends the surface normal with the neighbouring segment so the camera up vector changes
		// smoothly across segment borders.
		if (segRem > 0.5f) {
			tunnelMesh.getPointAtCoords(segInt + 1, segRem, posInt, posRem, !isMorphing, null, tmp3);
			GLVector.lerp(n2, tmp3, segRem - 0.5f, n2);
		} else {
			tunnelMesh.getPointAtCoords(segInt - 1, segRem, posInt, posRem, !isMorphing, null, tmp3);
			GLVector.lerp(tmp3, n2, 0.5f + segRem, n2);
		}
		
		// The camera sits 0.1875 along the normal above the tunnel surface.
		float camX = n1.x + 0.1875f * n2.x;
		float camY = n1.y + 0.1875f * n2.y;
		float camZ = n1.z + 0.1875f * n2.z;

		int basepos = segInt * 17 + posInt;
		GLVector v = tunnelMesh.vectorFromVertices(basepos + 1 + 17, basepos + 1, tmp2);

		// Roll applies only on part 1. While morphing, it fades out when leaving part 1 and fades
		// in when entering another part, based on morphFactor.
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
		
		
		GLVector.normalizedCross(t, u, tmp3);

		// eye offset for the stereo side; the stored eye stays unshifted
		float pX;
		float pY;
		float pZ;
		// A negative orientation gives a mono view. 0 and positive values shift the eye to
		// opposite sides along the right vector, scaled by paralaxCoeff.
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
		
		// The target is pushed vanishingPointCoeff times further along the view direction, which
		// only affects the direction and not the eye.
		GLU.gluLookAt(gl, camX + pX, camY + pY, camZ + pZ, 
				vanishingPointCoeff * t.x + centerX, 
				vanishingPointCoeff * t.y + centerY, 
				vanishingPointCoeff * t.z + centerZ, 
				uX, uY, uZ);
		
		currentEye.x = camX;
		currentEye.y = camY;
		currentEye.z = camZ;
	}

	private boolean testSegment(int segment, int pos, float progress, float position) {
		return testSegment(segment, pos, progress, position, false, 0.25f, 0.6f);
	}

	private boolean testSegment(int segment, int pos, float progress, float position, boolean cubeTest, float w, float l) {
		boolean collision = false;
		// The segment test counts the ship as overlapping from l before the obstacle segment to
		// the end of it. cubeTest skips this check.
		if (cubeTest || (progress >= segment - l && progress <= segment + 1f)) {
			if (0 == pos) {
				// Strips 0 and 15 wrap across the seam, but only when the tunnel is closed: not
				// while morphing and not on part 1.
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

	private void testCrashAchievements(int segment) {
		// Collisions in consecutive segments build a chain, and the third one in a row unlocks the
		// achievement. Any gap resets the count.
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
	
	private void updateStateAfterExplosion(long now, int scorePen, int shieldPen) {
		for (int i = 0; i < shieldPen; i++) {
			removeShield(now);
		}
		score += scorePen;
		flash(now, 2);
		GlobalSoundPool.getInstance().play(R.raw.breakobs, 0.9f, 0.9f);
		vibrate(50);
	}
}
