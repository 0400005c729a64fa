/*
 * Adds two-component texture coordinates on top of the colored array, so each vertex carries a
 * position, an ARGB color and a u,v pair. compile converts texture coordinates, then colors, then
 * vertices through the super calls, and the VBOs are then created in the reverse order: vertices,
 * colors, texture coordinates. bind sets the vertex, color and texture-coordinate pointers in that
 * order. release deletes this class's buffer before delegating, and recycle clears it after the
 * inherited names.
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
 * Vertex array contains vertices, texture coordinates and colors. May be compiled and bound
 */
public class GLTexColorVertexArray extends GLColorVertexArray {
    private List<GLTexCoord> texCoords = new ArrayList<GLTexCoord>();
    private IntBuffer texCoordsArray;
    int textCoordsBufferName;

    public GLTexColorVertexArray() {
        this(true);
    }

    public GLTexColorVertexArray(boolean useVBO) {
        super(useVBO);
    }

    @Override
    public void compile(GL10 gl) {
        // Must come before super.compile, because the base compile is what sets compiled;
        // converting afterwards would be skipped and leave texCoordsArray null for bind.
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
            // Two fixed-point values per vertex, read from offset 0 of the bound VBO.
            gl11.glTexCoordPointer(2, GL10.GL_FIXED, 0, 0);
        } else {
            // The client buffer is rewound so GL starts at the first coordinate pair.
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
        textCoordsBufferName = 0;
    }

    // - Package -------------------------------------------

    final void addVertex(float x, float y, float z, float u, float v, int argb) {
        // Goes through the colored addVertex, which adds the position first, so a compiled array
        // throws before any of the three lists changes.
        super.addVertex(x, y, z, argb);
        texCoords.add(new GLTexCoord(u, v));
    }

    final void addArray(GLTexColorVertexArray array) {
        super.addArray(array);
        texCoords.addAll(array.texCoords);
    }

    // - Static --------------------------------------------

    public static void add(GLTexColorVertexArray arr, float x, float y,
            float z, float tx, float ty, int argb) {
        arr.addVertex(x, y, z, tx, ty, argb);
    }

    /**
     * The T bound resolves addArray to this class's overload, so other's texture coordinates,
     * colors and positions are all appended.
     */
    public static <T extends GLTexColorVertexArray> void add(T arr, T other) {
        arr.addArray(other);
    }
}
