/*
 * Extends the vertex array with one normal per vertex, kept as GLVector objects in a list parallel
 * to the positions. compile converts the normals to an IntBuffer before the base compile sets the
 * shared compiled flag, then uploads a normals VBO on a GL11 context. bind sets the vertex pointer
 * first and then a fixed-point normal pointer. release deletes the normals VBO before the base
 * release, whose recycle call reaches this class's override and clears the name.
 */
package com.soltenia.glu.arrays;

import com.soltenia.glu.GLUtils;
import com.soltenia.glu.GLVector;

import java.nio.IntBuffer;
import java.util.ArrayList;
import java.util.List;

import javax.microedition.khronos.opengles.GL10;
import javax.microedition.khronos.opengles.GL11;

/**
 * Array of normals
 */
public class GLNormalVertexArray extends GLVertexArray {
    private IntBuffer normalsArray;
    private int normalsBufferName;
    private List<GLVector> normals = new ArrayList<GLVector>();

    public GLNormalVertexArray() {
        this(true);
    }

    public GLNormalVertexArray(boolean useVBO) {
        super(useVBO);
    }

    @Override
    public void compile(GL10 gl) {
        // Must run before super.compile: once the base has set compiled, this branch would be
        // skipped and normalsArray would stay null.
        if (!compiled) {
            normalsArray = GLUtils.createIntArrayBuffer(normals);
            // release raw data
            normals = null;
        }

        super.compile(gl);

        if (useVBO && gl instanceof GL11) {
            normalsBufferName = GLUtils.createVBO((GL11) gl, normalsArray,
                    GL11.GL_STATIC_DRAW);
        }
    }

    @Override
    public void bind(GL10 gl) {
        super.bind(gl);

        // then normals
        if (normalsBufferName != 0) {
            GL11 gl11 = (GL11) gl;
            gl11.glBindBuffer(GL11.GL_ARRAY_BUFFER, normalsBufferName);
            // A bound VBO makes the last argument a byte offset of 0 into that buffer.
            gl11.glNormalPointer(GL10.GL_FIXED, 0, 0);
        } else {
            // The client buffer is rewound so GL reads from the first normal.
            normalsArray.position(0);
            gl.glNormalPointer(GL10.GL_FIXED, 0, normalsArray);
        }
    }

    @Override
    public void release(GL10 gl) {
        // release normals buffer if it was created
        if (normalsBufferName != 0) {
            GL11 gl11 = (GL11) gl;
            int[] buffers = new int[1];
            buffers[0] = normalsBufferName;
            gl11.glDeleteBuffers(1, buffers, 0);
        }

        // release common data
        super.release(gl);
    }

    @Override
    public void recycle() {
        super.recycle();
        // Only the name is cleared, with no GL call; bind then uses the client buffer until
        // compile runs again.
        normalsBufferName = 0;
    }

    // - Package ------------------------------------------

    final void addVertex(float x, float y, float z, float nx, float ny, float nz) {
        // The base call throws on a compiled array before the normal is added, so the positions
        // and normals never differ in count.
        super.addVertex(x, y, z);
        normals.add(new GLVector(nx, ny, nz));
    }

    final void addArray(GLNormalVertexArray array) {
        super.addArray(array);
        normals.addAll(array.normals);
    }

    // - Static -------------------------------------------

    public static void add(GLNormalVertexArray arr, float x, float y, float z,
            float nx, float ny, float nz) {
        arr.addVertex(x, y, z, nx, ny, nz);
    }

    public static <T extends GLNormalVertexArray> void add(T arr, T other) {
        arr.addArray(other);
    }
}
