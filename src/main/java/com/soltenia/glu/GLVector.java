/*
 * Holds a mutable three-float vector and the vector math run on it; the static helpers write into
 * a caller-supplied object instead of allocating. Equality and hashing both go through
 * GLUtils.toFixed, so vectors compare by their converted values rather than by raw floats, and
 * equals and hashCode stay consistent with each other. As a GLArrayElement it writes its three
 * components into an int buffer as converted values, or into a float buffer as raw floats.
 */
package com.soltenia.glu;

import android.util.FloatMath;

import java.nio.FloatBuffer;
import java.nio.IntBuffer;

/**
 * 3-component vector
 */
public class GLVector implements GLArrayElement<IntBuffer> {
    /**
     * Byte count returned by size(): three components of 4 bytes each, which is what either put
     * method writes.
     */
    public static final int SIZE = 12;

    public float x, y, z;

    public GLVector() {
        this(0.0f, 0.0f, 0.0f);
    }

    public GLVector(float x, float y, float z) {
        this.x = x;
        this.y = y;
        this.z = z;
    }

    public void set(float x, float y, float z) {
        this.x = x;
        this.y = y;
        this.z = z;
    }

    public void set(GLVector in) {
        this.x = in.x;
        this.y = in.y;
        this.z = in.z;
    }

    /**
     * Int components go through GLUtils.toFloat instead of a plain cast.
     */
    public void set(int x, int y, int z) {
        this.x = GLUtils.toFloat(x);
        this.y = GLUtils.toFloat(y);
        this.z = GLUtils.toFloat(z);
    }

    public float length() {
        return FloatMath.sqrt(this.x * this.x + this.y * this.y + this.z
                * this.z);
    }

    /**
     * Java float == treats -0.0f as equal to 0.0f, so a vector of negative zeros also counts as
     * empty.
     */
    public boolean isEmpty() {
        return 0.0f == this.x && 0.0f == this.y && 0.0f == this.z;
    }

    @Override
    public boolean equals(Object o) {
        boolean result = false;
        if (o instanceof GLVector) {
            GLVector v = (GLVector) o;
            result = GLUtils.toFixed(this.x) == GLUtils.toFixed(v.x)
                    && GLUtils.toFixed(this.y) == GLUtils.toFixed(v.y)
                    && GLUtils.toFixed(this.z) == GLUtils.toFixed(v.z);
        }
        return result;
    }

    @Override
    public int hashCode() {
        // Sums the same converted components that equals compares, so equal vectors share a hash;
        // the sum ignores order, so [1, 2, 3] and [3, 2, 1] collide.
        return GLUtils.toFixed(x) + GLUtils.toFixed(y) + GLUtils.toFixed(z);
    }

    @Override
    public String toString() {
        return "[" + this.x + ", " + this.y + ", " + this.z + "]";
    }

    // GLArrayElement override
    // ----------------------------------------------------------------------------

    @Override
    public void put(IntBuffer buffer) {
        buffer.put(GLUtils.toFixed(this.x));
        buffer.put(GLUtils.toFixed(this.y));
        buffer.put(GLUtils.toFixed(this.z));
    }

    public void put(FloatBuffer buffer) {
        buffer.put(this.x);
        buffer.put(this.y);
        buffer.put(this.z);
    }

    @Override
    public int size() {
        return SIZE;
    }

    // Utilities
    // -----------------------------------------------------------------------------

    public static GLVector normalizedCross(GLVector v1, GLVector v2,
            GLVector result) {
        // The cross product is held in locals and written to result only at the end, so result may
        // be the same object as v1 or v2. Example: [1,0,0] x [0,1,0] gives [0,0,1], whose squared
        // length 1 is passed to invSqrt.
        float x = v1.y * v2.z - v1.z * v2.y;
        float y = v1.z * v2.x - v1.x * v2.z;
        float z = v1.x * v2.y - v1.y * v2.x;
        final float length = GLUtils.invSqrt(x * x + y * y + z * z);
        x *= length;
        y *= length;
        z *= length;
        result.x = x;
        result.y = y;
        result.z = z;

        return result;
    }

    /**
     * Scales v in place by the inverse square root of its squared length and returns the same
     * object.
     */
    public static GLVector normalize(GLVector v) {
        float x = v.x;
        float y = v.y;
        float z = v.z;
        final float length = GLUtils.invSqrt(x * x + y * y + z * z);
        v.x = x * length;
        v.y = y * length;
        v.z = z * length;
        return v;
    }

    /**
     * Reads a into locals first, so out may be a itself; otherwise a is left unchanged.
     */
    public static GLVector normalize2(GLVector a, GLVector out) {
        float x = a.x;
        float y = a.y;
        float z = a.z;
        final float length = GLUtils.invSqrt(x * x + y * y + z * z);
        out.x = x * length;
        out.y = y * length;
        out.z = z * length;
        return out;
    }

    public static float dot(GLVector v1, GLVector v2) {
        return v1.x * v2.x + v1.y * v2.y + v1.z * v2.z;
    }

    public static GLVector negate(GLVector a, GLVector out) {
        out.x = -a.x;
        out.y = -a.y;
        out.z = -a.z;
        return out;
    }

    public static GLVector add(GLVector a, GLVector b, GLVector out) {
        out.x = a.x + b.x;
        out.y = a.y + b.y;
        out.z = a.z + b.z;
        return out;
    }

    public static GLVector mul(float f, GLVector v, GLVector result) {
        result.x = v.x * f;
        result.y = v.y * f;
        result.z = v.z * f;
        return result;
    }

    public static GLVector lerp(GLVector v1, GLVector v2, float k, GLVector out) {
        // Each output component reads only the matching components of v1 and v2, so out may alias
        // either input; k of 0 gives v1, k of 1 gives v2, and 0.5 gives the midpoint.
        out.x = v1.x + (v2.x - v1.x) * k;
        out.y = v1.y + (v2.y - v1.y) * k;
        out.z = v1.z + (v2.z - v1.z) * k;
        return out;
    }
}
