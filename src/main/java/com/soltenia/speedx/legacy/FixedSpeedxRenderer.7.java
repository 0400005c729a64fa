package com.soltenia.speedx.legacy;

import com.soltenia.glu.GLColor;
import com.soltenia.glu.GLU;
import com.soltenia.glu.GLVector;
import com.soltenia.speedx.GameActivity;
import com.soltenia.speedx.Matrix;
import com.soltenia.speedx.RendererIf;
import com.soltenia.utils.GlobalSoundPool;
import com.soltenia.utils.PoolList;
import com.norlania.speedx3d.R;
import java.util.Arrays;
import javax.microedition.khronos.opengles.GL10;

public final class FixedSpeedxRenderer extends FixedItemsManager implements RendererIf {

    /**
     * The activity object.
     */
    private final GameActivity activity;

    /**
     * Overall score for the current game.
     */
    private int score = 0;

    float vanishingPointCoeff = 20.0f;
    float paralaxCoeff = -0.06f;

    // Defines position of the player across the tunnel.
    private float position = 0.0625f;

    private int startingSegment = 0;

    private long now;
    private boolean isMorphing;
    private float morphFactor;
    private boolean phaseShift;
    private int crashCount;
    private int collisionsChain;
    private int prevCollisionSegment;
    private float effectiveRoll;
    private FixedTunnelMesh tunnelMesh;
    private int runLength;

    // Object pool.
    private PoolList<Obstacle> obstacles = new PoolList<Obstacle>(Obstacle.class, 150);
    private PoolList<Movable> movables = new PoolList<Movable>(Movable.class, 50);

    // Pre-calculated values.
    private final static int[] PART_INNER_ANGLE = { 150, 180, 210 };
    private static final GLColor OBSTACLE_TRACE_HL_COLOR = new GLColor(1.0f, 0.2f, 0.2f);

    private FixedObstaclesMeshManager obstaclesMeshManger = new FixedObstaclesMeshManager();

    private ObstacleBase[] obstaclesTempArray = new ObstacleBase[200];

    private Matrix m;
    private GLVector currentEye;
    private GLVector tmp1, tmp2, tmp3;
    private GLVector n1, n2;
    private long timestampZone;

    private boolean collision;

    private void updateColors(int seg, float rem, boolean darkNebula) {
        final int endSeg = startingSegment;
        // Player position mapped onto a 0 to 6 range; 0.0625 gives (1 - 0.0625) * 6 = 5.625.
        final float endPos = (1.0f - position) * 6.0f;

        // Blend coefficient for the mirrored strip of doubled obstacles.
        float c = 0.0f;
        // Set initial colors.
        int color1 = 0xFFFFFFFF;
        if (darkNebula) {
            // Pulses between 0.2 and 0.8 brightness, one full cycle every 2*PI*200 ms (about 1.26
            // s) since the zone started.
            float coeff = (float) (0.5 + 0.3 * Math.sin((now - timestampZone) / 200.0));
            int col = Math.min(255, Math.max(0, (int) (255.0f * coeff)));
            // Packs the pulse into the top three bytes with the low byte fixed at 0xFF; 255 * 0.5
            // = 127 gives 0x7F7F7FFF.
            color1 = (col << 24) | 0x000000FF | (col << 16) | (col << 8);
        }

        tunnelMesh.clear(color1);

        if (isMorphing) {
            // Blend weight for mirrored doubled strips: none when part 2 is involved, fading out
            // quickly when morphing into part 1, fading in during the second half otherwise, and
            // full when resting in part 0.
            if (2 == tunnelMesh.getCurrentPart() || 2 == tunnelMesh.getNextPart()) {
                c = 0.0f;
            } else if (1 == tunnelMesh.getNextPart()) {
                // Reaches 0 once morphFactor passes 0.25; e.g. 0.1 gives 0.6.
                c = 1.0f - morphFactor * 4.0f;
                c = Math.max(0.0f, c);
            } else {
                // Stays 0 until morphFactor passes 0.5; e.g. 0.75 gives 0.5.
                c = morphFactor * 2.0f - 1.0f;
                c = Math.max(0.0f, c);
            }
        } else if (tunnelMesh.getCurrentPart() == 0) {
            c = 1.0f;
        }

        // Prepare for highlighting obstacle traces.
        int highlightColor = OBSTACLE_TRACE_HL_COLOR.getColorRGBA();

        // Draw obstacles.
        ObstacleBase[] sorted = obstaclesTempArray;
        PoolList<Obstacle> obsList = obstacles;
        PoolList<Movable> movList = movables;

        int pos = 0;
        int obstaclesCount = obsList.size();
        int movablesCount = movList.size();
        for (int i = 0; i < obstaclesCount; i++) {
            sorted[pos++] = obsList.get(i);
        }
        for (int i = 0; i < movablesCount; i++) {
            sorted[pos++] = movList.get(i);
        }

        // Only the first obstaclesCount + movablesCount entries are sorted; the scratch array
        // holds 200 slots while the pools start at 150 and 50, so that many live items fill it
        // exactly.
        Arrays.sort(sorted, 0, obstaclesCount + movablesCount);

        // Walks the sorted range from the last entry back to the first, so the element ordered
        // last is painted first and earlier ones are painted over it.
        for (int k = obstaclesCount + movablesCount - 1; k >= 0; k--) {
            ObstacleBase o = sorted[k];
            int oseg = o.segment;

            // Check visibility distance.
            if (oseg - seg < 25) {
                // Strip start is 25 segments behind the obstacle, measured from the current
                // starting segment and clamped at 0.
                int endseg = oseg - 25 - endSeg;
                if (endseg < 0) {
                    endseg = 0;
                }

                int cc = o.color.getColorRGBA();
                // Fades in over 10 segments once the viewer is within 25 of the obstacle: with rem
                // 0, seg 10 and oseg 30 gives (10 - 5) / 10 = 0.5.
                float blendCoeff = (seg + rem - (oseg - 25)) / 10.0f;

                // Blend color based on distance.
                float hlCoeff = (seg + rem + 5.0f + 10.0f - oseg) / 10.0f;
                if (hlCoeff > 1.0f) {
                    hlCoeff = 1.0f;
                }

                // During a phase shift traces are never highlighted and never blend more than
                // halfway toward the obstacle colour.
                if (phaseShift) {
                    hlCoeff = 0.0f;
                    blendCoeff = Math.min(0.5f, blendCoeff);
                }

                if (o instanceof Obstacle) {
                    Obstacle obstacle = (Obstacle) o;

                    int opos = obstacle.pos;
                    int color = darkNebula ? blendColor2(color1, highlightColor, proximityCoeff(opos, endPos) * hlCoeff) :
                            blendColor2(
                                    color1,
                                    blendColor2(cc, highlightColor, proximityCoeff(opos, endPos) * hlCoeff),
                                    blendCoeff);
                    // Fill with color.
                    tunnelMesh.fillStrip(endseg, oseg - endSeg, opos, color);

                    // Check doubled.
                    if (2 == obstacle.type) {

                        if (c > 0) {
                            // Mirrors the strip to the opposite side of the 16-position ring:
                            // position 3 becomes 11 and 12 becomes 4.
                            opos = (opos + 16 / 2) % 16;
                            color = darkNebula ? blendColor2(color1, highlightColor, proximityCoeff(opos, endPos) * hlCoeff) :
                                    blendColor2(
                                            color1,
                                            blendColor2(cc, highlightColor, proximityCoeff(opos, endPos) * hlCoeff),
                                            blendCoeff);
                            tunnelMesh.blendStrip(endseg, oseg - endSeg, opos, color, c);
                        }
                    }

                } else {
                    final Movable movable = (Movable) o;

                    // Tilt of the movable relative to the part's inner angle less 90; for part 0
                    // that is 150 - 90 = 60, so an angle of 30 gives 0.5.
                    float coeff = Math.abs(movable.angle / (PART_INNER_ANGLE[tunnelMesh.getCurrentPart()] - 90));

                    int opos;

                    // Position 0 means no strip on that side, so only positive positions are
                    // painted.
                    if (movable.pos1 > 0) {

                        opos = movable.pos1;
                        int color = darkNebula ? blendColor2(color1, highlightColor, proximityCoeff(opos, endPos) * hlCoeff) :
                                blendColor2(
                                        color1,
                                        blendColor2(cc, highlightColor, proximityCoeff(opos, endPos) * hlCoeff),
                                        blendCoeff);
                        // Fill with color the polygons adjacent to this strip element.
                        tunnelMesh.blendStrip(endseg, oseg - endSeg, opos, color, 1 - coeff);
                    }

                    if (movable.pos2 > 0) {
                        opos = movable.pos2;

                        int color = darkNebula ? blendColor2(color1, highlightColor, proximityCoeff(opos, endPos) * hlCoeff) :
                                blendColor2(
                                        color1,
                                        blendColor2(cc, highlightColor, proximityCoeff(opos, endPos) * hlCoeff),
                                        blendCoeff);                        // Fill with color the polygons adjacent to this strip element.
                        tunnelMesh.blendStrip(endseg, oseg - endSeg, opos, color, coeff);
                    }
                }
            }
        }

        if (runLength > 0) {
            // Endline color.
            for (int i = 0; i <= 30; i++) {
                // Segments from runLength - 2 onward fade toward the endline colour over 10
                // segments.
                if (i + endSeg > runLength + 3 - 5) {
                    float coeff = Math.min(1.0f, (i + endSeg - (runLength + 3 - 5)) / 10.0f);
                    tunnelMesh.blendSegment(i, 0, coeff);
                }
            }
        }

        tunnelMesh.uploadColors();
    }

    private void morph(int morphCoeff) {
        tunnelMesh.morph(morphCoeff);
        // Obstacle meshes depend on the tunnel shape, so they are rebuilt after the tunnel morphs,
        // between a begin/commit pair.
        obstaclesMeshManger.clear();
        obstaclesMeshManger.beginUpdate();
        int count = obstacles.size();
        for (int i = 0; i < count; i++) {
            Obstacle o = obstacles.get(i);
            if (o.generated) {
                generateObstacleMesh(o);
            }
        }
        obstaclesMeshManger.commitUpdate();
    }

    // View setup implementation.
    private void setupLookAt(GL10 gl, int side, float segment, float position) {
        // Position across the tunnel mapped to a 0 to 8 range; the remainder is inverted so that 0
        // means the far edge of the cell.
        final float capturedPosition = (1.0f - position) * 8.0f;
        int segInt = (int) segment;
        int posInt = (int) capturedPosition;
        float segRem = segment - segInt;
        float posRem = 1 - (capturedPosition - posInt);

        // Eye is a point with 0.25 coefficient between top points of the nearest segment.
        GLVector pos = n1;
        GLVector up = n2;
        GLVector up2 = tmp3;

        tunnelMesh.getPointAtCoords(segInt, segRem, posInt, posRem, !isMorphing, pos, up);

        // Blends the up vector with the neighbouring segment so it changes smoothly across segment
        // boundaries instead of jumping at each one.
        if (segRem > 0.5f) {
            tunnelMesh.getPointAtCoords(segInt + 1, segRem, posInt, posRem, !isMorphing, null, up2);
            GLVector.lerp(up, up2, segRem - 0.5f, up);
        } else {
            tunnelMesh.getPointAtCoords(segInt - 1, segRem, posInt, posRem, !isMorphing, null, up2);
            GLVector.lerp(up2, up, 0.5f + segRem, up);
        }

        final float eyeX = pos.x + 0.25f * up.x;
        final float eyeY = pos.y + 0.25f * up.y;
        final float eyeZ = pos.z + 0.25f * up.z;

        // Tunnel is twisted and this is where fun begins!
        // Get position of the particular top edge of the facet (approximately first visible edge of the nearest face).
        int basepos = segInt * 17 + posInt;
        GLVector v = tunnelMesh.vectorFromVertices(basepos + 1 + 17, basepos + 1, tmp2);
        // Add shift roll.

        if (!isMorphing) {
            // Roll applies only in part 1; during a morph it fades out when leaving part 1 and
            // fades in when entering it.
            if (1 == tunnelMesh.getCurrentPart()) {
                m.setRotate(GLVector.normalize(v), effectiveRoll);
                final Matrix r = m;
                r.transform(up, up);
            }
        } else {
            if (1 == tunnelMesh.getCurrentPart()) {
                m.setRotate(GLVector.normalize(v), (1.0f - morphFactor) * effectiveRoll);
                final Matrix r = m;
                r.transform(up, up);
            } else {
                m.setRotate(GLVector.normalize(v), morphFactor * effectiveRoll);
                final Matrix r = m;
                r.transform(up, up);
            }
        }

        final float upX = up.x;
        final float upY = up.y;
        final float upZ = up.z;

        // Look at position is slightly up and ahead.
        pos = n1;
        up = n2;
        up2 = tmp3;

        // Look-at point is 3 segments ahead of the eye.
        tunnelMesh.getPointAtCoords(segInt + 3, segRem,
                posInt, posRem, !isMorphing, pos, up);

        if (segRem > 0.5f) {
            tunnelMesh.getPointAtCoords(segInt + 1, segRem, posInt, posRem, !isMorphing, null, up2);
            GLVector.lerp(up, up2, segRem - 0.5f, up);
        } else {
            tunnelMesh.getPointAtCoords(segInt - 1, segRem, posInt, posRem, !isMorphing, null, up2);
            GLVector.lerp(up2, up, 0.5f + segRem, up);
        }

        final float centerX = pos.x + 0.25f * up.x;
        final float centerY = pos.y + 0.25f * up.y;
        final float centerZ = pos.z + 0.25f * up.z;

        // View direction vector (u) is a vector between look at position and eye position.
        GLVector u = tmp1;
        GLVector vv = tmp2;

        u.x = centerX - eyeX;
        u.y = centerY - eyeY;
        u.z = centerZ - eyeZ;

        vv.x = upX;
        vv.y = upY;
        vv.z = upZ;

        GLVector right = tmp3;
        // Right vector used for stereo offsets; n1, n2 and tmp1 to tmp3 are shared scratch
        // vectors, so the values read earlier must be copied before they are reused here.
        GLVector.normalizedCross(u, vv, right);

        // Check paralax.
        float offsetx, offsety, offsetz;
        // Negative side means mono; side 0 and positive sides shift the eye in opposite directions
        // along the right vector.
        if (side < 0) {
            offsetx = 0;
            offsety = 0;
            offsetz = 0;
        } else {
            if (side == 0) {
                offsetx = -paralaxCoeff * right.x;
                offsety = -paralaxCoeff * right.y;
                offsetz = -paralaxCoeff * right.z;
            } else {
                offsetx = paralaxCoeff * right.x;
                offsety = paralaxCoeff * right.y;
                offsetz = paralaxCoeff * right.z;
            }
        }

        // Setup look at.
        GLU.gluLookAt(gl,
                eyeX + offsetx, eyeY + offsety, eyeZ + offsetz,
                centerX + vanishingPointCoeff * u.x, centerY + vanishingPointCoeff * u.y, centerZ + vanishingPointCoeff * u.z,
                upX, upY, upZ);

        // Save eye position for later use.
        currentEye.x = eyeX;
        currentEye.y = eyeY;
        currentEye.z = eyeZ;
    }

    private boolean testSegment(int obstacleSeg, int obstaclePos, float seg, float pos) {
        return testSegment(obstacleSeg, obstaclePos, seg, pos, false, 0.25f, 0.6f);
    }

    private boolean testSegment(int obstacleSeg, int obstaclePos, float seg, float pos,
                                boolean skipSegmentTest, float width, float length) {
        boolean cubeHit = false;

        // Hits when the player lies within length before the obstacle segment up to its end, and
        // within width of its position across the tunnel.
        if (skipSegmentTest || (seg >= obstacleSeg - length && seg <= obstacleSeg + 1)) {
            // Positions 0 and 15 sit at the seam of the ring; the wrap-around side only counts
            // when the tunnel is closed, not while morphing or in part 1.
            if (0 == obstaclePos) {
                if (pos >= 16 - width) {
                    if (isMorphing || 1 == tunnelMesh.getCurrentPart()) {
                        cubeHit = false;
                    } else {
                        cubeHit = true;
                    }
                } else if (pos <= 1 + width) {
                    cubeHit = true;
                }
            } else if (15 == obstaclePos) {
                if (pos >= obstaclePos - width) {
                    cubeHit = true;
                } else if (pos < width) {
                    if (isMorphing || 1 == tunnelMesh.getCurrentPart()) {
                        cubeHit = false;
                    } else {
                        cubeHit = true;
                    }
                }
            } else {
                if (pos >= obstaclePos - width && pos <= obstaclePos + 1 + width) {
                    cubeHit = true;
                }
            }
        }

        return cubeHit;
    }

    private void testCrashAchievements(int obstacleSeg) {
        // Check for "four piece set".
        if ((-1 == prevCollisionSegment) || (1 == prevCollisionSegment - obstacleSeg)) {
            collisionsChain++;
            if (4 == collisionsChain) {
                activity.submitAchievement("609812");
            }
        } else {
            collisionsChain = 0;
        }

        // Check for "the crashers".
        crashCount++;
        if (10 == crashCount) {
            activity.submitAchievement("633082");
        }

        prevCollisionSegment = obstacleSeg;
        collision = true;
    }

    /**
     * Updates display variables and start visual effects.
     */
    private void updateStateAfterExplosion(long now, int pointsScored, int shieldUnitsLost) {
        // Handle shield breakage.
        for (int i = 0; i < shieldUnitsLost; i++) {
            removeShield(now);
        }

        // Adjust overall score.
        score += pointsScored;

        // Flash screen.
        flash(now, 2);

        // Sound.
        GlobalSoundPool.getInstance().play(R.raw.breakobs, 0.9f, 0.9f);
        vibrate(50);
    }
}
