package com.soltenia.glu;

import java.nio.IntBuffer;

/**
 * Storage for texture coordinates
 *
 */
public class GLTexCoord implements GLArrayElement<IntBuffer> {

	/**
	 * Two 16.16 fixed ints of 4 bytes each, 8 in all; this is a byte count.
	 */
	public static final int SIZE = GLUtils.INT_SIZE * 2;
	
	private int u;
	
	private int v;
	
	public GLTexCoord(float u, float v) {
		this.u = GLUtils.toFixed(u);
		this.v = GLUtils.toFixed(v);
	}
	
	/* (non-Javadoc)
	 * @see com.soltenia.glu.GLArrayElement#put(java.nio.Buffer)
	 */
	@Override
	public void put(IntBuffer buffer) {
		// Writes u then v as fixed point.
		buffer.put(u);
		buffer.put(v);
	}

	/* (non-Javadoc)
	 * @see com.soltenia.glu.GLArrayElement#size()
	 */
	@Override
	public int size() {
		return SIZE;
	}
}
