package com.soltenia.glu.spritetext;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.ShapeDrawable;

import com.soltenia.glu.spritetext.LabelMaker.Anchor;

import java.lang.reflect.Proxy;
import java.nio.IntBuffer;

import javax.microedition.khronos.egl.EGL10;
import javax.microedition.khronos.egl.EGLContext;
import javax.microedition.khronos.opengles.GL10;
import javax.microedition.khronos.opengles.GL11;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class LabelMakerTest {

    private static final String TEXT = "Speed 42";

    private final Paint paint = new Paint();
    private float[] quad;
    private float[] texCoords;

    /** The GPU stand-in, keeping what the last quad's vertex and texture pointers give it. */
    private final GL10 gl = (GL10) Proxy.newProxyInstance(GL10.class.getClassLoader(),
            new Class<?>[] { GL10.class, GL11.class }, (proxy, method, args) -> {
                if (method.getName().equals("glVertexPointer")) {
                    quad = read((IntBuffer) args[3]);
                } else if (method.getName().equals("glTexCoordPointer")) {
                    texCoords = read((IntBuffer) args[3]);
                }
                return method.invoke(((EGL10) EGLContext.getEGL()).eglCreateContext(null, null, null, null).getGL(), args);
            });

    private static float[] read(IntBuffer fixed) {
        float[] f = new float[8];
        for (int i = 0; i < 8; i++) {
            f[i] = fixed.get(fixed.position() + i) / 65536f;
        }
        return f;
    }

    public LabelMakerTest() {
        paint.setTextSize(32);
        paint.setAntiAlias(true);
    }

    private float textWidth() {
        return (float) Math.ceil(paint.measureText(TEXT));
    }

    private float textHeight() {
        return (float) Math.ceil(paint.descent() - paint.ascent());
    }

    /** The quad's corners: bottom-left, bottom-right, top-left, top-right. */
    private void assertQuad(float left, float bottom, float right, float top) {
        float[] expected = { left, bottom, right, bottom, left, top, right, top };
        for (int i = 0; i < 8; i++) {
            assertEquals("corner " + i / 2, expected[i], quad[i], 0.001f);
        }
    }

    @Test
    public void labelSizesFollowTextOutlinePaddingAndMinimumWidth() {
        LabelMaker labels = new LabelMaker(true, 1024, 1024, true);
        labels.initialize(gl);
        labels.beginAdding(gl);
        int plain = labels.add(gl, TEXT, paint);
        int outlined = labels.add(gl, TEXT, paint, Color.BLACK);
        int keyed = labels.addWithLabel(gl, "timer0", TEXT, paint);
        ShapeDrawable frame = new ShapeDrawable();
        frame.setPadding(3, 4, 5, 6);
        int framed = labels.add(gl, frame, TEXT, paint, Color.WHITE, -1, true, Color.BLACK);
        int wide = labels.add(gl, frame, TEXT, paint, Color.WHITE, 400, false, Color.BLACK);
        labels.endAdding(gl);

        float w = textWidth(), h = textHeight();
        assertTrue(w > 50 && h > 20);
        assertEquals(w, labels.getWidth(plain), 0);
        assertEquals(h, labels.getHeight(plain), 0);
        assertEquals(w + 4, labels.getWidth(outlined), 0);
        assertEquals(h + 4, labels.getHeight(outlined), 0);
        assertEquals("measured by its text, not its key", w, labels.getWidth(keyed), 0);
        assertEquals(w + 4 + 3 + 5, labels.getWidth(framed), 0);
        assertEquals(h + 4 + 4 + 6, labels.getHeight(framed), 0);
        assertEquals(400, labels.getWidth(wide), 0);
        assertEquals(h + 4 + 6, labels.getHeight(wide), 0);
    }

    @Test
    public void anchorsPlaceTheScaledLabelAroundThePoint() {
        LabelMaker labels = new LabelMaker(true, 1024, 1024, true);
        labels.initialize(gl);
        labels.beginAdding(gl);
        int id = labels.add(gl, TEXT, paint);
        int outlined = labels.add(gl, TEXT, paint, Color.BLACK);
        labels.endAdding(gl);
        float w = 2 * textWidth(), h = 2 * textHeight(), descent = 2 * paint.descent();
        float x = 100, y = 200;

        labels.beginDrawing(gl, 800, 480);
        labels.draw(gl, x, y, 2, Anchor.TOP_LEFT, id);
        assertQuad(x, y - h, x + w, y);
        float[] strike = { 0, textHeight() / 1024, textWidth() / 1024, textHeight() / 1024, 0, 0, textWidth() / 1024, 0 };
        for (int i = 0; i < 8; i++) {
            assertEquals("the quad shows its label upright", strike[i], texCoords[i], 0.0001f);
        }
        labels.draw(gl, x, y, 2, Anchor.TOP_RIGHT, id);
        assertQuad(x - w, y - h, x, y);
        labels.draw(gl, x, y, 2, Anchor.CENTER_LEFT, id);
        assertQuad(x, y - h / 2, x + w, y + h / 2);
        labels.draw(gl, x, y, 2, Anchor.CENTER, id);
        assertQuad(x - w / 2, y - h / 2, x + w / 2, y + h / 2);
        labels.draw(gl, x, y, 2, Anchor.CENTER_RIGHT, id);
        assertQuad(x - w, y - h / 2, x, y + h / 2);
        labels.draw(gl, x, y, 2, Anchor.BASELINE_LEFT, id);
        assertQuad(x, y - descent, x + w, y - descent + h);
        labels.draw(gl, x, y, 2, Anchor.BASELINE_RIGHT, id);
        assertQuad(x - w, y - descent, x, y - descent + h);
        labels.draw(gl, x, y, 2, Anchor.BOTTOM_LEFT, id);
        assertQuad(x, y, x + w, y + h);
        labels.draw(gl, x, y, 1, 1.5f, Anchor.BASELINE_LEFT, outlined);
        float bottom = y - 1.5f * (paint.descent() + 2);
        assertQuad(x, bottom, x + textWidth() + 4, bottom + 1.5f * (textHeight() + 4));
        labels.endDrawing(gl);
    }

    @Test
    public void fullRowsWrapAndAFullStrikeFailsNamingTheLabel() {
        paint.setTextSize(20);
        ColorDrawable bg = new ColorDrawable(Color.GRAY);
        LabelMaker labels = new LabelMaker(false, 64, 64, false);
        labels.initialize(gl);
        labels.beginAdding(gl);
        labels.add(gl, bg, "a", paint, Color.WHITE, 40, false, 0);
        int second = labels.add(gl, bg, "b", paint, Color.WHITE, 40, false, 0);
        labels.beginDrawing(gl, 64, 64);
        labels.draw(gl, 0, 0, 1, Anchor.BOTTOM_LEFT, second);
        labels.endDrawing(gl);
        float row = (textHeight() + 2) / 64;
        assertEquals("second label starts a new row", 0, texCoords[4], 0.0001f);
        assertEquals(row, texCoords[5], 0.0001f);
        int i = 0;
        try {
            for (; i < 10; i++) {
                labels.add(gl, bg, "label" + i, paint, Color.WHITE, 40, false, 0);
            }
            fail("the strike holds only a few rows");
        } catch (IllegalArgumentException e) {
            assertTrue(e.getMessage(), e.getMessage().contains("label" + i));
        }

        labels.initialize(gl);
        labels.beginAdding(gl);
        assertEquals("a new context starts the labels afresh", 0, labels.add(gl, "a", paint));
        labels.endAdding(gl);
    }
}
