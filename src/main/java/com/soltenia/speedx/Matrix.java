/*
 * Holds a 3x3 rotation in nine float fields: one of the setters fills it, and transform then
 * applies it to vectors. Each setter overwrites all nine entries, so no earlier setIdentity call
 * is needed.
 */
package com.soltenia.speedx;

import com.soltenia.glu.GLVector;

/**
 * 3x3 rotation matrix. Angles are in radians, axes are unit vectors, rotations are right-handed.
 */
public class Matrix {

    /**
     * Row-major layout: mRC is row R, column C, and transform dots each row with the column
     * vector.
     */
    private float m00, m01, m02, m10, m11, m12, m20, m21, m22;

    public void setIdentity() {
        m00 = m11 = m22 = 1;
        m01 = m02 = m10 = m12 = m20 = m21 = 0;
    }

    /**
     * Rotation by angle about axis.
     */
    public void setRotate(GLVector axis, float angle) {
        // The sine and cosine are computed once and passed on; the axis is used as given, so it
        // must already be unit length.
        setRotate2(axis.x, axis.y, axis.z, (float) Math.sin(angle), (float) Math.cos(angle));
    }

    /**
     * Rotation about the axis (ax, ay, az) by the angle whose sine and cosine are given.
     */
    public void setRotate2(float ax, float ay, float az, float sin, float cos) {
        // This is Rodrigues' form, cos·I + sin·[a]× + (1−cos)·a·aᵀ; for example, axis (0,0,1) with
        // sin 1 and cos 0 gives m01 = −1 and m10 = 1, turning (1,0,0) into (0,1,0).
        final float c = 1 - cos;
        m00 = ax * ax * c + cos;      m01 = ax * ay * c - az * sin; m02 = ax * az * c + ay * sin;
        m10 = ay * ax * c + az * sin; m11 = ay * ay * c + cos;      m12 = ay * az * c - ax * sin;
        m20 = az * ax * c - ay * sin; m21 = az * ay * c + ax * sin; m22 = az * az * c + cos;
    }

    /**
     * Rotation by x about the x axis, then by y about the y axis, then by z about the z axis.
     */
    public void setRotate(float x, float y, float z) {
        final float sx = (float) Math.sin(x), cx = (float) Math.cos(x);
        final float sy = (float) Math.sin(y), cy = (float) Math.cos(y);
        final float sz = (float) Math.sin(z), cz = (float) Math.cos(z);
        // The entries are the product Rz·Ry·Rx, so a transformed vector is rotated about x first.
        m00 = cz * cy; m01 = cz * sy * sx - sz * cx; m02 = cz * sy * cx + sz * sx;
        m10 = sz * cy; m11 = sz * sy * sx + cz * cx; m12 = sz * sy * cx - cz * sx;
        m20 = -sy;     m21 = cy * sx;                m22 = cy * cx;
    }

    /**
     * out = this * in; in and out may be the same vector.
     */
    public void transform(GLVector in, GLVector out) {
        // The inputs are copied before any write, so out can alias in without out.x corrupting the
        // later reads of x.
        final float x = in.x, y = in.y, z = in.z;
        out.x = m00 * x + m01 * y + m02 * z;
        out.y = m10 * x + m11 * y + m12 * z;
        out.z = m20 * x + m21 * y + m22 * z;
    }
}
