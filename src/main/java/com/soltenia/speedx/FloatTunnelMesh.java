package com.soltenia.speedx;

import android.annotation.SuppressLint;

import com.soltenia.glu.GLUtils;
import com.soltenia.glu.GLVector;

import java.nio.ByteOrder;
import java.nio.FloatBuffer;
import java.nio.IntBuffer;
import java.nio.ShortBuffer;
import java.util.Arrays;
import java.util.Random;

import javax.microedition.khronos.opengles.GL10;

/**
 * Tunnel mesh built-up from triangles along a spline. The mesh consists of
 * <code>SEGMENTS</code> segments, every cross-section has <code>BODY + 1</code> vertices.
 */
@SuppressLint("FloatMath")
public class FloatTunnelMesh extends TunnelMesh
{    
    /**
     * Number of mesh segments.
     */
    public static final int SEGMENTS = 50;

    /**
     * Maximum allowed change of spline angle within a section (flat and tube parts).
     */
    private static final float MAX_ANGLE_FLAT = 0.5235988f;
    private static final float MAX_ANGLE_TUBE = 0.87266463f;

    private static final float EPSILON = 0.0000001f;
    
    /**
     * Currently generated part. If part has changed, so does the maximum
     * allowed tunnel turn angle.  
     */
    private int currentPartType = 0;

    /**
     * Next part after the current one. This one also affects how vertices are generated.
     */
    private int nextPartType = 0;

    /**
     * No. of subdivisions in the cross-section; each cross-section has <code>BODY + 1</code> vertices.
     */
    private final static int BODY = 16;
    /**
     * Chord of a unit circle split into BODY sides: 2·sin(π/16) ≈ 0.390. This makes the flat strip
     * as wide as the tube's perimeter (16 · 0.390 ≈ 6.24), so morphing between them keeps the
     * strip widths.
     */
    private final static float SEGMENT_LEN = (float)(Math.sin(Math.PI / BODY) * 2);
    
    /**
     * <code>FLAT_LOOKUP</code> is a lookup table used for generating
     * segments in flat sections.
     */
    private static final float FLAT_LOOKUP[]; 
    private static final float SIN_LOOKUP[];
    private static final float COS_LOOKUP[];
    
    // 3D spline data
    private Spline spline;
    private GLVector p[] = new GLVector[SEGMENTS + 1]; // Position vectors
    private GLVector t[] = new GLVector[SEGMENTS + 1]; // Tangent vectors
    private GLVector up[] = new GLVector[SEGMENTS + 1]; // Vector pointing upwards (texturing helper)
    private GLVector cross[] = new GLVector[SEGMENTS + 1]; // Cross product of vectors t and up (texturing helper)
    private GLVector helper_p[] = new GLVector[SEGMENTS + 1]; // Position vectors helper
    private GLVector helper_t[] = new GLVector[SEGMENTS + 1]; // Tangent vectors helper
    private GLVector helper_up[] = new GLVector[SEGMENTS + 1]; // Vector pointing upwards helper
    private GLVector helper_cross[] = new GLVector[SEGMENTS + 1]; // Cross product of vectors t and up, helper
    
    // Matrix for calculating tube vertices
    private Matrix m = new Matrix();
    
    private GLVector v = new GLVector();
    private GLVector tmp1 = new GLVector();
    private GLVector tmp2 = new GLVector();
    private GLVector tmp3 = new GLVector();
    private GLVector n1 = new GLVector();
	private GLVector n2 = new GLVector();
    
    /**
     * Buffer containing tunnel vertex indices.
     */    	
    private ShortBuffer indices;
    
    /**
     * Buffer containing vertex indices for edge rendering only.
     */
    private ShortBuffer bandIndices;
    
    /**
     * Buffer containing absolute vertex locations.
     */    
    private FloatBuffer vertices;
    
    /**
     * Buffer containing vertex colors.
     */
    private IntBuffer colors;
    
    /**
     * Buffer containing texture coords.
     */
    private FloatBuffer texCoords;
    
    private float[] verticesArray = null;
    private int[] colorsArray = null;
    private float[] tubeArray = null;
    
    static
    {
        // Precalculate lookups
        FLAT_LOOKUP = new float[BODY + 1];
        SIN_LOOKUP = new float[BODY + 1];
        COS_LOOKUP = new float[BODY + 1];
        for (int j=0; j<=BODY; j++)
        {
            // These are signed offsets along the cross vector, centred on the spline. For BODY =
            // 16, j = 0 gives +8·0.390 ≈ 3.12 and j = 16 gives −3.12.
            FLAT_LOOKUP[j] = (-j + (BODY / 2)) * SEGMENT_LEN;
            // The table has BODY + 1 entries, so the last angle is 2π and repeats the first point.
            // The seam vertex is duplicated so it can carry its own texture coordinate.
            SIN_LOOKUP[j] = (float)Math.sin((j * 2 * Math.PI) / BODY);
            COS_LOOKUP[j] = (float)Math.cos((j * 2 * Math.PI) / BODY);
        }
    }
    
    public FloatTunnelMesh(Random r, boolean straightOnly)
    {
        spline = new Spline(r, SEGMENT_LEN, straightOnly);

        // Allocate buffers once and for all
        indices = GLUtils.allocateShortBufferCount(6 * BODY * SEGMENTS);
        // Only two strips per segment are indexed here: strip 0 and strip BODY−1, at 6 indices
        // each.
        bandIndices = GLUtils.allocateShortBufferCount(6 * 2 * SEGMENTS);
        vertices = GLUtils.allocateFloatBufferCount(3 * (BODY + 1) * (SEGMENTS + 1));
        // Big-endian order puts an 0xRRGGBBAA int into memory as bytes R, G, B, A, which
        // GL_UNSIGNED_BYTE colour arrays expect.
        colors = GLUtils.allocateIntBufferCount((BODY + 1) * (SEGMENTS + 1), ByteOrder.BIG_ENDIAN);
        texCoords = GLUtils.allocateFloatBufferCount(2 * (BODY + 1) * (SEGMENTS + 1));
        
        // This array is reused for the band indices, which overwrite its first 12·SEGMENTS entries
        // after the main indices are uploaded.
        short i[] = new short[6 * BODY * SEGMENTS];
        float t[] = new float[2 * (BODY + 1) * (SEGMENTS + 1)];
        verticesArray = new float[3 * (BODY + 1) * (SEGMENTS + 1)];
        colorsArray = new int[(BODY + 1) * (SEGMENTS + 1)];
        tubeArray  = new float[3 * (BODY + 1) * (SEGMENTS + 1)];
        
        // Vertex indices
        int pos = 0;
        int base;
        // Index values stay below (BODY+1)·(SEGMENTS+1) = 867, well inside the signed short range.
        for (int k=0; k<SEGMENTS; k++)
        {
            base = k * (BODY + 1);
            for (int j=0; j<BODY; j++)
            {
                // Triangle #1
                i[pos++] = (short)(base + j + (BODY + 1) + 1);                    
                i[pos++] = (short)(base + j + 1);
                i[pos++] = (short)(base + j);
                
                // Triangle #2
                i[pos++] = (short)(base + j + (BODY + 1));                    
                i[pos++] = (short)(base + j + (BODY + 1) + 1);
                i[pos++] = (short)(base + j);
            }                    
            // Create the spline data holders
            this.p[k] = new GLVector();
            this.t[k] = new GLVector();
            this.up[k] = new GLVector();
            this.cross[k] = new GLVector();
        }
        
        indices.position(0);
        indices.put(i);
        
        // Now the band indices
        pos = 0;
        for (int k=0; k<SEGMENTS; k++)
        {
            base = k * (BODY + 1);
            int j;
            
            j = 0;
            i[pos++] = (short)(base + j + (BODY + 1) + 1);                    
            i[pos++] = (short)(base + j + 1);
            i[pos++] = (short)(base + j);
            
            i[pos++] = (short)(base + j + (BODY + 1));                    
            i[pos++] = (short)(base + j + (BODY + 1) + 1);
            i[pos++] = (short)(base + j);
        }
        for (int k=0; k<SEGMENTS; k++)
        {
            base = k * (BODY + 1);
            int j;
            
            j=BODY - 1;
            i[pos++] = (short)(base + j + (BODY + 1) + 1);                    
            i[pos++] = (short)(base + j + 1);
            i[pos++] = (short)(base + j);
            
            i[pos++] = (short)(base + j + (BODY + 1));                    
            i[pos++] = (short)(base + j + (BODY + 1) + 1);
            i[pos++] = (short)(base + j);
        }
        bandIndices.position(0);
        bandIndices.put(i, 0, 6 * 2 * SEGMENTS);
        bandIndices.position(0);
        
        // Create the spline data holders of the last cross-section
        this.p[SEGMENTS] = new GLVector();
        this.t[SEGMENTS] = new GLVector();
        this.up[SEGMENTS] = new GLVector();
        this.cross[SEGMENTS] = new GLVector();
              
        // Now texture coords        
        pos = 0;
        for (int k=0; k<=SEGMENTS; k++)
        {
            for (int j=0; j<=BODY; j++)
            {
                // Coordinates alternate 0/1 per section and per vertex, so the texture repeats
                // mirrored on every quad.
                t[pos++] = (float)(k % 2);
                t[pos++] = (float)(j % 2);                       
            }
        }
        texCoords.position(0);
        texCoords.put(t);        
    }
    
	public void init(int currentPartType, int nextPartType)
	{
		this.currentPartType = currentPartType;
		this.nextPartType = nextPartType;
		// Part type 1 is flat and gets the smaller turn limit. Every other type uses the tube
		// limit.
		this.spline.setMaxAngle((1 == this.currentPartType) ?
				MAX_ANGLE_FLAT : MAX_ANGLE_TUBE);
        this.spline.begin(this.p[0], this.t[0]);     

		float tmp;
        // up[0] is replaced with a new object, so the vector allocated for it in the constructor
        // is dropped.
        this.up[0] = new GLVector(0, 1, 0);
		for (int k=0; k<=SEGMENTS; k++)
		{
		    if (k>0)
    	    {
        	    // Determine this segment's rotation normal
        	    this.spline.next(this.p[k], this.t[k]);
        	    this.tmp1 = GLVector.normalizedCross(this.t[k-1], this.t[k], this.tmp1);
        	    
        	    // Calculate rotation 
        	    tmp = GLVector.dot(this.t[k-1], this.t[k]);
        	    // When the tangents are nearly parallel the rotation axis from the cross product
        	    // is degenerate and the angle is about 0. In that case up is copied instead of
        	    // rotated.
        	    if (tmp >= 1 - EPSILON)
        	    {
        	        // Basically, leave the angle as it is
        	        this.up[k].x = this.up[k-1].x;
        	        this.up[k].y = this.up[k-1].y;
        	        this.up[k].z = this.up[k-1].z;
        	    } else
        	    {
            	    // Up is rotated by the angle between successive tangents about their common
            	    // normal. This carries the frame along the curve without an extra twist.
            	    this.m.setRotate(this.tmp1, (float)Math.acos(tmp));
            	    this.m.transform(this.up[k-1], this.up[k]);
        	    }
    	    }
    	    // cross must be computed before generateSingleSegment, which reads it to lay out the
    	    // section.
    	    GLVector.normalizedCross(this.t[k], this.up[k], this.cross[k]);        	    
    	    generateSingleSegment(k, currentPartType, nextPartType);
		}
				
        // Only vertex positions are uploaded here. Colours need uploadColors.
        vertices.position(0);
        vertices.put(this.verticesArray);
	}
	
	public float[] getVerticesArray()
	{
	    return this.verticesArray;
	}
    
	/**
	 * Returns currently built part's type.
	 */
    @Override
    public int getCurrentPart()
    {
        return this.currentPartType;    
    }

    /**
     * Returns next part's type.
     */        
    @Override
    public int getNextPart()
    {
        return this.nextPartType;
    }

    /**
     * Sets next part's type (the previous next one becomes current).
     */            
    @Override
    public void setNextPart(int partType)
    {
        this.currentPartType = this.nextPartType;
        this.nextPartType = partType;
		// Sections already generated keep their shape. The new limit affects only later
		// spline.next calls.
		this.spline.setMaxAngle((1 == this.currentPartType) ?
				MAX_ANGLE_FLAT : MAX_ANGLE_TUBE);        
    }
        
    /**
     * Resets buffer position.
     */        
    public void resetBuffers()
    {
        indices.position(0);
        vertices.position(0);
        texCoords.position(0);
        colors.position(0);
    }
    
    /**
     * Renders mesh onto the screen.
     * @param gl OpenGL ES 1.0 context
     * @param useColorArray Whether color (alpha) array should be used
     */
	public void render(GL10 gl, boolean useColorArray) 
	{		
        if (useColorArray)
        {
            gl.glEnableClientState(GL10.GL_COLOR_ARRAY);
            // This draws whatever was last copied by uploadColors, not the current colorsArray.
            gl.glColorPointer(4, GL10.GL_UNSIGNED_BYTE, 0, colors);
        }
        
        gl.glEnableClientState(GL10.GL_TEXTURE_COORD_ARRAY);
        gl.glEnableClientState(GL10.GL_VERTEX_ARRAY);
        gl.glTexCoordPointer(2, GL10.GL_FLOAT, 0, texCoords);
        gl.glVertexPointer(3, GL10.GL_FLOAT, 0, vertices);
        // 6 indices per quad: BODY · SEGMENTS = 800 quads, 4800 indices.
        gl.glDrawElements(GL10.GL_TRIANGLES, 6 * BODY * SEGMENTS, GL10.GL_UNSIGNED_SHORT, indices);
	}
    
	/**
	 * Renders the edges of mesh onto the screen.
	 * @param gl OpenGL ES 1.0 context
	 */
    public void renderBands(GL10 gl)
    {
        bandIndices.position(0);
        // The position is rewound each time so the draw always starts at the first band index.
        gl.glDrawElements(GL10.GL_TRIANGLES, 6 * 2 * SEGMENTS, GL10.GL_UNSIGNED_SHORT, bandIndices);
    }
    
    
    /**
     * Clears vertex color array, filling it with given RGBA value (0xRRGGBBAA).
     */
    public void clear(int color)
    {
        // Only the Java array changes. The GL buffer updates on uploadColors.
        Arrays.fill(this.colorsArray, color);
    }
    
    /**
     * Drawing helper. Fills a strip of the tunnel wall with given color (RGBA value int, 0xRRGGBBAA).
     */
    public void fillStrip(int segFrom, int segTo, int stripNo, int color)
    {
        final int[] colors = this.colorsArray;
        // The range is inclusive at both ends. stripNo selects the vertex column 0..BODY inside
        // each section.
        for (int i=segTo; i>=segFrom; i--)
        {
            colors[i * (BODY + 1) + stripNo] = color;
        }
    }
    
    /**
     * Drawing helper. Blends a strip of the tunnel wall with given color (RGBA value int, 0xRRGGBBAA).
     * The blending is as follows: <br/>
     * <code>newcolor = coeff * given_color + (1-coeff) * old_color<code><br/>
     * The results are unpredictable when coeff is out of [0, 1].
     */
    public void blendStrip(int segFrom, int segTo, int stripNo, int color, float coeff)
    {
    	// Coefficients near 1 become a plain fill. Coefficients ≤ 0 leave colours untouched.
    	if (coeff >= (1f - EPSILON))
    	{
    		this.fillStrip(segFrom, segTo, stripNo, color);
    	} else if (coeff > 0f)
    	{
	    	int r, g, b;
	    	final int[] colors = this.colorsArray;
	        // Weights are scaled to 255 but the sum is divided by 256 (>> 8). For coeff 0.5 both
	        // weights are 127, and white blended with white gives 253, not 255.
	        final int alpha = (int)(255 * coeff);
	        final int oneMinusAlpha = (int)(255 * (1f - coeff));
	        // Masking with 0xff removes the sign bits that >> copies from the top byte.
	        final int r2 = (int)((color >> 24) & 0xff);
	        final int g2 = (int)((color >> 16) & 0xff);
	        final int b2 = (int)((color >> 8) & 0xff);
	        int idx;
	        int color1;
	        for (int i=segTo; i>=segFrom; i--)
	        {
	            idx = i * (BODY + 1) + stripNo;
	            color1 = colors[idx];
	            r = (int)((color1 >> 24) & 0xff);
	            g = (int)((color1 >> 16) & 0xff);
	            b = (int)((color1 >> 8) & 0xff);
	            r = (r * oneMinusAlpha + r2 * alpha) >> 8;
	            g = (g * oneMinusAlpha + g2 * alpha) >> 8;
	            b = (b * oneMinusAlpha + b2 * alpha) >> 8;
	            // The alpha byte is always written as 0xff, whatever alpha the inputs had.
	            colors[idx] = (r << 24) | (g << 16) | (b << 8) | 0xff;
	        }
    	}
    }
    
    /**
     * Drawing helper. Blends a whole segment cross-section with given color (RGBA value int, 0xRRGGBBAA).
     * The blending is as follows: <br/>
     * <code>newcolor = coeff * given_color + (1-coeff) * old_color<code><br/>
     * The results are unpredictable when coeff is out of [0, 1].    
     */
    public void blendSegment(int segPos, int color, float coeff)
    {
        int r, g, b;
        
        final int[] colors = this.colorsArray;
        // No range check is made here. A coeff outside [0, 1] gives negative weights.
        final int alpha = (int)(255 * coeff);
        final int oneMinusAlpha = (int)(255 * (1f - coeff));
        final int r2 = (int)((color >> 24) & 0xff);
        final int g2 = (int)((color >> 16) & 0xff);
        final int b2 = (int)((color >> 8) & 0xff);
        final int base = segPos * (BODY + 1);
        int color1;
        
        for (int i=0; i<=BODY; i++)
        {
            color1 = colors[base + i];
            r = (int)((color1 >> 24) & 0xff);
            g = (int)((color1 >> 16) & 0xff);
            b = (int)((color1 >> 8) & 0xff);
            r = (r * oneMinusAlpha + r2 * alpha) >> 8;
            g = (g * oneMinusAlpha + g2 * alpha) >> 8;
            b = (b * oneMinusAlpha + b2 * alpha) >> 8;            
            
            colors[base + i] = (r << 24) | (g << 16) | (b << 8) | 0xff;                                                       
        }
    }    
        
    public void uploadColors()
    {
        // The position is rewound after put so the colour pointer passed to GL starts at element
        // 0.
        colors.position(0);
        colors.put(colorsArray);
        colors.position(0);
    }
    
    /**
     * Morphs geometry between "full" and "flat" shapes depending
     * on the passed <code>fullness</code> coefficient in range [0, 1].
     */
    public void morph(float fullness)
    {
    	boolean tube;
        float tmpFullness;
        // In a flat part fullness is inverted, so 0 means the full tube. The tube flag tells the
        // native code which orientation was used to build tubeArray.
        if (1 == this.currentPartType)
        {
        	tmpFullness = 1f - fullness;
        	tube = (0 == this.nextPartType) ? true : false; 
        } else
        {
        	tmpFullness = fullness;
        	tube = (0 == this.currentPartType) ? true : false;
        }
        
        morphTubeNative(this.tubeArray, this.verticesArray, this.up, this.t, tmpFullness, tube);
        this.vertices.position(0);
        this.vertices.put(this.verticesArray);
    } 
    /**
     * Reads tubeArray and the up and tangent vectors, and writes the morphed shape into
     * verticesArray.
     */
    private void morphTubeNative(float[] startVertices, float[] endVertices, GLVector[] up,
    		GLVector[] t, float fullness, boolean tube) {
        // Fullness 0 gives the tube, 1 the flat floor one unit below the spline (−up). In between
        // the floor's middle vertex slides from the one to the other, and the strips, keeping
        // their width, bend by the same angle each towards +up (tube) or −up, so at 0 they close
        // into the tube of radius 1.
        final float angle = (1 - fullness) * 2 * (float) Math.PI / BODY;
        final float radius = angle > EPSILON ? SEGMENT_LEN / (2 * (float) Math.sin(angle / 2)) : 0;
        final float bend = tube ? 1 : -1;
        for (int k = 0; k <= SEGMENTS; k++)
        {
            final GLVector u = up[k];
            final GLVector tk = t[k];
            final int base = k * 3 * (BODY + 1);
            final int mid = base + 3 * (BODY / 2);
            // Strips run along up × t as the vertex index grows. The tube's centre is halfway
            // between its vertices 0 and BODY / 2.
            float dx = u.y * tk.z - u.z * tk.y;
            float dy = u.z * tk.x - u.x * tk.z;
            float dz = u.x * tk.y - u.y * tk.x;
            final float len = GLUtils.invSqrt(dx * dx + dy * dy + dz * dz);
            dx *= len; dy *= len; dz *= len;
            final float ax = GLUtils.lerp(startVertices[mid], (startVertices[base] + startVertices[mid]) / 2 - u.x, fullness);
            final float ay = GLUtils.lerp(startVertices[mid + 1], (startVertices[base + 1] + startVertices[mid + 1]) / 2 - u.y, fullness);
            final float az = GLUtils.lerp(startVertices[mid + 2], (startVertices[base + 2] + startVertices[mid + 2]) / 2 - u.z, fullness);
            for (int j = 0; j <= BODY; j++)
            {
                final int i = j - BODY / 2;
                float along = i * SEGMENT_LEN, across = 0;
                if (radius > 0)
                {
                    along = radius * (float) Math.sin(i * angle);
                    final float half = (float) Math.sin(i * angle / 2);
                    across = bend * 2 * radius * half * half;
                }
                final int pos = base + 3 * j;
                endVertices[pos] = ax + along * dx + across * u.x;
                endVertices[pos + 1] = ay + along * dy + across * u.y;
                endVertices[pos + 2] = az + along * dz + across * u.z;
            }
        }
    }
        
    /**
     * Reads the vertex's location at given position and returns it in provided {@link GLVector}.
     * @param segmentPosition Requested segment the vertex resides on
     * @param vertexPosition Requested vertex's position in segment 
     * @param destination Where to store the vertex location (3D)
     * @return The same reference as passed (as a convenience to calling function)
     */
    public GLVector getVertex(int segmentPosition, int vertexPosition, GLVector destination)
    {
        // The coordinates are read from index basepos + 1, that is, the vertex after
        // vertexPosition in the flat array.
        int basepos = (segmentPosition * (BODY + 1) + vertexPosition);
        destination.x = this.verticesArray[(basepos + 1) * 3 + 0];
        destination.y = this.verticesArray[(basepos + 1) * 3 + 1];
        destination.z = this.verticesArray[(basepos + 1) * 3 + 2];
        return destination;
    }
    
    /**
     * Returns a vector connecting two mesh vertices. Mapped as follows: dest=vol1 - vol2.
     */
    public GLVector vectorFromVertices(int vertexPosition1, int vertexPosition2, GLVector destination)
    {
    	final float vertices[] = this.verticesArray;
    	// The arguments are vertex indices, not float offsets. Each vertex spans 3 floats.
    	final int vol1 = vertexPosition1 * 3;
    	final int vol2 = vertexPosition2 * 3;
    	destination.x = vertices[vol1 + 0] - vertices[vol2 + 0];
    	destination.y = vertices[vol1 + 1] - vertices[vol2 + 1];
    	destination.z = vertices[vol1 + 2] - vertices[vol2 + 2];
    	return destination;
    }
    
    /**
     * Returns spline vector data at given position (it's interpolated).
     * If output object is <code>null</code>, it is not set
     */
    public void getSplineDataAt(int segmentPosInt, float segmentRemainder, GLVector destP, GLVector destUp)
    {
        if (null != destP)
        {
	        // Index segmentPosInt + 1 is read, so segmentPosInt must be below SEGMENTS. The
	        // remainder is the lerp weight between the two sections.
	        GLVector v1 = this.p[segmentPosInt];
	        GLVector v2 = this.p[segmentPosInt + 1];
	        destP.x = GLUtils.lerp(v1.x, v2.x, segmentRemainder); 
	        destP.y = GLUtils.lerp(v1.y, v2.y, segmentRemainder); 
	        destP.z = GLUtils.lerp(v1.z, v2.z, segmentRemainder);
        }
        
        if (null != destUp)
        {
	        GLVector u1 = this.up[segmentPosInt];
	        GLVector u2 = this.up[segmentPosInt + 1];
	        destUp.x = GLUtils.lerp(u1.x, u2.x, segmentRemainder); 
	        destUp.y = GLUtils.lerp(u1.y, u2.y, segmentRemainder); 
	        destUp.z = GLUtils.lerp(u1.z, u2.z, segmentRemainder);
        }        
    }
    
    /**
     * Returns vertex data at given position and its interpolated version.<br>
     * If output object is <code>null</code>, the vertex position is not set
     * @param segmentPosInt Segment number (integer position)
     * @param segmentRemainder Segment remainder (going to next segment)
     * @param vertPosInt Vertex number (integer position)
     * @param vertPosChange Vertex remainder (going to next vertex)
     * @param interpolateAtEdges Interpolate at the extreme cross-section line (the one that would be the meeting point if we turned the roll to be ring-like)
     * @param destP Vertex location output
     * @param destUp Normal vector output
     */
    public void getPointAtCoords(int segmentPosInt, float segmentRemainder,
    							 int vertPosInt, float vertPosChange, boolean interpolateAtEdges,
    		                     GLVector destP, GLVector destUp)
    {
        int basepos = (segmentPosInt * (BODY + 1) + vertPosInt);
        final float vertices[] = this.verticesArray;
        
        // pt runs around the cross-section and ps runs along the tunnel, both measured from vertex
        // basepos + 1. Their cross product is the face normal.
        GLVector pt = vectorFromVertices(basepos, basepos + 1, this.tmp1);
        GLVector ps = vectorFromVertices(basepos + (BODY + 1) + 1, basepos + 1, this.tmp2);
        
        if (null != destP)
        {
	        // Offset basepos·3 + 3 is vertex basepos + 1, the same origin as pt and ps.
	        destP.x = vertices[basepos * 3 + 3] + pt.x * vertPosChange + ps.x * segmentRemainder; 
	        destP.y = vertices[basepos * 3 + 4] + pt.y * vertPosChange + ps.y * segmentRemainder;
	        destP.z = vertices[basepos * 3 + 5] + pt.z * vertPosChange + ps.z * segmentRemainder;            
        }
            
        GLVector.normalizedCross(pt, ps, destUp);
        // The normal is blended with a neighbouring strip's normal to smooth shading. The previous
        // strip (mod BODY) gets weight vertPosChange − 0.5, and the next strip gets weight
        // vertPosChange + 0.5.
        if (vertPosChange >= 0.5f)
        {
            // Strip 0 wraps to strip BODY−1 only when interpolateAtEdges is set.
            if (interpolateAtEdges || (0 != vertPosInt))
            {
                basepos = (segmentPosInt * (BODY + 1) + (vertPosInt + BODY - 1) % BODY);
                pt = vectorFromVertices(basepos, basepos + 1, this.tmp1);
                ps = vectorFromVertices(basepos + (BODY + 1) + 1, basepos + 1, this.tmp2);
                // tmp1 is overwritten here. pt has already been used, so this reuse is harmless.
                GLVector up2 = GLVector.normalizedCross(pt, ps, this.tmp1);
                
                GLVector.lerp(destUp, up2, (vertPosChange - 0.5f), destUp);
                GLVector.normalize(destUp);
            }
        } else 
        {
            // Likewise, the last strip wraps to strip 0 only with interpolateAtEdges.
            if (interpolateAtEdges || (BODY-1 != vertPosInt))
            {
                basepos = (segmentPosInt * (BODY + 1) + (vertPosInt + 1) % BODY);
                pt = vectorFromVertices(basepos, basepos + 1, this.tmp1);
                ps = vectorFromVertices(basepos + (BODY + 1) + 1, basepos + 1, this.tmp2);
                GLVector up2 = GLVector.normalizedCross(pt, ps, this.tmp1);
                
                GLVector.lerp(up2, destUp, (vertPosChange + 0.5f), destUp);
                GLVector.normalize(destUp);
            }        
        }                
    }
            
    /**
     * Generates new segments (as a replacement for old ones) and updates the vertex buffer.
     * @param count How many segments to generate. 
     */
    void generateSegments(int count)
    {        
        updateArrays(count);
        
        // k starts at 1 at the earliest, because each section needs section k−1's tangent and up
        // vector. For count = 5 this regenerates k = 46..50.
        for (int k=Math.max(1, (SEGMENTS + 1) - count); k<=SEGMENTS; k++)
        {
            // Determine this segment's rotation normal
            this.spline.next(this.p[k], this.t[k]);
            this.v = GLVector.normalizedCross(this.t[k-1], this.t[k], this.v);
            
            // Calculate rotation 
            float l1, l2, tmp;
            final GLVector dest = this.up[k];
            l1 = this.t[k-1].length();
            l2 = this.t[k].length();
            // The dot product is divided by both lengths, so acos gets a cosine even when the
            // tangents are not unit vectors. Rounding can push it to ≥ 1, where acos would be
            // undefined.
            tmp = GLVector.dot(this.t[k-1], this.t[k]) / (l1 * l2);
            if (tmp >= 1)
            {
                // Basically, leave the angle as it is
                dest.x = this.up[k-1].x;
                dest.y = this.up[k-1].y;
                dest.z = this.up[k-1].z;
            } else
            {
                m.setRotate(v, (float)Math.acos(tmp));
                m.transform(this.up[k-1], dest);
                // Normalize the destination
                tmp = dest.x * dest.x + dest.y * dest.y + dest.z * dest.z;
                l1 = GLUtils.invSqrt(tmp);
                dest.x *= l1; dest.y *= l1; dest.z *= l1;
            }
            GLVector.normalizedCross(this.t[k], this.up[k], this.cross[k]);
            
            generateSingleSegment(k, this.currentPartType, this.nextPartType);
        }
        
        this.vertices.position(0);
        this.vertices.put(this.verticesArray);        
    }
    
    /**
     * Shifts the vertex and spline data by <code>count</code> segments, recycling
     * the dropped spline vectors at the end of the arrays.
     */
    private void updateArrays(int count)
    {
        // This is the number of floats kept after dropping count cross-sections. For count = 5 it
        // is 46 · 3 · 17 = 2346. When count ≥ SEGMENTS + 1 nothing is shifted and every section is
        // regenerated.
        final int tmp = ((SEGMENTS + 1) - count) * 3 * (BODY + 1);
        if (tmp > 0)
        {
            // Both the flat and the tube arrays must shift together, or morph would pair
            // mismatched sections.
            System.arraycopy(verticesArray, (count * 3 * (BODY + 1)), verticesArray, 0, tmp);
            System.arraycopy(tubeArray, (count * 3 * (BODY + 1)), tubeArray, 0, tmp);
            
            final GLVector[] p = this.p;
            final GLVector[] t = this.t;
            final GLVector[] up = this.up;
            final GLVector[] cross = this.cross;
            final GLVector[] helper_p = this.helper_p;
            final GLVector[] helper_t = this.helper_t;
            final GLVector[] helper_up = this.helper_up;
            final GLVector[] helper_cross = this.helper_cross;
            
            // The dropped vector objects are moved to the tail instead of being reallocated. Their
            // old contents are stale until generateSegments overwrites them.
            for (int i=0; i<count; i++)
            {
                helper_p[i] = p[i];
                helper_t[i] = t[i];
                helper_up[i] = up[i];
                helper_cross[i] = cross[i];
            }
            System.arraycopy(p, count, p, 0, (SEGMENTS + 1) - count);
            System.arraycopy(t, count, t, 0, (SEGMENTS + 1) - count);
            System.arraycopy(up, count, up, 0, (SEGMENTS + 1) - count);
            System.arraycopy(cross, count, cross, 0, (SEGMENTS + 1) - count);
            int pos;
            for (int i=0; i<count; i++)
            {
                pos = (SEGMENTS + 1) - count + i;
                p[pos] = helper_p[i];
                t[pos] = helper_t[i];
                up[pos] = helper_up[i];
                cross[pos] = helper_cross[i];
            }
        }
    }
    
    private void generateSingleSegment(int k, int currentPartType, int nextPartType)
    {
		float tmp1, tmp2, tmp3;
		int basePos;
		
        final float[] vertices = this.verticesArray;
        final float[] tube  = this.tubeArray;

        final GLVector p = this.p[k];
        final GLVector t = this.t[k];
        final GLVector up = this.up[k];
        final GLVector cross = this.cross[k];

        final float[] flatLookup = FLAT_LOOKUP;
        final float[] sinLookup = SIN_LOOKUP;
        final float[] cosLookup = COS_LOOKUP;
        final GLVector v = this.v;
        final Matrix m = this.m;
    	final float px = p.x;
    	final float py = p.y;
    	final float pz = p.z;
    	final float cx = cross.x, cy = cross.y, cz = cross.z;
    	
        if (1 == currentPartType)
        {
        	final boolean flatToTube = (0 == nextPartType) ? true : false;
            
            // Generate flat vertices, the tube shape is kept for morphing
            final GLVector vw = flatToTube ? up : GLVector.negate(up, this.tmp2);
            
            // The flat floor lies one unit below the spline point, along −up, and spans across the
            // cross vector.
            tmp1 = px - up.x;
            tmp2 = py - up.y;
            tmp3 = pz - up.z;

            basePos = (k * 3 * (BODY + 1));
            
            for (int j=0; j<=BODY; j++)
            {	
                final float i = flatLookup[j];            
                m.setRotate2(t.x, t.y, t.z, flatToTube ? sinLookup[j] : -sinLookup[j], cosLookup[j]);
                m.transform(vw, v);
                final float x = tmp1 + i * cx;
                final float y = tmp2 + i * cy;
                final float z = tmp3 + i * cz;
                // tube keeps the round shape and vertices gets the flat one. morph interpolates
                // between the two arrays.
                tube[basePos] = v.x + px; vertices[basePos++] = x;
                tube[basePos] = v.y + py; vertices[basePos++] = y;
                tube[basePos] = v.z + pz; vertices[basePos++] = z;  
            }
            
        } 
        else
        {
        	// Type 0 builds the tube around up. Any other non-flat type uses −up with mirrored
        	// sine.
        	final boolean inflate = (0 == currentPartType) ? true : false;
            final GLVector vw = inflate ? up : GLVector.negate(up, this.tmp2);
        	
            basePos = (k * 3 * (BODY + 1));
            
            for (int j=0; j<=BODY; j++)
            {                         
                m.setRotate2(t.x, t.y, t.z, inflate ? sinLookup[j] : -sinLookup[j], cosLookup[j]);
                m.transform(vw, v);
                final float x = v.x + px;
                final float y = v.y + py;
                final float z = v.z + pz;
                // Outside flat parts both arrays hold the same shape, so a morph starts from the
                // tube itself.
                tube[basePos] = vertices[basePos++] = x;
                tube[basePos] = vertices[basePos++] = y;
                tube[basePos] = vertices[basePos++] = z;
            }
        }    	
    }
}
