package com.soltenia.speedx.simplemesh;

/**
 * Triangle mesh: vertices as packed x, y, z floats, three indices per triangle.
 */
public interface MeshData {

    float[] getVertices();

    int[] getIndices();
}
