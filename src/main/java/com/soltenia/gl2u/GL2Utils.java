package com.soltenia.gl2u;

import static android.opengl.GLES20.*;

import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.BitmapFactory.Options;
import android.opengl.GLU;

import com.soltenia.glu.GLUtils;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.FloatBuffer;

/**
 * Helper functions for GL2 (ES 2.0) pipeline.
 *
 */
public class GL2Utils {

	/**
	 * Allocates OpenGL ES buffer for given float vertex array -- right now supports only vertices.
	 * @param data -- vertices to use
	 * @param flags -- buffer usage (GL_xxx_DRAW)
	 * @return generated buffer name
	 */
	public static int allocateBuffer(float[] data, int flags) {
		// Direct buffer so GL can read it; byte count is floats times 4, e.g. 9 floats give 36
		// bytes.
		ByteBuffer b = ByteBuffer.allocateDirect(data.length * GLUtils.FLOAT_SIZE);
		// Native order is required; GL reads the bytes as platform floats.
		b.order(ByteOrder.nativeOrder());
		FloatBuffer fb = b.asFloatBuffer();
		fb.put(data);		
		// The float view shares storage with b, so b already holds the data and keeps position 0.
		fb.position(0);

		final int buffers[] = new int[1];
		glGenBuffers(1, buffers, 0);
		glBindBuffer(GL_ARRAY_BUFFER, buffers[0]);
		// Size comes from the byte buffer's capacity, not the float count. The buffer stays bound
		// to GL_ARRAY_BUFFER after return.
		glBufferData(GL_ARRAY_BUFFER, b.capacity(), b, flags);
		return buffers[0];
	}

	/**
	 * Helper function that creates and links a shader program from vertex and fragment shaders.
	 * @param vertex -- source
	 * @param fragment -- source
	 * @return linked shader program
	 * @throws ShaderException
	 */
	public static int compileAndLinkShader(String vertex, String fragment) throws ShaderException {
		final int vertexShader = glCreateShader(GL_VERTEX_SHADER);
		final int fragmentShader = glCreateShader(GL_FRAGMENT_SHADER);
		
		// If either compile fails, both shader objects are deleted before rethrowing.
		try {
			compileShader(vertexShader, vertex);
			compileShader(fragmentShader, fragment);
		} catch (ShaderException e) {
			glDeleteShader(vertexShader);
			glDeleteShader(fragmentShader);
			throw e;
		}
		
		// Shaders stay attached and are not deleted on success; the caller owns them along with
		// the program.
		final int program = glCreateProgram();
		final int[] buf = new int[1];		
		glAttachShader(program, vertexShader);
		glAttachShader(program, fragmentShader);
		glLinkProgram(program);
		glGetProgramiv(program, GL_LINK_STATUS, buf, 0);
		if (buf[0] == GL_FALSE)	{
			// The log must be read before the program is deleted.
			String log = glGetProgramInfoLog(program);
			glDeleteShader(vertexShader);
			glDeleteShader(fragmentShader);
			glDeleteProgram(program);
			throw new ShaderException(log);
		}
		return program;
	}
	
	/**
	 * Compiles src into an existing shader object and returns the same handle; throws with the
	 * info log on failure.
	 */
	public static int compileShader(int shader, String src) throws ShaderException {
		int[] buf = new int[1];
		
		glShaderSource(shader, src);
		glCompileShader(shader);
		glGetShaderiv(shader, GL_COMPILE_STATUS, buf, 0);
		if (buf[0] == GL_FALSE) {
			String log = glGetShaderInfoLog(shader);
			throw new ShaderException(log);
		}
		return shader;		
	}
	
	/**
	 * Helper function to load texture from res.Drawable to OpenGL ES.
	 * @param r -- resources used in loading
	 * @param resId -- drawable id
	 * @return OpenGL ES texture id
	 */
	public static int loadTex(Resources r, int resId) {
		Options opts = new Options();
		// Without this, density scaling would change the bitmap size uploaded to GL.
		opts.inScaled = false;
		Bitmap bm = BitmapFactory.decodeResource(r, resId, opts);
		int[] buf = new int[1];		
		glGenTextures(1, buf, 0);
		glBindTexture(GL_TEXTURE_2D, buf[0]);
		// GLUtils.decode rewrites ARGB pixels as RGBA bytes to match GL_RGBA/GL_UNSIGNED_BYTE.
		glTexImage2D(GL_TEXTURE_2D, 0, GL_RGBA, bm.getWidth(), bm.getHeight(), 0, GL_RGBA, GL_UNSIGNED_BYTE,
				GLUtils.decode(bm));
		int err = glGetError();
		if (err != GL_NO_ERROR) throw new RuntimeException("Cannot load passed texture... " + GLU.gluErrorString(err));
		// The bitmap is recycled only after a successful upload; on a GL error it is left to the
		// caller.
		bm.recycle();
		glTexParameterf(GL_TEXTURE_2D, GL_TEXTURE_MIN_FILTER, GL_LINEAR);
		glTexParameterf(GL_TEXTURE_2D, GL_TEXTURE_MAG_FILTER, GL_LINEAR);
		glTexParameterf(GL_TEXTURE_2D, GL_TEXTURE_WRAP_S, GL_REPEAT);
		glTexParameterf(GL_TEXTURE_2D, GL_TEXTURE_WRAP_T, GL_REPEAT);
		err = glGetError();
		if (err != GL_NO_ERROR) throw new RuntimeException("Cannot load passed texture... " + GLU.gluErrorString(err));
		// Unbinds so later texture calls do not change this texture.
		glBindTexture(GL_TEXTURE_2D, 0);
		return buf[0];		
	}
	
	public static class ShaderException extends Exception {
		public ShaderException(String error) {
			super(error);
		}
	}
}
