/*
 * Extends the vertex array with one packed ARGB color per vertex, kept in a list that runs
 * parallel to the inherited vertex list. compile converts the colors to an IntBuffer before
 * calling the base compile, which is what sets the shared compiled flag, and then uploads a color
 * VBO on a GL11 context. bind sets the vertex pointer first, then a four-component fixed-point
 * color pointer. release deletes the color VBO and then calls the base release, whose recycle call
 * reaches this class's override and zeroes the color name too.
 */
package com.soltenia.glu.arrays;

import com.soltenia.glu.GLColor;
import com.soltenia.glu.GLUtils;

import java.nio.IntBuffer;
import java.util.ArrayList;
import java.util.List;

import javax.microedition.khronos.opengles.GL10;
import javax.microedition.khronos.opengles.GL11;

/**
 * Colored vertex array contains vertices and colors
 */
public class GLColorVertexArray extends GLVertexArray {
    private IntBuffer colorsArray;
    private int colorBufferName;
    private List<GLColor> colors = new ArrayList<GLColor>();

    public GLColorVertexArray() {
        this(true);
    }

    public GLColorVertexArray(boolean useVBO) {
        super(useVBO);
    }

    @Override
    public void compile(GL10 gl) {
        // This check runs before super.compile sets compiled, so the colors are converted exactly
        // once; a later compile only re-creates the VBO from the kept buffer.
        if (!compiled) {
            colorsArray = GLUtils.createIntArrayBuffer(colors);
            // release raw data
            colors = null;
        }

        super.compile(gl);

        if (useVBO && gl instanceof GL11) {
            colorBufferName = GLUtils.createVBO((GL11) gl, colorsArray,
                    GL11.GL_STATIC_DRAW);
        }
    }

    @Override
    public void bind(GL10 gl) {
        super.bind(gl);

        // then colors
        if (colorBufferName != 0) {
            GL11 gl11 = (GL11) gl;
            gl11.glBindBuffer(GL11.GL_ARRAY_BUFFER, colorBufferName);
            // With a VBO bound, the final 0 is a byte offset into it rather than a client pointer.
            gl11.glColorPointer(4, GL10.GL_FIXED, 0, 0);
        } else {
            // The client buffer is rewound so GL reads the colors from the first vertex.
            colorsArray.position(0);
            gl.glColorPointer(4, GL10.GL_FIXED, 0, colorsArray);
        }
    }

    @Override
    public void release(GL10 gl) {
        // release color buffer if it was created
        if (colorBufferName != 0) {
            GL11 gl11 = (GL11) gl;
            int[] buffers = new int[1];
            buffers[0] = colorBufferName;
            gl11.glDeleteBuffers(1, buffers, 0);
        }

        // release common data
        super.release(gl);
    }

    @Override
    public void recycle() {
        super.recycle();
        colorBufferName = 0;
    }

    // - Package ------------------------------------------

    final void addVertex(float x, float y, float z, int argb) {
        // The base call throws on a compiled array before colors is touched, so the vertex and
        // color lists stay the same length.
        super.addVertex(x, y, z);
        colors.add(new GLColor(argb));
    }

    final void addArray(GLColorVertexArray array) {
        super.addArray(array);
        colors.addAll(array.colors);
    }

    // - Static -------------------------------------------

    public static void add(GLColorVertexArray arr, float x, float y, float z,
            int argb) {
        arr.addVertex(x, y, z, argb);
    }

    public static <T extends GLColorVertexArray> void add(T arr, T other) {
        arr.addArray(other);
    }
}
