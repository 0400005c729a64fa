package com.soltenia.speedx;
import android.util.FloatMath;

import com.soltenia.glu.GLColor;
import com.soltenia.glu.GLUtils;
import com.soltenia.glu.GLVector;
import com.soltenia.glu.view.GLSurfaceView;
import com.soltenia.utils.GlobalSoundPool;
import com.soltenia.utils.PoolList;
import com.norlania.speedx3d.R;
import java.nio.FloatBuffer;
import java.util.Random;
import javax.microedition.khronos.opengles.GL10;

final class SpeedxRenderer extends ItemsManager implements RendererIf {

    private static enum State {
        IN_PROGRESS,
        SPONSORS_DISPLAY,
        STARTING_NEW_GAME,
        GAME_OVER,
        MAIN_MENU,
        CRASH,
        PAUSE
    }

    /**
     * Chord of a unit circle for a central angle of twice the sine argument. BEAM_LEN uses the
     * same formula.
     */
    private static final float SEGMENT_LEN = (float) (2.0 * Math.sin(0.19634954084936207));
    private static final float BEAM_LEN = (float) (2.0 * Math.sin(1.3744467859455345));
    /**
     * The cosine term is twice the ring's inner distance for that half-angle. Subtracting one
     * segment chord leaves the largest offset a bouncer is given.
     */
    private static final float BOUNCERS_OFFSET_MAX = (float) (2.0 * Math.cos(0.19634954084936207) - SEGMENT_LEN);

    private static final GLColor SHIELD_SPOT_COLOR1 = new GLColor(1, 0.7f, 0.2f, 0.6f);
    private static final GLColor SHIELD_SPOT_COLOR2 = new GLColor(1, 0.7f, 0.2f, 1);

    private static final GLColor QUAKE_SPOT_COLOR1 = new GLColor(0.63529414f, 0.015686275f, 0.2627451f, 0.6f);
    private static final GLColor QUAKE_SPOT_COLOR2 = new GLColor(0.63529414f, 0.015686275f, 0.2627451f, 1);

    private static final GLColor FREEZ_SPOT_COLOR1 = new GLColor(0.29803923f, 0.5019608f, 1, 0.6f);
    private static final GLColor FREEZ_SPOT_COLOR2 = new GLColor(0.29803923f, 0.5019608f, 1, 1);

    private static final GLColor ZONE_END_SPOT_COLOR1 = new GLColor(0.47058824f, 0.6901961f, 0, 0.6f);
    private static final GLColor ZONE_END_SPOT_COLOR2 = new GLColor(0.47058824f, 0.6901961f, 0, 1);

    private static final GLColor BLACKOUT_SPOT_COLOR1 = new GLColor(0.93333334f, 0.63529414f, 0.007843138f, 0.9f);
    private static final GLColor BLACKOUT_SPOT_COLOR2 = new GLColor(0.7372549f, 0.039215688f, 0.36862746f, 0.6f);
    private static final GLColor GRAVITY_SPOT_COLOR1 = new GLColor(1, 1, 1, 0.6f);
    private static final GLColor GRAVITY_SPOT_COLOR2 = new GLColor(1, 1, 1, 0.3f);
    private static final GLColor NEBULA_SPOT_COLOR1 = new GLColor(0.3529412f, 0.09803922f, 1, 0.9f);
    private static final GLColor NEBULA_SPOT_COLOR2 = new GLColor(0.3f, 0.4f, 1, 0.6f);
    private static final GLColor HUE_SHIFT_SPOT_COLOR1 = new GLColor(0.07450981f, 0.5019608f, 0.23529412f, 0.9f);
    private static final GLColor HUE_SHIFT_SPOT_COLOR2 = new GLColor(0.050980393f, 0.39215687f, 0.18431373f, 0.6f);
    private static final GLColor PLASMA_SPOT_COLOR1 = new GLColor(0.8f, 0.8f, 1, 0.9f);
    private static final GLColor PLASMA_SPOT_COLOR2 = new GLColor(0.5f, 0.5f, 1, 0.6f);

    private static final int[] TEX32_CROP;

    private long now;
    private int particleTex;
    private int barTex;
    private int rasterTex;

    private int targetZone;
    private int zoneCountDown;

    private int flashAnimTime;
    private int flashType;
    private FloatBuffer flashQuad;

    private int zone;
    private float zoneCoeff1;
    private float zoneCoeff2;

    private long timestampStart;
    private long timestampShieldsChange;
    private long timestampBonusChanged;
    private long timestampShieldsChangeLevel;
    private long timestampFlash;
    private long timestampFade;
    private long timestampZone;

    private int width;
    private int height;

    private State state = State.MAIN_MENU;

    private boolean exiting;

    private int startingSegment = 0;

    private PoolList<Obstacle> obstacles = new PoolList<>(Obstacle.class, 150);
    private PoolList<Movable> movables = new PoolList<>(Movable.class, 50);
    private PoolList<Bouncer> bouncers = new PoolList<>(Bouncer.class, 50);

    private ObstaclesMeshManager obstaclesMeshManger = new ObstaclesMeshManager();

    private float[] movableVertexArray = new float[72];

    private int[] spots = new int[150];
    private int spotsCount = 0;

    MainMenu mainMenu;

    private final Random secondaryRng;

    private FloatTunnelMesh tunnelMesh;
    private int finishStripTex;

    private float prevShieldLevel;
    private float shieldLevel;

    private GLColor tmpColor;
    private int bonus;

    private int[] spotTex;

    private int shields;
    private int shieldsPrev;
    private int shieldsMax;

    private final GLSurfaceView surface;

    private void renderSpots(GL10 gl, long now) {
        // coeff swings between 0 and 1 and pulses all spot colours together. ndx cycles through
        // 0..4 twice as slowly and is clamped below, so a spotTex with fewer than 5 entries still
        // indexes safely.
        float coeff = (float) (Math.sin((now - timestampStart) / 50.0) * 0.5 + 0.5);
        int ndx = (int) (4 * (Math.cos((now - timestampStart) / 100.0) * 0.5 + 0.5));
        ndx = Math.min(spotTex.length - 1, ndx);
        gl.glBindTexture(GL10.GL_TEXTURE_2D, spotTex[ndx]);
        setColor(gl, GLColor.interpolate(SHIELD_SPOT_COLOR1, SHIELD_SPOT_COLOR2, coeff, tmpColor));
        renderSpotType(gl, 0);
        setColor(gl, GLColor.interpolate(QUAKE_SPOT_COLOR1, QUAKE_SPOT_COLOR2, coeff, tmpColor));
        renderSpotType(gl, 1);
        setColor(gl, GLColor.interpolate(ZONE_END_SPOT_COLOR1, ZONE_END_SPOT_COLOR2, coeff, tmpColor));
        renderSpotType(gl, 3);
        setColor(gl, GLColor.interpolate(FREEZ_SPOT_COLOR1, FREEZ_SPOT_COLOR2, coeff, tmpColor));
        renderSpotType(gl, 2);

        gl.glBindTexture(GL10.GL_TEXTURE_2D, rasterTex);
        renderSpotType2(gl);

        // The remaining spot kinds are drawn only outside a zone.
        if (0 == zone)
        {
            gl.glBindTexture(GL10.GL_TEXTURE_2D, barTex);
            setColor(gl, GLColor.interpolate(BLACKOUT_SPOT_COLOR1, BLACKOUT_SPOT_COLOR2, coeff, tmpColor));
            renderSpotType(gl, 4);
            setColor(gl, GLColor.interpolate(GRAVITY_SPOT_COLOR1, GRAVITY_SPOT_COLOR2, coeff, tmpColor));
            renderSpotType(gl, 8);
            setColor(gl, GLColor.interpolate(HUE_SHIFT_SPOT_COLOR1, HUE_SHIFT_SPOT_COLOR2, coeff, tmpColor));
            renderSpotType(gl, 5);
            setColor(gl, GLColor.interpolate(NEBULA_SPOT_COLOR1, NEBULA_SPOT_COLOR2, coeff, tmpColor));
            renderSpotType(gl, 6);
            setColor(gl, GLColor.interpolate(PLASMA_SPOT_COLOR1, PLASMA_SPOT_COLOR2, coeff, tmpColor));
            renderSpotType(gl, 7);
        }

        gl.glBindTexture(GL10.GL_TEXTURE_2D, finishStripTex);
        tmpColor.set(1, 0.7f, 0.2f, 0.8f);
        setColor(gl, tmpColor);
        renderSpotType(gl, 9);
    }

    private void generateMissingObstacles() {
        for (int i = 0, I = obstacles.size(); i < I; ++i) {
            final Obstacle obstacle = obstacles.get(i);
            // Meshes are built only for items inside the window of 49 segments from
            // startingSegment. Items further ahead keep generated false and are picked up here
            // once the window reaches them.
            if (!obstacle.generated && obstacle.segment < (startingSegment + 50 - 1)) {
                generateObstacleMesh(obstacle);
            }
        }

        for (int i = 0, I = movables.size(); i < I; ++i) {
            final Movable movable = movables.get(i);
            if (!movable.generated && movable.segment < (startingSegment + 50 - 1)) {
                generateMovableMesh(movable);
            }
        }

        for (int i = 0, I = bouncers.size(); i < I; ++i) {
            final Bouncer bouncer = bouncers.get(i);
            if (!bouncer.generated && bouncer.segment < (startingSegment + 50 - 1)) {
                generateBouncerMesh(bouncer);
            }
        }
    }

    /**
     * Assumes spots are sorted by segment in ascending order. Counting stops at the first spot
     * past the given segment, and everything counted is dropped from the front.
     */
    private void removeSpots(int segment) {
        int removedCount = 0;
        final int[] spotsLocal = spots;
        for (int i = 0, I = spotsCount; i < I; ++i) {
            // the low 18 bits of a spot hold its segment
            int s = (spotsLocal[i] & 0x3ffff);
            if (s <= segment) {
                ++removedCount;
            } else {
                break;
            }
        }

        if (removedCount > 0) {
            // Shifts the whole array, not just the live part, so entries past spotsCount move too.
            // Only the first spotsCount entries are meaningful.
            System.arraycopy(spots, removedCount, spots, 0, spots.length - removedCount);
            spotsCount -= removedCount;
        }
    }

    @Override
    protected void newMovable(int segment, int pos, long timestamp, GLColor color, boolean dir) {
        Movable movable = movables.addNew();
        movable.segment = segment;
        movable.pos = pos;
        movable.angle = 0;
        movable.dir = dir;
        movable.color = color;
        movable.generated = false;
        movable.timestamp = timestamp;
        movable.hitpos1 = pos;
        movable.hitpos2 = -1;

        // Same window test as generateMissingObstacles. Items outside it are built later.
        if (movable.segment < (startingSegment + 50 - 1)) {
            generateMovableMesh(movable);
        }
    }

    @Override
    protected void newBouncer(int segment, int pos, long timestamp, GLColor color) {
        Bouncer bouncer = bouncers.addNew();
        bouncer.segment = segment;
        bouncer.pos = pos;
        bouncer.color = color;
        bouncer.generated = false;
        bouncer.timestamp = timestamp;

        if (bouncer.segment < (startingSegment + 50 - 1)) {
            generateBouncerMesh(bouncer);
        }
    }

    @Override
    protected void newObstacle(int type, int segment, int pos, GLColor color) {
        Obstacle obstacle = obstacles.addNew();
        obstacle.type = type;
        obstacle.segment = segment;
        obstacle.pos = pos;
        obstacle.color = color;
        obstacle.generated = false;

        if (obstacle.segment < (startingSegment + 50 - 1)) {
            generateObstacleMesh(obstacle);
        }
    }

    /**
     * Assumes each list is ordered by segment, because removal only ever takes from the front and
     * stops at the first item still ahead.
     */
    private void removeObstacles(int segment) {
        int cubesCount = 0;
        int beamsCount = 0;
        int spikeCount = 0;

        while (!obstacles.isEmpty()) {
            Obstacle obstacle = obstacles.get(0);
            if (obstacle.segment > segment) {
                break;
            }

            obstacles.removeAt(0);

            if (1 == obstacle.type) {
                ++cubesCount;
            } else if (2 == obstacle.type) {
                ++beamsCount;
            } else if (3 == obstacle.type) {
                ++spikeCount;
            }
        }

        // The mesh manager is told only how many of each kind to drop. This matches only if its
        // cubes, beams and spikes are stored in the same front-to-back order as the obstacles.
        // Unknown types are removed from the list but not counted.
        obstaclesMeshManger.removeCubes(cubesCount);
        obstaclesMeshManger.removeBeams(beamsCount);
        obstaclesMeshManger.removeSpikes(spikeCount);

        while (! movables.isEmpty()) {
            Movable movable = movables.get(0);
            if (movable.segment > segment) {
                break;
            }

            movables.removeAt(0);
        }

        while (! bouncers.isEmpty()) {
            Bouncer bouncer = bouncers.get(0);
            if (bouncer.segment > segment) {
                break;
            }

            bouncers.removeAt(0);
        }
    }

    private void generateObstacleMesh(Obstacle obstacle) {
        // Each tunnel ring holds 17 vertices of 3 floats, so one segment spans 51 floats and the
        // next ring starts 51 further on. For example, 2 segments past startingSegment at pos 4
        // gives 3*2*17 = 102, plus 12, so 114 on this ring and 165 on the next.
        int index = 3 * (obstacle.segment - this.startingSegment) * 17;
        int absPos = 3 * obstacle.pos;
        if (1 == obstacle.type) {
            obstaclesMeshManger.addCube(tunnelMesh.getVerticesArray(), index + absPos, index + 51 + absPos, (obstacle.color.getColorRGBA()), SEGMENT_LEN);
        } else if (2 == obstacle.type) {
            obstaclesMeshManger.addBeam(tunnelMesh.getVerticesArray(), index + absPos, index + 51 + absPos, (obstacle.color.getColorRGBA()), BEAM_LEN);
        } else if (3 == obstacle.type) {
            obstaclesMeshManger.addSpike(tunnelMesh.getVerticesArray(), index + absPos, index + 51 + absPos, (obstacle.color.getColorRGBA()), BEAM_LEN / 4);
        }

        obstacle.generated = true;
    }

    private void generateMovableMesh(Movable movable) {
        // Same ring layout as generateObstacleMesh: 51 floats per segment and 3 per position, so
        // the far edge is always index + 51 + absPos.
        int index = 3 * (movable.segment - this.startingSegment) * 17;
        int absPos = 3 * movable.pos;

        // create temporary static cube mesh and use it for movables
        final float[] vertexArray = movableVertexArray;
        obstaclesMeshManger.createCubeMesh(
                vertexArray,
                0,
                tunnelMesh.getVerticesArray(),
                index + absPos,
                index + 51 + absPos,
                SEGMENT_LEN);

        // Rewinding before the put makes it write from the start of the buffer. Rewinding after
        // leaves the buffer ready for drawing.
        movable.vertices.position(0);
        movable.vertices.put(vertexArray);
        movable.vertices.position(0);

        float originX;
        float originY;
        float originZ;
        // dir picks which of the first two vertices is the origin. The axis runs from the matching
        // vertex two places further on (vertex 2 or 3) toward that origin.
        if (!movable.dir) {
            originX = vertexArray[0];
            originY = vertexArray[1];
            originZ = vertexArray[2];
            movable.axis.set(
                    originX - vertexArray[6],
                    originY - vertexArray[7],
                    originZ - vertexArray[8]);
        } else {
            originX = vertexArray[3];
            originY = vertexArray[4];
            originZ = vertexArray[5];
            movable.axis.set(
                    originX - vertexArray[9],
                    originY - vertexArray[10],
                    originZ - vertexArray[11]);
        }
        movable.origin.set(originX, originY, originZ);

        movable.generated = true;
    }

    private void generateBouncerMesh(Bouncer bouncer) {
        int index = 3 * (bouncer.segment - this.startingSegment) * 17;
        int absPos = 3 * bouncer.pos;

        // create temporary static cube mesh
        final float[] vertexArray = movableVertexArray;
        GLVector normal = obstaclesMeshManger.createCubeMesh(
                vertexArray,
                0,
                tunnelMesh.getVerticesArray(),
                index + absPos,
                index + 51 + absPos,
                SEGMENT_LEN);

        bouncer.vertices.position(0);
        bouncer.vertices.put(vertexArray);
        bouncer.vertices.position(0);

        bouncer.dir.set(normal);
        // The resting offset is half the maximum, along the cube's normal.
        GLVector.mul(BOUNCERS_OFFSET_MAX * 0.5f, bouncer.dir, bouncer.t);

        bouncer.generated = true;
    }

    private void enterZone(long now, int target) {
        // A zone can be started only when no countdown is running (negative) and no zone is
        // active. Repeated calls during a countdown are ignored.
        if (zoneCountDown < 0 && 0 == zone) {
            zoneCountDown = 3;
            timestampZone = now;
            targetZone = target;
            // Two random phases in [0, 2π).
            zoneCoeff1 = (float) (secondaryRng.nextFloat() * 2 * Math.PI);
            zoneCoeff2 = (float) (secondaryRng.nextFloat() * 2 * Math.PI);
            flash(now, 4);
            GlobalSoundPool.getInstance().play(R.raw.warning, 1, 1);
            vibrate(50);
        }
    }

    private void addShield(long now) {
        // The level timestamp is refreshed even when shields are already at the maximum. Only the
        // count, sound and flash are skipped then.
        timestampShieldsChangeLevel = now;
        if (shields < shieldsMax) {
            shieldsPrev = shields;
            timestampShieldsChange = now;
            prevShieldLevel = shieldLevel;
            ++shields;
            GlobalSoundPool.getInstance().play(R.raw.shieldup, 0.9f, 0.9f);
            vibrate(100);
            flash(now, 0);
        }
    }

    private void addBonus(long now, int bonus) {
        // An existing bonus is never replaced. The new one is dropped until hasBonus() becomes
        // false.
        if (!hasBonus()) {
            timestampBonusChanged = now;
            GlobalSoundPool.getInstance().play(R.raw.mdcharge, 0.9f, 0.9f);
            vibrate(200);
            this.bonus = bonus;
        }
    }

    private void removeShield(long now) {
        shieldsPrev = shields;
        timestampShieldsChange = now;
        timestampShieldsChangeLevel = now;
        prevShieldLevel = shieldLevel;
        // Clamped at 0, so removing from an empty shield still updates the timestamps and previous
        // values.
        --shields;
        if (shields < 0) {
            shields = 0;
        }
    }

    private void flash(long now, int type) {
        flashType = type;
        timestampFlash = now;
        // For an unlisted type, flashType and timestampFlash change but flashAnimTime keeps its
        // previous duration.
        switch (type) {
            case 0:
            case 2:
                flashAnimTime = 300;
                break;

            case 1:
            case 3:
                flashAnimTime = 1000;
                break;

            case 4:
                flashAnimTime = 200;
                break;

            case 5:
                flashAnimTime = 800;
                break;

            case 6:
                flashAnimTime = 1000;
                break;

            case 7:
                flashAnimTime = 300;
                break;

            case 8:
                flashAnimTime = 1000;
                break;

            case 9:
                flashAnimTime = 500;
                break;

            case 10:
                flashAnimTime = 500;
                break;

            case 11:
                flashAnimTime = 1000;
                break;

            default:
                break;
        }
    }

    private void renderQuad(GL10 gl, boolean opaque) {
        // disable texture
        gl.glDisable(GL10.GL_TEXTURE_2D);

        if (opaque) {
            gl.glDisable(GL10.GL_BLEND);
        } else {
            gl.glEnable(GL10.GL_BLEND);
            // Additive blending, so colour alpha scales how much brightness is added.
            gl.glBlendFunc(GL10.GL_SRC_ALPHA, GL10.GL_ONE);
        }

        gl.glVertexPointer(3, GL10.GL_FLOAT, 0, flashQuad);
        gl.glDrawArrays(GL10.GL_TRIANGLE_FAN, 0, 4);
    }

    /**
     * Timeline in seconds since timestampFade, where -1 means not started. From 0 to 0.25 a white
     * quad fades in additively. After that the screen is black. From 0.25 to 0.5 a white quad
     * squashes vertically, and from 0.5 to 0.75 it squashes horizontally. From 0.45 a particle
     * pulses. At 0.85 the menu returns.
     */
    private void exitAnimation(GL10 gl, long now) {
        if (-1 == timestampFade) {
            timestampFade = now;
        }
        float coeff = (now - timestampFade) / 1000f;

        gl.glEnableClientState(GL10.GL_VERTEX_ARRAY);

        if (coeff < 0.25f) {
            gl.glColor4f(1, 1, 1, coeff / 0.25f);
            renderQuad(gl, false);
        } else {
            gl.glColor4f(0, 0, 0, 1);
            renderQuad(gl, true);

            if (coeff < 0.75f) {
                gl.glPushMatrix();
                if (coeff < 0.5f) {
                    gl.glScalef(1, 1 - (coeff - 0.25f) / 0.25f, 1);
                } else {
                    // The vertical scale is fixed from the screen height here so the collapsed
                    // line keeps a constant thickness.
                    gl.glScalef(1 - (coeff - 0.5f) / 0.25f, 2.0f / height, 1);
                }
                gl.glColor4f(1, 1, 1, 1);
                renderQuad(gl, false);
                gl.glPopMatrix();
            }

            if (coeff > 0.45f) {
                // Half a sine over 0.4 s, so the size grows from 0 at 0.45, peaks at 4% of the
                // width at 0.65, and would reach 0 at 0.85.
                float size = width * 0.04f * FloatMath.sin(3.1415927f * (coeff - 0.45f) / 0.4f);
                gl.glColor4f(1, 1, 1, 1);
                gl.glEnable(GL10.GL_TEXTURE_2D);
                gl.glEnable(GL10.GL_BLEND);
                gl.glBlendFunc(GL10.GL_SRC_ALPHA, GL10.GL_ONE);

                gl.glEnableClientState(GL10.GL_TEXTURE_COORD_ARRAY);
                GLUtils.drawTexOES(gl, particleTex, (int) ((width - size) * 0.5f), (int) ((height - size) * 0.5f), (int) size, (int) size, TEX32_CROP);
                gl.glDisableClientState(GL10.GL_TEXTURE_COORD_ARRAY);
            }
        }

        // Returning to the menu resets the game, moves touch input to the menu and clears exiting.
        // timestampFade is not reset here.
        if (coeff >= 0.85f) {
            state = State.MAIN_MENU;
            prepareNewGame(false);
            surface.setOnTouchListener(mainMenu);
            exiting = false;
        }
    }

    // returns true if animation/fade-out is complete
    private boolean doFadeToBlack(GL10 gl, long now) {
        // -1 marks an unstarted fade, and the first call starts the clock.
        if (-1 == timestampFade) {
            timestampFade = now;
        }

        // Clamped so a timestamp later than now does not give a negative alpha.
        float coeff = Math.max(0, (now - timestampFade) / 1000f);
        gl.glDisable(GL10.GL_TEXTURE_2D);
        gl.glDisableClientState(GL10.GL_TEXTURE_COORD_ARRAY);
        gl.glEnable(GL10.GL_BLEND);
        gl.glBlendFunc(GL10.GL_SRC_ALPHA, GL10.GL_ONE_MINUS_SRC_ALPHA);

        gl.glColor4f(0, 0, 0, coeff);
        gl.glVertexPointer(3, GL10.GL_FLOAT, 0, flashQuad);
        gl.glDrawArrays(GL10.GL_TRIANGLE_FAN, 0, 4);

        // Complete after one second, when the black quad reaches full alpha.
        return coeff >= 1;
    }

    private boolean renderFreezGlow(GL10 gl) {
        // Measures from timestampFade, not a freeze timestamp, so the result depends on the last
        // fade start.
        float coeff = (now - timestampFade) / 1000f;
        gl.glDisable(GL10.GL_TEXTURE_2D);
        gl.glDisableClientState(GL10.GL_TEXTURE_COORD_ARRAY);
        gl.glEnable(GL10.GL_BLEND);
        gl.glBlendFunc(GL10.GL_SRC_ALPHA, GL10.GL_ONE);

        gl.glColor4f(0.3f, 0.3f, 1, 0.2f);
        gl.glVertexPointer(3, GL10.GL_FLOAT, 0, flashQuad);
        gl.glDrawArrays(GL10.GL_TRIANGLE_FAN, 0, 4);
        gl.glDisable(GL10.GL_BLEND);

        return coeff >= 1;
    }

    private void renderPlasmaGlow(GL10 gl) {
        // Alpha oscillates between 0 and 0.3 with a period of π/2 s (about 1.57 s), measured from
        // zone entry.
        float coeff = 0.15f + FloatMath.sin(4 * (now - timestampZone) / 1000.0f) * 0.15f;
        gl.glDisable(GL10.GL_TEXTURE_2D);
        gl.glDisableClientState(GL10.GL_TEXTURE_COORD_ARRAY);
        gl.glEnable(GL10.GL_BLEND);
        gl.glBlendFunc(GL10.GL_SRC_ALPHA, GL10.GL_ONE);

        gl.glColor4f(0.5f, 0.5f, 1, coeff);
        gl.glVertexPointer(3, GL10.GL_FLOAT, 0, flashQuad);
        gl.glDrawArrays(GL10.GL_TRIANGLE_FAN, 0, 4);
        gl.glDisable(GL10.GL_BLEND);
    }

}
