/*
 * Builds and updates a fixed-point OpenGL ES mesh of a tunnel that follows a spline: 31 rings of
 * 17 vertices, forming 30 segments of 16 strips each. init walks the spline once and carries an up
 * vector from ring to ring, and generateSingleSegment turns each ring's frame into vertices for
 * either a flat floor or a round tube, always keeping the tube shape in tubeArray for morph.
 * generateSegments scrolls the rings forward and fills new ones at the far end, while the colour
 * methods edit colorsArray, which reaches GL only through uploadColors. Puts leave buffer
 * positions at their ends, so resetBuffers rewinds them before render, and renderBands reuses the
 * array pointers that render bound. Several methods share the scratch vectors and the matrix, so
 * calls on one instance must not overlap.
 */
package com.soltenia.speedx.legacy;

import android.annotation.SuppressLint;

import com.soltenia.glu.GLUtils;
import com.soltenia.glu.GLVector;
import com.soltenia.speedx.Matrix;
import com.soltenia.speedx.Spline;
import com.soltenia.speedx.TunnelMesh;

import java.nio.Buffer;
import java.nio.ByteOrder;
import java.nio.IntBuffer;
import java.nio.ShortBuffer;
import java.util.Arrays;
import java.util.Random;

import javax.microedition.khronos.opengles.GL10;

/**
 * This implementation of a tunnel mesh maintains a buffer of 30 segments.
 * Thus, it has a flat buffers usable in OpenGL ES. 
 *
 */
@SuppressLint("FloatMath")
public class FixedTunnelMesh extends TunnelMesh{
	
	/**
	 * Each segment spans two rings, so there are SEGMENTS+1 = 31 rings; the literal 30, 31, 17 and
	 * 16 below follow the same layout.
	 */
	public static final int SEGMENTS = 30;
	
	private static final float[] FLAT_LOOKUP = new float[17];
	private static final float[] SIN_LOOKUP = new float[17];
	private static final float[] COS_LOOKUP = new float[17];
	/**
	 * Chord of a unit circle spanning π/6, 2·sin(π/12) ≈ 0.5176. It is passed to the Spline and
	 * also spaces the flat-floor vertices, so the floor is 16 × 0.5176 ≈ 8.28 wide.
	 */
	private static final float SEGMENT_LEN = (float) (2 * Math.sin((Math.PI/2) / 6));
	
	/**
	 * Limits passed to spline.setMaxAngle: the smaller one while the current part is flat (type
	 * 1), the larger one otherwise.
	 */
	private static final float MAX_ANGLE_FLAT = 0.6981317F;
	private static final float MAX_ANGLE_TUBE = 1.3089969F;
	/**
	 * Tolerance for treating two tangents as parallel and an alpha as fully opaque.
	 */
	private static final float EPSILON = 1.0E-7F;
	
	private Spline spline;

	/**
	 * Type 1 builds a flat floor and any other value a tube; type 0 also sets the inverse flags in
	 * generateSingleSegment and morph.
	 */
	private int currentPartType = 0;
	private int nextPartType = 0;
	
    // models
    private ShortBuffer indices;
    private ShortBuffer bandIndices;
    private IntBuffer vertices;
    private IntBuffer colors;
    private IntBuffer texCoords;
    
    /**
     * verticesArray holds the shape that is drawn and tubeArray the same rings always in tube
     * form, both as 16.16 fixed-point x,y,z at offset (ring*17 + j)*3; colorsArray holds one
     * 0xRRGGBBAA int per vertex.
     */
    private int[] verticesArray;
    private int[] colorsArray;
    private int[] tubeArray;
	
	// precalculated tunnel curvature
	private GLVector[] p = new GLVector[SEGMENTS+1];
	private GLVector[] t = new GLVector[SEGMENTS+1];
	/**
	 * up is carried from ring to ring by rotating the previous one rather than recomputed, and
	 * cross is the normalized t × up, the sideways direction of the floor.
	 */
	private GLVector[] up = new GLVector[SEGMENTS+1];
	private GLVector[] cross = new GLVector[SEGMENTS+1];
	
	// temporary storage
	private GLVector[] helper_p = new GLVector[SEGMENTS+1];
	/**
	 * Hold the references of dropped rings during updateArrays, so the same vector objects are
	 * reused at the end of the arrays.
	 */
	private GLVector[] helper_t = new GLVector[SEGMENTS+1];
	private GLVector[] helper_up = new GLVector[SEGMENTS+1];
	private GLVector[] helper_cross = new GLVector[SEGMENTS+1];
	
	/**
	 * v is the rotation axis in generateSegments and the rotated offset in generateSingleSegment;
	 * tmp1 and tmp2 are also overwritten by init and getPointAtCoords.
	 */
	private Matrix m = new Matrix();
	private GLVector v = new GLVector();
	private GLVector tmp1 = new GLVector();
	private GLVector tmp2 = new GLVector();
	private GLVector tmp3 = new GLVector();
	private GLVector n1 = new GLVector();
	private GLVector n2 = new GLVector();
	
	/**
	 * Precalculates the flat offsets and the sines and cosines
	 * for the 17 vertices of a segment.
	 */
	static {
		int j = 0;
		for (j = 0; j <= 16; j++) {
			// Offsets run from +8 to -8 segment lengths (j=0 gives ≈4.14, j=16 gives ≈-4.14), so
			// vertex 8 sits on the centreline; the angles step by 2π/16, so entry 16 equals entry
			// 0 and closes the ring.
			FLAT_LOOKUP[j] = (-j+8) * SEGMENT_LEN;
			SIN_LOOKUP[j] = (float) (Math.sin((2*j*Math.PI)/16));
			COS_LOOKUP[j] = (float) (Math.cos((2*j*Math.PI)/16));
		}
	}
	
	/**
	 * Allocates the GL buffers, writes the index and texture-coordinate tables, which never
	 * change, and creates the ring vectors; vertex and colour data stay empty until init and
	 * uploadColors.
	 */
	public FixedTunnelMesh(Random random, boolean crossable) {
		
		spline = new Spline(random, SEGMENT_LEN, crossable);
		
		indices = GLUtils.allocateShortBufferCount(30*16*3*2);
		bandIndices = GLUtils.allocateShortBufferCount(30*16*3);
		vertices = GLUtils.allocateIntBufferCount(17*31*3);
		colors = GLUtils.allocateIntBufferCount(17*31, ByteOrder.BIG_ENDIAN);
		texCoords = GLUtils.allocateIntBufferCount(2*17*31);
		
		short[] id = new short[30*16*3*2]; 
		// This local t shadows the field t, which is why the field is written as this.t in this
		// constructor.
		int[] t = new int[2*17*31];
		
		verticesArray = new int[17*31*3];
		colorsArray = new int[17*31];
		tubeArray = new int[17*31*3];
		
		int k = 0;
		int i = 0;
		int j = 0;
		
		// fill indices
		for (i = 0; i < 30; i++) {
			for (j = 0; j <= 16-1; j++) {
				// A quad between columns j and j+1 of rings i and i+1, as two triangles; i=0, j=0
				// gives (18,1,0) and (17,18,0). The largest index, 29*17+15+18 = 526, fits in a
				// short.
				id[k++] = (short) (i*17+j+16+1+1);
				id[k++] = (short) (i*17+j+1);
				id[k++] = (short) (i*17+j);
				
				id[k++] = (short) (i*17+j+16+1);
				id[k++] = (short) (i*17+j+16+1+1);
				id[k++] = (short) (i*17+j);
			}
			
			p[i] = new GLVector();
			this.t[i] = new GLVector();
			up[i] = new GLVector();
			cross[i] = new GLVector();
		}
		
		indices.position(0);
		indices.put(id);
		
		// band indices: the first and the last strip of every segment
		k = 0;
		for (i = 0; i < 30; i++) {
			// Only strip 0 and strip 15 of each segment are emitted here, 30*2*6 = 360 indices,
			// and only those k indices are copied into the buffer and drawn.
			j = 0;
			id[k++] = (short) (i*17+j+16+1+1);
			id[k++] = (short) (i*17+j+1);
			id[k++] = (short) (i*17+j);
			
			id[k++] = (short) (i*17+j+16+1);
			id[k++] = (short) (i*17+j+16+1+1);
			id[k++] = (short) (i*17+j);
		}
		
		for (i = 0; i < 30; i++) {
			j = 16-1;
			id[k++] = (short) (i*17+j+16+1+1);
			id[k++] = (short) (i*17+j+1);
			id[k++] = (short) (i*17+j);
			
			id[k++] = (short) (i*17+j+16+1);
			id[k++] = (short) (i*17+j+16+1+1);
			id[k++] = (short) (i*17+j);
		}
		
		bandIndices.position(0);
		bandIndices.put(id, 0, k);
		bandIndices.position(0);
		
		p[30] = new GLVector();
		this.t[30] = new GLVector();
		up[30] = new GLVector();
		cross[30] = new GLVector();
		
		k = 0;
		for (i = 0; i <= 30; i++) {
			for (j = 0; j <= 16; j++) {
				// Coordinates alternate between 0 and 1 in both directions, so the texture repeats
				// once per quad and is mirrored in every other one; column 16 gets 0, like column
				// 0.
				t[k++] = GLUtils.toFixed(i % 2);
				t[k++] = GLUtils.toFixed(j % 2);
			}
		}
		
		texCoords.position(0);
		texCoords.put(t);
	}
	
	/**
	 * Rebuilds all 31 rings from a fresh spline start. Unless two tangents are parallel within
	 * EPSILON, the previous up is rotated about their normalized cross product by acos of their
	 * dot product, so up stays perpendicular to the path without sudden flips; the parallel case
	 * copies up, because the axis would be zero.
	 */
	public void init(int currentType, int nextType) {
		this.currentPartType = currentType;
		this.nextPartType = nextType;
		spline.setMaxAngle((1 == currentPartType) ? MAX_ANGLE_FLAT : MAX_ANGLE_TUBE);
		
		spline.begin(p[0], t[0]);
		// Replaces the preallocated vector; the first ring's up is world +y.
		up[0] = new GLVector(0.f, 1.f, 0.f);
		
		float d = 0.f;
		for (int i = 0; i <= 30; i++) {
			if (i > 0) {
				spline.next(p[i], t[i]);
				tmp1 = GLVector.normalizedCross(t[i-1], t[i], tmp1);
				d = GLVector.dot(t[i-1], t[i]);
				if (d >= 1.f - EPSILON) {
					up[i].x = up[i-1].x;
					up[i].y = up[i-1].y;
					up[i].z = up[i-1].z;
				} else {
					m.setRotate(tmp1, (float) Math.acos(d));
					m.transform(up[i-1], up[i]);
				}
			}
			
			GLVector.normalizedCross(t[i], up[i], cross[i]);
			
			generateSingleSegment(i, currentPartType, nextPartType);
		}
		// The put leaves the position at the end; resetBuffers rewinds it before drawing.
		vertices.position(0);
		vertices.put(verticesArray);
	}
	 /**
	  * Returns the live array, so the caller's edits reach GL at the next vertex upload in init,
	  * morph or generateSegments.
	  */
	 public int[] getVerticesArray(){
		
		return verticesArray;
		
	}
	
	@Override
	public int getCurrentPart() {
		return currentPartType;
	}
	
	@Override
	public int getNextPart() {
		return nextPartType;
	}
	
	/**
	 * The old next part becomes current, and its type picks the spline's angle limit for rings
	 * generated from now on; rings already built keep their shape.
	 */
	@Override
	public void setNextPart(int nextType) {		
		this.currentPartType = this.nextPartType;
		this.nextPartType = nextType;
		spline.setMaxAngle((1 == currentPartType) ? MAX_ANGLE_FLAT : MAX_ANGLE_TUBE);
	}
	
	/**
	 * Rewinds each buffer that render hands to GL, since puts leave their positions at the end.
	 */
	public void resetBuffers() {
		indices.position(0);
		vertices.position(0);
		texCoords.position(0);
		colors.position(0);
	}
	
	/**
	 * Binds 16.16 fixed-point positions and texture coordinates, plus RGBA byte colours only when
	 * useColors is true, then draws all 30 × 16 quads as 2880 indices.
	 */
	public void render(GL10 gl, boolean useColors) {
		if (useColors) {
			gl.glEnableClientState(GL10.GL_COLOR_ARRAY);
			gl.glColorPointer(4, GL10.GL_UNSIGNED_BYTE, 0, colors);
		}
		gl.glEnableClientState(GL10.GL_TEXTURE_COORD_ARRAY);
		gl.glEnableClientState(GL10.GL_VERTEX_ARRAY);
		gl.glTexCoordPointer(2, GL10.GL_FIXED, 0, texCoords);
		gl.glVertexPointer(3, GL10.GL_FIXED, 0, vertices);
		gl.glDrawElements(GL10.GL_TRIANGLES, 30*16*3*2, GL10.GL_UNSIGNED_SHORT, indices);
	}
	
	/**
	 * Issues only the draw call, so it relies on the vertex and texture arrays already bound by
	 * render.
	 */
	public void renderBands(GL10 gl) {
		bandIndices.position(0);
		gl.glDrawElements(GL10.GL_TRIANGLES, 30*2*3*2, GL10.GL_UNSIGNED_SHORT, bandIndices);
	}
	
	/**
	 * Changes only colorsArray; uploadColors must follow before the colour reaches GL.
	 */
	public void clear(int color) {
		Arrays.fill(colorsArray, color);
	}
	
	/**
	 * Writes color to vertex stripPosition of each ring from fromSegment to toSegment, inclusive;
	 * nothing happens when toSegment < fromSegment.
	 */
	public void fillStrip(int fromSegment, int toSegment, int stripPosition, int color) {
		int[] Ca = colorsArray;
		for (int i = toSegment; i >= fromSegment; i--) {
			int segPos = i * 17;
			Ca[segPos + stripPosition] = color;
		}
	}
	
	public void blendStrip(int fromSegment, int toSegment, int stripPosition, int color, float alpha) {
		// Alpha near 1 overwrites outright, and alpha ≤ 0 leaves the colours untouched.
		if (alpha >= 1 - EPSILON) {
			fillStrip(fromSegment, toSegment, stripPosition, color);
		} else if (alpha > 0) {
			int[] Ca = colorsArray;
			
			// Weights are 8-bit fixed point and each channel becomes (p·old + q·new) >> 8. With
			// alpha 0.25, q = 64 and p = 192, so an old red of 200 and a new red of 40 give (38400
			// + 2560) >> 8 = 160. Alpha is written back as 0xff.
			int q = (int) (alpha * 256);
			int p = (int) ((1-alpha) * 256);
			
			int r, g, b;
			// Colours are packed as 0xRRGGBBAA; the low byte of color is ignored.
			r = color >> 24 & 0xff;
			g = color >> 16 & 0xff;
			b = color >> 8 & 0xff;
			
			int cc, rc, gc, bc;
			for (int i = toSegment; i >= fromSegment; i--) {
				int segPos = i * 17;
				cc = Ca[segPos + stripPosition];
				rc = cc >> 24 & 0xff;
				gc = cc >> 16 & 0xff;
				bc = cc >> 8 & 0xff;
				
				rc = p * rc + q * r >> 8;
				gc = p * gc + q * g >> 8;
				bc = p * bc + q * b >> 8;
				Ca[segPos + stripPosition]  =
					(rc << 24) | (gc << 16) | (bc << 8) | 0xff;
			}
		}
	}
	
	/**
	 * Uses the same blend as blendStrip, but over all 17 vertices of one ring and without the
	 * alpha shortcuts. Alpha 0 gives p = 256 and q = 0, which keeps each channel and still forces
	 * alpha to 0xff.
	 */
	public void blendSegment(int segment, int color, float alpha) {
		int[] Ca = colorsArray;
		
		int q = (int) (256 * alpha);
		int p = (int) (256 * (1-alpha));
		
		int r, g, b;
		r = color >> 24 & 0xff;
		g = color >> 16 & 0xff;
		b = color >> 8 & 0xff;
		
		int cc, rc, gc, bc;
		int segPos = segment * 17;
		for (int i = 0; i <= 16; i++) {
			cc = Ca[segPos + i];
			rc = cc >> 24 & 0xff;
			gc = cc >> 16 & 0xff;
			bc = cc >> 8 & 0xff;
			
			rc = p * rc + q * r >> 8;
			gc = p * gc + q * g >> 8;
			bc = p * bc + q * b >> 8;
			Ca[segPos + i]  =
				(rc << 24) | (gc << 16) | (bc << 8) | 0xff;
		}
	}
	
	/**
	 * The big-endian buffer stores each 0xRRGGBBAA int as the bytes R, G, B, A, the order
	 * glColorPointer reads with GL_UNSIGNED_BYTE.
	 */
	public void uploadColors() {
		colors.position(0);
		colors.put(colorsArray);
		colors.position(0);
	}
	
	/**
	 * Rebuilds verticesArray from tubeArray for morph in 0..256. While the current part is flat
	 * the value is reversed, so 0 gives the floor and 256 the tube; while it is a tube, 0 gives
	 * the tube and 256 the floor. The inverse flag follows the same type-0 test that
	 * generateSingleSegment used.
	 */
	public void morph(int morph) {
		if (1 == currentPartType) {
			morphTubeNative(tubeArray, verticesArray, up, t, 256 - morph, nextPartType == 0);
		} else {
			morphTubeNative(tubeArray, verticesArray, up, t, morph, currentPartType == 0);
		}
		
		vertices.position(0);
		vertices.put(verticesArray);
	}
	
	/**
	 * Reads the vertex one past pos in ring segment, index segment*17 + pos + 1, converted from
	 * fixed point; segment 2, pos 3 reads ints 114 to 116.
	 */
	public GLVector getVertex(int segment, int pos, GLVector vertex) {
		int basepos = (segment * (16 + 1) + pos) + 1;
		
		vertex.x = GLUtils.toFloat(verticesArray[0 + basepos * 3 + 0]);
		vertex.y = GLUtils.toFloat(verticesArray[0 + basepos * 3 + 1]);
		vertex.z = GLUtils.toFloat(verticesArray[0 + basepos * 3 + 2]);
		
		return vertex;
	}
	
	/**
	 * from and to are vertex numbers, not array offsets; the result is vertex from minus vertex
	 * to.
	 */
	public GLVector vectorFromVertices(int from, int to, GLVector v) {
		int[] vertices = verticesArray;
		int from3 = from * 3;
		int to3 = to * 3;
		 
		float x = 0.f;
		float y = 0.f;
		float z = 0.f;
		
		x = GLUtils.toFloat(vertices[from3 + 0] - vertices[to3 + 0]);
		y = GLUtils.toFloat(vertices[from3 + 1] - vertices[to3 + 1]);
		z = GLUtils.toFloat(vertices[from3 + 2] - vertices[to3 + 2]);
		
		// still not normalized...
		
		v.x = x;
		v.y = y;
		v.z = z;
		return v;
	}
	
	/**
	 * Blends rings segmentInt and segmentInt+1 by the fraction segmentRem, so segmentInt must be
	 * at most 29; the blended up is not renormalized. Either output may be null to skip it.
	 */
	public void getSplineDataAt(int segmentInt, float segmentRem, GLVector center, GLVector up) {
		if (null != center) {
			GLVector p1 = p[segmentInt + 0];
			GLVector p2 = p[segmentInt + 1];
			center.x = GLUtils.lerp(p1.x, p2.x, segmentRem);
			center.y = GLUtils.lerp(p1.y, p2.y, segmentRem);
			center.z = GLUtils.lerp(p1.z, p2.z, segmentRem);
		}
		
		if (null != up) {
			GLVector up1 = this.up[segmentInt + 0];
			GLVector up2 = this.up[segmentInt + 1];
			up.x = GLUtils.lerp(up1.x, up2.x, segmentRem);
			up.y = GLUtils.lerp(up1.y, up2.y, segmentRem);
			up.z = GLUtils.lerp(up1.z, up2.z, segmentRem);
		}
	}
	
	/**
	 * The point lies on the quad of strip positionInt between rings segmentInt and segmentInt+1.
	 * Its origin is vertex basepos+1, u steps back across the strip to vertex basepos, and v steps
	 * to the next ring, weighted by positionRem and segmentRem. The quad's normal then goes into
	 * up.
	 */
	public void getPointAtCoords(int segmentInt, float segmentRem, int positionInt, float positionRem, boolean interpolate, GLVector center, GLVector up) {
		int basepos = segmentInt * (16 + 1) + positionInt;
		int[] vertices = verticesArray;
		
		GLVector u = tmp1;
		GLVector v = tmp2;
		
		u = vectorFromVertices(basepos + 0, basepos + 1 + 0, u);
		v = vectorFromVertices(basepos + 1 + (16 + 1), basepos + 1 + 0, v);
		
		if (null != center) {
			center.x = GLUtils.toFloat(vertices[0 + basepos * 3 + 0 + 3]) + u.x * positionRem + v.x * segmentRem;
			center.y = GLUtils.toFloat(vertices[0 + basepos * 3 + 1 + 3]) + u.y * positionRem + v.y * segmentRem;
			center.z = GLUtils.toFloat(vertices[0 + basepos * 3 + 2 + 3]) + u.z * positionRem + v.z * segmentRem;
		}
		
		GLVector.normalizedCross(u, v, up);
		GLVector n2;
		
		// Near an edge of the strip, the normal is blended with the neighbouring strip's by a
		// weight k from 0 to 0.5 (positionRem 0.8 gives k = 0.3). The % 16 wraps strip 0 to 15 and
		// back, and interpolate false stops that wrap at strips 0 and 15.
		if (positionRem >= .5f) {
			if (interpolate || 0 != positionInt) {
				// blend with the normal of the previous strip
				basepos = segmentInt * (16 + 1) + (positionInt + 16 - 1) % 16;
				
				u = vectorFromVertices(basepos + 0, basepos + 1 + 0, tmp1);
				v = vectorFromVertices(basepos + 1 + (16 + 1), basepos + 1 + 0, tmp2);
				
				n2 = GLVector.normalizedCross(u, v, tmp1);
				float k = positionRem - .5f;
				GLVector.lerp(up, n2, k, up);
				GLVector.normalize(up);
			}
		} else {
			if (interpolate || 16-1 != positionInt) {
				// blend with the normal of the next strip
				basepos = segmentInt * (16 + 1) + (positionInt + 1) % 16;
				
				u = vectorFromVertices(basepos + 0, basepos + 1 + 0, tmp1);
				v = vectorFromVertices(basepos + 1 + (16 + 1), basepos + 1 + 0, tmp2);
				
				n2 = GLVector.normalizedCross(u, v, tmp1);
				float k = positionRem + .5f;
				GLVector.lerp(n2, up, k, up);
				GLVector.normalize(up);
			}
		}
	}
	
	/**
	 * Shifts the buffers forward by num segments and generates
	 * the new segments at the end.
	 */
	void generateSegments(int num) {
		// The types are read once, so every new ring uses the same pair.
		int cp = currentPartType;
		int np = nextPartType;
		
		updateArrays(num);
		
		// With num = 3, rings 0..27 take the old rings 3..30 and rings 28..30 are regenerated; num
		// ≥ 31 shifts nothing and rebuilds rings 1..30 after the unchanged ring 0.
		int minSegment = Math.max(1, SEGMENTS-num+1);
		
		float d = 0.f;
		for (int i = minSegment; i <= 30; i++) {
			spline.next(this.p[i], this.t[i]);
			v = GLVector.normalizedCross(this.t[i-1], this.t[i], v);
			d = GLVector.dot(this.t[i-1], this.t[i]);
			if (d >= 1.f - EPSILON) {
				up[i].x = up[i-1].x;
				up[i].y = up[i-1].y;
				up[i].z = up[i-1].z;
			} else {
				m.setRotate(v, (float) Math.acos(d));
				m.transform(up[i-1], up[i]);
				// normalize
				float a = up[i].x;
				float b = up[i].y;
				float c = up[i].z;
				float sqrt = GLUtils.invSqrt(a*a + b*b + c*c);
				up[i].x = a * sqrt;
				up[i].y = b * sqrt;
				up[i].z = c * sqrt;
			}
			
			GLVector.normalizedCross(t[i], up[i], cross[i]);
			
			generateSingleSegment(i, cp, np);
		}
		vertices.position(0);
		vertices.put(verticesArray);
	}
	
	private void updateArrays(int numOfSegments) {
		// n counts the ints of the surviving rings and d is the offset of the first one; num 3
		// gives n = 28·51 = 1428 and d = 153. colorsArray is not shifted, so colours stay with
		// ring positions.
		int n = Math.max(0, (SEGMENTS+1 - numOfSegments) * 3 * (16 + 1));
		int d = numOfSegments * 3 * (16 + 1);
		
		// and shift to front
		if (n > 0) {
			System.arraycopy(verticesArray, d, verticesArray, 0, n);
			System.arraycopy(tubeArray, d, tubeArray, 0, n);
			
			// parallel arrays
			GLVector[] _p = p;
			GLVector[] _t = t;
			GLVector[] _up = up;
			GLVector[] _cross = cross;
			
			GLVector[] _hp = helper_p;
			GLVector[] _ht = helper_t;
			GLVector[] _hup = helper_up;
			GLVector[] _hcross = helper_cross;
			
			// The vector arrays are rotated instead of reallocated: the first num objects are
			// parked in the helpers, the rest slide down, and the parked ones fill the last slots
			// for spline.next to overwrite.
			for (int i = 0; i < numOfSegments; i++) {
				_hp[i] = _p[i];
				_ht[i] = _t[i];
				_hup[i] = _up[i];
				_hcross[i] = _cross[i];
			}
			
			System.arraycopy(_p, numOfSegments, _p, 0, SEGMENTS+1 - numOfSegments);
			System.arraycopy(_t, numOfSegments, _t, 0, SEGMENTS+1 - numOfSegments);
			System.arraycopy(_up, numOfSegments, _up, 0, SEGMENTS+1 - numOfSegments);
			System.arraycopy(_cross, numOfSegments, _cross, 0, SEGMENTS+1 - numOfSegments);
			
			// reuse the dropped vectors for the new segments at the end
			for (int i = 0; i < numOfSegments; i++) {
				_p[SEGMENTS+1 - numOfSegments + i] = _hp[i];
				_t[SEGMENTS+1 - numOfSegments + i] = _ht[i];
				_up[SEGMENTS+1 - numOfSegments + i] = _hup[i];
				_cross[SEGMENTS+1 - numOfSegments + i] = _hcross[i];
			}
		}
	}
	
	/**
	 * Computes the 17 vertices of a single segment, both in the
	 * current shape and in the tube shape.
	 * @param segment
	 * @param currentType
	 * @param nextType
	 */
	private void generateSingleSegment(int segment, int currentType, int nextType) {
		// Writes ring segment at offset segment*51 into both arrays. Each tube point transforms
		// upSide with m, which is set from the tangent and the j-th tabulated sine and cosine;
		// inverse picks the sine's sign and upSide's direction, and point 16 coincides with point
		// 0. The flat row is p − up + offset·cross, with points SEGMENT_LEN apart.
		int[] vertices = verticesArray;
		int[] transformedVertices = tubeArray;
		// precalculated offsets, sines and cosines
		float[] lookup1 = FLAT_LOOKUP;
		float[] lookup2 = SIN_LOOKUP;
		float[] lookup3 = COS_LOOKUP;
		
		GLVector center = p[segment];
		GLVector tangent = t[segment];
		GLVector up = this.up[segment];
		GLVector v = this.cross[segment];
		
		GLVector w = this.v;
		Matrix m = this.m;
		
		float pSegment0 = center.x;
		float pSegment1 = center.y;
		float pSegment2 = center.z;
		float vSegment0 = v.x;
		float vSegment1 = v.y;
		float vSegment2 = v.z;
		int k = 0;
		int l = 0;
		int j = 0;
		
		if (1 == currentType) {
			// flat
			boolean inverse = nextType == 0;
			GLVector upSide;
			
			if (inverse) {
				upSide = up;
			} else {
				
				upSide = GLVector.negate(up, tmp2);
			}
			
			float upSidePlane0 = pSegment0 - up.x;
			float upSidePlane1 = pSegment1 - up.y;
			float upSidePlane2 = pSegment2 - up.z;
			
			l = (segment * (16 + 1)) * 3;
			k = l;
			for (j = 0; j <= 16; j++) {
				float aj = lookup1[j];
				
				m.setRotate2(
						tangent.x,
						tangent.y,
						tangent.z,
						inverse ? lookup2[j] : -lookup2[j],
						lookup3[j]
				);
				m.transform(upSide, w);
				float x = upSidePlane0 + aj * vSegment0;
				float y = upSidePlane1 + aj * vSegment1;
				float z = upSidePlane2 + aj * vSegment2;
				
				// x, y, z coordinates
				transformedVertices[l++] = (int) ((w.x + pSegment0) * 65536.f);
				vertices[k++] = (int) (x * 65536.f);
				transformedVertices[l++] = (int) ((w.y + pSegment1) * 65536.f);
				vertices[k++] = (int) (y * 65536.f);
				transformedVertices[l++] = (int) ((w.z + pSegment2) * 65536.f);
				vertices[k++] = (int) (z * 65536.f);
			}
		} else { // tube
			// Here inverse comes from the current type, in the flat branch from the next type;
			// both arrays get the same tube points.
			boolean inverse = currentType == 0;
			GLVector upside;
			
			if (inverse) {
				upside = up;
			} else {
				
				upside = GLVector.negate(up, tmp2);
			}
			
			l = (segment * (16 + 1)) * 3;
			k = l;
			for (j = 0; j <= 16; j++) {
				m.setRotate2(
						tangent.x,
						tangent.y,
						tangent.z,
						(inverse) ? lookup2[j] : -lookup2[j],
						lookup3[j]
				);
				m.transform(upside, w);
				
				// x, y, z coordinates
				transformedVertices[l++] = vertices[k++] = (int) ((w.x + pSegment0) * 65536.f);
				transformedVertices[l++] = vertices[k++] = (int) ((w.y + pSegment1) * 65536.f);
				transformedVertices[l++] = vertices[k++] = (int) ((w.z + pSegment2) * 65536.f);
			}
		}
	}
	
	/**
	 * Points lie on a circle of the computed radius that touches the anchor at vertex 8, with
	 * consecutive points side apart. At morph 128, angle = π/16, side ≈ (0.390 + 0.518)/2 ≈ 0.454
	 * and radius ≈ 0.454 / (2·sin(π/32)) ≈ 2.32.
	 */
	private void morphTubeNative(int[] transformedVertices, int[] vertices, GLVector[] up, GLVector[] t, int morph, boolean inverse) {
		// morph 0 gives the tube, 256 the flat floor one unit below the spline (-up). In between
		// the floor's middle vertex slides from the one to the other, and the strips bend by the
		// same angle each towards +up (inverse) or -up, their width going from the tube's side to
		// SEGMENT_LEN, so at 0 they close into the tube of radius 1.
		float f = morph / 256.f;
		float angle = (1 - f) * 2 * (float) Math.PI / 16;
		float side = GLUtils.lerp(2 * (float) Math.sin(Math.PI / 16), SEGMENT_LEN, f);
		// When angle reaches 0 at morph 256, radius stays 0 and the points fall on a straight
		// line, side apart.
		float radius = angle > EPSILON ? side / (2 * (float) Math.sin(angle / 2)) : 0;
		float bend = inverse ? 1 : -1;
		for (int k = 0; k <= SEGMENTS; k++) {
			GLVector u = up[k];
			GLVector tk = t[k];
			int base = k * 3 * (16 + 1);
			int mid = base + 3 * 8;
			// Strips run along up x t as the vertex index grows. The tube's centre is halfway
			// between its vertices 0 and 8.
			float dx = u.y * tk.z - u.z * tk.y;
			float dy = u.z * tk.x - u.x * tk.z;
			float dz = u.x * tk.y - u.y * tk.x;
			float len = GLUtils.invSqrt(dx * dx + dy * dy + dz * dz);
			dx *= len; dy *= len; dz *= len;
			float mx = GLUtils.toFloat(transformedVertices[mid]);
			float my = GLUtils.toFloat(transformedVertices[mid + 1]);
			float mz = GLUtils.toFloat(transformedVertices[mid + 2]);
			// The anchor slides from tube vertex 8 to the tube's centre minus up.
			float ax = GLUtils.lerp(mx, (GLUtils.toFloat(transformedVertices[base]) + mx) / 2 - u.x, f);
			float ay = GLUtils.lerp(my, (GLUtils.toFloat(transformedVertices[base + 1]) + my) / 2 - u.y, f);
			float az = GLUtils.lerp(mz, (GLUtils.toFloat(transformedVertices[base + 2]) + mz) / 2 - u.z, f);
			for (int j = 0; j <= 16; j++) {
				int i = j - 8;
				float along = i * side, across = 0;
				if (radius > 0) {
					// along = r·sin(iθ) and across = ±2r·sin²(iθ/2) = ±r(1 − cos iθ), which keeps
					// each point on the arc.
					along = radius * (float) Math.sin(i * angle);
					float half = (float) Math.sin(i * angle / 2);
					across = bend * 2 * radius * half * half;
				}
				int pos = base + 3 * j;
				vertices[pos] = (int) ((ax + along * dx + across * u.x) * 65536.f);
				vertices[pos + 1] = (int) ((ay + along * dy + across * u.y) * 65536.f);
				vertices[pos + 2] = (int) ((az + along * dz + across * u.z) * 65536.f);
			}
		}
	}

}
