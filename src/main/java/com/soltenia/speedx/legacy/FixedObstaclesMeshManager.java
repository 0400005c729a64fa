/*
 * Builds and draws three batches of static obstacles in 16.16 fixed point for OpenGL ES 1.x:
 * extruded boxes, boxes whose sides are split into three bands, and four-sided pyramids. Each
 * batch lives in one compound mesh of up to MAX_OBSTACLES. Callers give the two edges of a base
 * quad, and the create*Mesh methods extrude it along the base's normal into a CPU array. update()
 * copies that array into direct buffers, unless a beginUpdate/commitUpdate bracket defers the copy
 * to a single upload. Exploding an obstacle copies its vertices into an Explosion taken from a
 * per-kind PoolList and then compacts the mesh; each kind's render method draws the remaining
 * obstacles and then its live explosions. initialize() must run before any other call, because it
 * builds the meshes and fills the pools.
 */
package com.soltenia.speedx.legacy;

import com.soltenia.glu.GLColor;
import com.soltenia.glu.GLUtils;
import com.soltenia.glu.GLVector;
import com.soltenia.utils.PoolList;

import java.nio.ByteOrder;
import java.nio.IntBuffer;
import java.nio.ShortBuffer;
import java.util.Arrays;
import java.util.Random;

import javax.microedition.khronos.opengles.GL10;

public class FixedObstaclesMeshManager {

	/**
	 * Capacity of each of the three meshes, from which every vertex, color, tex-coord and index
	 * array is sized; ObstaclesCompoundMesh repeats it as the literal 60 when deriving
	 * facesPerObstacle, so the two must change together.
	 */
	private static final int MAX_OBSTACLES = 60;
	
	// Cube obstacles 
	private static final int VERTICES_PER_CUBE = 24;
	
	// Beam obstacles
	private static final int VERTICES_PER_BEAM = 56;
	/**
	 * Used only as the texture V coordinate where the first band of each beam side ends; the
	 * geometric band heights come from the 0.1 and 0.9 factors in createBeamMesh.
	 */
	private static final float BEAM_PARTS_LEN = 0.33f;
	
	// Spike obstacles
	private static final int VERTICES_PER_SPIKE = 5;
	
	/**
	 * Lifetime of an explosion in the units of the now values passed to render; the elapsed
	 * fraction drives fade, shrink, spin and outward drift.
	 */
	private static final int EXPLOSION_ANIM_TIME = 750;
	/**
	 * Number of Explosion objects preallocated into each pool by initialize().
	 */
	private static final int EXPLOSION_FREELIST_SIZE = 16;

	private ObstaclesCompoundMesh cubes;
	private ObstaclesCompoundMesh beams;
	private ObstaclesCompoundMesh spikes;
	
	/**
	 * One pool per obstacle kind, so each kind's explosions are drawn right after its own mesh,
	 * while that mesh's tex-coord pointer is still set.
	 */
	private PoolList<Explosion> cubeExplosions = new PoolList<Explosion>(EXPLOSION_FREELIST_SIZE);
	private PoolList<Explosion> beamExplosions = new PoolList<Explosion>(EXPLOSION_FREELIST_SIZE);
	private PoolList<Explosion> spikeExplosions = new PoolList<Explosion>(EXPLOSION_FREELIST_SIZE);
	
	/**
	 * True between beginUpdate and commitUpdate; every ObstaclesCompoundMesh.update() reads it to
	 * defer buffer uploads.
	 */
	private boolean lockUpdates;
	
	/**
	 * Scratch vectors shared by the mesh builders and Explosion.render; create*Mesh returns tmp3
	 * itself, so the returned normal is overwritten by the next build call.
	 */
	private GLVector tmp1 = new GLVector();
	private GLVector tmp2 = new GLVector();
	private GLVector tmp3 = new GLVector();
	/**
	 * Source of the random spin axes for explosion fragments.
	 */
	private Random r = new Random();
	
	/**
	 * Builds the index and texture-coordinate tables for all three meshes and fills the explosion
	 * pools; the mesh fields stay null until this runs.
	 */
	public void initialize() {
		// Initialize cube mesh
		int[] cubesTexCoords = new int[VERTICES_PER_CUBE*2*MAX_OBSTACLES];
		// Six indices (two triangles) per quad and 24/4 = 6 quads per cube give 36 indices per
		// cube and 2160 in all.
		short[] cubesIndices = new short[VERTICES_PER_CUBE/4*6*MAX_OBSTACLES];
		int i, j;
		int texCoordsNdx;
		int indicesNdx;
		
		// Indices are written from the end backwards, so obstacle 0's quads take the last slots
		// and later obstacles sit further toward the front; render can then draw the first count
		// obstacles by starting at capacity minus their index count.
		indicesNdx = cubesIndices.length;
		// Quad i is split into triangles (4i, 4i+1, 4i+2) and (4i+1, 4i+2, 4i+3), matching the
		// corner order the builders emit; quad 0 fills slots 2154..2159.
		for (i = 0; i < cubesIndices.length/6; i++) {
			indicesNdx -= 3;
			cubesIndices[0+indicesNdx] = (short) (i*4 + 0);
			cubesIndices[1+indicesNdx] = (short) (i*4 + 1);
			cubesIndices[2+indicesNdx] = (short) (i*4 + 2);
			
			indicesNdx -= 3;
			cubesIndices[0+indicesNdx] = (short) (i*4 + 1);
			cubesIndices[1+indicesNdx] = (short) (i*4 + 2);
			cubesIndices[2+indicesNdx] = (short) (i*4 + 3);
		}
		
		texCoordsNdx = 0;
		// Every quad gets corners (0,0), (1,0), (0,1), (1,1) in the builders' vertex order, so
		// each face shows the whole texture; length/8 is the quad count, 360.
		for (i = 0; i < cubesTexCoords.length/8; i++) {
			cubesTexCoords[texCoordsNdx++] = GLUtils.FIXED_ZERO;
			cubesTexCoords[texCoordsNdx++] = GLUtils.FIXED_ZERO;
			
			cubesTexCoords[texCoordsNdx++] = GLUtils.FIXED_ONE;
			cubesTexCoords[texCoordsNdx++] = GLUtils.FIXED_ZERO;
			
			cubesTexCoords[texCoordsNdx++] = GLUtils.FIXED_ZERO;
			cubesTexCoords[texCoordsNdx++] = GLUtils.FIXED_ONE;
			
			cubesTexCoords[texCoordsNdx++] = GLUtils.FIXED_ONE;
			cubesTexCoords[texCoordsNdx++] = GLUtils.FIXED_ONE;
		}
		
		cubes = new ObstaclesCompoundMesh(VERTICES_PER_CUBE, cubesIndices, cubesTexCoords);
		
		//
		// Beams initialization
		//
		int[] beamsTexCoords = new int[VERTICES_PER_BEAM*2*MAX_OBSTACLES];
		// 56/4 = 14 quads per beam gives 84 indices each and 5040 in all; they are filled with the
		// same backwards scheme as the cubes.
		short[] beamsIndices = new short[VERTICES_PER_BEAM/4*6*MAX_OBSTACLES];
		
		indicesNdx = beamsIndices.length;
		for (i = 0; i < beamsIndices.length/6; i++) {
			indicesNdx -= 3;
			beamsIndices[0+indicesNdx] = (short) (i*4 + 0);
			beamsIndices[1+indicesNdx] = (short) (i*4 + 1);
			beamsIndices[2+indicesNdx] = (short) (i*4 + 2);
			
			indicesNdx -= 3;
			beamsIndices[0+indicesNdx] = (short) (i*4 + 1);
			beamsIndices[1+indicesNdx] = (short) (i*4 + 2);
			beamsIndices[2+indicesNdx] = (short) (i*4 + 3);
		}
		
		// b and u are the fixed-point V coordinates where the first and second bands of a side
		// end, splitting each side's texture into three strips.
		final int b = GLUtils.toFixed(BEAM_PARTS_LEN);
		final int u = GLUtils.toFixed(0.66999996f);
		texCoordsNdx = 0;
		// Per beam, two full-texture quads for base and top come first, then twelve band quads, in
		// the same order createBeamMesh writes them.
		for (i = 0; i < MAX_OBSTACLES; i++) {
			// Base and top faces
			for (j = 0; j < 2; j++) {
				beamsTexCoords[texCoordsNdx++] = GLUtils.FIXED_ZERO;
				beamsTexCoords[texCoordsNdx++] = GLUtils.FIXED_ZERO;
				
				beamsTexCoords[texCoordsNdx++] = GLUtils.FIXED_ONE;
				beamsTexCoords[texCoordsNdx++] = GLUtils.FIXED_ZERO;
				
				beamsTexCoords[texCoordsNdx++] = GLUtils.FIXED_ZERO;
				beamsTexCoords[texCoordsNdx++] = GLUtils.FIXED_ONE;
				
				beamsTexCoords[texCoordsNdx++] = GLUtils.FIXED_ONE;
				beamsTexCoords[texCoordsNdx++] = GLUtils.FIXED_ONE;
			}
			
			// Four side faces, each split into three parts
			for (j = 0; j < 4; j++) {
				// Part 1
				beamsTexCoords[texCoordsNdx++] = GLUtils.FIXED_ZERO;
				// The three bands map V to 0..b, b..u and u..1, while U always runs 0..1; the j
				// loop follows the front, back, left, right side order of createBeamMesh.
				beamsTexCoords[texCoordsNdx++] = GLUtils.FIXED_ZERO;
				
				beamsTexCoords[texCoordsNdx++] = GLUtils.FIXED_ONE;
				beamsTexCoords[texCoordsNdx++] = GLUtils.FIXED_ZERO;
				
				beamsTexCoords[texCoordsNdx++] = GLUtils.FIXED_ZERO;
				beamsTexCoords[texCoordsNdx++] = b;
				
				beamsTexCoords[texCoordsNdx++] = GLUtils.FIXED_ONE;
				beamsTexCoords[texCoordsNdx++] = b;
				
				// Part 2
				beamsTexCoords[texCoordsNdx++] = GLUtils.FIXED_ZERO;
				beamsTexCoords[texCoordsNdx++] = b;
				
				beamsTexCoords[texCoordsNdx++] = GLUtils.FIXED_ONE;
				beamsTexCoords[texCoordsNdx++] = b;
				
				beamsTexCoords[texCoordsNdx++] = GLUtils.FIXED_ZERO;
				beamsTexCoords[texCoordsNdx++] = u;
				
				beamsTexCoords[texCoordsNdx++] = GLUtils.FIXED_ONE;
				beamsTexCoords[texCoordsNdx++] = u;
				
				// Part 3
				beamsTexCoords[texCoordsNdx++] = GLUtils.FIXED_ZERO;
				beamsTexCoords[texCoordsNdx++] = u;
				
				beamsTexCoords[texCoordsNdx++] = GLUtils.FIXED_ONE;
				beamsTexCoords[texCoordsNdx++] = u;
				
				beamsTexCoords[texCoordsNdx++] = GLUtils.FIXED_ZERO;
				beamsTexCoords[texCoordsNdx++] = GLUtils.FIXED_ONE;
				
				beamsTexCoords[texCoordsNdx++] = GLUtils.FIXED_ONE;
				beamsTexCoords[texCoordsNdx++] = GLUtils.FIXED_ONE;
			}
		}
		beams = new ObstaclesCompoundMesh(VERTICES_PER_BEAM, beamsIndices, beamsTexCoords);
		
		// Spikes initialization
		int[] spikesTexCoords = new int[VERTICES_PER_SPIKE*2*MAX_OBSTACLES];
		// Four triangles of three indices per spike; the base quad is never indexed, so spikes are
		// open at the bottom.
		short[] spikeIndices = new short[4*3*MAX_OBSTACLES];
		
		int k;
		// Same backwards layout as the cubes: spike 0's triangles take the last twelve slots.
		indicesNdx = spikeIndices.length;
		for (i = 0; i < MAX_OBSTACLES; i++) {
			for (j = 0; j < 4; j++) {
				// k wraps 5 back to 1, giving the fan (0,1,2), (0,2,3), (0,3,4), (0,4,1) from the
				// tip, vertex 0, around base vertices 1 to 4.
				k = (j+2 == 5) ? 1 : j+2;
				indicesNdx -= 3;
				spikeIndices[0+indicesNdx] = (short) (i*VERTICES_PER_SPIKE + 0);
				spikeIndices[1+indicesNdx] = (short) (i*VERTICES_PER_SPIKE + 1+j);
				spikeIndices[2+indicesNdx] = (short) (i*VERTICES_PER_SPIKE + k);
			}
		}
		
		texCoordsNdx = 0;
		// The tip maps to (0.5, 0), and the base corners alternate U between 0 and 1 at V = 1, so
		// every side triangle spans the full texture width.
		for (i = 0; i < MAX_OBSTACLES; i++) {
			// Tip
			spikesTexCoords[texCoordsNdx++] = GLUtils.toFixed(0.5f);
			spikesTexCoords[texCoordsNdx++] = GLUtils.FIXED_ZERO;
			// Base
			int v = GLUtils.FIXED_ZERO;
			for (j = 0; j < 4; j++) {
				spikesTexCoords[texCoordsNdx++] = v;
				spikesTexCoords[texCoordsNdx++] = GLUtils.FIXED_ONE;
				v = (GLUtils.FIXED_ZERO == v) ? GLUtils.FIXED_ONE : GLUtils.FIXED_ZERO;
			}
		}
		
		spikes = new ObstaclesCompoundMesh(VERTICES_PER_SPIKE, spikeIndices, spikesTexCoords);
		
		//
		// Explosion indices, shared by cubes and beams
		//
		ShortBuffer[] explosionIndices = new ShortBuffer[14];
		// Fragment index buffers index into one obstacle's copied vertices starting at 0, so quad
		// i always uses 4i..4i+3; 14 buffers cover a beam, and a cube uses only the first six.
		for (i = 0; i < 14; i++) {
			explosionIndices[i] = GLUtils.allocateShortBufferCount(6);
			
			int ndx = i * 4;
			indicesNdx = 0;
			// cubesIndices serves as a six-element scratch array here; the cube mesh constructor
			// has already put its contents into the mesh's own buffer.
			cubesIndices[indicesNdx++] = (short) (ndx + 0);
			cubesIndices[indicesNdx++] = (short) (ndx + 1);
			cubesIndices[indicesNdx++] = (short) (ndx + 2);
			
			cubesIndices[indicesNdx++] = (short) (ndx + 1);
			cubesIndices[indicesNdx++] = (short) (ndx + 2);
			cubesIndices[indicesNdx++] = (short) (ndx + 3);
			
			explosionIndices[i].put(cubesIndices, 0, 6);
			// Rewound so glDrawElements reads from the first index.
			explosionIndices[i].position(0);
		}
		
		// All pooled explosions share these index buffers, which nothing moves or rewrites later;
		// only their vertex buffers and per-explosion state differ.
		for (i = 0; i < EXPLOSION_FREELIST_SIZE; i++) {
			Explosion data = new Explosion();
			data.indices = explosionIndices;
			cubeExplosions.addPoolElement(data);
		}
		
		for (i = 0; i < EXPLOSION_FREELIST_SIZE; i++) {
			Explosion data = new Explosion();
			data.indices = explosionIndices;
			beamExplosions.addPoolElement(data);
		}
		
		//
		// Spikes
		//
		explosionIndices = new ShortBuffer[4];
		// Spike fragments are the four side triangles, built with the same k wrap as the mesh fan,
		// with spikeIndices reused as scratch.
		for (i = 0; i < 4; i++) {
			explosionIndices[i] = GLUtils.allocateShortBufferCount(3);
			indicesNdx = 0;

			k = (i+2 == 5) ? 1 : i+2;
			
			spikeIndices[indicesNdx++] = 0;
			spikeIndices[indicesNdx++] = (short) (i+1);
			spikeIndices[indicesNdx++] = (short) k;
			
			explosionIndices[i].put(spikeIndices, 0, 3);
			explosionIndices[i].position(0);
		}
		
		for (i = 0; i < EXPLOSION_FREELIST_SIZE; i++) {
			Explosion data = new Explosion();
			data.indices = explosionIndices;
			spikeExplosions.addPoolElement(data);
		}
	}
	
	/**
	 * Starts a batch: until commitUpdate, adds and removals only mark meshes as modified instead
	 * of re-uploading their buffers after each change.
	 */
	public void beginUpdate() {
		lockUpdates = true;
	}
	
	/**
	 * Ends the batch and uploads each mesh that changed while locked and still holds obstacles; a
	 * mesh emptied during the batch keeps its old buffers, which render skips because count is 0.
	 */
	public void commitUpdate() {
		lockUpdates = false;
		
		cubes.commit();
		beams.commit();
		spikes.commit();
	}

	/**
	 * verts holds two fixed-point xyz points at offFront (front edge bf1-bf2) and two at offBack
	 * (back edge bb1-bb2), which together form the base quad. The normal t, normalize(u × v) of
	 * the edges bf1→bb1 and bf1→bf2, is scaled by size to lift the base into a top. The method
	 * writes 24 vertices (72 ints) at pos, quad by quad, and returns t, which is tmp3.
	 */
	public GLVector createCubeMesh(int[] array, int pos, int[] verts, int offFront, int offBack, float size) {
		final int bfx1 = verts[offFront + 0];
		final int bfy1 = verts[offFront + 1];
		final int bfz1 = verts[offFront + 2];
		final int bfx2 = verts[offFront + 3];
		final int bfy2 = verts[offFront + 4];
		final int bfz2 = verts[offFront + 5];
		
		final int bbx1 = verts[offBack + 0];
		final int bby1 = verts[offBack + 1];
		final int bbz1 = verts[offBack + 2];
		final int bbx2 = verts[offBack + 3];
		final int bby2 = verts[offBack + 4];
		final int bbz2 = verts[offBack + 5];
		
		GLVector v = tmp1;
		GLVector u = tmp2;
		
		v.x = GLUtils.toFloat(bfx2 - bfx1);
		v.y = GLUtils.toFloat(bfy2 - bfy1);
		v.z = GLUtils.toFloat(bfz2 - bfz1);
		
		u.x = GLUtils.toFloat(bbx1 - bfx1);
		u.y = GLUtils.toFloat(bby1 - bfy1);
		u.z = GLUtils.toFloat(bbz1 - bfz1);
		
		// The cross-product order decides which side of the base the box grows toward, so swapping
		// u and v, or the front and back edges, flips the extrusion.
		GLVector t = GLVector.normalizedCross(u, v, tmp3);
		
		// Example: t = (0, 1, 0) and size 2 give ty = 2 × 65536 = 131072 in 16.16 fixed point,
		// with tx = tz = 0.
		final int tx = GLUtils.toFixed(t.x * size);
		final int ty = GLUtils.toFixed(t.y * size);
		final int tz = GLUtils.toFixed(t.z * size);
		
		final int bfx1_tx = bfx1 + tx;
		final int bfy1_ty = bfy1 + ty;
		final int bfz1_tz = bfz1 + tz;
		final int bfx2_tx = bfx2 + tx;
		final int bfy2_ty = bfy2 + ty;
		final int bfz2_tz = bfz2 + tz;
		final int bbx1_tx = bbx1 + tx;
		final int bby1_ty = bby1 + ty;
		final int bbz1_tz = bbz1 + tz;
		final int bbx2_tx = bbx2 + tx;
		final int bby2_ty = bby2 + ty;
		final int bbz2_tz = bbz2 + tz;
		
		// Each group of four vertices is one quad in the corner order the index table expects: two
		// corners of one edge, then the matching two of the opposite edge.
		int vtxNdx = pos;
		// Base and top
		array[vtxNdx++] = bfx1;
		array[vtxNdx++] = bfy1;
		array[vtxNdx++] = bfz1;
		
		array[vtxNdx++] = bfx2;
		array[vtxNdx++] = bfy2;
		array[vtxNdx++] = bfz2;
		
		array[vtxNdx++] = bbx1;
		array[vtxNdx++] = bby1;
		array[vtxNdx++] = bbz1;
		
		array[vtxNdx++] = bbx2;
		array[vtxNdx++] = bby2;
		array[vtxNdx++] = bbz2;
		
		array[vtxNdx++] = bfx1_tx;
		array[vtxNdx++] = bfy1_ty;
		array[vtxNdx++] = bfz1_tz;
		
		array[vtxNdx++] = bfx2_tx;
		array[vtxNdx++] = bfy2_ty;
		array[vtxNdx++] = bfz2_tz;
		
		array[vtxNdx++] = bbx1_tx;
		array[vtxNdx++] = bby1_ty;
		array[vtxNdx++] = bbz1_tz;
		
		array[vtxNdx++] = bbx2_tx;
		array[vtxNdx++] = bby2_ty;
		array[vtxNdx++] = bbz2_tz;
		
		// Front and back
		array[vtxNdx++] = bfx1;
		array[vtxNdx++] = bfy1;
		array[vtxNdx++] = bfz1;
		
		array[vtxNdx++] = bfx2;
		array[vtxNdx++] = bfy2;
		array[vtxNdx++] = bfz2;

		array[vtxNdx++] = bfx1_tx;
		array[vtxNdx++] = bfy1_ty;
		array[vtxNdx++] = bfz1_tz;
		
		array[vtxNdx++] = bfx2_tx;
		array[vtxNdx++] = bfy2_ty;
		array[vtxNdx++] = bfz2_tz;
		
		array[vtxNdx++] = bbx1;
		array[vtxNdx++] = bby1;
		array[vtxNdx++] = bbz1;
		
		array[vtxNdx++] = bbx2;
		array[vtxNdx++] = bby2;
		array[vtxNdx++] = bbz2;
		
		array[vtxNdx++] = bbx1_tx;
		array[vtxNdx++] = bby1_ty;
		array[vtxNdx++] = bbz1_tz;
		
		array[vtxNdx++] = bbx2_tx;
		array[vtxNdx++] = bby2_ty;
		array[vtxNdx++] = bbz2_tz;

		// Left and right
		array[vtxNdx++] = bfx1;
		array[vtxNdx++] = bfy1;
		array[vtxNdx++] = bfz1;
		
		array[vtxNdx++] = bbx1;
		array[vtxNdx++] = bby1;
		array[vtxNdx++] = bbz1;
		
		array[vtxNdx++] = bfx1_tx;
		array[vtxNdx++] = bfy1_ty;
		array[vtxNdx++] = bfz1_tz;
		
		array[vtxNdx++] = bbx1_tx;
		array[vtxNdx++] = bby1_ty;
		array[vtxNdx++] = bbz1_tz;
		
		array[vtxNdx++] = bfx2;
		array[vtxNdx++] = bfy2;
		array[vtxNdx++] = bfz2;
		
		array[vtxNdx++] = bbx2;
		array[vtxNdx++] = bby2;
		array[vtxNdx++] = bbz2;
		
		array[vtxNdx++] = bfx2_tx;
		array[vtxNdx++] = bfy2_ty;
		array[vtxNdx++] = bfz2_tz;
		
		array[vtxNdx++] = bbx2_tx;
		array[vtxNdx++] = bby2_ty;
		array[vtxNdx++] = bbz2_tz;
		
		return t;
	}
	
	/**
	 * Appends one cube at slot count and throws once MAX_OBSTACLES cubes exist; for example, with
	 * two cubes present its vertices start at int 2×24×3 = 144 and its colors fill entries 48..71.
	 */
	public void addCube(int[] verts, int offFront, int offBack, int color, float size) {
		if (cubes.count >= MAX_OBSTACLES) {
			throw new RuntimeException("MAX OBSTACLES REACHED ????");
		}
		
		int[] array = cubes.verticesArray;
		int count = cubes.count;
		int pos = count * VERTICES_PER_CUBE * 3;
		
		createCubeMesh(array, pos, verts, offFront, offBack, size);
		// One packed color per vertex; the color buffer is big-endian and read as four unsigned
		// bytes, so the int's high byte becomes the first (red) component.
		Arrays.fill(cubes.colorsArray, count * VERTICES_PER_CUBE, (count + 1) * VERTICES_PER_CUBE, color);
		
		cubes.count++;
		// Uploads immediately, or only marks the mesh modified inside a beginUpdate batch.
		cubes.update();
	}
	
	/**
	 * Starts a cube-style explosion from a caller-supplied vertex array instead of a stored cube,
	 * leaving the cube mesh untouched. vertices must hold at least six quads (72 ints) laid out as
	 * createCubeMesh writes them, and the whole array is copied, so more than 168 ints overflows
	 * the explosion's buffer.
	 */
	public void addCubeExplosion(long now, GLVector eye, GLColor c, int[] vertices) {
		Explosion explosion = cubeExplosions.addNew();
		explosion.from.x = eye.x;
		explosion.from.y = eye.y;
		explosion.from.z = eye.z;
		explosion.color = c;
		explosion.sidesCount = 6;
		explosion.timestamp = now;
		
		int k, base;
		for (int i = 0; i < 6; i++) {
			base = i*4*3;
			GLVector center = explosion.centers[i];
			GLVector axis = explosion.axes[i];
			
			center.x = center.y = center.z = 0;
			// Each face center is the average of its four corners, converted from 16.16 fixed
			// point by dividing by 65536; for example, corners at x = 0, 0, 131072, 131072 give
			// center.x = 1.0.
			for (k = 0; k < 4; k++) {
				center.x += vertices[k*3 + base + 0];
				center.y += vertices[k*3 + base + 1];
				center.z += vertices[k*3 + base + 2];
			}
			
			center.x = center.x / 65536.0f / 4;
			center.y = center.y / 65536.0f / 4;
			center.z = center.z / 65536.0f / 4;
			
			// nextFloat yields values in [0, 1), so before normalizing, every spin axis points
			// into the positive octant.
			axis.x = r.nextFloat();
			axis.y = r.nextFloat();
			axis.z = r.nextFloat();
			GLVector.normalize(axis);
		}
		
		// Rewound before and after the bulk put, so the copy starts at 0 and glVertexPointer later
		// reads from the first vertex.
		explosion.vertices.position(0);
		explosion.vertices.put(vertices);
		explosion.vertices.position(0);
	}
	
	/**
	 * Turns stored cube cubeNdx into an explosion. Face centers and vertices must be read before
	 * removeAt shifts later cubes down, so the order of these steps matters; afterwards the
	 * indices of all later cubes drop by one.
	 */
	public void explodeCube(long now, GLVector eye, GLColor c, int cubeNdx) {
		Explosion explosion = cubeExplosions.addNew();
		explosion.from.x = eye.x;
		explosion.from.y = eye.y;
		explosion.from.z = eye.z;
		explosion.color = c;
		explosion.sidesCount = 6;
		explosion.timestamp = now;
		
		int[] vertices = cubes.verticesArray;
		int i, k, base;
		for (i = 0; i < 6; i++) {
			// Face i of cube n starts at int ((6n + i) × 4) × 3; for example, n = 1 and i = 2 give
			// 96.
			base = ((cubeNdx * 6 + i) * 4) * 3;
			GLVector center = explosion.centers[i];
			GLVector axis = explosion.axes[i];
			
			center.x = center.y = center.z = 0;
			for (k = 0; k < 4; k++) {
				center.x += vertices[k*3 + base + 0];
				center.y += vertices[k*3 + base + 1];
				center.z += vertices[k*3 + base + 2];
			}
			
			center.x = center.x / 65536.0f / 4;
			center.y = center.y / 65536.0f / 4;
			center.z = center.z / 65536.0f / 4;
			
			axis.x = r.nextFloat();
			axis.y = r.nextFloat();
			axis.z = r.nextFloat();
			GLVector.normalize(axis);
		}
		
		explosion.vertices.position(0);
		explosion.vertices.put(cubes.verticesArray, cubeNdx * VERTICES_PER_CUBE * 3, VERTICES_PER_CUBE * 3);
		explosion.vertices.position(0);
		
		// Remove this node
		cubes.removeAt(cubeNdx);
	}
	
	/**
	 * Works like createCubeMesh, but splits each side along the normal into three bands ending at
	 * 0.1, 0.9 and 1.0 of size. That gives 2 + 4×3 = 14 quads (56 vertices, 168 ints), written at
	 * pos. Sides come in the order front, back, left, right, each band from bottom to top,
	 * matching the tex-coord table and the explosion face numbering.
	 */
	private void createBeamMesh(int[] array, int pos, int[] verts, int offFront, int offBack, float size) {
		final int bfx1 = verts[offFront + 0];
		final int bfy1 = verts[offFront + 1];
		final int bfz1 = verts[offFront + 2];
		final int bfx2 = verts[offFront + 3];
		final int bfy2 = verts[offFront + 4];
		final int bfz2 = verts[offFront + 5];
		
		final int bbx1 = verts[offBack + 0];
		final int bby1 = verts[offBack + 1];
		final int bbz1 = verts[offBack + 2];
		final int bbx2 = verts[offBack + 3];
		final int bby2 = verts[offBack + 4];
		final int bbz2 = verts[offBack + 5];
		
		GLVector v = tmp1;
		GLVector u = tmp2;
		
		v.x = GLUtils.toFloat(bfx2 - bfx1);
		v.y = GLUtils.toFloat(bfy2 - bfy1);
		v.z = GLUtils.toFloat(bfz2 - bfz1);
		
		u.x = GLUtils.toFloat(bbx1 - bfx1);
		u.y = GLUtils.toFloat(bby1 - bfy1);
		u.z = GLUtils.toFloat(bbz1 - bfz1);
		
		GLVector t = GLVector.normalizedCross(u, v, tmp3);
		// Example: size 2 puts the band edges at 0.2, 1.8 and 2.0 along t, so the middle band
		// carries most of the height.
		final float size1 = 0.1f * size;
		final float size2 = 0.9f * size;
		
		final int tx1 = GLUtils.toFixed(t.x * size1);
		final int ty1 = GLUtils.toFixed(t.y * size1);
		final int tz1 = GLUtils.toFixed(t.z * size1);
		
		final int tx2 = GLUtils.toFixed(t.x * size2);
		final int ty2 = GLUtils.toFixed(t.y * size2);
		final int tz2 = GLUtils.toFixed(t.z * size2);
		
		final int tx3 = GLUtils.toFixed(t.x * size);
		final int ty3 = GLUtils.toFixed(t.y * size);
		final int tz3 = GLUtils.toFixed(t.z * size);
		
		// Base quad first, then the top quad lifted by the full size (tx3).
		int vtxNdx = pos;
		// Base and top
		array[vtxNdx++] = bfx1;
		array[vtxNdx++] = bfy1;
		array[vtxNdx++] = bfz1;
		
		array[vtxNdx++] = bfx2;
		array[vtxNdx++] = bfy2;
		array[vtxNdx++] = bfz2;
		
		array[vtxNdx++] = bbx1;
		array[vtxNdx++] = bby1;
		array[vtxNdx++] = bbz1;
		
		array[vtxNdx++] = bbx2;
		array[vtxNdx++] = bby2;
		array[vtxNdx++] = bbz2;
		
		array[vtxNdx++] = bfx1+tx3;
		array[vtxNdx++] = bfy1+ty3;
		array[vtxNdx++] = bfz1+tz3;
		
		array[vtxNdx++] = bfx2+tx3;
		array[vtxNdx++] = bfy2+ty3;
		array[vtxNdx++] = bfz2+tz3;
		
		array[vtxNdx++] = bbx1+tx3;
		array[vtxNdx++] = bby1+ty3;
		array[vtxNdx++] = bbz1+tz3;
		
		array[vtxNdx++] = bbx2+tx3;
		array[vtxNdx++] = bby2+ty3;
		array[vtxNdx++] = bbz2+tz3;
		
		// Front and back
		array[vtxNdx++] = bfx1;
		array[vtxNdx++] = bfy1;
		array[vtxNdx++] = bfz1;
		
		array[vtxNdx++] = bfx2;
		array[vtxNdx++] = bfy2;
		array[vtxNdx++] = bfz2;

		array[vtxNdx++] = bfx1+tx1;
		array[vtxNdx++] = bfy1+ty1;
		array[vtxNdx++] = bfz1+tz1;
		
		array[vtxNdx++] = bfx2+tx1;
		array[vtxNdx++] = bfy2+ty1;
		array[vtxNdx++] = bfz2+tz1;
		
		// Each band repeats the edge it shares with the band below instead of sharing vertices, so
		// every band quad has its own four texture corners.
		array[vtxNdx++] = bfx1+tx1;
		array[vtxNdx++] = bfy1+ty1;
		array[vtxNdx++] = bfz1+tz1;
		
		array[vtxNdx++] = bfx2+tx1;
		array[vtxNdx++] = bfy2+ty1;
		array[vtxNdx++] = bfz2+tz1;
		
		array[vtxNdx++] = bfx1+tx2;
		array[vtxNdx++] = bfy1+ty2;
		array[vtxNdx++] = bfz1+tz2;
		
		array[vtxNdx++] = bfx2+tx2;
		array[vtxNdx++] = bfy2+ty2;
		array[vtxNdx++] = bfz2+tz2;
		
		array[vtxNdx++] = bfx1+tx2;
		array[vtxNdx++] = bfy1+ty2;
		array[vtxNdx++] = bfz1+tz2;
		
		array[vtxNdx++] = bfx2+tx2;
		array[vtxNdx++] = bfy2+ty2;
		array[vtxNdx++] = bfz2+tz2;
		
		array[vtxNdx++] = bfx1+tx3;
		array[vtxNdx++] = bfy1+ty3;
		array[vtxNdx++] = bfz1+tz3;
		
		array[vtxNdx++] = bfx2+tx3;
		array[vtxNdx++] = bfy2+ty3;
		array[vtxNdx++] = bfz2+tz3;

		array[vtxNdx++] = bbx1;
		array[vtxNdx++] = bby1;
		array[vtxNdx++] = bbz1;
		
		array[vtxNdx++] = bbx2;
		array[vtxNdx++] = bby2;
		array[vtxNdx++] = bbz2;
		
		array[vtxNdx++] = bbx1+tx1;
		array[vtxNdx++] = bby1+ty1;
		array[vtxNdx++] = bbz1+tz1;
		
		array[vtxNdx++] = bbx2+tx1;
		array[vtxNdx++] = bby2+ty1;
		array[vtxNdx++] = bbz2+tz1;
		
		array[vtxNdx++] = bbx1+tx1;
		array[vtxNdx++] = bby1+ty1;
		array[vtxNdx++] = bbz1+tz1;
		
		array[vtxNdx++] = bbx2+tx1;
		array[vtxNdx++] = bby2+ty1;
		array[vtxNdx++] = bbz2+tz1;
		
		array[vtxNdx++] = bbx1+tx2;
		array[vtxNdx++] = bby1+ty2;
		array[vtxNdx++] = bbz1+tz2;
		
		array[vtxNdx++] = bbx2+tx2;
		array[vtxNdx++] = bby2+ty2;
		array[vtxNdx++] = bbz2+tz2;
		
		array[vtxNdx++] = bbx1+tx2;
		array[vtxNdx++] = bby1+ty2;
		array[vtxNdx++] = bbz1+tz2;
		
		array[vtxNdx++] = bbx2+tx2;
		array[vtxNdx++] = bby2+ty2;
		array[vtxNdx++] = bbz2+tz2;
		
		array[vtxNdx++] = bbx1+tx3;
		array[vtxNdx++] = bby1+ty3;
		array[vtxNdx++] = bbz1+tz3;
		
		array[vtxNdx++] = bbx2+tx3;
		array[vtxNdx++] = bby2+ty3;
		array[vtxNdx++] = bbz2+tz3;
		
		// Left and right
		array[vtxNdx++] = bfx1;
		array[vtxNdx++] = bfy1;
		array[vtxNdx++] = bfz1;
		
		array[vtxNdx++] = bbx1;
		array[vtxNdx++] = bby1;
		array[vtxNdx++] = bbz1;
		
		array[vtxNdx++] = bfx1+tx1;
		array[vtxNdx++] = bfy1+ty1;
		array[vtxNdx++] = bfz1+tz1;
		
		array[vtxNdx++] = bbx1+tx1;
		array[vtxNdx++] = bby1+ty1;
		array[vtxNdx++] = bbz1+tz1;
		
		array[vtxNdx++] = bfx1+tx1;
		array[vtxNdx++] = bfy1+ty1;
		array[vtxNdx++] = bfz1+tz1;
		
		array[vtxNdx++] = bbx1+tx1;
		array[vtxNdx++] = bby1+ty1;
		array[vtxNdx++] = bbz1+tz1;
		
		array[vtxNdx++] = bfx1+tx2;
		array[vtxNdx++] = bfy1+ty2;
		array[vtxNdx++] = bfz1+tz2;
		
		array[vtxNdx++] = bbx1+tx2;
		array[vtxNdx++] = bby1+ty2;
		array[vtxNdx++] = bbz1+tz2;
		
		array[vtxNdx++] = bfx1+tx2;
		array[vtxNdx++] = bfy1+ty2;
		array[vtxNdx++] = bfz1+tz2;
		
		array[vtxNdx++] = bbx1+tx2;
		array[vtxNdx++] = bby1+ty2;
		array[vtxNdx++] = bbz1+tz2;
		
		array[vtxNdx++] = bfx1+tx3;
		array[vtxNdx++] = bfy1+ty3;
		array[vtxNdx++] = bfz1+tz3;
		
		array[vtxNdx++] = bbx1+tx3;
		array[vtxNdx++] = bby1+ty3;
		array[vtxNdx++] = bbz1+tz3;

		array[vtxNdx++] = bfx2;
		array[vtxNdx++] = bfy2;
		array[vtxNdx++] = bfz2;
		
		array[vtxNdx++] = bbx2;
		array[vtxNdx++] = bby2;
		array[vtxNdx++] = bbz2;
		
		array[vtxNdx++] = bfx2+tx1;
		array[vtxNdx++] = bfy2+ty1;
		array[vtxNdx++] = bfz2+tz1;
		
		array[vtxNdx++] = bbx2+tx1;
		array[vtxNdx++] = bby2+ty1;
		array[vtxNdx++] = bbz2+tz1;
		
		array[vtxNdx++] = bfx2+tx1;
		array[vtxNdx++] = bfy2+ty1;
		array[vtxNdx++] = bfz2+tz1;
		
		array[vtxNdx++] = bbx2+tx1;
		array[vtxNdx++] = bby2+ty1;
		array[vtxNdx++] = bbz2+tz1;
		
		array[vtxNdx++] = bfx2+tx2;
		array[vtxNdx++] = bfy2+ty2;
		array[vtxNdx++] = bfz2+tz2;
		
		array[vtxNdx++] = bbx2+tx2;
		array[vtxNdx++] = bby2+ty2;
		array[vtxNdx++] = bbz2+tz2;
		
		array[vtxNdx++] = bfx2+tx2;
		array[vtxNdx++] = bfy2+ty2;
		array[vtxNdx++] = bfz2+tz2;
		
		array[vtxNdx++] = bbx2+tx2;
		array[vtxNdx++] = bby2+ty2;
		array[vtxNdx++] = bbz2+tz2;
		
		array[vtxNdx++] = bfx2+tx3;
		array[vtxNdx++] = bfy2+ty3;
		array[vtxNdx++] = bfz2+tz3;
		
		array[vtxNdx++] = bbx2+tx3;
		array[vtxNdx++] = bby2+ty3;
		array[vtxNdx++] = bbz2+tz3;
	}
	
	/**
	 * Same as addCube with 56 vertices per slot; for example, the fourth beam (count 3) starts at
	 * int 3×56×3 = 504 and fills colors 168..223.
	 */
	public void addBeam(int[] verts, int offFront, int offBack, int color, float size) {
		if (beams.count >= MAX_OBSTACLES) {
			throw new RuntimeException("MAX OBSTACLES REACHED ????");
		}
		
		int[] array = beams.verticesArray;
		int count = beams.count;
		int pos = count * VERTICES_PER_BEAM * 3;
		
		createBeamMesh(array, pos, verts, offFront, offBack, size);
		Arrays.fill(beams.colorsArray, count * VERTICES_PER_BEAM, (count + 1) * VERTICES_PER_BEAM, color);
		
		beams.count++;
		beams.update();
	}
	
	/**
	 * Explodes stored beam beamNdx into its 14 quads, copying its 168 ints before removeAt
	 * compacts the mesh.
	 */
	public void explodeBeam(long now, GLVector eye, GLColor c, int beamNdx) {
		Explosion explosion = beamExplosions.addNew();
		explosion.from.x = eye.x;
		explosion.from.y = eye.y;
		explosion.from.z = eye.z;
		explosion.color = c;
		explosion.sidesCount = 14;
		explosion.timestamp = now;
		
		int[] vertices = beams.verticesArray;
		int i, k, base;
		for (i = 0; i < 14; i++) {
			// Quad i of beam n starts at ((14n + i) × 4) × 3; quads 2 and 3 are the first two
			// front bands.
			base = ((beamNdx * 14 + i) * 4) * 3;
			GLVector center = explosion.centers[i];
			GLVector axis = explosion.axes[i];
			
			center.x = center.y = center.z = 0;
			for (k = 0; k < 4; k++) {
				center.x += vertices[k*3 + base + 0];
				center.y += vertices[k*3 + base + 1];
				center.z += vertices[k*3 + base + 2];
			}
			
			center.x = center.x / 65536.0f / 4;
			center.y = center.y / 65536.0f / 4;
			center.z = center.z / 65536.0f / 4;
			
			axis.x = r.nextFloat();
			axis.y = r.nextFloat();
			axis.z = r.nextFloat();
			GLVector.normalize(axis);
		}
		
		// centers[3] − centers[2] equals half of the 0.9 × size offset, so the burst origin moves
		// 0.45 × size along the beam's normal; for example, size 2 moves it 0.9 units.
		explosion.from.x += explosion.centers[3].x - explosion.centers[2].x;
		explosion.from.y += explosion.centers[3].y - explosion.centers[2].y;
		explosion.from.z += explosion.centers[3].z - explosion.centers[2].z;
		
		explosion.vertices.position(0);
		explosion.vertices.put(beams.verticesArray, beamNdx * VERTICES_PER_BEAM * 3, VERTICES_PER_BEAM * 3);
		explosion.vertices.position(0);
		
		// Remove this node
		beams.removeAt(beamNdx);
	}
	
	/**
	 * Writes five vertices at pos: the tip, then bf1, bf2, bb2, bb1, so the base corners go round
	 * the quad in order for the index fan. The tip sits at bf1 plus half of (v + u), which is the
	 * base's center when the two edges span a parallelogram, raised 0.9 × size along the normal t.
	 * The method returns t, which is tmp3.
	 */
	public GLVector createSpikeMesh(int[] array, int pos, int[] verts, int offFront, int offBack, float size) {
		final int bfx1 = verts[offFront + 0];
		final int bfy1 = verts[offFront + 1];
		final int bfz1 = verts[offFront + 2];
		final int bfx2 = verts[offFront + 3];
		final int bfy2 = verts[offFront + 4];
		final int bfz2 = verts[offFront + 5];
		
		final int bbx1 = verts[offBack + 0];
		final int bby1 = verts[offBack + 1];
		final int bbz1 = verts[offBack + 2];
		final int bbx2 = verts[offBack + 3];
		final int bby2 = verts[offBack + 4];
		final int bbz2 = verts[offBack + 5];
		
		GLVector v = tmp1;
		GLVector u = tmp2;
		
		v.x = GLUtils.toFloat(bfx2 - bfx1);
		v.y = GLUtils.toFloat(bfy2 - bfy1);
		v.z = GLUtils.toFloat(bfz2 - bfz1);
		
		u.x = GLUtils.toFloat(bbx1 - bfx1);
		u.y = GLUtils.toFloat(bby1 - bfy1);
		u.z = GLUtils.toFloat(bbz1 - bfz1);
		
		GLVector t = GLVector.normalizedCross(u, v, tmp3);
		
		// add and mul both write into v (tmp1), so v no longer holds the front edge after this
		// line; t lives in tmp3 and is unaffected.
		GLVector w = GLVector.add(v, u, v); // note that v is modified here
		GLVector offset = GLVector.mul(0.5f, w, v);
		
		// Example: a base spanning 2 units in x and z with size 1 gives t = (0,1,0) and offset
		// (1,0,1), placing the tip 0.9 above the base center.
		final int tx = GLUtils.toFixed(0.9f * size * t.x + offset.x);
		final int ty = GLUtils.toFixed(0.9f * size * t.y + offset.y);
		final int tz = GLUtils.toFixed(0.9f * size * t.z + offset.z);
		
		int vtxNdx = pos;
		// Spike vertices
		array[vtxNdx++] = bfx1 + tx;
		array[vtxNdx++] = bfy1 + ty;
		array[vtxNdx++] = bfz1 + tz;
		
		array[vtxNdx++] = bfx1;
		array[vtxNdx++] = bfy1;
		array[vtxNdx++] = bfz1;
		
		array[vtxNdx++] = bfx2;
		array[vtxNdx++] = bfy2;
		array[vtxNdx++] = bfz2;
		
		array[vtxNdx++] = bbx2;
		array[vtxNdx++] = bby2;
		array[vtxNdx++] = bbz2;
		
		array[vtxNdx++] = bbx1;
		array[vtxNdx++] = bby1;
		array[vtxNdx++] = bbz1;
		
		return t; // normal
	}
	
	/**
	 * Same scheme as addCube with five vertices per slot; for example, count 4 starts at int 60
	 * and fills colors 20..24.
	 */
	public void addSpike(int[] verts, int offFront, int offBack, int color, float size) {
		if (spikes.count >= MAX_OBSTACLES) {
			throw new RuntimeException("MAX OBSTACLES REACHED ????");
		}
		
		int[] array = spikes.verticesArray;
		int count = spikes.count;
		int pos = count * VERTICES_PER_SPIKE * 3;
		
		createSpikeMesh(array, pos, verts, offFront, offBack, size);
		Arrays.fill(spikes.colorsArray, count * VERTICES_PER_SPIKE, (count + 1) * VERTICES_PER_SPIKE, color);
		
		spikes.count++;
		spikes.update();
	}
	
	/**
	 * Explodes stored spike spikeNdx into its four side triangles; each fragment center averages
	 * the tip and that triangle's two base corners, so the sum is divided by 3 instead of 4.
	 */
	public void explodeSpike(long now, GLVector eye, GLColor c, int spikeNdx) {
		Explosion explosion = spikeExplosions.addNew();
		explosion.from.x = eye.x;
		explosion.from.y = eye.y;
		explosion.from.z = eye.z;
		explosion.color = c;
		explosion.sidesCount = 4;
		explosion.timestamp = now;
		
		int[] vertices = spikes.verticesArray;
		int i, k, base;
		// Spike n's five vertices start at int 15n; the same k wrap as in initialize() picks the
		// second base corner.
		base = (spikeNdx * VERTICES_PER_SPIKE) * 3;
		for (i = 0; i < 4; i++) {

			GLVector center = explosion.centers[i];
			GLVector axis = explosion.axes[i];

			k = (i+2 == 5) ? 1 : i+2;
			center.x = center.y = center.z = 0;
			center.x += vertices[0*3 + base + 0];
			center.y += vertices[0*3 + base + 1];
			center.z += vertices[0*3 + base + 2];
			
			center.x += vertices[(i + 1)*3 + base + 0];
			center.y += vertices[(i + 1)*3 + base + 1];
			center.z += vertices[(i + 1)*3 + base + 2];
			
			center.x += vertices[k*3 + base + 0];
			center.y += vertices[k*3 + base + 1];
			center.z += vertices[k*3 + base + 2];

			center.x = center.x / 65536.0f / 3;
			center.y = center.y / 65536.0f / 3;
			center.z = center.z / 65536.0f / 3;
			
			axis.x = r.nextFloat();
			axis.y = r.nextFloat();
			axis.z = r.nextFloat();
			GLVector.normalize(axis);
		}
		
		explosion.vertices.position(0);
		explosion.vertices.put(spikes.verticesArray, spikeNdx * VERTICES_PER_SPIKE * 3, VERTICES_PER_SPIKE * 3);
		explosion.vertices.position(0);
		
		// Remove this node
		spikes.removeAt(spikeNdx);
	}
	
	/**
	 * Drops the oldest count cubes, those in slots 0..count-1, and shifts the rest to the front;
	 * removeBeams and removeSpikes do the same for their meshes.
	 */
	public void removeCubes(int count) {
		cubes.removeFromBegin(count);
	}
	
	public void removeBeams(int count) {
		beams.removeFromBegin(count);
	}
	
	public void removeSpikes(int count) {
		spikes.removeFromBegin(count);
	}
	
	/**
	 * Only zeroes the counts; arrays and buffers keep their old data, which render ignores because
	 * it draws count obstacles, and the next add overwrites slot 0.
	 */
	public void clear() {
		cubes.clear();
		beams.clear();
		spikes.clear();
	}
	
	/**
	 * Also empties the three explosion pools' active lists, so no fragments keep animating.
	 */
	public void reset() {
		clear();
		cubeExplosions.removeAll();
		beamExplosions.removeAll();
		spikeExplosions.removeAll();
	}
	
	/**
	 * Draws each live explosion and removes those past EXPLOSION_ANIM_TIME, walking from the last
	 * index down so removeAt(i) never shifts an element that has not been visited yet.
	 */
	private void renderExplosions(GL10 gl, long now, PoolList<Explosion> explosions) {
		if (explosions.isEmpty()) {
			return;
		}
		int i;
		// The per-vertex color array is turned off so glColor4f's fading alpha applies to the
		// fragments; blending is enabled and depth writes are disabled so translucent fragments do
		// not hide each other.
		gl.glDisableClientState(GL10.GL_COLOR_ARRAY);
		gl.glEnable(GL10.GL_BLEND);
		gl.glBlendFunc(GL10.GL_SRC_ALPHA, GL10.GL_ONE_MINUS_SRC_ALPHA);
		gl.glDepthMask(false);
		
		for (i = explosions.size() - 1; i >= 0; i--) {
			if (explosions.get(i).render(gl, now)) {
				explosions.removeAt(i);
			}
		}
		
		// Restores the state the obstacle meshes are drawn with.
		gl.glDisable(GL10.GL_BLEND);
		gl.glDepthMask(true);
		gl.glEnableClientState(GL10.GL_COLOR_ARRAY);
	}
	
	/**
	 * Draws the cubes and then their explosions; the explosions are drawn even when no cube
	 * remains.
	 */
	public void renderCubes(GL10 gl, long now) {
		cubes.render(gl, now, cubeExplosions);
	}
	
	public void renderBeams(GL10 gl, long now) {
		beams.render(gl, now, beamExplosions);
	}
	
	public void renderSpikes(GL10 gl, long now) {
		spikes.render(gl, now, spikeExplosions);
	}
	
	/**
	 * One animated burst: a copy of one obstacle's vertices, plus a center and a random spin axis
	 * per face. The arrays are sized for 14 faces, the beam maximum; sidesCount says how many are
	 * in use, and indices[i] selects face i's triangles.
	 */
	private class Explosion {
		GLVector[] centers = new GLVector[14];
		GLVector from = new GLVector();
		GLVector[] axes = new GLVector[14];
		long timestamp;
		IntBuffer vertices;
		ShortBuffer[] indices;
		int sidesCount;
		GLColor color;
		
		public Explosion() {
			for (int i = 0; i < centers.length; i++) {
				centers[i] = new GLVector();
				axes[i] = new GLVector();
			}
			// 168 ints hold the largest obstacle, a beam's 56 vertices; cubes and spikes use only
			// the leading part.
			vertices = GLUtils.allocateIntBufferCount(14*4*3);
		}
		
		/**
		 * @return true if this explosion ended, or false if it's alive
		 */
		public boolean render(GL10 gl, long now) {
			// coeff runs from 0 to 1 over the lifetime; for example, 375 after the timestamp gives
			// 0.5, which means alpha 0.5, scale 0.5, 250 degrees of spin and a drift of 5 units.
			if (now - timestamp <= EXPLOSION_ANIM_TIME) {
				float coeff = (now-timestamp) / (float) EXPLOSION_ANIM_TIME;
				
				// The vertex pointer switches to this explosion's own buffer while the owning
				// mesh's tex-coord pointer stays set; every obstacle's tex-coord block is
				// identical, so the first block lines up with these vertices.
				gl.glMatrixMode(GL10.GL_MODELVIEW);
				gl.glVertexPointer(3, GL10.GL_FIXED, 0, vertices);
				gl.glColor4f(color.getRed(), color.getGreen(), color.getBlue(), 1 - coeff);
				for (int i = 0; i < sidesCount; i++) {
					GLVector center = centers[i];
					GLVector axis = axes[i];
					
					GLVector v = tmp1;
					// Direction from the burst origin to the face center, so faces fly outward
					// from the from point.
					v.x = center.x - from.x;
					v.y = center.y - from.y;
					v.z = center.z - from.z;
					GLVector.normalize(v);
					
					// Read right to left, the transforms move the face center to the origin, spin
					// the face about its axis, shrink it, then place it back at its center pushed
					// out along the direction by 10 × coeff.
					gl.glPushMatrix();
					gl.glTranslatef(center.x + v.x * coeff*10, center.y + v.y * coeff*10, center.z + v.z * coeff*10);
					gl.glScalef(1-coeff, 1-coeff, 1-coeff);
					gl.glRotatef(coeff * 500, axis.x, axis.y, axis.z);
					gl.glTranslatef(-center.x, -center.y, -center.z);
					
					ShortBuffer ind = indices[i];
					// capacity() covers the whole face: 6 indices for a quad, 3 for a spike
					// triangle.
					gl.glDrawElements(GL10.GL_TRIANGLES, ind.capacity(), GL10.GL_UNSIGNED_SHORT, ind);
					gl.glPopMatrix();
				}
				return false;
			} 
			return true;
		}
	}
	
	/**
	 * One batch of same-shape obstacles packed into fixed slots. verticesArray and colorsArray are
	 * the editable copies, and vertices and colors are the direct buffers GL reads, refreshed by
	 * updateBuffers. The index and tex-coord tables are built once for MAX_OBSTACLES and never
	 * change, because removal shifts slots so the occupied ones stay contiguous from 0.
	 */
	private class ObstaclesCompoundMesh {
		IntBuffer vertices;
		int[] verticesArray;
		ShortBuffer indices;
		IntBuffer texCoords;
		IntBuffer colors;
		int[] colorsArray;
		/**
		 * Number of occupied slots, which are always the leading ones, 0..count-1.
		 */
		int count;
		int verticesPerObstacle;
		int facesPerObstacle;
		/**
		 * Set when an edit happens inside a beginUpdate batch.
		 */
		boolean modified;
		
		ObstaclesCompoundMesh(int verticesPerObstacle, short[] indices, int[] texCoords) {
			this.vertices = GLUtils.allocateIntBufferCount(verticesPerObstacle * 3 * MAX_OBSTACLES);
			this.verticesArray = new int[verticesPerObstacle * 3 * MAX_OBSTACLES];
			this.colors = GLUtils.allocateIntBufferCount(verticesPerObstacle * MAX_OBSTACLES, ByteOrder.BIG_ENDIAN);
			this.colorsArray = new int[verticesPerObstacle * MAX_OBSTACLES];
			
			this.indices = GLUtils.allocateShortBufferCount(indices.length);
			this.indices.put(indices);
			this.indices.position(0);
			
			this.texCoords = GLUtils.allocateIntBufferCount(texCoords.length);
			this.texCoords.put(texCoords);
			this.texCoords.position(0);
			
			this.verticesPerObstacle = verticesPerObstacle;
			// Triangles per obstacle: 12 for cubes, 28 for beams and 4 for spikes; the 60 matches
			// MAX_OBSTACLES.
			this.facesPerObstacle = indices.length / 3 / 60;
		}
		
		/**
		 * Outside a batch this uploads at once, skipping the copy when no obstacle remains.
		 */
		void update() {
			if (lockUpdates) {
				modified = true;
			} else {
				if (count > 0) {
					updateBuffers();
				}
				modified = false;
			}
		}
		
		void commit() {
			if (modified && count > 0) {
				updateBuffers();
			}
		}
		
		void updateBuffers() {
			vertices.position(0);
			vertices.put(verticesArray);
			vertices.position(0);
			
			colors.position(0);
			colors.put(colorsArray);
			colors.position(0);
		}
		
		void removeAt(int ndx) {
			// Shifts every later slot up to MAX_OBSTACLES down by one, not only the occupied ones;
			// for example, removing slot 1 of the cube mesh moves colors from 48 onward to 24,
			// 58×24 entries. Callers must pass ndx below count.
			System.arraycopy(colorsArray, (ndx+1)*verticesPerObstacle, colorsArray, ndx*verticesPerObstacle, (MAX_OBSTACLES-ndx-1) * verticesPerObstacle);
			System.arraycopy(verticesArray, (ndx+1)*verticesPerObstacle*3, verticesArray, ndx*verticesPerObstacle*3, (MAX_OBSTACLES-ndx-1) * verticesPerObstacle * 3);
			count--;
			update();
		}
		
		void removeFromBegin(int count) {
			// Zero or negative counts do nothing; the parameter shadows the field, hence
			// this.count below. A count above MAX_OBSTACLES gives a negative copy length, and
			// System.arraycopy throws.
			if (count <= 0) return;
			System.arraycopy(colorsArray, count*verticesPerObstacle, colorsArray, 0, (MAX_OBSTACLES-count) * verticesPerObstacle);
			System.arraycopy(verticesArray, count*verticesPerObstacle*3, verticesArray, 0, (MAX_OBSTACLES-count) * verticesPerObstacle * 3);
			this.count -= count;
			update();
		}
		
		void clear() {
			count = 0;
		}
		
		void render(GL10 gl, long now, PoolList<Explosion> explosions) {
			if (count > 0 || !explosions.isEmpty()) {
				// Colors are four unsigned bytes per vertex; texture and position data are 16.16
				// fixed point.
				gl.glColorPointer(4, GL10.GL_UNSIGNED_BYTE, 0, colors);
				gl.glTexCoordPointer(2, GL10.GL_FIXED, 0, texCoords);
				gl.glVertexPointer(3, GL10.GL_FIXED, 0, vertices);
				
				if (count > 0) {
					// Because the index table was filled backwards, the first count obstacles'
					// triangles are the last facesPerObstacle × 3 × count indices; for example,
					// three cubes start at 2160 − 108 = 2052.
					indices.position(indices.capacity() - facesPerObstacle * 3 * count);
					gl.glDrawElements(GL10.GL_TRIANGLES, facesPerObstacle * 3 * count, GL10.GL_UNSIGNED_SHORT, indices);	
				}

				// Drawn after the mesh, while its tex-coord pointer is still set; explosions
				// replace the vertex pointer, which the next render call sets again.
				renderExplosions(gl, now, explosions);
			}
		}
	}
}
