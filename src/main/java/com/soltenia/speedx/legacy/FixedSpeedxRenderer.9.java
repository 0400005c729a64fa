package com.soltenia.speedx.legacy;

import android.util.FloatMath;

import com.soltenia.glu.GLColor;
import com.soltenia.glu.GLUtils;
import com.soltenia.glu.GLVector;
import com.soltenia.glu.view.GLSurfaceView;
import com.soltenia.speedx.MainMenu;
import com.soltenia.speedx.RendererIf;
import com.soltenia.utils.GlobalSoundPool;
import com.soltenia.utils.PoolList;
import com.norlania.speedx3d.R;
import java.nio.IntBuffer;
import java.util.Random;
import javax.microedition.khronos.opengles.GL10;

public final class FixedSpeedxRenderer extends FixedItemsManager implements RendererIf{

       
    private enum State {
        IN_PROGRESS,
        SPONSORS_DISPLAY,
        STARTING_NEW_GAME,
        GAME_OVER,
        MAIN_MENU,
        PAUSE
    }
	
    //Rendering:
    private State state = State.MAIN_MENU;

    //Tunnel sections:
    private int startingSegment = 0;
    private FixedTunnelMesh tunnelMesh;


    //Level obstacles:
    private PoolList<Obstacle> obstacles = new PoolList<Obstacle>(Obstacle.class, 150); 
    private PoolList<Movable> movables = new PoolList<Movable>(Movable.class, 50);
    private PoolList<Bouncer> bouncers = new PoolList<Bouncer>(Bouncer.class, 50);
    private FixedObstaclesMeshManager obstaclesMeshManger = new FixedObstaclesMeshManager();
    private int[] movableVertexArray = new int[6 * 4 * 3];
    
    private int spotsCount = 0; 
	private int[] spots = new int[3 * 50];

	
	private static final float SEGMENT_LEN = (float) (2 * Math.sin(Math.PI / 12));
	private static final float BEAM_LEN = (float) (2 * Math.sin(Math.PI / 2.4));
	/**
	 * Here 2*cos(pi/12) ≈ 1.932 and SEGMENT_LEN = 2*sin(pi/12) ≈ 0.518, so the maximum bouncer
	 * travel is ≈ 1.414.
	 */
	private static final float BOUNCERS_OFFSET_MAX = (float) (2 * Math.cos(Math.PI / 12) - SEGMENT_LEN);
	
	private static final GLColor SHIELD_SPOT_COLOR1 = new GLColor(1.0f, 0.7f, 0.2f, 0.6f);
	private static final GLColor SHIELD_SPOT_COLOR2 = new GLColor(1.0f, 0.7f, 0.2f, 1f);

	private static final GLColor QUAKE_SPOT_COLOR1 = new GLColor(1.0f, 0f, 0.2f, 0.6f);
	private static final GLColor QUAKE_SPOT_COLOR2 = new GLColor(1.0f, 0f, 0.2f, 1f);	

	private static final GLColor FREEZ_SPOT_COLOR1 = new GLColor(0.3f, 0.3f, 1.0f, 0.6f);
	private static final GLColor FREEZ_SPOT_COLOR2 = new GLColor(0.3f, 0.2f, 1.0f, 1f);	

	private static final GLColor ZONE_END_SPOT_COLOR1 = new GLColor(0.2f, 1f, 0f, 0.6f);
	private static final GLColor ZONE_END_SPOT_COLOR2 = new GLColor(0.3f, 0.8f, 0f, 1f);	

	private static final GLColor BLACKOUT_SPOT_COLOR1 = new GLColor(1f, 0.5f, 0.5f, 0.9f);
	private static final GLColor BLACKOUT_SPOT_COLOR2 = new GLColor(0.8f, 0f, 0f, 0.6f);

	private static final GLColor GRAVITY_SPOT_COLOR1 = new GLColor(1.0f, 0.7f, 1f, 0.9f);
	private static final GLColor GRAVITY_SPOT_COLOR2 = new GLColor(0.5f, 0f, 0.5f, 0.6f);
	
	private static final GLColor NEBULA_SPOT_COLOR1 = new GLColor(0.1f, 0.2f, 1f, 0.9f);
	private static final GLColor NEBULA_SPOT_COLOR2 = new GLColor(0.3f, 0.4f, 1f, 0.6f);
	
	private static final GLColor HUE_SHIFT_SPOT_COLOR1 = new GLColor(0.2f, 1f, 0.3f, 0.9f);
	private static final GLColor HUE_SHIFT_SPOT_COLOR2 = new GLColor(0.1f, 0.6f, 0.3f, 0.6f);
	
	private static final GLColor PLASMA_SPOT_COLOR1 = new GLColor(0.8f, 0.8f, 1f, 0.9f);
	private static final GLColor PLASMA_SPOT_COLOR2 = new GLColor(0.5f, 0.5f, 1f, 0.6f);
	
	private final Random secondaryRng;

	private GLColor tmpColor;
    private float prevShieldLevel;
    
	
	//State:
	private int shieldsMax;
	
    private long timestampStart;
    private long timestampShieldsChange;
    
    private long now;
    private int bonus;
    private long timestampBonusChanged;
    private boolean exiting;
	private int shieldsPrev;
	private float shieldLevel;
    private long timestampShieldsChangeLevel;
	private int shields;
	private int width;
    private int height;
    private long timestampFlash;
    private long timestampFade;
    private int flashAnimTime;

    private int finishStripTex;
	private int[] spotTex;
	private int barTex;
    private int rasterTex;
    private long timestampZone;
	private int zone;
	private int zoneCountDown;
	private int targetZone;
	private float zoneCoeff1;
	private float zoneCoeff2;

	private int flashType;
    private final GLSurfaceView surface;
    private int particleTex;
    MainMenu mainMenu;

    private static final int[] TEX32_CROP;
    private IntBuffer flashQuad;
    
    
	private void renderSpots(GL10 gl, long now) {
		// coeff oscillates in 0..1 with a period of about 314 ms and drives the colour pulsing of
		// every spot type.
		final float coeff = (float)(Math.sin((now - timestampStart) / 50.) * 0.5 + 0.5);
		// Cycles the spot texture index through 0..4. It is clamped because cos can reach exactly
		// 1, which gives 4, and spotTex may hold fewer frames.
		int ndx = (int)(4 * (Math.cos((now - timestampStart) / 100.) * 0.5 + 0.5));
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
		
		// These spot types are drawn only when no zone is active.
		if(0 == zone) {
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
		// tmpColor is reused as the output of every interpolate call above, so it is overwritten
		// here for the fixed finish strip colour.
		tmpColor.set(1.0f, 0.7f, 0.2f, 0.8f);
		setColor(gl, tmpColor);
		renderSpotType(gl, 9);
	}

	private void generateMissingObstacles() {
        // Only the first 30 segments from startingSegment have tunnel vertices. A mesh needs both
        // its own segment's ring and the next one, so an object is built only when its segment is
        // below end - 1.
        final int end = startingSegment + 30;
        for(int i = 0, count = obstacles.size() ; i < count ; i ++) {
            Obstacle o = obstacles.get(i);
            if(!o.generated && o.segment < end - 1) {
                generateObstacleMesh(o);
            }
        }
        for(int i = 0, count = movables.size() ; i < count ; i ++) {
            Movable o = movables.get(i);
            if(!o.generated && o.segment < end - 1) {
                generateMovableMesh(o);
            }
        }

        for(int i = 0, count = bouncers.size() ; i < count ; i ++) {
            Bouncer o = bouncers.get(i);
            if(!o.generated && o.segment < end - 1) {
                generateBouncerMesh(o);
            }
        }        
	}

	private void removeSpots(int segment) {
		int removedCount = 0;
		final int[] spotsArr = spots;
		// Spots are kept sorted by segment in the low 18 bits (mask 0x3FFFF), so the scan stops at
		// the first spot beyond the given segment; everything before it is dropped as one prefix.
		for(int i = 0, count = spotsCount ; i < count && (spotsArr[i] & 0x3FFFF) <= segment  ; i ++, removedCount ++){};
		if(removedCount > 0) {
			// Shifts the remaining entries to the front. The copy length runs to the end of the
			// array, not to spotsCount, so stale tail entries are copied too; only the first
			// spotsCount entries are meaningful.
			System.arraycopy(spots, removedCount, spots, 0, spots.length - removedCount);
			spotsCount -= removedCount;
		}
	}

	
    @Override protected void newMovable(int segment, int pos, long timestamp, GLColor color, boolean dir) {
        Movable o = movables.addNew();
        o.segment = segment;
        o.pos = pos;
        o.angle = 0;
        o.dir = dir;
        o.color = color;
        o.generated = false;
        o.timestamp = timestamp;
        o.hitpos1 = pos;
        o.hitpos2 = -1;

        // Same window as generateMissingObstacles: objects further ahead stay ungenerated until
        // the tunnel advances and they are picked up there.
        if(o.segment < startingSegment + 30 - 1) {
            generateMovableMesh(o);
        }
    }
    
    @Override protected void newBouncer(int segment, int pos, long timestamp, GLColor color) {
        Bouncer o = bouncers.addNew();
        o.segment = segment;
        o.pos = pos;
        o.color = color;
        o.generated = false;
        o.timestamp = timestamp;

        if(o.segment < startingSegment + 30 - 1) {
            generateBouncerMesh(o);
        }
    }
    
    @Override protected void newObstacle(int type, int segment, int pos, GLColor color) {
        Obstacle o = obstacles.addNew();
        o.type = type;
        o.segment = segment;
        o.pos = pos;
        o.color = color;
        o.generated = false;

        if(o.segment < startingSegment + 30 - 1) {
            generateObstacleMesh(o);
        }
    }
    
    private void removeObstacles(int segment) {
        int cubesCount = 0, beamsCount = 0, spikeCount = 0;
        // The pools are in segment order, so removal stops at the first item past the given
        // segment and only leading items are removed.
        while(!obstacles.isEmpty()) {
            final Obstacle o = obstacles.get(0);
            if (o.segment > segment) {
                break;
            }
            obstacles.removeAt(0);
            if(1 == o.type) {
                cubesCount ++;
            } else if(2 == o.type) {
                beamsCount ++;
            } else if(3 == o.type) {
                spikeCount ++;
            }
        }
        // The mesh manager is told only counts per kind, so it is expected to drop the oldest
        // meshes of each kind in the same order they were added.
        obstaclesMeshManger.removeCubes(cubesCount);
        obstaclesMeshManger.removeBeams(beamsCount);
        obstaclesMeshManger.removeSpikes(spikeCount);
        
        while(!movables.isEmpty()) {
            final Movable o = movables.get(0);
            if (o.segment > segment) {
                break;
            }
            movables.removeAt(0);
        }

        while(!bouncers.isEmpty()) {
            final Bouncer o = bouncers.get(0);
            if (o.segment > segment) {
                break;
            }
            bouncers.removeAt(0);
        }
    }


    private void generateObstacleMesh(Obstacle o) {
        // 17 vertices of 3 coordinates per tunnel segment
        final int base = (o.segment - startingSegment) * 3 * 17;
        final int x = o.pos * 3;
        if(1 == o.type) {
            obstaclesMeshManger.addCube(
                    tunnelMesh.getVerticesArray(), 
                    base + x, 
                    base + 51 + x,
                    o.color.getColorRGBA(),
                    SEGMENT_LEN);        
        } else if(2 == o.type) {
            obstaclesMeshManger.addBeam(
                    tunnelMesh.getVerticesArray(), 
                    base + x, 
                    base + 51 + x,
                    o.color.getColorRGBA(),
                    BEAM_LEN);            
        } else if(3 == o.type) {
            obstaclesMeshManger.addSpike(
                    tunnelMesh.getVerticesArray(), 
                    base + x, 
                    base + 51 + x,
                    o.color.getColorRGBA(),
                    SEGMENT_LEN);            
        }
        o.generated = true;
    }
    
    
    private void generateMovableMesh(Movable o) {
        final int base = (o.segment - startingSegment) * 3 * 17;
        final int x = o.pos * 3;
        
        // Shared scratch buffer sized for 6 faces * 4 vertices * 3 coordinates. Its contents are
        // copied into the object's own buffer right away, so it can be reused by the next call.
        final int[] array = movableVertexArray;
    	obstaclesMeshManger.createCubeMesh(
                array,
                0,
                tunnelMesh.getVerticesArray(), 
                base + x, 
                base + 51 + x,
                SEGMENT_LEN);        
    	
        o.vertices.position(0);
        o.vertices.put(array);
        // Rewound after the put so later readers start from the first vertex.
        o.vertices.position(0);
        int originx, originy, originz;
        // The rotation origin and axis come from one edge of the cube's first face. dir picks
        // which of the first two vertices is the pivot, and the axis runs from it to vertex 2 or
        // 3.
        if(!o.dir) {
        	originx = array[0];
        	originy = array[1];
        	originz = array[2];
        	o.axis.set(originx - array[6], originy - array[7], originz - array[8]);
        } else {
        	originx = array[3];
        	originy = array[4];
        	originz = array[5];
        	o.axis.set(originx - array[9], originy - array[10], originz - array[11]);
        }
        o.origin.set(originx, originy, originz);
        o.generated = true;
    }
    
    private void generateBouncerMesh(Bouncer o) {
        final int base = (o.segment - startingSegment) * 3 * 17;
        final int x = o.pos * 3;
        
        final int[] array = movableVertexArray;
    	GLVector t = obstaclesMeshManger.createCubeMesh(
                array,
                0,
                tunnelMesh.getVerticesArray(), 
                base + x, 
                base + 51 + x,
                SEGMENT_LEN);        
    	
        o.vertices.position(0);
        o.vertices.put(array);
        o.vertices.position(0);
        o.dir.set(t);
        // The bouncer's offset starts at half of BOUNCERS_OFFSET_MAX along the cube direction
        // returned by createCubeMesh.
        GLVector.mul(BOUNCERS_OFFSET_MAX * 0.5f, o.dir, o.t);
        o.generated = true;
    }


	private void enterZone(long now, int target) {
		// Entering a zone is ignored while a countdown is running (zoneCountDown >= 0) or while
		// another zone is active.
		if(zoneCountDown < 0 && 0 == zone) {
			zoneCountDown = 3;
			timestampZone = now;
			targetZone = target;
			zoneCoeff1 = (float)(secondaryRng.nextFloat() * Math.PI * 2);
			zoneCoeff2 = (float)(secondaryRng.nextFloat() * Math.PI * 2);
	        flash(now, 4);
	        GlobalSoundPool.getInstance().play(R.raw.warning, 1, 1);
			vibrate(50);
		}
	}
    
    
    
    private void addShield(long now) {
        timestampShieldsChangeLevel = now;
        // The level timestamp is updated even at the cap; shield count, sound and flash change
        // only when below shieldsMax.
        if(shields < shieldsMax) {
            shieldsPrev = shields;
            timestampShieldsChange = now;
            prevShieldLevel = shieldLevel;
            shields ++;
            GlobalSoundPool.getInstance().play(R.raw.shieldup, 0.9f, 0.9f);
            vibrate(100);
            flash(now, 0);
        }
    }


	private void addBonus(long now, int bonus) {
		// A new bonus is ignored while one is held.
		if(!hasBonus()) {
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
		// The count is clamped at 0, but the change timestamps and previous values are still
		// updated, so the shield-change animation plays even when there were no shields left.
		shields --;
		if(shields < 0) {
			shields = 0;
		}
	}

	private void flash(long now, int type) {
		flashType = type;
		timestampFlash = now;
		// Types with no case here keep the previous flashAnimTime.
		switch(type) {
		case 0:
		case 2:
			flashAnimTime = 300;break;
		case 3:
		case 1:
			flashAnimTime = 1000;break;
		case 4:
			flashAnimTime = 200;break;
		case 9:
			flashAnimTime = 500;break;
		case 8:
			flashAnimTime = 1000;break;
		case 7:
			flashAnimTime = 300;break;
		case 5:
			flashAnimTime = 800;break;
		case 11:
			flashAnimTime = 1000;break;
		case 6:
			flashAnimTime = 1000;break;
		case 10:
			flashAnimTime = 500;break;
		}
	}
	
	private void renderQuad(GL10 gl, boolean opaque) {
        gl.glDisable(GL10.GL_TEXTURE_2D);
        if(opaque) {
            gl.glDisable(GL10.GL_BLEND);
        } else {
            gl.glEnable(GL10.GL_BLEND);
            gl.glBlendFunc(GL10.GL_SRC_ALPHA, GL10.GL_ONE);
        }
        gl.glVertexPointer(3, GL10.GL_FIXED, 0, flashQuad);
        gl.glDrawArrays(GL10.GL_TRIANGLE_FAN, 0, 4);
	}

	private void exitAnimation(GL10 gl, long now) {
        // -1 marks "not started". The first call records the start time, so the animation runs
        // from the first frame it is drawn.
        if(-1 == timestampFade) {
            timestampFade = now;
        }
        float coeff = (now - timestampFade) / 1000f;
        gl.glEnableClientState(GL10.GL_VERTEX_ARRAY);
        // Timeline in seconds: 0–0.25 white fades in; then black with a white band that shrinks
        // vertically until 0.5 and horizontally at 2 pixels of height until 0.75; a particle
        // sprite grows and shrinks from 0.45 to 0.85; at 0.85 the game returns to the main menu.
        if(coeff < 0.25f) {
            gl.glColor4f(1, 1, 1, (coeff / 0.25f));
            renderQuad(gl, false);
        } else {
            gl.glColor4f(0, 0, 0, 1);
            renderQuad(gl, true);

            if(coeff < 0.75f) {
                gl.glPushMatrix();
                if(coeff < 0.5f){
                    gl.glScalef(1, 1 - (coeff - 0.25f) / 0.25f, 1);
                } else {
                    gl.glScalef(1 - (coeff - 0.5f) / 0.25f, 2f / height, 1);
                }
                gl.glColor4f(1, 1, 1, 1);
                renderQuad(gl, false);
                gl.glPopMatrix();
            }
            
            if(coeff > 0.45f) {
                // The sine runs from 0 at coeff 0.45 to a peak at 0.65 and back to 0 at 0.85,
                // reaching at most 4% of the width.
                float size = width * 0.04f * FloatMath.sin((float)Math.PI * (coeff - 0.45f) / 0.4f);
                
                gl.glColor4f(1, 1, 1, 1);
                gl.glEnable(GL10.GL_TEXTURE_2D);
                gl.glEnable(GL10.GL_BLEND);
                gl.glBlendFunc(GL10.GL_SRC_ALPHA, GL10.GL_ONE);
                gl.glEnableClientState(GL10.GL_TEXTURE_COORD_ARRAY);
                GLUtils.drawTexOES(gl, particleTex, (int)((width - size) / 2), (int)((height - size) / 2), (int)size, (int)size, TEX32_CROP);
                gl.glDisableClientState(GL10.GL_TEXTURE_COORD_ARRAY);
            }            
        }
        
        if(coeff >= 0.85f) {
            state = State.MAIN_MENU;
            prepareNewGame(false);
            surface.setOnTouchListener(mainMenu);
            exiting = false;
        }
	}
	
    private boolean doFadeToBlack(GL10 gl, long now) {
        if(-1 == timestampFade) {
            timestampFade = now;
        }
        // Alpha ramps from 0 to 1 over one second. The method returns true once the screen is
        // fully black.
        float coeff = Math.max(0, (now - timestampFade) / 1000f);
        gl.glDisable(GL10.GL_TEXTURE_2D);
        gl.glDisableClientState(GL10.GL_TEXTURE_COORD_ARRAY);
        gl.glEnable(GL10.GL_BLEND);
        gl.glBlendFunc(GL10.GL_SRC_ALPHA, GL10.GL_ONE_MINUS_SRC_ALPHA);
        gl.glColor4f(0, 0f, 0f, coeff);
        gl.glVertexPointer(3, GL10.GL_FIXED, 0, flashQuad);
        gl.glDrawArrays(GL10.GL_TRIANGLE_FAN, 0, 4);
        return coeff >= 1f;
    }
    
    private boolean renderFreezGlow(GL10 gl) {
        // coeff is measured from timestampFade but only decides the return value; the glow itself
        // is a constant tint.
        float coeff = (now - timestampFade) / 1000f;
        gl.glDisable(GL10.GL_TEXTURE_2D);
        gl.glDisableClientState(GL10.GL_TEXTURE_COORD_ARRAY);
        gl.glEnable(GL10.GL_BLEND);
        gl.glBlendFunc(GL10.GL_SRC_ALPHA, GL10.GL_ONE);
        gl.glColor4f(0.3f, 0.3f, 1f, 0.2f);
        gl.glVertexPointer(3, GL10.GL_FIXED, 0, flashQuad);
        gl.glDrawArrays(GL10.GL_TRIANGLE_FAN, 0, 4);
        gl.glDisable(GL10.GL_BLEND);
        return coeff >= 1f;
    }

    private void renderPlasmaGlow(GL10 gl) {
        // Alpha pulses between 0 and 0.3 at 4 radians per second from the zone start.
        float coeff = 0.15f + FloatMath.sin(4.0f * (now - timestampZone) / 1000f) * 0.15f;
        gl.glDisable(GL10.GL_TEXTURE_2D);
        gl.glDisableClientState(GL10.GL_TEXTURE_COORD_ARRAY);
        gl.glEnable(GL10.GL_BLEND);
        gl.glBlendFunc(GL10.GL_SRC_ALPHA, GL10.GL_ONE);
        gl.glColor4f(0.5f, 0.5f, 1f, coeff);
        gl.glVertexPointer(3, GL10.GL_FIXED, 0, flashQuad);
        gl.glDrawArrays(GL10.GL_TRIANGLE_FAN, 0, 4);
        gl.glDisable(GL10.GL_BLEND);
    }
	
}
