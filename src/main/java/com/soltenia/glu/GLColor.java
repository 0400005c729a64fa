package com.soltenia.glu;

import java.nio.ByteOrder;
import java.nio.IntBuffer;

/**
 * Storage for color data (float RGBA)
 */
public class GLColor implements GLArrayElement<IntBuffer> {

	/**
	 * Four 16.16 fixed components of 4 bytes each, 16 in all; this is a byte count.
	 */
	public static final int SIZE = GLUtils.INT_SIZE * 4;
	
	private int r;
	
	private int g;
	
	private int b;
	
	private int a;
	
	/**
	 * Packed 8-bit copy kept next to the fixed-point fields; every setter must update both.
	 */
	private int argb;
	
	public GLColor() { 		
	}
	
	/**
	 * Constructs color with given floating-point RGBA components (0.0 - 1.0)
	 */
	public GLColor(float r, float g, float b, float a) {
		set(r, g, b, a);
	}	
	
	/**
	 * Constructs color with given floating-point RGB components (0.0 - 1.0)
	 * and opaque alpha.
	 */
	public GLColor(float r, float g, float b) {
		this(r, g, b, 1.0f);
	}
	
	
	/**
	 * Constructs color with given integer ARGB or RGB components.
	 */
	public GLColor(int argb, boolean alpha) {
		// When alpha is false the top byte is ignored and the color is opaque, e.g. 0x00FF0000
		// gives opaque red.
		if (alpha) {
			set(((argb >> 16) & 0xff) / 255.0f,
				((argb >> 8) & 0xff) / 255.0f,
				(argb & 0xff) / 255.0f,
				((argb >> 24) & 0xff) / 255.0f);
		} else {
			set(((argb >> 16) & 0xff) / 255.0f,
			((argb >> 8) & 0xff) / 255.0f,
			(argb & 0xff) / 255.0f, 1.0f);
		}
	}
	
	/**
	 * Takes the top byte as alpha, so a plain 0xRRGGBB value becomes fully transparent.
	 */
	public GLColor(int argb) {
		setARGB(argb);
	}
	
	/**
	 * Sets color from floating-point RGBA components (0.0 - 1.0)
	 */
	public void set(float r, float g, float b, float a) {
		this.r = GLUtils.toFixed(r);
		this.g = GLUtils.toFixed(g);
		this.b = GLUtils.toFixed(b);
		this.a = GLUtils.toFixed(a);
		// cc clamps only the top end; a negative component is not clamped to 0.
		this.argb = (cc(a) << 24) 
				| (cc(r) << 16) 
			    | (cc(g) << 8) 
			    |  cc(b);
	}
	
	/**
	 * Modifies current RGB components by factor leaving alpha unchanged
	 * @param factor
	 */
	public void blend(float factor) {
		set(getRed() * factor, getGreen() * factor, getBlue() * factor, getAlpha());
	}
	
	/**
	 * Sets color alpha
	 * @param a
	 */
	public void setAlpha(float a) {
		this.a = GLUtils.toFixed(a);
		// Only the alpha byte is replaced, RGB bits are kept.
		this.argb = (this.argb & 0xffffff) 
				| (cc(a) << 24);
	}
	
	/**
	 * @return OpenGL ES pixel color
	 */
	public int getColor() {
		// Returns an int whose memory bytes read R,G,B,A on either byte order.
		if (ByteOrder.LITTLE_ENDIAN == ByteOrder.nativeOrder())
				return getColorABGR();
		return getColorRGBA();
	}

	public int getColorARGB() {
		return argb;
	}
	
	public int getColorRGBA() {
		// Rotates ARGB left by one byte, e.g. 0x80FF0000 gives 0xFF000080.
		return ((argb << 8) & 0xffffff00)
				| ((argb >> 24) & 0xff);
	}
	
	private int getColorABGR() {
		int a = (argb >> 24) & 0xff;
		int r = (argb >> 16) & 0xff;
		int g = (argb >> 8) & 0xff;
		int b = (argb >> 0) & 0xff;
		// Swaps R and B, e.g. ARGB 0x80FF0000 gives 0x800000FF.
		return (a << 24)  | (b << 16) | (g << 8) | (r);
	}
	
	public float getRed() {
		return GLUtils.toFloat(r);
	}
	
	public float getGreen() {
		return GLUtils.toFloat(g);
	}
	
	public float getBlue() {
		return GLUtils.toFloat(b);
	}
	
	public float getAlpha() {
		return GLUtils.toFloat(a);
	}
	
	/* (non-Javadoc)
	 * @see com.soltenia.glu.GLArrayElement#put(java.nio.Buffer)
	 */
	@Override
	public void put(IntBuffer buffer) {
		// Writes four fixed-point ints in R,G,B,A order, matching SIZE.
		buffer.put(r);
		buffer.put(g);
		buffer.put(b);
		buffer.put(a);
	}

	/* (non-Javadoc)
	 * @see com.soltenia.glu.GLArrayElement#size()
	 */
	@Override
	public int size() {
		// Byte count, while createIntArrayBuffer passes it on as a byte size to allocateIntBuffer.
		return SIZE;
	}
	
	private void setARGB(int argb) {
		r = GLUtils.toFixed(((argb >> 16) & 0xff) / 255.0f);
		g = GLUtils.toFixed(((argb >> 8) & 0xff) / 255.0f);
		b = GLUtils.toFixed((argb & 0xff) / 255.0f);
		a = GLUtils.toFixed(((argb >> 24) & 0xff) / 255.0f);
		this.argb = argb;
	}
	
	/**
	 * Linearly interpolates between two given colors
	 * @param from
	 * @param to
	 * @param t -- interpolation coefficient
	 * @param result -- color container (null to allocate one)
	 * @return color from the specific interval
	 */
	public static GLColor interpolate(
			GLColor from, GLColor to, float t, GLColor result) {
		if (result == null)
			result = new GLColor();
		float r = GLUtils.lerp(from.getRed(), to.getRed(), t);
		float g = GLUtils.lerp(from.getGreen(), to.getGreen(), t);
		float b = GLUtils.lerp(from.getBlue(), to.getBlue(), t);
		float a = GLUtils.lerp(from.getAlpha(), to.getAlpha(), t);
		result.set(r, g, b, a);
		return result;
	}	
	
	private static int cc(float in) {
		// 1.0 gives 255; values above 1 are cut to 255.
		int out = (int) (in * 255);
		if (out > 0xff) out = 0xff;
		return out;
	}
}
