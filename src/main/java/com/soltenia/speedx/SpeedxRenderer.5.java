package com.soltenia.speedx;
import android.util.FloatMath;

import com.soltenia.glu.GLColor;
import com.soltenia.glu.GLU;
import com.soltenia.glu.GLUtils;
import com.soltenia.glu.GLVector;
import com.soltenia.glu.particle.ParticleSystem;
import com.soltenia.speedx.gamedata.GameConfig;
import com.soltenia.utils.PoolList;
import java.nio.FloatBuffer;
import java.nio.ShortBuffer;
import java.util.Random;
import javax.microedition.khronos.opengles.GL10;
import javax.microedition.khronos.opengles.GL11;

final class SpeedxRenderer extends ItemsManager implements RendererIf {

    /**
     * The inner angle of the tunnel cross-section for each part index, 0 to 2.
     */
    private static final int[]          PART_INNER_ANGLE = new int [] { 150, 180, 210 };
    /**
     * This is the side length of a regular 16-gon with unit circumradius, about 0.39.
     */
    private static final float          SEGMENT_LEN = (float) (2 * Math.sin(Math.PI / 16));
    /**
     * This is the largest bouncer travel: the tunnel diameter across flats (2*cos(pi/16)) minus
     * one segment length, with the tunnel treated as a 16-sided unit polygon.
     */
    private static final float          BOUNCERS_OFFSET_MAX = (float) (2 * Math.cos(Math.PI / 16) - SEGMENT_LEN);
    private static final GLColor        OBSTACLE_TRACE_HL_COLOR = new GLColor(0.94f, 0.12f, 0.05f);
    private static final float[]        FOG_COLOR = { 0.2f, 0.06f, 0.15f, 1.0f };
    private int                         bandTex, particleTex;
    private int                         trackTex, blockTex, beamTex, spikeTex;
    private int                         trackDarkTex, blockDarkTex, beamDarkTex, spikeDarkTex;
    private int                         count;
    private boolean                     freezed;
    private boolean                     processGeometry;
    private long                        timestampGameOver, timestampZone, timestampStomp;
    private boolean                     phaseShift;
    private boolean                     finishMarkAdded;
    private float                       flatBandsAlpha;
    private PoolList<TileEmiter>        emiters;
    private int                         lastEmitSeg;
    private ParticleSystem              particles;
    private GLVector                    currentEye;
    private final Random                rng, 
                                        secondaryRng;
    private int                         runLength;
    private int                         height, width; 
    // config and obstacles ---------------------------------------------------
    private GameConfig                  config;
    private int                         changeSegment, startingSegment; 
    private PoolList<Movable>           movables = new PoolList<Movable>(Movable.class, 50);
    private PoolList<Bouncer>           bouncers = new PoolList<Bouncer>(Bouncer.class, 50);
    private ObstaclesMeshManager        obstaclesMeshManger = new ObstaclesMeshManager();
    private int                         spots[] = new int[25*6];
    private int                         spotsCount = 0;

    float   timeScale = 1.0f;
    
    private int selectedOption = 0;

    private enum State {
        IN_PROGRESS,
        SPONSORS_DISPLAY,
        STARTING_NEW_GAME,
        GAME_OVER,
        MAIN_MENU,
        CRASH,
        PAUSE
    };
    private State                       state = State.MAIN_MENU;

    private float           position = 1.0f / 16;
    
    public void continueRace(boolean value) {
        if (value) selectedOption = 1;
        else selectedOption = 2;
    }

    
    @Override
    public void addShield(int segment, int pos) {
        addSpot(0, segment, pos);
    }

    @Override
    public void addBonus(int bonusType, int segment, int pos) {
        int spotType = (1 == bonusType) ? 1 : 
                       (2 == bonusType) ? 2 : 
                       (3 == bonusType) ? 3 : -1;
        if (-1 == spotType) {
            throw new RuntimeException( "Invalid bonus type " + bonusType );
        }
        addSpot(spotType, segment, pos);
    }

    private void addSpot(int spotType, int segment, int pos) {
        // A spot must lie within 50 - 3 = 47 segments of startingSegment; anything further ahead
        // is rejected with an exception rather than stored.
        if( segment - startingSegment >= 50 - 3 ) {
            throw new RuntimeException( "Invalid spot segment = " + segment + " current starting segment = " + startingSegment );
        }
        // Packs a spot into one int: bits 26 and up hold the spot type, bits 22-23 are set
        // (0xC00000), bits 18-21 hold the 0-15 tile position and the low 18 bits the segment. For
        // example, type 2 at pos 3 in segment 100 gives (2<<26)|0xC00000|(3<<18)|100. pos must
        // stay below 16 and segment below 2^18, or they spill into the neighbouring fields.
        int spot = (spotType << 26) | 0xC00000 | (pos << 18) | segment;
        // spots holds 25*6 = 150 entries and spotsCount is never checked here, so overfilling it
        // throws ArrayIndexOutOfBoundsException.
        spots[spotsCount++] = spot;
    }

    @Override
    public void addZoneMark(int zoneType, int segment) {
        int spotType = (1 == zoneType) ? 4 : 
                       (2 == zoneType) ? 8 : 
                       (3 == zoneType) ? 5 : 
                       (4 == zoneType) ? 6 : 
                       (5 == zoneType) ? 7 : -1;
        if( -1 == spotType ) {
            throw new RuntimeException( "Invalid zone type " + zoneType );
        }
        for( int i = 0; i < 16; i++ ) {
            // Zone marks set only bit 22 (0x400000), unlike single spots, which also set bit 23.
            // One mark fills all 16 tiles of the segment, so it uses 16 slots of spots.
            int spot = (spotType << 26) | 0x400000 | (i << 18) | segment;
            spots[spotsCount++] = spot;
        }
    }

    void processGeometry() {
        // The first 3 segments stay in front as a fixed lead-in. Only the segments beyond them are
        // new, and they advance startingSegment by the same amount.
        int newSegments = seg - 3;
        if( newSegments > 0 ) {
            tunnelMesh.generateSegments(newSegments);
            startingSegment += newSegments; 
            // Tile particles are emitted only in zone 5
            if( 5 == zone ) {
                // Fills every free emitter slot. Each new tile is 5 to 9 segments past the
                // previous one, so the emitters stay spread out along the track.
                while( emiters.hasFreeElements() ) {
                    TileEmiter emiter = emiters.addNew();
                    int segment = lastEmitSeg + 5 + rng.nextInt(5);
                    emiter.setTile(segment, rng.nextInt(16));
                    lastEmitSeg = segment;
                    particles.addEmiter(emiter);
                }
            }
            obstaclesMeshManger.beginUpdate();
            // Old spots and obstacles behind the new startingSegment must be removed before
            // config.generate fills the window again. The whole change sits between beginUpdate
            // and commitUpdate.
            removeSpots(startingSegment);
            removeObstacles(startingSegment);
            generateMissingObstacles();
            // Generate missing spots/obstacles
            config.generate(this, now, tunnelMesh, startingSegment, changeSegment);
            // Finish marker
            if( runLength > 0 && ! finishMarkAdded && runLength + 3 - 1 >= startingSegment && runLength + 3 - 1 < startingSegment + 50 ) {
                int segment = runLength + 3 - 1;
                for( int i = 0; i < 16; i++ ) {
                    // 0x24400000 is spot type 9 (9<<26) with bit 22 set, the same layout as a zone
                    // mark, repeated across all 16 tiles of the finish segment.
                    int spot = 0x24400000 | (i << 18) | segment;
                    spots[spotsCount++] = spot;
                }
                finishMarkAdded = true;
            }
            obstaclesMeshManger.commitUpdate();
        }

        // Animation of movables and bouncers stops outside IN_PROGRESS and while freezed; geometry
        // streaming above still runs.
        if( State.IN_PROGRESS != state || freezed ) return;
        {
            // Movables ---------------------------------------------------------------------------
            {
                    for( int oi = 0, count = movables.size(); oi < count; oi++ ) {
                    Movable o = movables.get(oi);
                    long t = now - o.timestamp;
                    if( t > 0 ) {
                        float angle = movableAngularVelocity * t / 1000.0f;
                        // A move finishes once the swing reaches the part's inner angle minus 90,
                        // e.g. 180 - 90 = 90 degrees in the middle part. At that point the movable
                        // steps one tile and its angle resets to 0.
                        boolean fullMove = angle >= (PART_INNER_ANGLE[tunnelMesh.getCurrentPart()] - 90);
                        if( fullMove ) {
                            angle = 0;
                            int pos = o.pos + (o.dir ? 1 : -1);
                            // In the middle part (index 1) tiles 0 and 15 are edges. A movable
                            // that reaches either edge reverses direction instead of wrapping
                            // around.
                            if( 1 == tunnelMesh.getCurrentPart() ) {  // Middle part -> don't wrap
                                if( 15 == pos || 0 == pos ) {
                                    o.dir = ! o.dir;
                                }
                            }
                            else if( pos < 0 ) pos = 15;
                            o.pos = pos % 16;
                            if( o.generated && o.segment < startingSegment + 50 - 1 ) {
                                generateMovableMesh(o);
                            }
                            // Setting the timestamp 200 ms in the future makes t negative for a
                            // while, so the movable pauses before its next swing.
                            o.timestamp = now + 200;
                            // Records the stomp time. renderGeometry shakes the camera for 100 ms
                            // after this.
                            timestampStomp = now;
                        }
                        if( ! o.dir ) {
                            angle = -angle;
                        }
                        o.angle = angle;
                    }      
                    // Hitbox
                    float coeff = Math.abs(o.angle / (PART_INNER_ANGLE[tunnelMesh.getCurrentPart()] - 90));
                    if( coeff > 0.30f ) {
                        int pos = o.pos;
                        o.hitpos2 = pos + (o.dir ? 1 : -1);
                        if( 1 == tunnelMesh.getCurrentPart() ) {  // Middle part -> don't wrap
                            // Without wrapping, a target past tile 15 is marked -1, meaning no
                            // second tile.
                            if( o.hitpos2 >= 16 ) o.hitpos2 = -1;
                        }
                        else {
                            if( o.hitpos2 < 0 ) o.hitpos2 += 16;
                            o.hitpos2 = o.hitpos2 % 16;
                        }
                        if( coeff > 0.70f ) {
                            o.hitpos1 = -1;
                        }
                        else o.hitpos1 = o.pos;
                    } else {
                        o.hitpos1 = o.pos;
                        o.hitpos2 = -1;
                    }
                    o.pos1 = o.pos;
                    int pos = o.pos;
                    o.pos2 = pos + (o.dir ? 1 : -1);
                    if( 1 == tunnelMesh.getCurrentPart() ) {  // Middle part -> don't wrap
                        if( o.pos2 >= 16 ) o.pos2 = -1;
                    }
                    else {
                        // This uses hitpos2 + 16, not pos2 + 16, so pos2 copies the hit tile
                        // whenever it wraps below 0.
                        if( o.pos2 < 0 ) o.pos2 = o.hitpos2 + 16;
                        o.pos2 = o.pos2 % 16;
                    }
                    o.pos1 = o.pos;
                }
            }

            // Bouncer ----------------------------------------------------------------------------
            {
                for( int oi = 0, count = bouncers.size(); oi < count; oi++ ) {
                    Bouncer o = bouncers.get(oi);
                    long t = now - o.timestamp;
                    // The offset follows a sine wave between 0 and BOUNCERS_OFFSET_MAX.
                    // bouncersSpeedCoeff is the time in ms of half a period.
                    float coeff = (float) (BOUNCERS_OFFSET_MAX * (0.5 * (Math.sin(Math.PI * t / bouncersSpeedCoeff) + 1.0)));
                    GLVector.mul(coeff, o.dir, o.t);
                }
            }
        }
    }
    
    private void renderGeometry(GL10 gl, int side, int seg, float rem, float gravity) {
        gl.glEnable(GL10.GL_DEPTH_TEST);
        gl.glDepthFunc(GL10.GL_LEQUAL);
        gl.glDisable(GL10.GL_BLEND);
        gl.glDepthMask(true);
        gl.glClearColor(FOG_COLOR[0], FOG_COLOR[1], FOG_COLOR[2], FOG_COLOR[3]);
        gl.glClear(GL10.GL_COLOR_BUFFER_BIT | GL10.GL_DEPTH_BUFFER_BIT);
        gl.glViewport(0, 0, width, height);
        gl.glMatrixMode(GL10.GL_PROJECTION);
        gl.glLoadIdentity();
        if( 2 == zone ) {
            // In zone 2 the aspect ratio shifts with gravity, which warps the view sideways.
            GLU.gluPerspective(gl, 80, (float) width / height + 0.4f * gravity, 0.1f, 100.0f);
        } else {
            GLU.gluPerspective(gl, 96, (float) width / height, 0.1f, 100.0f);
        }
        gl.glMatrixMode(GL10.GL_MODELVIEW);
        gl.glLoadIdentity();
        // The camera jitters while morphing, in zones 2 and 5, and for 100 ms after a stomp. The
        // jitter is scaled by timeScale.
        if( State.IN_PROGRESS == state && ( isMorphing || 2 == zone || 5 == zone || now - timestampStomp < 100 )) {
            gl.glTranslatef(timeScale * randomInRange(secondaryRng, -0.015f, 0.015f), 
                            timeScale * randomInRange(secondaryRng, -0.015f, 0.015f), 0);
        }
        gl.glRotatef(15.0f * gravity, 0, 1, 0);
        if( State.GAME_OVER == state && ! noGameOverAnim ) {
            // rotate only in game over anyway
            float angle = Math.min(45, 90f * (now - timestampGameOver) / 2000);
            gl.glRotatef(angle, 1, 0, 0);
        }
        setupLookAt(gl, side, seg + rem, position);
        gl.glShadeModel(GL10.GL_FLAT);
        gl.glEnable(GL10.GL_FOG);
        gl.glFogf(GL10.GL_FOG_MODE, GL10.GL_EXP);
        gl.glFogfv(GL10.GL_FOG_COLOR, FOG_COLOR, 0);
        switch( zone ) {
        case 1:
        case 3:
        case 4:
            gl.glFogf(GL10.GL_FOG_DENSITY, 0.3f);
            break;
        case 2:
            gl.glFogf(GL10.GL_FOG_DENSITY, 0.4f + 0.1f * FloatMath.sin(2 * (now - timestampZone) / 1000.0f));
            break;
        default:
            gl.glFogf(GL10.GL_FOG_DENSITY, 0.5f);
        }   
        gl.glDisable(GL10.GL_CULL_FACE);

        // Stars ------------------------------------------------------------------------------------
        gl.glPushMatrix();
        // The stars move with the eye, so they look infinitely far away. Depth writes are turned
        // off so they never hide the tunnel.
        gl.glTranslatef(currentEye.x, currentEye.y, currentEye.z);
        // Stars show whenever the current part is not 0, and while morphing. They fade in or out
        // with morphFactor during a morph to or from part 0.
        if( tunnelMesh.getCurrentPart() != 0 || isMorphing ) {
            gl.glDisable(GL10.GL_FOG);
            gl.glDepthMask(false);
            gl.glEnableClientState(GL10.GL_VERTEX_ARRAY);
            gl.glVertexPointer(3, GL10.GL_FLOAT, 0, bgStarsVertices);
            if( ! isMorphing ) {
                gl.glColor4f(1.0f, 0.8f, 0.8f, 1.0f);
            }
            else if( tunnelMesh.getCurrentPart() == 0 ) {
                gl.glColor4f(morphFactor, morphFactor, morphFactor, 1.0f);
            }
            else if( tunnelMesh.getNextPart() == 0 ) {
                gl.glColor4f(1.0f - morphFactor, 1.0f - morphFactor, 1.0f - morphFactor, 1.0f);
            }
            GL11 gl11 = (GL11) gl;
            gl.glEnable(GL11.GL_POINT_SPRITE_OES);
            gl.glEnable(GL10.GL_TEXTURE_2D);
            gl11.glTexEnvi(GL11.GL_POINT_SPRITE_OES, GL11.GL_COORD_REPLACE_OES, GL10.GL_TRUE);
            gl.glBindTexture(GL10.GL_TEXTURE_2D, particleTex);
            gl11.glPointParameterf(GL11.GL_POINT_SIZE_MIN, 2.0f);
            gl11.glPointParameterf(GL11.GL_POINT_SIZE_MAX, 2.0f);
            gl.glPointSize(2.0f);
                // The first 100 stars are drawn at 2 px and the next 100 at 4 px.
                gl.glDrawArrays(GL10.GL_POINTS, 0, 100);
            gl11.glPointParameterf(GL11.GL_POINT_SIZE_MIN, 4.0f);
            gl11.glPointParameterf(GL11.GL_POINT_SIZE_MAX, 4.0f);
            gl.glPointSize(4.0f);
                gl.glDrawArrays(GL10.GL_POINTS, 100, 100);
            gl.glDisable(GL11.GL_POINT_SPRITE_OES);
            // Coord replace is turned back off so later point sprites, such as particles, start
            // from a known state.
            gl11.glTexEnvi(GL11.GL_POINT_SPRITE_OES, GL11.GL_COORD_REPLACE_OES, GL10.GL_FALSE);
            gl.glEnable(GL10.GL_FOG);
        }
        gl.glPopMatrix();

        // Tunnel -----------------------------------------------------------------------------------
        gl.glDepthMask(true);
        gl.glEnable(GL10.GL_TEXTURE_2D);
        // Zone 1 uses the dark track with a flat grey colour, so the mesh's colour array is
        // disabled and not used.
        if( 1 == zone ) {
            gl.glDisableClientState(GL10.GL_COLOR_ARRAY);
            gl.glColor4f(0.6f, 0.6f, 0.6f, 1.0f);
            gl.glBindTexture(GL10.GL_TEXTURE_2D, trackDarkTex);
        }
        else {
            gl.glBindTexture(GL10.GL_TEXTURE_2D, trackTex);
        }
        gl.glShadeModel(GL10.GL_FLAT);
        tunnelMesh.render(gl, 1 != zone);
        
        if( spotsCount > 0 ) {
            gl.glDisableClientState(GL10.GL_COLOR_ARRAY);
            gl.glEnable(GL10.GL_BLEND);
            gl.glBlendFunc(GL10.GL_SRC_ALPHA, GL10.GL_ONE_MINUS_SRC_ALPHA);
            {
                renderSpots(gl, now);
            }
            gl.glDisable(GL10.GL_BLEND);
        }
        // Bands ------------------------------------------------------------------------------------
        if( flatBandsAlpha > 0 ) {
            gl.glDisableClientState(GL10.GL_COLOR_ARRAY);
            gl.glColor4f(1.0f, 1.0f, 1.0f, flatBandsAlpha);
            gl.glBindTexture(GL10.GL_TEXTURE_2D, bandTex);
            gl.glEnable(GL10.GL_BLEND);
            gl.glBlendFunc(GL10.GL_SRC_ALPHA, GL10.GL_ONE_MINUS_SRC_ALPHA);
                tunnelMesh.renderBands(gl);
            gl.glDisable(GL10.GL_BLEND);
        }
        
        // Obstacle meshes --------------------------------------------------------------------------
        setupZone(gl, spikeTex, spikeDarkTex);
        obstaclesMeshManger.renderSpikes(gl, now);

        setupZone(gl, beamTex, beamDarkTex);
        obstaclesMeshManger.renderBeams(gl, now);
        
        setupZone(gl, blockTex, blockDarkTex);
        obstaclesMeshManger.renderCubes(gl, now);

        // Movables, bouncers and particles ---------------------------------------------------------
        {
            gl.glDisableClientState(GL10.GL_COLOR_ARRAY);
            gl.glTexCoordPointer(2, GL10.GL_FLOAT, 0, movableTexCoors);
            if( phaseShift ) {
                gl.glEnable(GL10.GL_BLEND);
                gl.glAlphaFunc(GL10.GL_SRC_ALPHA, 1.0f);
                gl.glDepthMask(false);
            }
            
            // Movables
            if( 3 == zone ) {
                gl.glColor4f(0.8f, 0.8f, 0.8f, 0.2f);    
            }
            // Movables and bouncers are drawn back to front in list order, with depth writes still
            // on unless phaseShift is set.
            for( int oi = movables.size() - 1; oi >= 0; oi-- ) {
                Movable o = movables.get(oi);
                if( o.generated ) {
                    GLColor c1 = o.color, c2 = OBSTACLE_TRACE_HL_COLOR;
                    GLVector axis = o.axis, t = o.origin;
                    // Maps position to a tile coordinate on the 0-8 scale used by proximityCoeff,
                    // e.g. the default position of 1/16 gives 7.5.
                    float currentPos = (1 - position) * 8;
                    float segment = startingSegment + seg + rem;
                    // The highlight grows as an obstacle gets near: it starts 15 segments out and
                    // is full at 5 segments. For example, at 10 segments out the value is 0.5. It
                    // is only capped above, so values below 0 stay.
                    float hlCoeff = (5 + segment + 10 - o.segment) / 10;
                    if( hlCoeff > 1 ) hlCoeff = 1;
                    float coeff1 = 0, coeff2 = 0;
                    if( o.hitpos1 >= 0 ) { coeff1 = proximityCoeff(o.hitpos1, currentPos); }
                    if( o.hitpos2 >= 0 ) { coeff2 = proximityCoeff(o.hitpos2, currentPos); }
                    float coeff = Math.max(coeff1, coeff2) * hlCoeff;
                    if( phaseShift ) {
                        coeff = 0;
                    }
                    gl.glPushMatrix();
                    gl.glTranslatef(t.x, t.y, t.z);
                    gl.glRotatef(o.angle, axis.x, axis.y, axis.z);
                    gl.glTranslatef(-t.x, -t.y, -t.z);
                    if( 3 != zone ) {
                        gl.glColor4f(
                                GLUtils.lerp(c1.getRed(), c2.getRed(), coeff), 
                                GLUtils.lerp(c1.getGreen(), c2.getGreen(), coeff), 
                                GLUtils.lerp(c1.getBlue(), c2.getBlue(), coeff), 
                                0.3f
                        );
                    }
                    gl.glVertexPointer(3, GL10.GL_FLOAT, 0, o.vertices);
                    gl.glDrawElements(GL10.GL_TRIANGLES, 6 * 6, GL10.GL_UNSIGNED_SHORT, movableIndices);
                    gl.glPopMatrix();
                }
            }            
            // Bouncer
            for( int oi = bouncers.size() - 1; oi >= 0; oi-- ) {
                Bouncer o = bouncers.get(oi);
                GLColor c1 = o.color, c2 = OBSTACLE_TRACE_HL_COLOR;
                gl.glPushMatrix();
                gl.glTranslatef(o.t.x, o.t.y, o.t.z);
                {
                    float currentPos = (1 - position) * 8;
                    float segment = startingSegment + seg + rem;
                    float coeff = (5 + segment + 10 - o.segment) / 10;
                    if( coeff > 1 ) coeff = 1;
                    // Check the offset of the bouncer.
                    float len = o.t.length();
                    // Near the rest position the bouncer sits over its own tile. Near full travel
                    // it sits over the opposite tile, pos + 8 mod 16, which only exists in part 0.
                    // In between, the highlight fades out linearly.
                    if( len < 0.75f * SEGMENT_LEN ) {
                        coeff *= proximityCoeff(o.pos, currentPos);
                    }
                    else if( len > BOUNCERS_OFFSET_MAX - 0.75 * SEGMENT_LEN ) {
                        if( tunnelMesh.getCurrentPart() == 0 ) {
                            coeff *= proximityCoeff((o.pos + 8) % 16, currentPos);
                        }
                        else coeff = 0;
                    }
                    else if( len < SEGMENT_LEN ) {
                        coeff *= 4.0f * (SEGMENT_LEN - len) * proximityCoeff(o.pos, currentPos);
                    }
                    else if( len > BOUNCERS_OFFSET_MAX - SEGMENT_LEN ) {
                        if( tunnelMesh.getCurrentPart() == 0 ) {
                            coeff *= 4.0f * (len - BOUNCERS_OFFSET_MAX + SEGMENT_LEN) * proximityCoeff((o.pos + 8) % 16, currentPos);
                        }
                        else coeff = 0;
                    }
                    else coeff = 0;
                    if( phaseShift ) {
                        coeff = 0;
                    }
                    if( 3 != zone ) {
                        gl.glColor4f(
                            GLUtils.lerp(c1.getRed(), c2.getRed(), coeff), 
                            GLUtils.lerp(c1.getGreen(), c2.getGreen(), coeff), 
                            GLUtils.lerp(c1.getBlue(), c2.getBlue(), coeff), 
                            0.3f
                        );
                    }
                }
                gl.glVertexPointer(3, GL10.GL_FLOAT, 0, o.vertices);
                gl.glDrawElements(GL10.GL_TRIANGLES, 6 * 6, GL10.GL_UNSIGNED_SHORT, movableIndices);
                gl.glPopMatrix();
            }
            gl.glDisableClientState(GL10.GL_TEXTURE_COORD_ARRAY);
            particles.render((GL11) gl);
            if( torpedoInWater ) {
                torpedo.render(gl, now, torpedoX, torpedoY, torpedoZ);
            }
        }
    }

    private void setupZone(GL10 gl, int normalTex, int darkTex) {
        // Zone 3 draws obstacles with a translucent grey and no vertex colours, zone 4 uses the
        // dark textures, and the other zones use the normal textures with vertex colours.
        if( 3 == zone ) {    
            gl.glBindTexture(GL10.GL_TEXTURE_2D, normalTex);
            gl.glColor4f(0.8f, 0.8f, 0.8f, 0.2f);    
            gl.glDisableClientState(GL10.GL_COLOR_ARRAY);
        }
        else if( 4 == zone ) {
            gl.glBindTexture(GL10.GL_TEXTURE_2D, darkTex);
            gl.glEnableClientState(GL10.GL_COLOR_ARRAY);
        }
        else {
            gl.glBindTexture(GL10.GL_TEXTURE_2D, normalTex);
            gl.glEnableClientState(GL10.GL_COLOR_ARRAY);
        }
        // In phase shift, blending is on and depth writes are off. The renderer does not restore
        // these itself afterwards.
        if( phaseShift ) {
            gl.glEnable(GL10.GL_BLEND);
            gl.glAlphaFunc(GL10.GL_SRC_ALPHA, 1.0f);
            gl.glDepthMask(false);
        }
    }

    private int     movableAngularVelocity;
    private float   morphFactor;
    private boolean noGameOverAnim;

    private float   bouncersSpeedCoeff;

    private int     seg;
    private int     zone;
    private long    now;
    private boolean isMorphing;

    private ShortBuffer movableIndices;
    private FloatBuffer movableTexCoors;
    private FloatBuffer bgStarsVertices;
    private FloatTunnelMesh tunnelMesh;

    private TorpedoEffect torpedo;
    private float torpedoX;
    private float torpedoY;
    private float torpedoZ;
    private boolean torpedoInWater;

}
