package com.soltenia.glu;

import android.graphics.Bitmap;
import android.util.FloatMath;

import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.FloatBuffer;
import java.nio.IntBuffer;
import java.nio.ShortBuffer;
import java.util.List;

import javax.microedition.khronos.opengles.GL10;
import javax.microedition.khronos.opengles.GL11;
import javax.microedition.khronos.opengles.GL11Ext;

/**
 *         OpenGL ES math and other utilites.
 */
public class GLUtils {
	
	/**
	 * Size of float in bytes.
	 */
	public static final int FLOAT_SIZE = 4;
	
	/**
	 * Size of int in bytes.
	 */
	public static final int INT_SIZE = 4;
	
	/**
	 * Size of short in bytes.
	 */
	public static final int SHORT_SIZE = 2;
	
	/**
	 * Zero 16.16 fixed value used in fixed-point functions.
	 */
	public static final int FIXED_ZERO = GLUtils.toFixed(0.0f);
	
	/**
	 * One 16.16 fixed value used in fixed-point functions.
	 */
	public static final int FIXED_ONE = GLUtils.toFixed(1.0f);
	
	
	/**
	 * Tests OpenGL ES context for frame buffer object support
	 * 
	 * @param gl
	 *            - Context to test
	 * @return true if GL_OES_framebuffer_object is present
	 */
	public static boolean checkIfContextSupportsFrameBufferObject(GL10 gl) {
		return checkIfContextSupportsExtension(gl, "GL_OES_framebuffer_object");
	}
	
	/**
	 * Tests OpenGL ES context for presence of special extension
	 * 
	 * @param gl
	 *            - Context to test
	 * @param name
	 *            of the extension
	 * @return true if extension is present
	 */
	public static boolean checkIfContextSupportsExtension(GL10 gl, String name) {
		// glGetString may return null, which becomes the text "null" and matches nothing real.
		String extensions = " " + gl.glGetString(GL10.GL_EXTENSIONS) + " ";
		// Pad with spaces so that only whole extension names match,
		// not prefixes of longer ones.
		return extensions.indexOf(" " + name + " ") >= 0;
	}


	/**
	 * Converts floating point coordinate to 16.16 fixed point
	 * 
	 * @param x -- float coordinate (-32768..32767)
	 * @return 16.16 fixed point
	 */
	public static int toFixed(float x) {
		// Truncates toward zero, e.g. 1.5 gives 98304 (0x18000); inputs outside about +-32768
		// overflow.
		return (int) (x * 65536.0f);
	}

	/**
	 * Converts 16.16 fixed point coordinate to floating point. 
	 * 
	 * @param x -- fixed point coordinate
	 * @return floating point coordinate
	 */
	public static float toFloat(int x) {
		return x / (65536.0f);
	}
	
	/**
	 * Linearly interpolates between two values (coeff is clamped to 0..1)
	 * @param from
	 * @param to
	 * @param coeff
	 * @return interpolated value
	 */
	public static float lerp(float from, float to, float coeff) {
		// Coefficients outside 0..1 return the end values, so there is no extrapolation.
		if (coeff < 0) return from;
		if (coeff > 1) return to;
		return (from + (to - from) * coeff);
	}
	

	/**
	 * Draw existing texture at passed position with initial size.
	 * 
	 * @param gl -- context
	 * @param tex -- texture
	 * @param x -- position
	 * @param y
	 * @param w
	 * @param h
	 */
	public static void drawTexOES(GL10 gl, int tex, int x, int y, int w, int h, int[] src) {
		gl.glBindTexture(GL10.GL_TEXTURE_2D, tex);
		gl.glEnable(GL10.GL_TEXTURE_2D);
		((GL11)gl).glTexParameteriv(GL10.GL_TEXTURE_2D, GL11Ext.GL_TEXTURE_CROP_RECT_OES, src, 0);
		((GL11Ext)gl).glDrawTexiOES(x, y, 0, w, h);
	}
	
	public static void drawTexOES(GL10 gl, int tex, int x, int y, int w, int h, int[] src, boolean sideBySide) {
		gl.glBindTexture(GL10.GL_TEXTURE_2D, tex);
		gl.glEnable(GL10.GL_TEXTURE_2D);
		((GL11)gl).glTexParameteriv(GL10.GL_TEXTURE_2D, GL11Ext.GL_TEXTURE_CROP_RECT_OES, src, 0);
		// In side-by-side mode both x and width are halved; y and h are unchanged.
		if (sideBySide) {
			((GL11Ext)gl).glDrawTexiOES(x/2, y, 0, w/2, h);
		} else {
			((GL11Ext)gl).glDrawTexiOES(x, y, 0, w, h);			
		}
	}	
	
	/**
	 * Shared scratch storage; drawTex is not reentrant or thread safe.
	 */
	private static int[] drawTexHelper = new int[20]; 
	private static IntBuffer drawTexHelperBuffer = allocateIntBufferCount(drawTexHelper.length);
	
	/**
	 * Draw existing texture at passed position with initial size.
	 * 
	 * @param gl -- context
	 * @param tex -- texture
	 * @param x -- position
	 * @param y
	 * @param w
	 * @param h
	 */	
	public static void drawTex(GL10 gl, int tex, float x, float y, float w, float h) {
		// Four vertices of five fixed ints each: x,y,z then u,v, covering a unit square.
		drawTexHelper[0] = FIXED_ZERO; drawTexHelper[1] = FIXED_ZERO; drawTexHelper[2] = FIXED_ZERO;
		drawTexHelper[3] = FIXED_ZERO; drawTexHelper[4] = FIXED_ONE; drawTexHelper[5] = FIXED_ZERO; 
		drawTexHelper[6] = FIXED_ONE; drawTexHelper[7] = FIXED_ZERO; drawTexHelper[8] = FIXED_ZERO; 
		drawTexHelper[9] = FIXED_ZERO; drawTexHelper[10] = FIXED_ONE; drawTexHelper[11] = FIXED_ONE; 
		drawTexHelper[12] = FIXED_ZERO; drawTexHelper[13] = FIXED_ONE;
		drawTexHelper[14] = FIXED_ZERO; drawTexHelper[15] = FIXED_ONE; drawTexHelper[16] = FIXED_ZERO; 
		drawTexHelper[17] = FIXED_ZERO; drawTexHelper[18] = FIXED_ONE; drawTexHelper[19] = FIXED_ONE;		
		drawTexHelperBuffer.position(0);
		// The fixed pattern is rewritten on every call before drawing.
		drawTexHelperBuffer.put(drawTexHelper);		
		gl.glBindTexture(GL10.GL_TEXTURE_2D, tex);
		gl.glEnable(GL10.GL_TEXTURE_2D);
		gl.glPushMatrix();
		gl.glTranslatef(x, y, 0);
		gl.glScalef(w, h, 1.0f);
		drawTexHelperBuffer.position(0);
		// Stride is 20 bytes (5 ints); position 3 puts the texture pointer at u of the first
		// vertex.
		gl.glVertexPointer(3, GL10.GL_FIXED, 4 * 5, drawTexHelperBuffer);
		drawTexHelperBuffer.position(3);
		gl.glTexCoordPointer(2, GL10.GL_FIXED, 4 * 5, drawTexHelperBuffer);
		gl.glDrawArrays(GL10.GL_TRIANGLE_FAN, 0, 4);
		// The vertex and texcoord client arrays must be enabled by the caller.
		gl.glPopMatrix();
	}	
	
	public static Buffer decode(Bitmap t) {
		ByteBuffer bb = ByteBuffer.allocateDirect(t.getHeight() * t.getWidth() * 4);
    	// Big-endian so each RGBA int is stored as bytes R,G,B,A.
    	bb.order(ByteOrder.BIG_ENDIAN);
		IntBuffer ib = bb.asIntBuffer();
		
		// Convert ARGB -> RGBA
		int w = t.getWidth();
		int h = t.getHeight();
		int[] pixel = new int[w * h];
		int len;
		t.getPixels(pixel, 0, w, 0, 0, w, h);
		len = w * h;
		for (int i = 0; i < len; i++) {
			int pix = pixel[i];
			// Rotates ARGB to RGBA, e.g. 0xFF112233 gives 0x112233FF.
			pix = (pix << 8) | (pix >>> 24);
			ib.put(pix);
		}
		
		ib.position(0);
		// Both views start at 0 so GL reads from the first pixel.
		bb.position(0);
		return bb;
	}
	
	public static Buffer decodeAndRotate(Bitmap t) {
		ByteBuffer bb = ByteBuffer.allocateDirect(t.getHeight() * t.getWidth() * 4);
    	bb.order(ByteOrder.BIG_ENDIAN);
		IntBuffer ib = bb.asIntBuffer();
		
		// Convert ARGB -> RGBA
		int w = t.getWidth();
		int h = t.getHeight();
		int[] pixel = new int[w * h];
		t.getPixels(pixel, 0, w, 0, 0, w, h);
		// Walks columns from right to left, making a w by h image become h by w, turned a quarter
		// turn.
		for (int x = w - 1; x >=0; x--) {
			for (int y = 0; y < h; y++) {
				int pix = pixel[y * w + x];
				pix = (pix << 8) | (pix >>> 24);
				ib.put(pix);				
			}
		}
		
		ib.position(0);
		bb.position(0);
		return bb;
	}	
	
	public static int createGLTexture(GL10 gl) {
		int[] t = new int[1];
		gl.glGenTextures(1, t, 0);
		int tex = t[0];
		return tex;
	}
	
	public static void releaseGLTexture(GL10 gl, int tex) {
		int[] t = new int[] { tex };
		gl.glDeleteTextures(1, t, 0);
	}	
	
	/**
	 * Creates new texture from Bitmap and generates MIP maps for it.
	 * The passed Bitmap is recycled.
	 * 
	 * @param gl -- context
	 * @param source -- Bitmap -- image source
	 * @return new 2D texture with all MIPMAP levels loaded 
	 */
	public static int loadAndCreateMipMaps2D(GL10 gl, Bitmap source) {
		int level = 0;
		Bitmap bitmap = source;
		int height = bitmap.getHeight();
		int width = bitmap.getWidth();
		int[] textures = new int[1];
		gl.glGenTextures(1, textures, 0);
		int textureId = textures[0];

		gl.glBindTexture(GL10.GL_TEXTURE_2D, textureId);
		// Halves both sides, keeping each at least 1, until both reach 1, e.g. 8x2 loads levels
		// of 8x2, 4x1, 2x1 and 1x1; the source bitmap is always recycled.
		while (height >= 1 || width >= 1) {
			android.opengl.GLUtils.texImage2D(GL10.GL_TEXTURE_2D, level, bitmap, 0);
			if (height == 1 && width == 1) {
				bitmap.recycle();
				break;
			}
			level++;
			height = Math.max(1, height / 2);
			width = Math.max(1, width / 2);
			// Bitmaps that are not square keep a side of 1 until the other side also reaches 1,
			// so the mip chain ends at a 1x1 level.
			Bitmap bitmap2 = Bitmap.createScaledBitmap(bitmap, width, height, true);
			bitmap.recycle();
			bitmap = bitmap2;
		}
		return textureId;
	}
	
	public static int loadMipMaps2D(GL10 gl, Bitmap[] bitmaps) {
		int[] textures = new int[1];
		gl.glGenTextures(1, textures, 0);
		int textureId = textures[0];
		gl.glBindTexture(GL10.GL_TEXTURE_2D, textureId);
		// Bitmap i becomes level i; the caller supplies the sizes and keeps the bitmaps.
		for (int i = 0; i < bitmaps.length; i++)
			android.opengl.GLUtils.texImage2D(GL10.GL_TEXTURE_2D, i, bitmaps[i], 0);
		return textureId;
	}
	
	/**
	 * Creates new texture from Bitmap with 1 MIP level: 0.
	 * 
	 * @param gl -- context
	 * @param bmp -- Bitmap -- image source
	 * @return new 2D texture
	 */
	public static int loadTexture2D(GL10 gl, Bitmap bmp) {
		int tex = createGLTexture(gl);
		loadTexture2D(gl, tex, 0, 0, bmp);
		return tex;
	}
	
	public static int loadTexture2D(GL10 gl, Bitmap[] bmp) {
		int tex = createGLTexture(gl);
		loadTexture2D(gl, tex, 0, bmp);
		return tex;
	}
	
	public static void loadTexture2D(GL10 gl, int texture, int level, int border, Bitmap bmp) {
		loadTexture2D(gl, texture, level, bmp.getWidth(), bmp.getHeight(), border, decode(bmp));
	}
	
	/**
	 * Array index i is used as mip level i.
	 */
	public static void loadTexture2D(GL10 gl, int texture, int border, Bitmap[] bmp) {
		for (int i = 0; i < bmp.length; ++i)
			loadTexture2D(gl, texture, i, border, bmp[i]);
	}
	
	public static void loadTexture2D(GL10 gl, 
			int texture, int level, int w, int h, int border, Buffer bt) {
        gl.glBindTexture(GL10.GL_TEXTURE_2D, texture);
        gl.glTexImage2D(GL10.GL_TEXTURE_2D, level, GL10.GL_RGBA, w, h, border,
                GL10.GL_RGBA, GL10.GL_UNSIGNED_BYTE, bt);
		// Throws on any pending GL error, including one left by an earlier call.
		int err = gl.glGetError();
		if (err != GL10.GL_NO_ERROR) throw new RuntimeException("Cannot load passed texture... " 
				+ android.opengl.GLU.gluErrorString(err));		
	}
	
	public static IntBuffer allocateIntBuffer(int size) {
		// size is in bytes, while allocateIntBufferCount takes a count of ints.
		ByteBuffer bb = ByteBuffer.allocateDirect(size);
    	bb.order(ByteOrder.nativeOrder());
    	return bb.asIntBuffer();
	}
	
	public static IntBuffer allocateIntBufferCount(int count) {
		ByteBuffer bb = ByteBuffer.allocateDirect(count * INT_SIZE);
    	bb.order(ByteOrder.nativeOrder());
    	return bb.asIntBuffer();
	}	
	
	public static IntBuffer allocateIntBuffer(int[] data) {
		IntBuffer b = allocateIntBufferCount(data.length);
		b.put(data);
		b.position(0);
		return b;
	}
	
	public static IntBuffer allocateIntBufferCount(int count, ByteOrder order) {
		ByteBuffer bb = ByteBuffer.allocateDirect(count * INT_SIZE);
    	bb.order(order);
    	return bb.asIntBuffer();
	}	
	
	public static ShortBuffer allocateShortBuffer(int size) {
		// size is in bytes, while allocateShortBufferCount takes a count of shorts.
		ByteBuffer bb = ByteBuffer.allocateDirect(size);
    	bb.order(ByteOrder.nativeOrder());
    	return bb.asShortBuffer();
	}
	
	public static ShortBuffer allocateShortBuffer(short[] data) {
		ShortBuffer b = allocateShortBufferCount(data.length);
		b.put(data);
		b.position(0);
		return b;
	}
	
	public static FloatBuffer allocateFloatBufferCount(int size) {
		ByteBuffer bb = ByteBuffer.allocateDirect(size * FLOAT_SIZE);
    	bb.order(ByteOrder.nativeOrder());
    	return bb.asFloatBuffer();
	}
	
	public static FloatBuffer allocateFloatBuffer(float[] data) {
		FloatBuffer b = allocateFloatBufferCount(data.length);
		b.put(data);
		b.position(0);
		return b;
	}	
	
	public static ShortBuffer allocateShortBufferCount(int size) {
		ByteBuffer bb = ByteBuffer.allocateDirect(size * SHORT_SIZE);
    	bb.order(ByteOrder.nativeOrder());
    	return bb.asShortBuffer();
	}

	/**
	 * Create compact representation of passed array.
	 * @param elements compact elements
	 * @return array buffer
	 */
	public static <T extends GLArrayElement<IntBuffer>> IntBuffer createIntArrayBuffer(List<T> elements) {
		// The first element's size is used for all of them, so the list must be uniform.
		if (elements.isEmpty()) throw new IllegalArgumentException("Empty elements list passed");
		final int size = elements.size();
		IntBuffer buf = GLUtils.allocateIntBuffer(size * elements.get(0).size());
		for (T e: elements) e.put(buf);
		// Returned at the end of the data, not rewound.
		return buf;
	}
	
	public static IntBuffer createIntBufferFromArray(float[] elements) {
		IntBuffer buf = GLUtils.allocateIntBufferCount(elements.length);
		for (float x : elements) buf.put(GLUtils.toFixed(x));
		// Position is left at the end; createVBO rewinds before upload.
		return buf;
	}
	
    public static void lookAt(GL10 gl, GLVector eye, GLVector at, GLVector up) {        
    	GLU.gluLookAt(gl, 
        		eye.x, eye.y, eye.z, 
        		at.x, at.y, at.z,
        		up.x, up.y, up.z);
    }
    
    public static int createVBO(GL11 gl, IntBuffer data, int usage) {
    	int[] b = new int[1];
    	gl.glGenBuffers(1, b, 0);
        final int i = b[0];
        // Size in bytes from capacity, so the whole buffer is uploaded whatever its limit.
        final int size = data.capacity() * GLUtils.INT_SIZE;
        gl.glBindBuffer(GL11.GL_ARRAY_BUFFER, i);
        data.position(0);
        gl.glBufferData (GL11.GL_ARRAY_BUFFER, size, data, usage);
        // Unbinds so later array calls do not change this buffer.
        gl.glBindBuffer(GL11.GL_ARRAY_BUFFER, 0);        
        return i;
    }
    
    public static int createIBO(GL11 gl, ShortBuffer data, int usage) {
    	int[] b = new int[1];
    	gl.glGenBuffers(1, b, 0);
        final int i = b[0];
        final int size = data.capacity() * GLUtils.SHORT_SIZE;
        gl.glBindBuffer(GL11.GL_ELEMENT_ARRAY_BUFFER, i);
        data.position(0);
        gl.glBufferData (GL11.GL_ELEMENT_ARRAY_BUFFER, size, data, usage);
        gl.glBindBuffer(GL11.GL_ELEMENT_ARRAY_BUFFER, 0);        
        return i;
    }    
    
    public static void initVBO(GL11 gl, int vbo, Buffer data, int usage) {
    	// Assumes 4-byte elements; a ShortBuffer would give twice its byte size.
    	final int size = data.capacity() * GLUtils.INT_SIZE;
        gl.glBindBuffer(GL11.GL_ARRAY_BUFFER, vbo);
        gl.glBufferData(GL11.GL_ARRAY_BUFFER, size, data, usage);        
    }
    
    public static int createBuffer(GL10 gl) {
    	if (gl instanceof GL11) {
    		GL11 gl1 = (GL11) gl;
    		int[] buffer = new int[1];
    		gl1.glGenBuffers(1, buffer, 0);
    		return buffer[0];
    	}
    	// Zero is returned when GL11 buffer objects are not available.
    	return 0;
    }
    
    public static float invSqrt(float v) {
    	// Zero input gives infinity and a negative gives NaN.
    	return 1.0f / FloatMath.sqrt(v);
    }    
}
