/*
 * Extends the vertex array with one u,v texture coordinate per vertex, kept in a list parallel to
 * the positions. compile converts the coordinates to an IntBuffer before the base compile sets
 * compiled, then uploads a coordinate VBO on a GL11 context. bind sets the vertex pointer first
 * and then a two-component fixed-point texture-coordinate pointer. release deletes the coordinate
 * VBO and then calls the base release, whose recycle call reaches this class's override and zeroes
 * its name.
 */
package com.soltenia.glu.arrays;

import com.soltenia.glu.GLTexCoord;
import com.soltenia.glu.GLUtils;

import java.nio.IntBuffer;
import java.util.ArrayList;
import java.util.List;

import javax.microedition.khronos.opengles.GL10;
import javax.microedition.khronos.opengles.GL11;

/**
 * Array of textured vertices
 */
public class GLTexVertexArray extends GLVertexArray {
    private IntBuffer texCoordsArray;
    private int textCoordsBufferName;
    private List<GLTexCoord> texCoords = new ArrayList<GLTexCoord>();

    public GLTexVertexArray() {
        this(true);
    }

    public GLTexVertexArray(boolean useVBO) {
        super(useVBO);
    }

    @Override
    public void compile(GL10 gl) {
        // Runs before super.compile sets compiled, so the coordinates are converted once; repeated
        // compiles only rebuild the VBO from the kept buffer.
        if (!compiled) {
            texCoordsArray = GLUtils.createIntArrayBuffer(texCoords);
            // release raw data
            texCoords = null;
        }
        super.compile(gl);

        if (useVBO && gl instanceof GL11) {
            textCoordsBufferName = GLUtils.createVBO((GL11) gl, texCoordsArray,
                    GL11.GL_STATIC_DRAW);
        }
    }

    @Override
    public void bind(GL10 gl) {
        super.bind(gl);

        // then texture coords
        if (textCoordsBufferName != 0) {
            GL11 gl11 = (GL11) gl;
            gl11.glBindBuffer(GL11.GL_ARRAY_BUFFER, textCoordsBufferName);
            // A bound VBO turns the final argument into byte offset 0 within it.
            gl11.glTexCoordPointer(2, GL10.GL_FIXED, 0, 0);
        } else {
            // The client buffer is rewound so GL reads from the first coordinate pair.
            texCoordsArray.position(0);
            gl.glTexCoordPointer(2, GL10.GL_FIXED, 0, texCoordsArray);
        }
    }

    @Override
    public void release(GL10 gl) {
        // release texture coords buffer if it was created
        if (textCoordsBufferName != 0) {
            GL11 gl11 = (GL11) gl;
            int[] buffers = new int[1];
            buffers[0] = textCoordsBufferName;
            gl11.glDeleteBuffers(1, buffers, 0);
        }

        // release common data
        super.release(gl);
    }

    @Override
    public void recycle() {
        super.recycle();
        // Only forgets the name, with no GL call; bind falls back to the client buffer until the
        // next compile.
        textCoordsBufferName = 0;
    }

    // - Package ------------------------------------------

    final void addVertex(float x, float y, float z, float u, float v) {
        // The base call rejects a compiled array before texCoords, which compile sets to null, is
        // touched.
        super.addVertex(x, y, z);
        texCoords.add(new GLTexCoord(u, v));
    }

    final void addArray(GLTexVertexArray array) {
        super.addArray(array);
        texCoords.addAll(array.texCoords);
    }

    // - Static -------------------------------------------

    public static void add(GLTexVertexArray arr, float x, float y, float z,
            float u, float v) {
        arr.addVertex(x, y, z, u, v);
    }

    public static <T extends GLTexVertexArray> void add(T arr, T other) {
        arr.addArray(other);
    }
}
