/*
 * Pairs an int array for editing on the CPU side with an IntBuffer of the same count from GLUtils.
 * Callers change array and then call update to copy it into the buffer.
 */
package com.soltenia.utils;

import com.soltenia.glu.GLUtils;

import java.nio.IntBuffer;

public class IntBufferWithArray {
	
	/** GL buffer version */
	public IntBuffer buffer;
	public int[] array;
	
	public IntBufferWithArray(int count) {
		buffer = GLUtils.allocateIntBufferCount(count);
		array = new int[count];
	}
	
	public IntBufferWithArray(int[] data) {
		buffer = GLUtils.allocateIntBufferCount(data.length);
		array = new int[data.length];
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
