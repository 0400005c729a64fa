/*
 * Simulates and draws point-sprite particles with OpenGL ES 1.1, recycling a fixed pool of
 * Particle objects; a slot counts as free while its lifetime in milliseconds is zero or less. Each
 * update ages every slot, moves live particles and writes their positions, sizes and colors into
 * the shared buffers, adding a fading trail when blur is on. It then drives every Emiter through
 * begin, one emit per free slot while emit returns true, and end. render draws count points
 * straight from those buffers, so it shows what the last buffer fill wrote. reset clears both
 * lists and frees every slot.
 */
package com.soltenia.glu.particle;

import com.soltenia.glu.GLVector;
import com.soltenia.utils.FloatBufferWithArray;
import com.soltenia.utils.IdentityArrayList;
import com.soltenia.utils.IntBufferWithArray;

import java.nio.ByteOrder;
import java.util.List;
import java.util.Random;

import javax.microedition.khronos.opengles.GL11;

public class ParticleSystem {
    
    /**
     * Number of trail points behind a blurred particle; each particle writes at most 1 +
     * BLUR_LENGTH points, and the buffers allow 2 * BLUR_LENGTH per particle.
     */
    private static final int BLUR_LENGTH = 5;
    private static final int DEFAULT_MAX_PARTICLES = 200;
    /**
     * Picks which end of the packed int setAlpha writes the alpha byte into.
     */
    private static final boolean LITTLE_ENDIAN = ByteOrder.LITTLE_ENDIAN == ByteOrder.nativeOrder();
    /**
     * Constant, linear and quadratic distance attenuation coefficients handed to
     * glPointParameterfv.
     */
    private static final float[] DEFAULT_ATT = new float[] {0.05f, 1, 0};
    private List<Emiter> emiters = new IdentityArrayList<Emiter>();
    private List<Attractor> attractors = new IdentityArrayList<Attractor>();
    private boolean blur = true;
    private boolean pointSizeArray = true;
    /**
     * Fixed at construction and never grown, so particles emitted past its capacity are lost.
     */
    private Particle pool[];
    private float att[] = DEFAULT_ATT;
    /**
     * Scratch vector reused for every particle in update, so the frame loop needs no allocation.
     */
    private GLVector tmp = new GLVector();
    private FloatBufferWithArray position,size; 
    private IntBufferWithArray color;
    private GLVector g;
    /**
     * Points written by the last buffer fill; render passes it to glDrawArrays.
     */
    private int count;
    private int tex;

    
    /**
     * accelerated gates adding a to v each step; blured allows a trail when blur is also enabled.
     */
    public static class Particle {
        public boolean accelerated,blured;
        public int color,lifetime;
        public float size;
        public GLVector pos  = new GLVector();
        public GLVector v = new GLVector();
        public GLVector a = new GLVector();

        
        public Particle() {
            // A negative lifetime marks the slot free from the start.
            lifetime = -1;
        }
    }
    
    public static interface Emiter {
        public boolean begin(float dt);
        public boolean emit(Particle p);
        public boolean end();
    }
    
    public static interface Attractor {
        public boolean force(Particle p,GLVector tmp);
    }
    
    /**
     * Spawns particles at center in a uniformly random direction; speed, size and lifetime (in
     * seconds) come from the ranges, and emission is particles per second.
     */
    public static class PointEmiter implements Emiter {
        
        private Random rand = new Random();
        private GLVector center;
        private int color,count;
        private Range velocity,size,lifetime;
        private float emission;
        private float t;

        
        public PointEmiter(GLVector center,int color,
                Range velocity,Range size,Range lifetime,float emission) {
            this.center = center;
            this.color = color;
            this.velocity = velocity;
            this.size = size;
            this.lifetime = lifetime;
            this.emission = emission;
        }
        
        @Override
        public boolean begin(float dt) {
            t += dt;
            // Leftover time carries over; with emission 30 and dt 0.05, t = 0.05 gives count 1 and
            // t keeps 0.05 - 1/30 ≈ 0.0167 for the next frame.
            count = (int)(t * emission);
            t -= count / emission;
            return count > 0;
        }
        
        @Override
        public boolean emit(Particle p) {
            // Returns true while count particles remain, so update() hands this emiter one slot
            // per particle to emit this frame.
            if (count-- > 0) {
                GLVector v = p.v;
                do {
                    // Rejection sampling: points outside the unit sphere are retried so the
                    // normalized directions are uniform rather than bunched toward cube corners.
                    float x = -1 + rand.nextFloat() * 2;
                    float y = -1 + rand.nextFloat() * 2;
                    float z = -1 + rand.nextFloat() * 2;
                    v.set(x,y,z);
                } while (v.length() > 1);
                GLVector.normalize(v);
                GLVector.mul(velocity.generate(rand),v,v);
                p.pos.set(center);
                p.color = color;
                // Converts the sampled seconds to milliseconds, the unit update subtracts.
                p.lifetime = (int)(1000 * lifetime.generate(rand));
                p.size = size.generate(rand);
                p.accelerated = false;
                p.blured = true;
            }
            return count > 0;
        }
        
        @Override
        public boolean end() {
            // Never asks update to remove it.
            return true;
        }

        public void setCenter(GLVector center) {
            this.center = center;
        }
    }
    
    
    public ParticleSystem(int maxParticles) {
        pool = new Particle[maxParticles];
        for (int i = 0; i < maxParticles; i++) {
            pool[i] = new Particle();
        }
        position = new FloatBufferWithArray(maxParticles * 3 * BLUR_LENGTH * 2);
        size = new FloatBufferWithArray(maxParticles * BLUR_LENGTH * 2);
        color = new IntBufferWithArray(maxParticles * BLUR_LENGTH * 2);
    }
    
    public ParticleSystem() {
        this(DEFAULT_MAX_PARTICLES);
    }
    
    /**
     * dt is in seconds.
     */
    public void update(float dt) {
        Particle partices[] = pool;
        final int max = partices.length;
        // Truncated to whole milliseconds, so dt 0.0166 ages particles by 16.
        int ms = (int)(dt * 1000);
        int i;
        for (i = max - 1; i >= 0; i--) {
            Particle p = partices[i];
            p.lifetime -= ms;
        }
        float position_[] = position.array;
        float size_[] = this.size.array;
        int color_[] = color.array;
        GLVector p;
        GLVector tmp_ = tmp;
        // Movement and buffer filling run only when the attractor list is empty and g is null;
        // otherwise particles still age, but positions, buffers and count keep their previous
        // values.
        if (attractors.isEmpty() && g == null) {
            int vCnt = 0;
            int sCnt = 0;
            for (i = max - 1; i >= 0; i--) {
                Particle pp = partices[i];
                if (pp.lifetime > 0) {
                    p = pp.pos;
                    // Position advances with the velocity before acceleration changes it.
                    GLVector.mul(dt,pp.v,tmp_);
                    GLVector.add(p,tmp_,p);
                    if (pp.accelerated) {
                        GLVector.mul(dt,pp.a,tmp_);
                        GLVector.add(pp.v,tmp_,pp.v);
                    }
                    // Alpha is lifetime / 4 capped at 255: 400 ms left gives 100, and 1020 ms or
                    // more gives full 255.
                    int a = (pp.lifetime << 8) >> 10;
                    if (a > 255) {
                        a = 255;
                    }
                    int c = setAlpha(pp.color,a);
                    float x = p.x;
                    float y = p.y;
                    float z = p.z;
                    position_[vCnt++] = x;
                    position_[vCnt++] = y;
                    position_[vCnt++] = z;
                    size_[sCnt] = pp.size;
                    color_[sCnt++] = c;
                    if (pp.blured && blur) {
                        // Trail step grows with size: size 3 gives (sqrt(4) - 1) * 0.01 / 5 =
                        // 0.002 times the velocity.
                        float coeff = (float)((Math.sqrt(1 + pp.size) - 1) * 0.01 / BLUR_LENGTH);
                        GLVector.mul(coeff,pp.v,tmp_);
                        float dx = tmp_.x;
                        float dy = tmp_.y;
                        float dz = tmp_.z;
                        float size = pp.size;
                        // The offset doubles each step (d, 2d, 4d, 8d, 16d behind), while size
                        // shrinks by 0.8 and alpha loses a sixteenth, e.g. 255, 240, 225.
                        for (int k = 0; k < BLUR_LENGTH; k++) {
                            position_[vCnt++] = x - dx;
                            position_[vCnt++] = y - dy;
                            position_[vCnt++] = z - dz;
                            size *= 0.8f;
                            a -= a >> 4;
                            size_[sCnt] = size;
                            color_[sCnt++] = setAlpha(pp.color,a);
                            dx += dx;
                            dy += dy;
                            dz += dz;
                        }
                    }
                }
            }
            position.update(vCnt);
            size.update(sCnt);
            color.update(sCnt);
            count = sCnt;
        }
        
        // emit new particles; the free slot search continues across emiters
        int ndx = 0;
        // Walks backwards so that remove(i) shifts only emiters already visited.
        for (i = emiters.size() - 1; i >= 0; i--) {
            Emiter e = emiters.get(i);
            if (e.begin(dt)) {
                for (; ndx < max; ndx++) {
                    if (partices[ndx].lifetime <= 0) {
                        // A false emit means it just filled its last particle, so ndx steps past
                        // that slot before the next emiter searches.
                        if (!e.emit(partices[ndx])) {
                            ndx++;
                            break;
                        }
                    }
                }
            }
            // A false end drops the emiter after this frame.
            if (!e.end()) {
                emiters.remove(i);
            }
        }
    }
    
    /**
     * Draws nothing until an update has written at least one point.
     */
    public void render(GL11 gl) {
        if (count <= 0) {
            return;
        }
        gl.glEnable(GL11.GL_POINT_SPRITE_OES);
        // GL scales each point by 1 / sqrt(constant + linear * d + quadratic * d²) of its eye
        // distance d, clamped between the min and max set next.
        gl.glPointParameterfv(GL11.GL_POINT_DISTANCE_ATTENUATION,att,0);
        gl.glPointParameterf(GL11.GL_POINT_SIZE_MIN,2);
        gl.glPointParameterf(GL11.GL_POINT_SIZE_MAX,128);
        gl.glEnable(GL11.GL_TEXTURE_2D);
        gl.glTexEnvi(GL11.GL_POINT_SPRITE_OES,GL11.GL_COORD_REPLACE_OES,GL11.GL_TRUE);
        gl.glBindTexture(GL11.GL_TEXTURE_2D,tex);
        gl.glEnable(GL11.GL_BLEND);
        gl.glDepthMask(false);
        // Additive blending with depth writes off, so overlapping particles brighten each other
        // instead of hiding one another.
        gl.glBlendFunc(GL11.GL_SRC_ALPHA,GL11.GL_ONE);
        gl.glEnableClientState(GL11.GL_VERTEX_ARRAY);
        gl.glColor4f(1,1,1,1);
        // When disabled, the sizes buffer is not supplied and GL uses its current point size.
        if (pointSizeArray) {
            gl.glEnableClientState(GL11.GL_POINT_SIZE_ARRAY_OES);
        }
        gl.glEnableClientState(GL11.GL_COLOR_ARRAY);
        gl.glVertexPointer(3,GL11.GL_FLOAT,0,position.buffer);
        if (pointSizeArray) {
            gl.glPointSizePointerOES(GL11.GL_FLOAT,0,size.buffer);
        }
        gl.glColorPointer(4,GL11.GL_UNSIGNED_BYTE,0,color.buffer);
        gl.glDrawArrays(GL11.GL_POINTS,0,count);
        if (pointSizeArray) {
            gl.glDisableClientState(GL11.GL_POINT_SIZE_ARRAY_OES);
        }
        // Only the color and point-size arrays, coord replace and point sprites are switched back
        // off; blending, texturing, the depth mask and the vertex array stay as set above.
        gl.glDisableClientState(GL11.GL_COLOR_ARRAY);
        gl.glTexEnvi(GL11.GL_POINT_SPRITE_OES,GL11.GL_COORD_REPLACE_OES,GL11.GL_FALSE);
        gl.glDisable(GL11.GL_POINT_SPRITE_OES);
    }
    
    /**
     * count drops to 0 so render draws nothing until the next buffer fill.
     */
    public void reset() {
        emiters.clear();
        attractors.clear();
        Particle partices[] = pool;
        final int max = partices.length;
        for (int i = max - 1; i >= 0; i--) {
            partices[i].lifetime = -1;
        }
        count = 0;
    }
    
    public void addEmiter(Emiter emiter) {
        if (emiter == null) {
            throw new IllegalArgumentException("null emiter");
        }
        // An emiter already in the list is not added again.
        if (!emiters.contains(emiter)) {
            emiters.add(emiter);
        }
    }
    
    public void removeEmiter(Emiter emiter) {
        emiters.remove(emiter);
    }
    
    public void removeAllEmiters() {
        emiters.clear();
    }
    
    public void setTexture(int tex) {
        this.tex = tex;
    }

    public void setBlurEnabled(boolean enabled) {
        this.blur = enabled;
    }
    
    public void setPointSizeArrayEnabled(boolean enabled) {
        this.pointSizeArray = enabled;
    }
    
    /**
     * Keeps the caller's array, so later edits to it take effect on the next render.
     */
    public void setAttenuation(float[] att) {
        if (att.length != 3) {
            throw new IllegalArgumentException("Passed array do not contains 3 elements");
        }
        this.att = att;
    }

    /**
     * Replaces one byte of the packed color with a: the top 8 bits on little-endian order, the low
     * 8 bits otherwise; on little-endian, 0x00FF8040 with a = 128 becomes 0x80FF8040.
     */
    private int setAlpha(int color,int a) {
        if (LITTLE_ENDIAN) {
            return (0xFFFFFF & color) | (a << 24);
        } else {
            return (color & ~0xFF) | a;
        }
    }
}
