/*
 * Builds both tunnel meshes for each pair of part types in PARTS and reads their vertex buffers
 * back as xyz floats, dividing the fixed-point one by 65536. At each end of the morph, the
 * vertices are compared with the tube or flat shape computed from the mesh's own p, t and up
 * arrays. At half morph, the distance between neighbouring vertices is checked instead. One test
 * also checks that every triangle index joins vertices of neighbouring rings and columns.
 */
package com.soltenia.speedx;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.soltenia.glu.GLVector;
import com.soltenia.speedx.legacy.FixedTunnelMesh;

import java.nio.FloatBuffer;
import java.nio.IntBuffer;
import java.nio.ShortBuffer;
import java.util.Random;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Both tunnel meshes, each built from its current and next part type: morph 0 shows the current part, full morph the next. */
@RunWith(RobolectricTestRunner.class)
public class TunnelMorphTest {

    /** current part, next part: 0 tube, 1 flat, 2 outer tube (built around -up) */
    private static final int[][] PARTS = { { 0, 1 }, { 1, 0 }, { 1, 2 }, { 2, 1 } };
    /**
     * TUBE_SIDE is the chord between neighbouring vertices of a 16-vertex unit ring, 2 sin(π/16) ≈
     * 0.390.
     */
    private static final float TUBE_SIDE = (float) (2 * Math.sin(Math.PI / 16));

    private static float[] read(FloatBuffer b) {
        float[] xyz = new float[b.capacity()];
        // Absolute get(i) reads leave the buffer's position where it was.
        for (int i = 0; i < xyz.length; i++) {
            xyz[i] = b.get(i);
        }
        return xyz;
    }

    private static float[] read(IntBuffer b) {
        float[] xyz = new float[b.capacity()];
        for (int i = 0; i < xyz.length; i++) {
            // The fixed mesh stores 16.16 fixed-point values, so dividing by 65536 turns 65536
            // into 1.0.
            xyz[i] = b.get(i) / 65536f;
        }
        return xyz;
    }

    /**
     * Checks each cross-section k against the tube of radius 1 round p[k] (vertex j at angle j·2π/16 from
     * up, or -up for the outer tube, about t), or the flat floor one unit below p[k], vertex j
     * (8 - j)·flatSide along t × up.
     */
    private static void assertShape(String what, Object mesh, float[] xyz, int current, int next, boolean flat, float flatSide) {
        GLVector[] p = GameHarness.field(mesh, "p"), t = GameHarness.field(mesh, "t"), up = GameHarness.field(mesh, "up");
        // The tube end of each pair decides the sign: type 0 is built round up and gives +1, type
        // 2 round -up and gives -1. For example, {1, 2} gives -1.
        float sign = (current == 1 ? next : current) == 0 ? 1 : -1;
        for (int k = 0; k < p.length; k++) {
            GLVector side = GLVector.normalizedCross(t[k], up[k], new GLVector());
            float[] pk = { p[k].x, p[k].y, p[k].z }, uk = { up[k].x, up[k].y, up[k].z }, sk = { side.x, side.y, side.z };
            // Each ring has 17 vertices, and j = 16 repeats the angle of j = 0 at 2π, so the ring
            // closes. On the floor, j = 8 lies directly below p[k].
            for (int j = 0; j <= 16; j++) {
                double a = j * Math.PI / 8;
                for (int d = 0; d < 3; d++) {
                    float expected = flat ? pk[d] - uk[d] + (8 - j) * flatSide * sk[d]
                            : pk[d] + sign * uk[d] * (float) Math.cos(a) + sk[d] * (float) Math.sin(a);
                    // Section k's vertex j sits at float (k × 17 + j) × 3 + d.
                    assertEquals(what + " section " + k + " vertex " + j, expected, xyz[(k * 17 + j) * 3 + d], 2e-3f);
                }
            }
        }
    }

    /** Neighbouring vertices of every cross-section lie width apart. */
    private static void assertWidths(String what, float[] xyz, float width) {
        for (int i = 0; i + 3 < xyz.length; i += 3) {
            // Vertex 16 of a ring is skipped, because the next vertex in the buffer starts the
            // following section.
            if ((i / 3) % 17 != 16) {
                float dx = xyz[i + 3] - xyz[i], dy = xyz[i + 4] - xyz[i + 1], dz = xyz[i + 5] - xyz[i + 2];
                assertEquals(what + " vertex " + i / 3, width, (float) Math.sqrt(dx * dx + dy * dy + dz * dz), 2e-3f);
            }
        }
    }

    @Test
    public void floatMeshMorphsBetweenTubeAndFlatKeepingStripWidths() {
        for (int[] c : PARTS) {
            String what = "parts " + c[0] + "->" + c[1];
            FloatTunnelMesh mesh = new FloatTunnelMesh(new Random(5), false);
            mesh.init(c[0], c[1]);
            FloatBuffer vertices = GameHarness.field(mesh, "vertices");
            mesh.morph(0);
            // Every pair contains type 1, so exactly one end of each morph is flat: morph 0 is
            // flat when the current part is 1, and morph 1 is flat otherwise.
            assertShape(what + " at 0", mesh, read(vertices), c[0], c[1], c[0] == 1, TUBE_SIDE);
            mesh.morph(1);
            assertShape(what + " at 1", mesh, read(vertices), c[0], c[1], c[0] != 1, TUBE_SIDE);
            mesh.morph(0.5f);
            // The float mesh's flat side equals TUBE_SIDE, so the strip widths stay the same all
            // through the morph.
            assertWidths(what + " at 0.5", read(vertices), TUBE_SIDE);
        }
    }

    @Test
    public void floatMeshTrianglesJoinNeighbouringVertices() {
        FloatTunnelMesh mesh = new FloatTunnelMesh(new Random(5), false);
        for (String name : new String[] { "indices", "bandIndices" }) {
            ShortBuffer b = GameHarness.field(mesh, name);
            for (int i = 0; i < b.capacity(); i++) {
                // first is the first index of the triangle that i belongs to. Every index must be
                // below 17 × 51 = 867, that is within 51 rings of 17, and at most one column and
                // one ring away from first.
                int v = b.get(i), first = b.get(i - i % 3);
                assertTrue(name + " " + i, v < 17 * 51 && Math.abs(v % 17 - first % 17) <= 1 && Math.abs(v / 17 - first / 17) <= 1);
            }
        }
    }

    @Test
    public void fixedMeshMorphsBetweenTubeAndFlat() {
        // The fixed mesh's flat side is 2 sin(π/12) ≈ 0.518, which differs from the tube chord. So
        // at 128, half of the full morph of 256, the widths are the mean of the two.
        final float flatSide = (float) (2 * Math.sin(Math.PI / 12));
        for (int[] c : PARTS) {
            String what = "parts " + c[0] + "->" + c[1];
            FixedTunnelMesh mesh = new FixedTunnelMesh(new Random(5), false);
            mesh.init(c[0], c[1]);
            IntBuffer vertices = GameHarness.field(mesh, "vertices");
            mesh.morph(0);
            assertShape(what + " at 0", mesh, read(vertices), c[0], c[1], c[0] == 1, flatSide);
            mesh.morph(256);
            assertShape(what + " at 256", mesh, read(vertices), c[0], c[1], c[0] != 1, flatSide);
            mesh.morph(128);
            assertWidths(what + " at 128", read(vertices), (TUBE_SIDE + flatSide) / 2);
        }
    }
}
