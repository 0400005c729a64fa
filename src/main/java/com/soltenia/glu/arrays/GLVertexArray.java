/*
 * Base of the vertex-array family: positions are collected as GLVector objects, and compile
 * flattens them once into an IntBuffer, drops the list, sets compiled and, when useVBO is set and
 * the context is GL11, uploads a VBO. bind requires a prior compile and points GL at the VBO if
 * one exists, otherwise at the client buffer. release deletes the VBO and calls recycle, which
 * subclasses override to clear their own names. Subclasses convert their parallel lists before
 * calling this compile, since the flag set here stops any later conversion.
 */
package com.soltenia.glu.arrays;

import com.soltenia.glu.GLUtils;
import com.soltenia.glu.GLVector;

import java.nio.IntBuffer;
import java.util.ArrayList;
import java.util.List;

import javax.microedition.khronos.opengles.GL10;
import javax.microedition.khronos.opengles.GL11;

public class GLVertexArray {
    List<GLVector> vertices;
    boolean compiled;
    IntBuffer verticesArray;
    final boolean useVBO;
    int verticesBufferName;
    int size;

    public GLVertexArray() {
        this(true);
    }

    public GLVertexArray(boolean useVBO) {
        this.useVBO = useVBO;
        vertices = new ArrayList<GLVector>();
    }

    /**
     * May run again after release: compiled is already true, so the kept IntBuffer is reused and
     * only a new VBO is created.
     */
    public void compile(GL10 gl) {
        if (!compiled) {
           verticesArray = GLUtils.createIntArrayBuffer(vertices);
           vertices = null; // release raw data
           compiled = true;
        }
        if (useVBO && (gl instanceof GL11)) {
            verticesBufferName = GLUtils.createVBO((GL11) gl, verticesArray,
                    GL11.GL_STATIC_DRAW);
        }
    }

    public void bind(GL10 gl) {
        // Subclass bind methods call this first, so the check covers them as well.
        if (!compiled) throw new IllegalStateException("Array is not compiled");
        if (verticesBufferName != 0) {
            GL11 gl11 = (GL11) gl;
            gl11.glBindBuffer(GL11.GL_ARRAY_BUFFER, verticesBufferName);
            gl11.glVertexPointer(3, GL10.GL_FIXED, 0, 0);
        } else {
            // Rewinding matters because GL reads the client buffer from its current position.
            verticesArray.position(0);
            gl.glVertexPointer(3, GL10.GL_FIXED, 0, verticesArray);
        }
    }

    public void release(GL10 gl) {
        if (verticesBufferName != 0) {
            GL11 gl11 = (GL11) gl;
            int[] buffers = new int[1];
            buffers[0] = verticesBufferName;
            gl11.glDeleteBuffers(1, buffers, 0);
        }
        // recycle is virtual, so this one call also clears every subclass buffer name.
        recycle();
    }

    /**
     * Drops the name without any GL call; bind then uses the client-side buffer until compile runs
     * again.
     */
    public void recycle() {
        verticesBufferName = 0;
    }

    public final int size() {
        return size;
    }

    // - Package -----------------------------------------------------------------

    final void addVertex(float x, float y, float z) {
        if (compiled) throw new IllegalStateException("Array is already compiled");
        vertices.add(new GLVector(x, y, z));
        // size follows the list count and keeps its value after compile sets vertices to null.
        size = vertices.size();
    }

    final void addArray(GLVertexArray other) {
        // other must still hold its raw list, and a compiled array has already dropped it.
        if (other.compiled)  throw new IllegalArgumentException("Cannot add compiled array");
        if (compiled) throw new IllegalStateException("Array is already compiled");
        vertices.addAll(other.vertices);
        size = vertices.size();
    }

    public static void add(GLVertexArray arr, float x, float y, float z) {
        arr.addVertex(x, y, z);
    }

    /**
     * T lets the subclass overloads share this pattern; here it binds to the base addArray and
     * merges positions only.
     */
    public static <T extends GLVertexArray> void add(T arr, T other) {
        arr.addArray(other);
    }
}
