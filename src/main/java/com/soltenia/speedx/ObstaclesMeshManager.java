/*
 * Builds and draws three batched kinds of obstacles (cubes, beams and spikes) and the short
 * fade-out animations that replace them when they are destroyed. Each kind lives in an
 * ObstaclesCompoundMesh that holds up to 60 obstacles in Java arrays mirrored into direct buffers,
 * with index and texture-coordinate buffers built once by initialize, which must run before
 * anything else. The add methods compute an obstacle's quads from two edges of input geometry and
 * append them to the mesh. The explode methods copy one obstacle's vertices into a pooled
 * Explosion and then compact the mesh arrays. beginUpdate and commitUpdate defer buffer uploads
 * across a batch of edits, and each render call draws the live obstacles of one kind followed by
 * that kind's explosions.
 */
package com.soltenia.speedx;

import com.soltenia.glu.GLColor;
import com.soltenia.glu.GLUtils;
import com.soltenia.glu.GLVector;
import com.soltenia.utils.PoolList;

import java.nio.Buffer;
import java.nio.ByteOrder;
import java.nio.FloatBuffer;
import java.nio.IntBuffer;
import java.nio.ShortBuffer;
import java.util.Arrays;
import java.util.Random;

import javax.microedition.khronos.opengles.GL10;

public class ObstaclesMeshManager {
	/**
	 * Capacity of each compound mesh. The add methods throw once count reaches it, and removeAt
	 * and removeFromBegin shift arrays sized for exactly this many slots.
	 */
	private final static int MAX_OBSTACLES = 60;

	/**
	 * Six quads of four vertices each. The mesh builders emit vertices in quad order, so quad i
	 * uses vertices 4i to 4i+3.
	 */
	private final static int VERTICES_PER_CUBE = 4 * 6;
	private final static int SIDES_PER_CUBE = 6;
	/**
	 * Ten quads per beam: bottom, top, two front, two back and four along the sides, 40 vertices
	 * in all.
	 */
	private final static int VERTICES_PER_BEAM = 4 * 10;
	private final static int SIDES_PER_BEAM = 10;
	private final static float BEAM_PARTS_LEN = 0.33f;
	private final static int VERTICES_PER_SPIKE = 4 * 6;
	private final static int SIDES_PER_SPIKE = 6;

	/**
	 * Number of Explosion objects preallocated per obstacle kind in initialize.
	 */
	private final static int EXPLOSION_FREELIST_SIZE = 16;
	/**
	 * Animation length, in the same units as the now values passed to render. An explosion is
	 * dropped once this much time has passed.
	 */
	private final static int EXPLOSION_ANIM_TIME = 750;

	private ObstaclesCompoundMesh cubes;
	private ObstaclesCompoundMesh beams;
	private ObstaclesCompoundMesh spikes;
	/**
	 * Set between beginUpdate and commitUpdate. While it is true, ObstaclesCompoundMesh.update
	 * only flags the mesh instead of uploading.
	 */
	private boolean lockUpdates;
	
	/**
	 * Read only by Explosion.render to place a moving explosion along the tunnel; set through
	 * SetTunnelMesh and SetTunnelParams.
	 */
	private FloatTunnelMesh tunnelMesh;
	private int startingSegment;
	private float timePerSegment;
	private boolean isMorphing;

	/**
	 * Active explosions of each kind, each list handed to that kind's render. Entries come from a
	 * pool filled in initialize.
	 */
	private PoolList<Explosion> cubeExplosions = new PoolList<Explosion>(EXPLOSION_FREELIST_SIZE);
	private PoolList<Explosion> beamExplosions = new PoolList<Explosion>(EXPLOSION_FREELIST_SIZE);
	private PoolList<Explosion> spikeExplosions = new PoolList<Explosion>(EXPLOSION_FREELIST_SIZE);

	/**
	 * One batch of same-shaped obstacles. Vertex and color data are edited in the plain arrays and
	 * then copied whole into the direct buffers that OpenGL reads, while indices and texture
	 * coordinates are fixed at construction for all 60 slots. Obstacles occupy slots 0 to count-1
	 * contiguously, which render relies on.
	 */
	private class ObstaclesCompoundMesh {
		FloatBuffer vertices;
		/**
		 * Editable copy of the vertices, three floats per vertex; slot n starts at n *
		 * verticesPerObstacle * 3.
		 */
		float[] verticesArray; 
		IntBuffer colors;
		/**
		 * One packed color int per vertex, read by OpenGL as four bytes in memory order.
		 */
		int[] colorsArray;
		ShortBuffer indices;
		FloatBuffer texCoords;
		int count;
		/**
		 * True when edits were made while uploads were locked, so commit still has to copy the
		 * arrays.
		 */
		boolean modified;
		int verticesPerObstacle;
		int facesPerObstacle;
		
		ObstaclesCompoundMesh(int verticesPerObstacle, short[] indices, float[] texCoords) {
			this.vertices = GLUtils.allocateFloatBufferCount(verticesPerObstacle * 3 * MAX_OBSTACLES);
			this.verticesArray = new float[verticesPerObstacle * 3 * MAX_OBSTACLES];
			// Big-endian order puts the int's high byte first in memory, so glColorPointer with
			// four unsigned bytes reads the int as 0xRRGGBBAA; for example, 0xFF0000FF is opaque
			// red.
			this.colors = GLUtils.allocateIntBufferCount(verticesPerObstacle * MAX_OBSTACLES, ByteOrder.BIG_ENDIAN); 
			this.colorsArray = new int[verticesPerObstacle * MAX_OBSTACLES];

			// The index and texture-coordinate buffers are filled once and never changed.
			// Rewinding after put leaves position 0 for OpenGL.
			this.indices = GLUtils.allocateShortBufferCount(indices.length);
			this.indices.put(indices);
			((Buffer) this.indices).position(0);
			
			this.texCoords = GLUtils.allocateFloatBufferCount(texCoords.length);
			this.texCoords.put(texCoords);
			((Buffer) this.texCoords).position(0);
			
			this.verticesPerObstacle = verticesPerObstacle;
			// The index array holds sides * 2 triangles * 3 indices for each of 60 obstacles, so
			// dividing by 3 and by 60 gives triangles per obstacle; for cubes, 2160 / 3 / 60 = 12.
			this.facesPerObstacle = indices.length / 3 / 60;
		}
		
		/**
		 * Called after every edit. The upload is skipped when count is zero, because render then
		 * draws no obstacle triangles.
		 */
		void update() {
			if (lockUpdates) {
				this.modified = true;
				return;
			}
			
			if (this.count > 0)
				updateBuffers();
			
			this.modified = false;
		}
		
		/**
		 * Runs from commitUpdate. It uploads only if an update was deferred while locked and there
		 * is something to draw.
		 */
		void commit() {
			if (this.modified && this.count > 0)
				updateBuffers();
		}
		
		/**
		 * Copies the whole arrays, including unused slots past count, and rewinds each buffer so
		 * OpenGL reads from the start.
		 */
		void updateBuffers() {
			((Buffer) this.vertices).position(0);
			this.vertices.put(verticesArray);
			((Buffer) this.vertices).position(0);
			
			((Buffer) this.colors).position(0);
			this.colors.put(this.colorsArray);
			((Buffer) this.colors).position(0);
		}
		
		/**
		 * Shifts every later slot down by one, so live obstacles stay contiguous and keep their
		 * order. The copy runs to the end of the fixed array, not just to count. Example: removing
		 * index 2 of a cube mesh copies colors from offset 72 to offset 48, with length 57 * 24.
		 * The last slot keeps its old data, which lies past count and is not drawn.
		 */
		void removeAt(int ndx) {
			System.arraycopy(colorsArray, (ndx+1)*verticesPerObstacle, colorsArray, ndx*verticesPerObstacle, (MAX_OBSTACLES-ndx-1)*verticesPerObstacle);
			System.arraycopy(verticesArray, (ndx+1)*verticesPerObstacle*3, verticesArray, ndx*verticesPerObstacle*3, (MAX_OBSTACLES-ndx-1)*verticesPerObstacle*3);
			this.count--;
			update();
		}
		
		/**
		 * Drops the first count obstacles by moving the rest to the front. A count of zero or less
		 * changes nothing and skips the upload.
		 */
		void removeFromBegin(int count) {
			if (count > 0) {
				System.arraycopy(colorsArray, count*verticesPerObstacle, colorsArray, 0, (MAX_OBSTACLES-count)*verticesPerObstacle);
				System.arraycopy(verticesArray, count*verticesPerObstacle*3, verticesArray, 0, (MAX_OBSTACLES-count)*verticesPerObstacle*3);
				this.count -= count;
				update();
			}
		}
		
		/**
		 * Only resets count. The arrays and buffers keep their old data, which render ignores
		 * because it draws only count obstacles.
		 */
		void clear() {
			this.count = 0;
		}
		
		/**
		 * Returns early only when there are neither obstacles nor explosions. Otherwise the
		 * pointers are bound first, and the texture coordinate pointer set here stays in effect
		 * while the explosions draw.
		 */
		void render(GL10 gl, long now, PoolList<Explosion> explosions) {
			if (this.count <= 0 && explosions.isEmpty())
				return;

			gl.glColorPointer(4, GL10.GL_UNSIGNED_BYTE, 0, this.colors);
			gl.glTexCoordPointer(2, GL10.GL_FLOAT, 0, this.texCoords);
			gl.glVertexPointer(3, GL10.GL_FLOAT, 0, this.vertices);
			
			if (this.count > 0) {
				// indices are stored back to front, so the buffer tail covers the first count obstacles
				((Buffer) this.indices).position(this.indices.capacity() - this.facesPerObstacle * 3 * this.count);
				gl.glDrawElements(GL10.GL_TRIANGLES, this.facesPerObstacle * 3 * this.count, GL10.GL_UNSIGNED_SHORT, this.indices);
			}
			
			// Explosions rebind the vertex pointer and switch off the color array, so they are
			// drawn after the obstacles.
			ObstaclesMeshManager.this.renderExplosions(gl, now, explosions);
		}
	}
	
	/**
	 * One destroyed obstacle's quads, copied at explosion time and drawn shrinking and fading for
	 * EXPLOSION_ANIM_TIME. The arrays are sized beyond the largest kind, and sidesCount says how
	 * many quads are used. Instances are reused from the pool, so the methods that start an
	 * explosion overwrite its state each time.
	 */
	private class Explosion {
		GLVector centers[] = new GLVector[SIDES_PER_BEAM + 4];
		GLVector from = new GLVector();
		GLVector axes[] = new GLVector[SIDES_PER_BEAM + 4];
		long timestamp;
		FloatBuffer vertices;
		/**
		 * Shared index buffers from initialize. Buffer i draws quad i, using vertices 4i to 4i+3
		 * of this explosion's vertex buffer.
		 */
		ShortBuffer indices[];
		GLColor color;
		/**
		 * Cleared after the first frame of a moving explosion, which records the start time and
		 * position.
		 */
		public boolean firstRun = true;
		int sidesCount;
		/**
		 * Tunnel segment and position of the hit. When both are -1, the explosion stays where the
		 * obstacle was.
		 */
		private float obstacleSeg;
		private float obstaclePos;
		private boolean invert;
		/**
		 * Current anchor point of the drawing, recomputed on each frame.
		 */
		private float torpedoX;
		private float torpedoPos;
		private float torpedoY;
		private float torpedoZ;
		private float timestampTorpedo;

		public Explosion() {
			for (int i=0; i < SIDES_PER_BEAM + 4; ++i) {
				centers[i] = new GLVector();
				axes[i] = new GLVector();
			}
			// Holds 40 vertices, enough for a beam, the largest kind.
			this.vertices = GLUtils.allocateFloatBufferCount(SIDES_PER_BEAM * 4 * 3);
		}
		
		/**
		 * Returns true when the animation is over, so renderExplosions can drop it. Example: 375
		 * elapsed gives a coeff of 0.5, which draws each quad at half size and half alpha.
		 */
		public boolean render(GL10 gl, long now) {
			if (now - timestamp > EXPLOSION_ANIM_TIME)
				return true;
			
			float coeff = (float) (now - timestamp) / EXPLOSION_ANIM_TIME;
			float scale =  coeff;
			// Catches an elapsed time of exactly EXPLOSION_ANIM_TIME, which passes the first
			// check.
			if (scale >= 1.0f)
				return true;
			
			// Stationary case: the anchor is the center of the first quad, so the translations
			// below cancel and the pieces shrink in place.
			if (obstacleSeg == -1.0f && obstaclePos == -1.0f) {
				torpedoX = centers[0].x;
				torpedoY = centers[0].y;
				torpedoZ = centers[0].z;
			} else if (firstRun) {
				this.timestampTorpedo = now;
				this.torpedoPos = obstaclePos;
				firstRun = false;
			} else {
				// Keeps the fractional part of the segment, rebases the whole part on
				// startingSegment, then advances two segments per timePerSegment of elapsed time.
				// Example: obstacleSeg 12.25, startingSegment 10, 100 elapsed and timePerSegment
				// 200 give 2.25 + 1.0 = 3.25, which splits into segment 3 and fraction 0.25.
				float torpedoSeg = obstacleSeg - (int) obstacleSeg;
				float torpedoSegInTunnel = (int) (obstacleSeg - startingSegment) + torpedoSeg;
				torpedoSegInTunnel += (now - timestampTorpedo) * ((float) 2) / timePerSegment; 
				
				GLVector point = new GLVector();
				GLVector direction = new GLVector();
				float torpedoPosition = torpedoPos;
				// Inverting moves the position halfway round a 16-step ring; for example, 3.5
				// becomes 11.5 and 12 becomes 4.
				if (invert) {
					torpedoPosition = (torpedoPosition + 8.0f) % 16.0f;
				}
				int torpedoPosInt1 = (int) torpedoPosition;
				// Example: position 11.5 gives the integer 11 and the remainder 1 - 0.5 = 0.5,
				// which are passed to getPointAtCoords.
				float torpedoPosRem = 1.0f - (torpedoPosition - torpedoPosInt1);
				int torpedoSegInt = (int) torpedoSegInTunnel;
				torpedoSeg = torpedoSegInTunnel - torpedoSegInt;
				tunnelMesh.getPointAtCoords(torpedoSegInt, torpedoSeg, torpedoPosInt1, torpedoPosRem, !isMorphing, point, direction);
				
				// Pushes the anchor a short way along the returned direction.
				torpedoX = point.x + 0.01f * direction.x;
				torpedoY = point.y + 0.01f * direction.y;
				torpedoZ = point.z + 0.01f * direction.z;
			}
			
			gl.glMatrixMode(GL10.GL_MODELVIEW);
			gl.glVertexPointer(3, GL10.GL_FLOAT, 0, vertices);
			// Alpha falls linearly from 1 to 0 over the animation. The flat color takes effect
			// because renderExplosions disables the color array.
			gl.glColor4f(color.getRed(), color.getGreen(), color.getBlue(), 1.0f - coeff);
			for (int i=0; i < sidesCount; ++i) {
				GLVector center = centers[i];
				GLVector axis = axes[i];
				GLVector direction = tmp1;
				direction.x = center.x - from.x;
				direction.y = center.y - from.y;
				direction.z = center.z - from.z;
				GLVector.normalize(direction);

				// For each quad, move centers[0] to the anchor, then shrink around it by 1 -
				// scale. The push and pop leave the caller's modelview matrix unchanged.
				gl.glPushMatrix();
				gl.glTranslatef(torpedoX, torpedoY, torpedoZ);
				gl.glScalef(1 - scale, 1 - scale, 1 - scale);
				gl.glTranslatef(-centers[0].x, -centers[0].y, -centers[0].z);
				
				ShortBuffer ind = indices[i];
				// Six indices, two triangles, for quad i.
				gl.glDrawElements(GL10.GL_TRIANGLES, ind.capacity(), GL10.GL_UNSIGNED_SHORT, ind);
				
				gl.glPopMatrix();
			}
			return false;
		}
	}

	/**
	 * Must run before any add, explode or render call, because it creates the three meshes and
	 * fills the explosion pools. Index arrays are filled from the end backwards, so quad i's two
	 * triangles sit at entries length-6(i+1) to length-6i-1, which is why render draws from the
	 * buffer's tail. Each quad uses the triangles (0,1,2) and (1,2,3), matching the order in which
	 * the mesh builders write the four corners.
	 */
	public void initialize() {
		float[] cubesTexCoords = new float[VERTICES_PER_CUBE * 2 * MAX_OBSTACLES];
		// The largest index is 4 * 359 + 3 = 1439 here and 2399 for beams, both of which fit in a
		// short.
		short[] cubesIndices = new short[SIDES_PER_CUBE * 2 * 3 * MAX_OBSTACLES];
		for (int i=0,j=cubesIndices.length; i < MAX_OBSTACLES * SIDES_PER_CUBE; ++i) {
			j -= 3;
			cubesIndices[j + 0] = (short) (4 * i + 0);
			cubesIndices[j + 1] = (short) (4 * i + 1);
			cubesIndices[j + 2] = (short) (4 * i + 2);
			j -= 3;
			cubesIndices[j + 0] = (short) (4 * i + 1);
			cubesIndices[j + 1] = (short) (4 * i + 2);
			cubesIndices[j + 2] = (short) (4 * i + 3);
		}
		// Each cube quad gets the corners (0,0), (1,0), (0,1), (1,1), in the order the builder
		// writes them.
		for (int i=0,j=0; i < MAX_OBSTACLES * SIDES_PER_CUBE; ++i) {
			cubesTexCoords[j++] = 0;
			cubesTexCoords[j++] = 0;
			cubesTexCoords[j++] = 1;
			cubesTexCoords[j++] = 0;
			cubesTexCoords[j++] = 0;
			cubesTexCoords[j++] = 1;
			cubesTexCoords[j++] = 1;
			cubesTexCoords[j++] = 1;
		}
		
		this.cubes = new ObstaclesCompoundMesh(VERTICES_PER_CUBE, cubesIndices, cubesTexCoords);

		float[] beamsTexCoords = new float[VERTICES_PER_BEAM * 2 * MAX_OBSTACLES];
		short[] beamsIndices = new short[SIDES_PER_BEAM * 2 * 3 * MAX_OBSTACLES];
		for (int i=0,j=beamsIndices.length; i < MAX_OBSTACLES * SIDES_PER_BEAM; ++i) {
			j -= 3;
			beamsIndices[j + 0] = (short) (4 * i + 0);
			beamsIndices[j + 1] = (short) (4 * i + 1);
			beamsIndices[j + 2] = (short) (4 * i + 2);
			j -= 3;
			beamsIndices[j + 0] = (short) (4 * i + 1);
			beamsIndices[j + 1] = (short) (4 * i + 2);
			beamsIndices[j + 2] = (short) (4 * i + 3);
		}
		// Per beam, the bottom, top and side quads map to the right half of the texture, and the
		// four front and back quads (k = 0 and 1, vertices 8 to 23) map to the left half. Each
		// beam uses 80 floats.
		for (int i=0, j=0; i < MAX_OBSTACLES; ++i) {
			for (int k=0; k < 2; ++k) {
				beamsTexCoords[j++] = 0.5f;
				beamsTexCoords[j++] = 0;
				beamsTexCoords[j++] = 1;
				beamsTexCoords[j++] = 0;
				beamsTexCoords[j++] = 0.5f;
				beamsTexCoords[j++] = 1;
				beamsTexCoords[j++] = 1;
				beamsTexCoords[j++] = 1;
			}
			for (int k=0; k < 4; ++k) {
				float TexXShift = 0.5f;
				if (k == 0 || k == 1) { 
					TexXShift = 0.0f;
				}
				beamsTexCoords[j++] = TexXShift + 0.5f;
				beamsTexCoords[j++] = 1;
				beamsTexCoords[j++] = TexXShift + 0;
				beamsTexCoords[j++] = 1;
				beamsTexCoords[j++] = TexXShift + 0.5f;
				beamsTexCoords[j++] = 0;
				beamsTexCoords[j++] = TexXShift + 0;
				beamsTexCoords[j++] = 0;
				beamsTexCoords[j++] = TexXShift + 0;
				beamsTexCoords[j++] = 0;
				beamsTexCoords[j++] = TexXShift + 0.5f;
				beamsTexCoords[j++] = 0;
				beamsTexCoords[j++] = TexXShift + 0;
				beamsTexCoords[j++] = 1;
				beamsTexCoords[j++] = TexXShift + 0.5f;
				beamsTexCoords[j++] = 1;
			}
		}
		
		this.beams = new ObstaclesCompoundMesh(VERTICES_PER_BEAM, beamsIndices, beamsTexCoords);
		
		float[] spikesTexCoords = new float[VERTICES_PER_SPIKE * 2 * MAX_OBSTACLES];
		short[] spikeIndices = new short[SIDES_PER_SPIKE * 2 * 3 * MAX_OBSTACLES];
		for (int i=0,j=spikeIndices.length; i < MAX_OBSTACLES * SIDES_PER_SPIKE; ++i) {
			j -= 3;
			spikeIndices[j + 0] = (short) (4 * i + 0);
			spikeIndices[j + 1] = (short) (4 * i + 1);
			spikeIndices[j + 2] = (short) (4 * i + 2);
			j -= 3;
			spikeIndices[j + 0] = (short) (4 * i + 1);
			spikeIndices[j + 1] = (short) (4 * i + 2);
			spikeIndices[j + 2] = (short) (4 * i + 3);
		}
		for (int i=0,j=0; i < MAX_OBSTACLES * SIDES_PER_SPIKE; ++i) {
			spikesTexCoords[j++] = 0;
			spikesTexCoords[j++] = 0;
			spikesTexCoords[j++] = 1;
			spikesTexCoords[j++] = 0;
			spikesTexCoords[j++] = 0;
			spikesTexCoords[j++] = 1;
			spikesTexCoords[j++] = 1;
			spikesTexCoords[j++] = 1;
		}
		
		this.spikes = new ObstaclesCompoundMesh(VERTICES_PER_SPIKE, spikeIndices, spikesTexCoords);
		
		// one quad (two triangles) per side; cubesIndices is reused as scratch space
		ShortBuffer explosionIndices[] = new ShortBuffer[SIDES_PER_BEAM + 4];
		for (int i=0; i < SIDES_PER_BEAM + 4; ++i) {
			explosionIndices[i] = GLUtils.allocateShortBufferCount(6);
			int j = 0;
			// The cube mesh has already copied cubesIndices into its own buffer, so overwriting
			// the first six entries here leaves the mesh unchanged.
			cubesIndices[j++] = (short) (4 * i + 0);
			cubesIndices[j++] = (short) (4 * i + 1);
			cubesIndices[j++] = (short) (4 * i + 2);
			cubesIndices[j++] = (short) (4 * i + 1);
			cubesIndices[j++] = (short) (4 * i + 2);
			cubesIndices[j++] = (short) (4 * i + 3);
			explosionIndices[i].put(cubesIndices, 0, 6);
			((Buffer) explosionIndices[i]).position(0);
		}
		// All pooled explosions share the same index buffers; only their vertex data differs.
		for (int i=0; i < EXPLOSION_FREELIST_SIZE; ++i) {
			Explosion data = new Explosion();
			data.indices = explosionIndices;
			this.cubeExplosions.addPoolElement(data);
		}
		for (int i=0; i < EXPLOSION_FREELIST_SIZE; ++i) {
			Explosion data = new Explosion();
			data.indices = explosionIndices;
			this.beamExplosions.addPoolElement(data);
		}
		for (int i=0; i < EXPLOSION_FREELIST_SIZE; ++i) {
			Explosion data = new Explosion();
			data.indices = explosionIndices;
			this.spikeExplosions.addPoolElement(data);
		}
	}
	
	/**
	 * Must be set before a moving explosion renders past its first frame, because Explosion.render
	 * calls getPointAtCoords on it.
	 */
	public void SetTunnelMesh(FloatTunnelMesh tunnelMesh) {
		this.tunnelMesh = tunnelMesh;
	}
	/**
	 * Read on every explosion frame, so changing these values mid-animation also moves running
	 * explosions.
	 */
	public void SetTunnelParams(int startingSegment, float timePerSegment, boolean isMorphing) {
		this.startingSegment = startingSegment;
		this.timePerSegment = timePerSegment;
		this.isMorphing = isMorphing;
	}
	/**
	 * Starts a batch. Edits made after this call update only the arrays, and the buffers are
	 * copied once in commitUpdate.
	 */
	public void beginUpdate() {
		this.lockUpdates = true;
	}
	
	/**
	 * Clears the lock before committing, so that the uploads in commit are not deferred again.
	 */
	public void commitUpdate() {
		this.lockUpdates = false;
		this.cubes.commit();
		this.beams.commit();
		this.spikes.commit();
	}

	/**
	 * Scratch vectors shared by the mesh builders and Explosion.render. The vector a builder
	 * returns is tmp3, which the next build overwrites.
	 */
	private GLVector tmp1 = new GLVector();
	private GLVector tmp2 = new GLVector();
	private GLVector tmp3 = new GLVector(); 
	/**
	 * Builds a box of 24 vertices at dest[pos] from two points of a front edge (verts[offFront] to
	 * offFront+5) and two of a back edge. The base quad is raised by size along the unit normal t
	 * = normalize(u x v), where u runs from the first front point to the first back point and v
	 * runs along the front edge; a negative size raises it the other way. Quads are written as
	 * bottom, top, front, back and the two sides.
	 */
	public GLVector createCubeMesh(float[] dest, int pos, float[] verts,
			int offFront, int offBack, float size) {
		float bfx1 = verts[offFront + 0]; 
		float bfy1 = verts[offFront + 1];
		float bfz1 = verts[offFront + 2];
		float bfx2 = verts[offFront + 3]; 
		float bfy2 = verts[offFront + 4];
		float bfz2 = verts[offFront + 5];

		float bbx1 = verts[offBack + 0]; 
		float bby1 = verts[offBack + 1];
		float bbz1 = verts[offBack + 2];
		float bbx2 = verts[offBack + 3]; 
		float bby2 = verts[offBack + 4];
		float bbz2 = verts[offBack + 5];
		
		GLVector v = tmp1;
		GLVector u = tmp2;
		v.x = bfx2 - bfx1;
		v.y = bfy2 - bfy1;
		v.z = bfz2 - bfz1;
		u.x = bbx1 - bfx1;
		u.y = bby1 - bfy1;
		u.z = bbz1 - bfz1;
		
		GLVector t =  GLVector.normalizedCross(u, v, tmp3);
		float tx = size * t.x;
		float ty = size * t.y;
		float tz = size * t.z;
		
		float bfx1_tx = bfx1 + tx, bfy1_ty = bfy1 + ty, bfz1_tz = bfz1 + tz;
		float bfx2_tx = bfx2 + tx, bfy2_ty = bfy2 + ty, bfz2_tz = bfz2 + tz;
		float bbx1_tx = bbx1 + tx, bby1_ty = bby1 + ty, bbz1_tz = bbz1 + tz;
		float bbx2_tx = bbx2 + tx, bby2_ty = bby2 + ty, bbz2_tz = bbz2 + tz;
		
		dest[pos++] = bfx1; dest[pos++] = bfy1; dest[pos++] = bfz1;
		dest[pos++] = bfx2; dest[pos++] = bfy2; dest[pos++] = bfz2;
		dest[pos++] = bbx1; dest[pos++] = bby1; dest[pos++] = bbz1;
		dest[pos++] = bbx2; dest[pos++] = bby2; dest[pos++] = bbz2;
		dest[pos++] = bfx1_tx; dest[pos++] = bfy1_ty; dest[pos++] = bfz1_tz;
		dest[pos++] = bfx2_tx; dest[pos++] = bfy2_ty; dest[pos++] = bfz2_tz;
		dest[pos++] = bbx1_tx; dest[pos++] = bby1_ty; dest[pos++] = bbz1_tz;
		dest[pos++] = bbx2_tx; dest[pos++] = bby2_ty;dest[pos++] = bbz2_tz;

		dest[pos++] = bfx1; dest[pos++] = bfy1; dest[pos++] = bfz1;
		dest[pos++] = bfx2; dest[pos++] = bfy2; dest[pos++] = bfz2;
		dest[pos++] = bfx1_tx; dest[pos++] = bfy1_ty; dest[pos++] = bfz1_tz;
		dest[pos++] = bfx2_tx; dest[pos++] = bfy2_ty; dest[pos++] = bfz2_tz;
		dest[pos++] = bbx1; dest[pos++] = bby1; dest[pos++] = bbz1;
		dest[pos++] = bbx2; dest[pos++] = bby2; dest[pos++] = bbz2;
		dest[pos++] = bbx1_tx; dest[pos++] = bby1_ty; dest[pos++] = bbz1_tz;
		dest[pos++] = bbx2_tx; dest[pos++] = bby2_ty; dest[pos++] = bbz2_tz;
		
		dest[pos++] = bfx1; dest[pos++] = bfy1; dest[pos++] = bfz1;
		dest[pos++] = bbx1; dest[pos++] = bby1; dest[pos++] = bbz1;
		dest[pos++] = bfx1_tx; dest[pos++] = bfy1_ty; dest[pos++] = bfz1_tz;
		dest[pos++] = bbx1_tx; dest[pos++] = bby1_ty; dest[pos++] = bbz1_tz;
		dest[pos++] = bfx2; dest[pos++] = bfy2; dest[pos++] = bfz2;
		dest[pos++] = bbx2; dest[pos++] = bby2; dest[pos++] = bbz2;
		dest[pos++] = bfx2_tx; dest[pos++] = bfy2_ty; dest[pos++] = bfz2_tz;
		dest[pos++] = bbx2_tx; dest[pos++] = bby2_ty; dest[pos++] = bbz2_tz;
		
		return t;
	}
				
	/**
	 * Appends one cube in slot count. For example, with 3 cubes already present it writes floats
	 * from 3 * 24 * 3 = 216 and colors 72 to 96, then uploads unless a batch is open. Throws once
	 * all 60 slots are used.
	 */
	public void addCube(float[] verts, int offFront, int offBack, int color, float size) {
		if (this.cubes.count >= MAX_OBSTACLES)
			throw new RuntimeException("MAX OBSTACLES REACHED ????");
		
		float[] dest = this.cubes.verticesArray;
		int count = this.cubes.count;
		int pos = count * VERTICES_PER_CUBE * 3;
		createCubeMesh(dest, pos, verts, offFront, offBack, size);
		
		Arrays.fill(this.cubes.colorsArray, count * VERTICES_PER_CUBE, (count+1) * VERTICES_PER_CUBE, color);

		this.cubes.count++;
		this.cubes.update();
	}

	/**
	 * Starts a cube explosion from caller-supplied vertices rather than a mesh slot, and removes
	 * no obstacle. The array needs at least 72 floats for the center loop and at most 120, the
	 * size of the explosion's buffer, or put throws.
	 */
	public void addCubeExplosion(float obstacleSeg, float obstaclePos, long now, GLVector eye, GLColor c, float[] vertices) {
		Explosion explosion = this.cubeExplosions.addNew();
		explosion.firstRun = true;
		explosion.obstacleSeg = obstacleSeg;
		explosion.obstaclePos = obstaclePos;
		explosion.invert = false;
		explosion.from.x = eye.x;
		explosion.from.y = eye.y;
		explosion.from.z = eye.z;
		explosion.color = c;
		explosion.sidesCount = SIDES_PER_CUBE;
		explosion.timestamp = now;
		
		// Each quad's center is the average of its four corners, and each axis is a random
		// direction normalized to unit length.
		for (int i=0; i < SIDES_PER_CUBE; ++i) {
			int j = i * 4 * 3;
			GLVector center = explosion.centers[i];
			GLVector axis = explosion.axes[i];
			center.x = 0; center.y = 0; center.z = 0;
			for (int k=0; k < 4; ++k) {
				center.x += vertices[j + k * 3 + 0];
				center.y += vertices[j + k * 3 + 1];
				center.z += vertices[j + k * 3 + 2];
			}
			center.x /= 4.0f;
			center.y /= 4.0f;
			center.z /= 4.0f;
			axis.x = r.nextFloat();
			axis.y = r.nextFloat();
			axis.z = r.nextFloat();
			GLVector.normalize(axis);
		}
		
		((Buffer) explosion.vertices).position(0);
		explosion.vertices.put(vertices);
		((Buffer) explosion.vertices).position(0);
	}

	/**
	 * Turns the cube in slot cubeNdx into an explosion. Its vertices must be copied and its quad
	 * centers read before removeAt, because removeAt shifts the next cube into this slot;
	 * afterwards, the indices of later slots drop by one.
	 */
	public void explodeCube(float obstacleSeg, float obstaclePos, long now, GLVector eye, GLColor c, int cubeNdx) {
		Explosion explosion = this.cubeExplosions.addNew();
		explosion.firstRun = true;
		explosion.obstacleSeg = obstacleSeg;
		explosion.obstaclePos = obstaclePos;
		explosion.invert = false;
		explosion.from.x = eye.x;
		explosion.from.y = eye.y;
		explosion.from.z = eye.z;
		explosion.color = c;
		explosion.sidesCount = SIDES_PER_CUBE;
		explosion.timestamp = now;
		
		float[] vertexData = this.cubes.verticesArray;
		for (int i=0; i < SIDES_PER_CUBE; ++i) {
			// Quad i of this cube starts at float (cubeNdx * 6 + i) * 12; for example, cube 2,
			// quad 1 starts at 156.
			int j = (cubeNdx * SIDES_PER_CUBE + i) * 4 * 3;
			GLVector center = explosion.centers[i];
			GLVector axis = explosion.axes[i];
			center.x = 0; center.y = 0; center.z = 0;
			for (int k=0; k < 4; ++k) {
				center.x += vertexData[j + k * 3 + 0];
				center.y += vertexData[j + k * 3 + 1];
				center.z += vertexData[j + k * 3 + 2];
			}
			center.x /= 4.0f;
			center.y /= 4.0f;
			center.z /= 4.0f;
			axis.x = r.nextFloat();
			axis.y = r.nextFloat();
			axis.z = r.nextFloat();
			GLVector.normalize(axis);
		}

		((Buffer) explosion.vertices).position(0);
		explosion.vertices.put(this.cubes.verticesArray, cubeNdx * 3 * VERTICES_PER_CUBE, VERTICES_PER_CUBE * 3);
		((Buffer) explosion.vertices).position(0);
		
		this.cubes.removeAt(cubeNdx);
	}
	
	/**
	 * Builds a beam of 40 vertices from the same two edges as a cube, with full height size along
	 * t. The front and back vectors are half of each edge, since the offsets cancel, so
	 * subtracting them from the first point gives the edge midpoint. Raised by half the height,
	 * these midpoints are where the front and back faces and the long sides meet. Each front and
	 * back face is two triangles touching at that point, each drawn as a quad with a repeated
	 * corner.
	 */
	private void createBeamMesh(float[] dest, int pos, float[] verts,
			int offFront, int offBack, float size) {
		float bfx1 = verts[offFront + 0]; 
		float bfy1 = verts[offFront + 1];
		float bfz1 = verts[offFront + 2];
		float bfx2 = verts[offFront + 3]; 
		float bfy2 = verts[offFront + 4];
		float bfz2 = verts[offFront + 5];

		float bbx1 = verts[offBack + 0]; 
		float bby1 = verts[offBack + 1];
		float bbz1 = verts[offBack + 2];
		float bbx2 = verts[offBack + 3]; 
		float bby2 = verts[offBack + 4];
		float bbz2 = verts[offBack + 5];
		
		GLVector v = tmp1;
		GLVector u = tmp2;
		v.x = bfx2 - bfx1;
		v.y = bfy2 - bfy1;
		v.z = bfz2 - bfz1;
		u.x = bbx1 - bfx1;
		u.y = bby1 - bfy1;
		u.z = bbz1 - bfz1;
		
		GLVector t =  GLVector.normalizedCross(u, v, tmp3);
		// size1 and size2 are equal, so the side fold and the front and back meeting point sit at
		// the same half height.
		float size1 = 0.5f * size;
		float size2 = 0.5f * size;
		float tx1 = size1 * t.x;
		float ty1 = size1 * t.y;
		float tz1 = size1 * t.z;
		float tx2 = size2 * t.x;
		float ty2 = size2 * t.y;
		float tz2 = size2 * t.z;
		float tx3 = size * t.x;
		float ty3 = size * t.y;
		float tz3 = size * t.z;

		GLVector vec1 = new GLVector(bfx1 + tx1, bfy1 + ty1, bfz1 + tz1);
		GLVector vec2 = new GLVector(bfx2 + tx1, bfy2 + ty1, bfz2 + tz1);
		GLVector front = new GLVector((vec1.x - vec2.x) / 2.0f, (vec1.y - vec2.y) / 2.0f, (vec1.z - vec2.z) / 2.0f);
		GLVector vec3 = new GLVector(bbx1 + tx1, bby1 + ty1, bbz1 + tz1);
		GLVector vec4 = new GLVector(bbx2 + tx1, bby2 + ty1, bbz2 + tz1);
		GLVector back = new GLVector((vec3.x - vec4.x) / 2.0f, (vec3.y - vec4.y) / 2.0f, (vec3.z - vec4.z) / 2.0f);
		
		dest[pos++] = bfx1; dest[pos++] = bfy1; dest[pos++] = bfz1;
		dest[pos++] = bfx2; dest[pos++] = bfy2; dest[pos++] = bfz2;
		dest[pos++] = bbx1; dest[pos++] = bby1; dest[pos++] = bbz1;
		dest[pos++] = bbx2; dest[pos++] = bby2; dest[pos++] = bbz2;
		dest[pos++] = bfx1 + tx3; dest[pos++] = bfy1 + ty3; dest[pos++] = bfz1 + tz3;
		dest[pos++] = bfx2 + tx3; dest[pos++] = bfy2 + ty3; dest[pos++] = bfz2 + tz3;
		dest[pos++] = bbx1 + tx3; dest[pos++] = bby1 + ty3; dest[pos++] = bbz1 + tz3;
		dest[pos++] = bbx2 + tx3; dest[pos++] = bby2 + ty3;dest[pos++] = bbz2 + tz3;

		dest[pos++] = bfx1; dest[pos++] = bfy1; dest[pos++] = bfz1;
		dest[pos++] = bfx2; dest[pos++] = bfy2; dest[pos++] = bfz2;
		dest[pos++] = bfx1 + tx2 - front.x; dest[pos++] = bfy1 + ty2 - front.y; dest[pos++] = bfz1 + tz2 - front.z;
		dest[pos++] = bfx1 + tx2 - front.x; dest[pos++] = bfy1 + ty2 - front.y; dest[pos++] = bfz1 + tz2 - front.z;
		dest[pos++] = bfx1 + tx2 - front.x; dest[pos++] = bfy1 + ty2 - front.y; dest[pos++] = bfz1 + tz2 - front.z;
		dest[pos++] = bfx1 + tx2 - front.x; dest[pos++] = bfy1 + ty2 - front.y; dest[pos++] = bfz1 + tz2 - front.z;
		dest[pos++] = bfx1 + tx3; dest[pos++] = bfy1 + ty3; dest[pos++] = bfz1 + tz3;
		dest[pos++] = bfx2 + tx3; dest[pos++] = bfy2 + ty3; dest[pos++] = bfz2 + tz3;

		dest[pos++] = bbx1; dest[pos++] = bby1; dest[pos++] = bbz1;
		dest[pos++] = bbx2; dest[pos++] = bby2; dest[pos++] = bbz2;
		dest[pos++] = bbx1 + tx2 - back.x; dest[pos++] = bby1 + ty2 - back.y; dest[pos++] = bbz1 + tz2 - back.z;
		dest[pos++] = bbx1 + tx2 - back.x; dest[pos++] = bby1 + ty2 - back.y; dest[pos++] = bbz1 + tz2 - back.z;
		dest[pos++] = bbx1 + tx2 - back.x; dest[pos++] = bby1 + ty2 - back.y; dest[pos++] = bbz1 + tz2 - back.z;
		dest[pos++] = bbx1 + tx2 - back.x; dest[pos++] = bby1 + ty2 - back.y; dest[pos++] = bbz1 + tz2 - back.z;
		dest[pos++] = bbx1 + tx3; dest[pos++] = bby1 + ty3; dest[pos++] = bbz1 + tz3;
		dest[pos++] = bbx2 + tx3; dest[pos++] = bby2 + ty3; dest[pos++] = bbz2 + tz3;

		dest[pos++] = bfx1; dest[pos++] = bfy1; dest[pos++] = bfz1;
		dest[pos++] = bbx1; dest[pos++] = bby1; dest[pos++] = bbz1;
		dest[pos++] = bfx1 + tx1 - front.x; dest[pos++] = bfy1 + ty1 - front.y; dest[pos++] = bfz1 + tz1 - front.z;
		dest[pos++] = bbx1 + tx1 - back.x; dest[pos++] = bby1 + ty1 - back.y; dest[pos++] = bbz1 + tz1 - back.z;
		dest[pos++] = bfx1 + tx1 - front.x; dest[pos++] = bfy1 + ty1 - front.y; dest[pos++] = bfz1 + tz1 - front.z;
		dest[pos++] = bbx1 + tx1 - back.x; dest[pos++] = bby1 + ty1 - back.y; dest[pos++] = bbz1 + tz1 - back.z;
		dest[pos++] = bfx1 + tx3; dest[pos++] = bfy1 + ty3; dest[pos++] = bfz1 + tz3;
		dest[pos++] = bbx1 + tx3; dest[pos++] = bby1 + ty3; dest[pos++] = bbz1 + tz3;

		dest[pos++] = bfx2; dest[pos++] = bfy2; dest[pos++] = bfz2;
		dest[pos++] = bbx2; dest[pos++] = bby2; dest[pos++] = bbz2;
		dest[pos++] = bfx1 + tx1 - front.x; dest[pos++] = bfy1 + ty1 - front.y; dest[pos++] = bfz1 + tz1 - front.z;
		dest[pos++] = bbx1 + tx1 - back.x; dest[pos++] = bby1 + ty1 - back.y; dest[pos++] = bbz1 + tz1 - back.z;
		dest[pos++] = bfx1 + tx1 - front.x; dest[pos++] = bfy1 + ty1 - front.y; dest[pos++] = bfz1 + tz1 - front.z;
		dest[pos++] = bbx1 + tx1 - back.x; dest[pos++] = bby1 + ty1 - back.y; dest[pos++] = bbz1 + tz1 - back.z;
		dest[pos++] = bfx2 + tx3; dest[pos++] = bfy2 + ty3; dest[pos++] = bfz2 + tz3;
		dest[pos++] = bbx2 + tx3; dest[pos++] = bby2 + ty3; dest[pos++] = bbz2 + tz3;
	}
	
	/**
	 * Same as addCube, but with 40 vertices per slot: beam n starts at float n * 120 and color n *
	 * 40.
	 */
	public void addBeam(float[] verts, int offFront, int offBack, int color, float size) {
		if (this.beams.count >= MAX_OBSTACLES)
			throw new RuntimeException("MAX OBSTACLES REACHED ????");
		
		float[] dest = this.beams.verticesArray;
		int count = this.beams.count;
		int pos = count * VERTICES_PER_BEAM * 3;
		createBeamMesh(dest, pos, verts, offFront, offBack, size);

		Arrays.fill(this.beams.colorsArray, count * VERTICES_PER_BEAM, (count+1) * VERTICES_PER_BEAM, color);
		
		this.beams.count++;
		this.beams.update();
	}
	
	/**
	 * Same steps as explodeCube, for beams, with invert passed through to shift the explosion's
	 * path halfway round the 16-step position ring.
	 */
	public void explodeBeam(float obstacleSeg, float obstaclePos, boolean invert, long now, GLVector eye, GLColor c, int beamNdx) {
		Explosion explosion = this.beamExplosions.addNew();
		explosion.firstRun = true;
		explosion.obstacleSeg = obstacleSeg;
		explosion.obstaclePos = obstaclePos;
		explosion.invert = invert;
		explosion.from.x = eye.x;
		explosion.from.y = eye.y;
		explosion.from.z = eye.z;
		explosion.color = c;
		explosion.sidesCount = SIDES_PER_BEAM;
		explosion.timestamp = now;
		
		float[] vertexData = this.beams.verticesArray;
		for (int i=0; i < SIDES_PER_BEAM; ++i) {
			int j = (beamNdx * SIDES_PER_BEAM + i) * 4 * 3;
			GLVector center = explosion.centers[i];
			GLVector axis = explosion.axes[i];
			center.x = 0; center.y = 0; center.z = 0;
			for (int k=0; k < 4; ++k) {
				center.x += vertexData[j + k * 3 + 0];
				center.y += vertexData[j + k * 3 + 1];
				center.z += vertexData[j + k * 3 + 2];
			}
			center.x /= 4.0f;
			center.y /= 4.0f;
			center.z /= 4.0f;
			axis.x = r.nextFloat();
			axis.y = r.nextFloat();
			axis.z = r.nextFloat();
			GLVector.normalize(axis);
		}
		// Shifts from by the step between the centers of quads 2 and 3, the lower and upper halves
		// of the front face, which is half the beam height along its normal.
		explosion.from.x += explosion.centers[3].x - explosion.centers[2].x;
		explosion.from.y += explosion.centers[3].y - explosion.centers[2].y;
		explosion.from.z += explosion.centers[3].z - explosion.centers[2].z;

		((Buffer) explosion.vertices).position(0);
		explosion.vertices.put(this.beams.verticesArray, beamNdx * 3 * VERTICES_PER_BEAM, VERTICES_PER_BEAM * 3);
		((Buffer) explosion.vertices).position(0);

		this.beams.removeAt(beamNdx);
	}
	
	/**
	 * Uses the same box layout and normal as the cube, but narrows the raised edges. The front and
	 * back vectors are a quarter of each edge, so the top front edge runs from a quarter to three
	 * quarters of the way from the first front point to the second, and likewise at the back.
	 * Example: a front edge from x 0 to 4 gives a top edge from x 1 to 3. Returns tmp3, the
	 * scratch normal.
	 */
	public GLVector createSpikeMesh(float[] dest, int pos, float[] verts,
			int offFront, int offBack, float size) {
		float bfx1 = verts[offFront + 0]; 
		float bfy1 = verts[offFront + 1];
		float bfz1 = verts[offFront + 2];
		float bfx2 = verts[offFront + 3]; 
		float bfy2 = verts[offFront + 4];
		float bfz2 = verts[offFront + 5];

		float bbx1 = verts[offBack + 0]; 
		float bby1 = verts[offBack + 1];
		float bbz1 = verts[offBack + 2];
		float bbx2 = verts[offBack + 3]; 
		float bby2 = verts[offBack + 4];
		float bbz2 = verts[offBack + 5];
		
		GLVector v = tmp1;
		GLVector u = tmp2;
		v.x = bfx2 - bfx1;
		v.y = bfy2 - bfy1;
		v.z = bfz2 - bfz1;
		u.x = bbx1 - bfx1;
		u.y = bby1 - bfy1;
		u.z = bbz1 - bfz1;
		
		GLVector t =  GLVector.normalizedCross(u, v, tmp3);
		float tx = size * t.x;
		float ty = size * t.y;
		float tz = size * t.z;

		GLVector vec1 = new GLVector(bfx1 + tx, bfy1 + ty, bfz1 + tz);
		GLVector vec2 = new GLVector(bfx2 + tx, bfy2 + ty, bfz2 + tz);
		GLVector front = new GLVector((vec1.x - vec2.x) / 4.0f, (vec1.y - vec2.y) / 4.0f, (vec1.z - vec2.z) / 4.0f);
		GLVector vec3 = new GLVector(bbx1 + tx, bby1 + ty, bbz1 + tz);
		GLVector vec4 = new GLVector(bbx2 + tx, bby2 + ty, bbz2 + tz);
		GLVector back = new GLVector((vec3.x - vec4.x) / 4.0f, (vec3.y - vec4.y) / 4.0f, (vec3.z - vec4.z) / 4.0f);

		float bfx1_tx = bfx1 + tx - front.x, bfy1_ty = bfy1 + ty - front.y, bfz1_tz = bfz1 + tz - front.z;
		float bfx2_tx = bfx1 + tx - front.x * 3.0f, bfy2_ty = bfy1 + ty - front.y * 3.0f, bfz2_tz = bfz1 + tz - front.z * 3.0f;
		float bbx1_tx = bbx1 + tx - back.x, bby1_ty = bby1 + ty - back.y, bbz1_tz = bbz1 + tz - back.z;
		float bbx2_tx = bbx1 + tx - back.x * 3.0f, bby2_ty = bby1 + ty - back.y * 3.0f, bbz2_tz = bbz1 + tz - back.z * 3.0f;
		
		dest[pos++] = bfx1; dest[pos++] = bfy1; dest[pos++] = bfz1;
		dest[pos++] = bfx2; dest[pos++] = bfy2; dest[pos++] = bfz2;
		dest[pos++] = bbx1; dest[pos++] = bby1; dest[pos++] = bbz1;
		dest[pos++] = bbx2; dest[pos++] = bby2; dest[pos++] = bbz2;
		dest[pos++] = bfx1_tx; dest[pos++] = bfy1_ty; dest[pos++] = bfz1_tz;
		dest[pos++] = bfx2_tx; dest[pos++] = bfy2_ty; dest[pos++] = bfz2_tz;
		dest[pos++] = bbx1_tx; dest[pos++] = bby1_ty; dest[pos++] = bbz1_tz;
		dest[pos++] = bbx2_tx; dest[pos++] = bby2_ty;dest[pos++] = bbz2_tz;

		dest[pos++] = bfx1; dest[pos++] = bfy1; dest[pos++] = bfz1;
		dest[pos++] = bfx2; dest[pos++] = bfy2; dest[pos++] = bfz2;
		dest[pos++] = bfx1_tx; dest[pos++] = bfy1_ty; dest[pos++] = bfz1_tz;
		dest[pos++] = bfx2_tx; dest[pos++] = bfy2_ty; dest[pos++] = bfz2_tz;
		dest[pos++] = bbx1; dest[pos++] = bby1; dest[pos++] = bbz1;
		dest[pos++] = bbx2; dest[pos++] = bby2; dest[pos++] = bbz2;
		dest[pos++] = bbx1_tx; dest[pos++] = bby1_ty; dest[pos++] = bbz1_tz;
		dest[pos++] = bbx2_tx; dest[pos++] = bby2_ty; dest[pos++] = bbz2_tz;

		dest[pos++] = bfx1; dest[pos++] = bfy1; dest[pos++] = bfz1;
		dest[pos++] = bbx1; dest[pos++] = bby1; dest[pos++] = bbz1;
		dest[pos++] = bfx1_tx; dest[pos++] = bfy1_ty; dest[pos++] = bfz1_tz;
		dest[pos++] = bbx1_tx; dest[pos++] = bby1_ty; dest[pos++] = bbz1_tz;
		dest[pos++] = bfx2; dest[pos++] = bfy2; dest[pos++] = bfz2;
		dest[pos++] = bbx2; dest[pos++] = bby2; dest[pos++] = bbz2;
		dest[pos++] = bfx2_tx; dest[pos++] = bfy2_ty; dest[pos++] = bfz2_tz;
		dest[pos++] = bbx2_tx; dest[pos++] = bby2_ty; dest[pos++] = bbz2_tz;

		return t;
	}

	/**
	 * Same as addCube, for spikes with 24 vertices per slot.
	 */
	public void addSpike(float[] verts, int offFront, int offBack, int color, float size) {
		if (this.spikes.count >= MAX_OBSTACLES)
			throw new RuntimeException("MAX OBSTACLES REACHED ????");
		
		float[] dest = this.spikes.verticesArray;
		int count = this.spikes.count;
		int pos = count * VERTICES_PER_SPIKE * 3;
		createSpikeMesh(dest, pos, verts, offFront, offBack, size);

		Arrays.fill(this.spikes.colorsArray, count * VERTICES_PER_SPIKE, (count+1) * VERTICES_PER_SPIKE, color);

		this.spikes.count++;
		this.spikes.update();
	}

	/**
	 * Same sequence as explodeCube, for spikes: copy the slot's 24 vertices and compute the quad
	 * centers, then compact the mesh.
	 */
	public void explodeSpike(float obstacleSeg, float obstaclePos, long now, GLVector eye, GLColor c, int spikeNdx) {
		Explosion explosion = this.spikeExplosions.addNew();
		explosion.firstRun = true;
		explosion.obstacleSeg = obstacleSeg;
		explosion.obstaclePos = obstaclePos;
		explosion.invert = false;
		explosion.from.x = eye.x;
		explosion.from.y = eye.y;
		explosion.from.z = eye.z;
		explosion.color = c;
		explosion.sidesCount = SIDES_PER_SPIKE;
		explosion.timestamp = now;
		
		float[] vertexData = this.spikes.verticesArray;
		for (int i=0; i < SIDES_PER_SPIKE; ++i) {
			int j = (spikeNdx * SIDES_PER_SPIKE + i) * 4 * 3;
			GLVector center = explosion.centers[i];
			GLVector axis = explosion.axes[i];
			center.x = 0; center.y = 0; center.z = 0;
			for (int k=0; k < 4; ++k) {
				center.x += vertexData[j + k * 3 + 0];
				center.y += vertexData[j + k * 3 + 1];
				center.z += vertexData[j + k * 3 + 2];
			}
			center.x /= 4.0f;
			center.y /= 4.0f;
			center.z /= 4.0f;
			axis.x = r.nextFloat();
			axis.y = r.nextFloat();
			axis.z = r.nextFloat();
			GLVector.normalize(axis);
		}

		((Buffer) explosion.vertices).position(0);
		explosion.vertices.put(this.spikes.verticesArray, spikeNdx * 3 * VERTICES_PER_SPIKE, VERTICES_PER_SPIKE * 3);
		((Buffer) explosion.vertices).position(0);
		
		this.spikes.removeAt(spikeNdx);
	}
	
	/**
	 * Drops the first count cubes. The remaining cubes renumber from 0, so indices held by callers
	 * must be lowered by count.
	 */
	public void removeCubes(int count) {
		this.cubes.removeFromBegin(count);
	}
	
	public void removeBeams(int count) {
		this.beams.removeFromBegin(count);
	}

	public void removeSpikes(int count) {
		this.spikes.removeFromBegin(count);
	}
	
	/**
	 * Empties the meshes but leaves explosions running; reset also empties the explosion lists.
	 */
	public void clear() {
		this.cubes.clear();
		this.beams.clear();
		this.spikes.clear();
	}
	
	public void reset() {
		this.clear();
		this.cubeExplosions.removeAll();
		this.beamExplosions.removeAll();
		this.spikeExplosions.removeAll();
	}

	/**
	 * Draws each explosion in a flat color with alpha blending. Depth writes are off, so
	 * translucent pieces do not hide later geometry. The state is restored afterwards, and the
	 * color array is re-enabled unconditionally.
	 */
	private void renderExplosions(GL10 gl, long now, PoolList<Explosion> explosions) {
		if (explosions.isEmpty())
			return;
		
		gl.glDisableClientState(GL10.GL_COLOR_ARRAY);
		gl.glEnable(GL10.GL_BLEND);
		gl.glBlendFunc(GL10.GL_SRC_ALPHA, GL10.GL_ONE_MINUS_SRC_ALPHA);
		gl.glDepthMask(false);
		
		// Walks from the end, so removing entry i leaves the entries still to visit at their
		// current indices.
		for (int i = explosions.size() - 1; i >= 0; --i) {
			Explosion explosion = explosions.get(i);
			if (explosion.render(gl, now))
				explosions.removeAt(i);
		}
		
		gl.glDisable(GL10.GL_BLEND);
		gl.glDepthMask(true);
		gl.glEnableClientState(GL10.GL_COLOR_ARRAY);
	}
	
	/**
	 * Draws the cubes and then their explosions. Texture and other GL state are left to the
	 * caller.
	 */
	public void renderCubes(GL10 gl, long now) {
		this.cubes.render(gl, now, this.cubeExplosions);
	}
	
	public void renderBeams(GL10 gl, long now) {
		this.beams.render(gl, now, this.beamExplosions);
	}
	
	public void renderSpikes(GL10 gl, long now) {
		this.spikes.render(gl, now, this.spikeExplosions);
	}
	
	/**
	 * Source of the random explosion axes.
	 */
	private Random r = new Random();
}
