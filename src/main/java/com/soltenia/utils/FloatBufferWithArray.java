/*
 * Pairs a float array for editing on the CPU side with a FloatBuffer of the same count from
 * GLUtils. Callers change array and then call update to copy it into the buffer.
 */
package com.soltenia.utils;

import com.soltenia.glu.GLUtils;

import java.nio.FloatBuffer;

public class FloatBufferWithArray {
	
	/** GL buffer version */
	public FloatBuffer buffer;
	public float[] array;
	
	public FloatBufferWithArray(int count) {
		buffer = GLUtils.allocateFloatBufferCount(count);
		array = new float[count];
	}
	
	public FloatBufferWithArray(float[] data) {
		buffer = GLUtils.allocateFloatBufferCount(data.length);
		array = new float[data.length];
		System.arraycopy(data, 0, array, 0, data.length);
		update();
	}
	
	public void update() {
		buffer.position(0);
		buffer.put(array);
		// Rewinding to 0 after the put leaves the buffer ready to be read from its start.
		buffer.position(0);
	}
	
	/** Update buffer with only some of the elements */
	public void update(int count) {
		buffer.position(0);
		// Copies only the first count values; the rest of the buffer keeps its earlier contents.
		buffer.put(array, 0, count);
		buffer.position(0);
	}
	
}
