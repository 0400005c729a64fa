/*
 * Wraps a MeshData whose vertices are flat x,y,z triples and whose indices come in triangle
 * triples. The constructor stores the bounding-box centre. compile builds per-vertex normals from
 * area-weighted face normals and fills the client-memory buffers. render reads those buffers, so
 * it needs compile to have run first.
 */
package com.soltenia.speedx.simplemesh;

import com.soltenia.glu.GLUtils;
import com.soltenia.glu.GLVector;

import java.nio.IntBuffer;
import java.nio.ShortBuffer;

import javax.microedition.khronos.opengles.GL10;
import javax.microedition.khronos.opengles.GL11;

/**
 * Indexed triangle mesh drawn from client memory in 16.16 fixed point; the normals for lit
 * rendering are the averaged normals of the faces around each vertex.
 */
public class Mesh {

    private final MeshData data;
    private final GLVector center = new GLVector();
    /**
     * These stay null until compile fills them.
     */
    private IntBuffer vertices;
    private IntBuffer normals;
    private ShortBuffer indices;

    private Mesh(MeshData data) {
        this.data = data;
        float[] v = data.getVertices();
        // Both bounds are seeded from the first vertex, so the array must hold at least one
        // vertex.
        float[] min = { v[0], v[1], v[2] };
        float[] max = { v[0], v[1], v[2] };
        // i % 3 picks the axis; for example, {0,0,0, 2,4,−2} gives a centre of (1,2,−1).
        for (int i = 3; i < v.length; i++) {
            min[i % 3] = Math.min(min[i % 3], v[i]);
            max[i % 3] = Math.max(max[i % 3], v[i]);
        }
        center.set((min[0] + max[0]) / 2, (min[1] + max[1]) / 2, (min[2] + max[2]) / 2);
    }

    public static Mesh create(MeshData data) {
        return new Mesh(data);
    }

    /**
     * Centre of the bounding box.
     */
    public GLVector center() {
        return center;
    }

    public void compile(GL10 gl) {
        float[] v = data.getVertices();
        int[] idx = data.getIndices();
        // Zero-initialised accumulators, one per vertex coordinate.
        float[] n = new float[v.length];
        // The short cast keeps the low 16 bits, which GL_UNSIGNED_SHORT reads back as 0–65535, so
        // the indices must stay below 65536.
        short[] s = new short[idx.length];
        for (int i = 0; i < idx.length; i += 3) {
            // a, b and c are the offsets of each corner's x coordinate in v.
            int a = idx[i] * 3, b = idx[i + 1] * 3, c = idx[i + 2] * 3;
            float ux = v[b] - v[a], uy = v[b + 1] - v[a + 1], uz = v[b + 2] - v[a + 2];
            float wx = v[c] - v[a], wy = v[c + 1] - v[a + 1], wz = v[c + 2] - v[a + 2];
            // the face normal, weighted by the face's area
            float nx = uy * wz - uz * wy, ny = uz * wx - ux * wz, nz = ux * wy - uy * wx;
            // The face's u×w normal is added to each of its corners; its direction follows the
            // corner order.
            for (int k = 0; k < 3; k++) {
                int p = idx[i + k] * 3;
                n[p] += nx;
                n[p + 1] += ny;
                n[p + 2] += nz;
                s[i + k] = (short) idx[i + k];
            }
        }
        for (int p = 0; p < n.length; p += 3) {
            float len2 = n[p] * n[p] + n[p + 1] * n[p + 1] + n[p + 2] * n[p + 2];
            // Vertices used by no face, or only by degenerate faces, keep a zero normal instead of
            // being scaled by an inverse of zero.
            if (len2 > 0) {
                float len = GLUtils.invSqrt(len2);
                n[p] *= len;
                n[p + 1] *= len;
                n[p + 2] *= len;
            }
        }
        // render passes these buffers to GL as GL_FIXED, so they must hold 16.16 values.
        vertices = GLUtils.createIntBufferFromArray(v);
        normals = GLUtils.createIntBufferFromArray(n);
        indices = GLUtils.allocateShortBuffer(s);
    }

    /**
     * Draws the triangles; the caller enables the vertex array (and the normal array when lit).
     */
    public void render(GL10 gl, boolean lit) {
        if (gl instanceof GL11) {
            // the arrays are in client memory, so no buffer object may stay bound
            ((GL11) gl).glBindBuffer(GL11.GL_ARRAY_BUFFER, 0);
        }
        // GL reads from the buffer's current position, so it is rewound before each call.
        vertices.position(0);
        gl.glVertexPointer(3, GL10.GL_FIXED, 0, vertices);
        if (lit) {
            normals.position(0);
            gl.glNormalPointer(GL10.GL_FIXED, 0, normals);
        }
        indices.position(0);
        // The capacity is the full index count, three per triangle.
        gl.glDrawElements(GL10.GL_TRIANGLES, indices.capacity(), GL10.GL_UNSIGNED_SHORT, indices);
    }
}
