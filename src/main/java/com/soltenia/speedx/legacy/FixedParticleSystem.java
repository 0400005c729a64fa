package com.soltenia.speedx.legacy;

import com.soltenia.glu.GLUtils;
import com.soltenia.glu.GLVector;
import com.soltenia.glu.particle.Range;
import com.soltenia.utils.IdentityArrayList;
import com.soltenia.utils.IntBufferWithArray;

import java.nio.ByteOrder;
import java.util.List;
import java.util.Random;

import javax.microedition.khronos.opengles.GL11;

/**
 * Particle system implementation using point sprites.
 * Uses OpenGL ES extensions GL_OES_point_sprite and GL_OES_point_size_array.
 */
public class FixedParticleSystem {
  private static final int DEFAULT_MAX_PARTICLES = 200;
  private static final int BLUR_LENGTH = 5;

  private static final boolean LITTLE_ENDIAN = 
      ByteOrder.LITTLE_ENDIAN == ByteOrder.nativeOrder();
  private static final float[] DEFAULT_ATT = {
    0.05f, 1.0f, 0.0f
  };

  public static class Particle {
    public GLVector pos = new GLVector();
    public GLVector v = new GLVector();
    public GLVector a = new GLVector();
    public int color;
    public int size;
    public int lifetime = -1;
    public boolean accelerated;
    public boolean blured;
  }

  public interface Attractor {
    public boolean force(Particle p, GLVector target);
  }

  public interface Emiter {
    /**
     * Called before particles emits.
     *
     * @param timeFrame
     * @return true if particles emission expected
     */
    public boolean begin(float timeFrame);

    /**
     * Called to fill emiting particle. May be called several times.
     *
     * @param p
     * @return true if particle was configured and posted.
     */
    public boolean emit(Particle p);

    /**
     * Called after particle emission.
     *
     * @return true if this emiter must be preserved.
     */
    public boolean end();
  }

  public static class PointEmiter implements Emiter {
    private Random rand;
    private GLVector center;
    private int color;
    private Range velocity;
    private Range lifetime;
    private Range size;
    private float emission;
    private int count;
    private float t;

    public PointEmiter(GLVector center, int color, Range velocity, Range size,
        Range lifetime, float emission) {
      this.rand = new Random();
      this.center = center;
      this.color = color;
      this.velocity = velocity;
      this.size = size;
      this.lifetime = lifetime;
      this.emission = emission;
    }

    public boolean begin(float dt) {
      // Leftover time carries over between frames so fractional emission is not lost. With
      // emission 30 and dt 0.05, one particle is emitted and about 0.0167 s is kept.
      t += dt;
      count = (int) (t * emission);
      t -= count / emission;
      return count > 0;
    }

    public boolean emit(Particle p) {
      /*
       * For better distributing particles:
       * 1. Randomly generate vector in range -1..1 for each component until its
       *    length is lesser 1. Obtained vector will represent of particle
       *    normalized velocity vector.
       * 2. Randomly generate speed for the particle.
       * 3. Compute velocity vector as product of normalized
       *    vector and generated speed
       */
      if (count-- > 0) {
        GLVector velocity = p.v;
        // Rejection sampling keeps only points inside the unit sphere, so directions come out
        // uniform rather than biased toward the cube corners.
        do {
          float x = -1.0f + rand.nextFloat() * 2.0f,
                y = -1.0f + rand.nextFloat() * 2.0f,
                z = -1.0f + rand.nextFloat() * 2.0f;
          velocity.set(x, y, z);
        } while (velocity.length() > 1.0f);
        GLVector.normalize(velocity);
        GLVector.mul(this.velocity.generate(rand), velocity, velocity);

        p.pos.set(center);
        p.color = color;
        p.lifetime = (int) (lifetime.generate(rand) * 1000);
        p.size = GLUtils.toFixed(size.generate(rand));
        p.accelerated = false;
        p.blured = true;
        return true;
      }
      return false;
    }

    public boolean end() {
      return true;
    }

    public void setCenter(GLVector center) {
      this.center = center;
    }
  }

  private List<Emiter> emiters = new IdentityArrayList<Emiter>();
  private List<Attractor> attractors = new IdentityArrayList<Attractor>();
  private Particle[] pool;
  private IntBufferWithArray position;
  private IntBufferWithArray size;
  private IntBufferWithArray color;
  private int count;
  private int tex;
  private boolean blur = true;
  private boolean pointSizeArray = true;
  private float[] att = DEFAULT_ATT;
  private GLVector tmp = new GLVector();
  private GLVector gravity;

  public FixedParticleSystem(int max) {
    pool = new Particle[max];
    for (int i = 0; i < max; i++) {
      pool[i] = new Particle();
    }

    // each particle may post itself plus BLUR_LENGTH trail points
    position = new IntBufferWithArray(max * 3 * (BLUR_LENGTH + 1));
    size = new IntBufferWithArray(max * (BLUR_LENGTH + 1));
    color = new IntBufferWithArray(max * (BLUR_LENGTH + 1));
  }

  public FixedParticleSystem() {
    this(DEFAULT_MAX_PARTICLES);
  }

  public void update(float dt) {
    Particle[] partices = this.pool;
    int max = partices.length;
    // Truncated to whole milliseconds; a dt under 1 ms ages nothing.
    int ms = (int) (1000 * dt);

    /*
     * Age all particles
     */
    for (int i = max - 1; i >= 0; i--) {
      Particle p = partices[i];
      p.lifetime -= ms;
    }

    /*
     * Do update particles.
     */
    int v = 0;
    int c = 0;
    int[] pos = position.array;
    int[] ptsize = size.array;
    int[] clr = color.array;
    GLVector tmp = this.tmp;

    boolean fastUpdate = attractors.isEmpty() && gravity == null;

    // particles are only moved and posted when no attractors or gravity are set
    if (fastUpdate) {
      for (int i = max - 1; i >= 0; i--) {
        Particle p = partices[i];
        if (p.lifetime > 0) {
          /*
           * Update position
           * pos += velocity * dt;
           */
          GLVector p_pos = p.pos;
          GLVector.mul(dt, p.v, tmp);
          GLVector.add(p_pos, tmp, p_pos);

          if (p.accelerated) {
            // update velocity
            GLVector.mul(dt, p.a, tmp);
            GLVector.add(p.v, tmp, p.v);
          }

          /*
           * Post position & size & color.
           */
          int alpha = (p.lifetime << 8) >> 10;
          if (alpha > 255) {
            alpha = 255;
          }
          int argb = setAlpha(p.color, alpha);

          // Positions are posted as 16.16 fixed point to match the GL_FIXED vertex pointer in
          // render.
          int X = (int) (p_pos.x * 65536.0f);
          int Y = (int) (p_pos.y * 65536.0f);
          int Z = (int) (p_pos.z * 65536.0f);

          pos[v++] = X;
          pos[v++] = Y;
          pos[v++] = Z;

          ptsize[c] = p.size;
          clr[c++] = argb;

          if (p.blured && blur) {
            /*
             * Visually extends particle with a trail of points behind it,
             * each one smaller and less bright than the previous.
             */

            /* Compute trail step from particle size */
            float coeff = (float) (655.36 * (Math.sqrt(1 + p.size
                                   / 65536.0) - 1) / BLUR_LENGTH);
            GLVector.mul(coeff, p.v, tmp);
            int shortX = (int) tmp.x;
            int shortY = (int) tmp.y;
            int shortZ = (int) tmp.z;

            int sz = p.size;
            for (int j = 0; j < BLUR_LENGTH; j++) {
              pos[v++] = X - shortX;
              pos[v++] = Y - shortY;
              pos[v++] = Z - shortZ;

              // Each trail point is 1/32 smaller and 1/16 more transparent than the one before,
              // e.g. alpha 255 -> 240 -> 225.
              ptsize[c] = (int) (sz -= sz >> 5);
              alpha -= alpha >> 4;
              clr[c++] = setAlpha(p.color, alpha);

              // Offsets grow as 1, 2, 4, 8, 16 steps, so the trail spreads out further behind the
              // particle.
              shortX += shortX; // double the offset
              shortY += shortY; // for the next point
              shortZ += shortZ;
            }
          }
        }
      }

      position.update(v);
      size.update(c);
      color.update(c);

      count = c;
    }

    /*
     * Call emiters
     */
    int j = 0; // points to next available particle in pool

    // Iterating backwards lets remove(i) run without shifting emitters that have not been visited
    // yet.
    for (int i = emiters.size() - 1; i >= 0; i--) {
      Emiter e = emiters.get(i);

      if (e.begin(dt)) {
        for ( ; j < max; j++) {
          Particle p = partices[j];
          if (p.lifetime > 0) { // skip particles in use
            continue;
          }
          if (!e.emit(p)) {
            // Step past this slot before leaving the loop, so the next emitter starts
            // after it.
            ++j;
            break;
          }
        }
      }
      if (!e.end()) {
        emiters.remove(i);
      }
    }
  }

  public void render(GL11 gl) {
    if (count > 0) {
      gl.glEnable(GL11.GL_POINT_SPRITE_OES);
      if (pointSizeArray) {
        gl.glPointParameterfv(GL11.GL_POINT_DISTANCE_ATTENUATION, att, 0);
        gl.glPointParameterf(GL11.GL_POINT_SIZE_MIN, 2);
        gl.glPointParameterf(GL11.GL_POINT_SIZE_MAX, 128);
      } else {
        gl.glPointSize(2);
      }

      gl.glEnable(GL11.GL_TEXTURE_2D);
      gl.glTexEnvi(GL11.GL_POINT_SPRITE_OES, GL11.GL_COORD_REPLACE_OES,
          GL11.GL_TRUE);
      gl.glBindTexture(GL11.GL_TEXTURE_2D, tex);
      gl.glEnable(GL11.GL_BLEND);
      // Depth writes are off and blending is additive, so overlapping sprites brighten each other
      // and do not depend on draw order.
      gl.glDepthMask(false);
      gl.glBlendFunc(GL11.GL_SRC_ALPHA, GL11.GL_ONE);

      gl.glEnableClientState(GL11.GL_VERTEX_ARRAY);
      gl.glColor4f(1.0f, 1.0f, 1.0f, 1);

      if (pointSizeArray) {
        gl.glEnableClientState(GL11.GL_POINT_SIZE_ARRAY_OES);
      }
      gl.glEnableClientState(GL11.GL_COLOR_ARRAY);

      gl.glVertexPointer(3, GL11.GL_FIXED, 0, position.buffer);
      if (pointSizeArray) {
        gl.glPointSizePointerOES(GL11.GL_FIXED, 0, size.buffer);
      }
      gl.glColorPointer(4, GL11.GL_UNSIGNED_BYTE, 0, color.buffer);
      gl.glDrawArrays(GL11.GL_POINTS, 0, count);

      if (pointSizeArray) {
        gl.glDisableClientState(GL11.GL_POINT_SIZE_ARRAY_OES);
      }
      gl.glDisableClientState(GL11.GL_COLOR_ARRAY);
      gl.glTexEnvi(GL11.GL_POINT_SPRITE_OES, GL11.GL_COORD_REPLACE_OES,
          GL11.GL_FALSE);
      gl.glDisable(GL11.GL_POINT_SPRITE_OES);
    }
  }

  public void reset() {
    emiters.clear();
    attractors.clear();

    Particle[] partices = this.pool;
    int max = partices.length;
    for (int i = max - 1; i >= 0; i--) {
      // A lifetime of zero or less marks the slot as free for emitters.
      partices[i].lifetime = -1;
    }
    // With count at zero, render draws nothing until the next update posts points.
    count = 0;
  }

  public void addEmiter(Emiter emiter) {
    if (emiter == null) {
      throw new IllegalArgumentException("null emiter");
    }
    /* Prevent adding same emiter twice. */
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
    blur = enabled;
  }

  public void setPointSizeArrayEnabled(boolean enabled) {
    pointSizeArray = enabled;
  }

  public void setAttenuation(float[] att) {
    // The three values are passed as GL_POINT_DISTANCE_ATTENUATION, i.e. the constant, linear and
    // quadratic terms.
    if (att.length != 3) {
      throw new IllegalArgumentException("Passed array do not contains 3 elements");
    }
    this.att = att;
  }

  private int setAlpha(int c, int a) {
    // The color array is read by GL as four unsigned bytes in memory order with alpha last. On a
    // little-endian machine that last byte is the top byte of the int, on a big-endian one it is
    // the low byte. The RGB bits of c are kept either way.
    return LITTLE_ENDIAN? c & 0xFFFFFF | a << 24: c & 0xFFFFFF00 | a;
  }
}
