/*
 * Extends the textured array with one normal per vertex, so each vertex carries a position, a u,v
 * pair and a GLVector normal in three parallel lists. compile converts normals, then texture
 * coordinates, then positions through the super chain before the base sets compiled, and then
 * creates VBOs for positions, texture coordinates and normals in that order. bind sets the normal
 * pointer last, after the inherited vertex and texture-coordinate pointers. release deletes the
 * normals VBO before the inherited release and recycle clear the rest.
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
 * Array containing textured vertices and normals
 */
public class GLTexNormalsVertexArray extends GLTexVertexArray {
    private IntBuffer normalsArray;
    private int normalsBufferName;
    private List<GLVector> normals = new ArrayList<GLVector>();

    public GLTexNormalsVertexArray() {
        this(true);
    }

    public GLTexNormalsVertexArray(boolean useVBO) {
        super(useVBO);
    }

    @Override
    public void compile(GL10 gl) {
        // Has to precede super.compile, because the flag the base sets would otherwise skip this
        // conversion and leave normalsArray null.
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
            // With a VBO bound, 0 is the byte offset of the first normal in that buffer.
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
        normalsBufferName = 0;
    }

    // - Package ------------------------------------------

    final void addVertex(float x, float y, float z, float u, float v, float nx,
            float ny, float nz) {
        // The textured addVertex adds the position and coordinates first and throws on a compiled
        // array, before the normal is appended.
        super.addVertex(x, y, z, u, v);
        normals.add(new GLVector(nx, ny, nz));
    }

    final void addArray(GLTexNormalsVertexArray array) {
        super.addArray(array);
        normals.addAll(array.normals);
    }

    // - Static -------------------------------------------

    public static void add(GLTexNormalsVertexArray arr, float x, float y,
            float z, float u, float v, float nx, float ny, float nz) {
        arr.addVertex(x, y, z, u, v, nx, ny, nz);
    }

    /**
     * The T bound selects this class's addArray, so other's normals are merged along with its
     * coordinates and positions.
     */
    public static <T extends GLTexNormalsVertexArray> void add(T arr, T other) {
        arr.addArray(other);
    }
}
