/*
 * Abstract base for tunnel meshes: defines tube constants and part codes, and requires subclasses
 * to report their current part and read or set the next part.
 */
package com.soltenia.speedx;

/**
 * Base class for tunnel meshes
 */
public abstract class TunnelMesh {
	
	/**
	 * TUBE_CENTER_VERT is half of TUBE_SEGMENTS.
	 */
	public static final int TUBE_CENTER_VERT = 8;
	public static final int TUBE_SEGMENTS = 16;
	//---------------------------------------------------------------
	
	// Enumeration constants
	public static final int INNER_TUBE_PART = 0;
	public static final int FLAT_PART = 1;
	public static final int OUTER_TUBE_PART = 2;
	
	
	public abstract int getCurrentPart();
	public abstract int getNextPart();
	public abstract void setNextPart(int part);
}
