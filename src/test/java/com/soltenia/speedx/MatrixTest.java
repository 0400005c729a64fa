/*
 * Checks both forms of Matrix.setRotate, and setIdentity, by transforming vectors through one
 * shared Matrix and comparing the results with values from GLVector and trigonometry within 1e-5.
 */
package com.soltenia.speedx;

import static org.junit.Assert.assertEquals;

import com.soltenia.glu.GLVector;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class MatrixTest {

    private final Matrix m = new Matrix();

    private GLVector turn(float x, float y, float z) {
        // The same vector is passed as both source and target, so every check also covers
        // transforming a vector in place.
        GLVector v = new GLVector(x, y, z);
        m.transform(v, v);
        return v;
    }

    private static void assertVector(float x, float y, float z, GLVector v) {
        assertEquals(v.toString(), x, v.x, 1e-5f);
        assertEquals(v.toString(), y, v.y, 1e-5f);
        assertEquals(v.toString(), z, v.z, 1e-5f);
    }

    @Test
    public void axisRotationIsRightHandedAndCarriesOneTangentOntoTheNext() {
        m.setRotate(new GLVector(0, 0, 1), (float) (Math.PI / 2));
        // A quarter turn about +z takes +x to +y, which is what a right-handed rotation does.
        assertVector(0, 1, 0, turn(1, 0, 0));

        // as the tunnel carries its up vector along the spline
        GLVector t0 = GLVector.normalize(new GLVector(1, 2, 3));
        GLVector t1 = GLVector.normalize(new GLVector(-2, 1, 0.5f));
        GLVector axis = GLVector.normalizedCross(t0, t1, new GLVector());
        // The angle between two unit tangents is the acos of their dot product. Turning by that
        // angle about their normalized cross product takes t0 onto t1 and leaves the axis where it
        // is.
        m.setRotate(axis, (float) Math.acos(GLVector.dot(t0, t1)));
        assertVector(t1.x, t1.y, t1.z, turn(t0.x, t0.y, t0.z));
        assertVector(axis.x, axis.y, axis.z, turn(axis.x, axis.y, axis.z));
    }

    @Test
    public void eulerRotationTurnsAboutXThenYThenZ() {
        final float a = 0.3f, b = -0.7f, c = 1.1f;
        m.setRotate(a, 0, 0);
        // Rotating (0, 1, 0) by a about x gives (0, cos a, sin a). The next two pairs check y and
        // z in the same way.
        assertVector(0, (float) Math.cos(a), (float) Math.sin(a), turn(0, 1, 0));
        m.setRotate(0, b, 0);
        assertVector((float) Math.sin(b), 0, (float) Math.cos(b), turn(0, 0, 1));
        m.setRotate(0, 0, c);
        assertVector((float) Math.cos(c), (float) Math.sin(c), 0, turn(1, 0, 0));

        // The three single-axis rotations are applied one after another, x first, and the combined
        // setRotate(a, b, c) must give the same vector.
        GLVector stepwise = new GLVector(0.2f, -0.5f, 0.8f);
        m.setRotate(a, 0, 0);
        m.transform(stepwise, stepwise);
        m.setRotate(0, b, 0);
        m.transform(stepwise, stepwise);
        m.setRotate(0, 0, c);
        m.transform(stepwise, stepwise);
        m.setRotate(a, b, c);
        assertVector(stepwise.x, stepwise.y, stepwise.z, turn(0.2f, -0.5f, 0.8f));

        m.setIdentity();
        assertVector(0.2f, -0.5f, 0.8f, turn(0.2f, -0.5f, 0.8f));
    }
}
