/*
 * Builds obstacle layouts on a track of numbered segments, each with 16 positions that wrap modulo
 * 16. A caller-supplied Random drives every choice, and the generate helpers turn each shape into
 * calls to the abstract newObstacle, newMovable and newBouncer, which subclasses implement.
 * addRandomConstruct picks a shape from the level and the feature flags, while addConstructAt
 * copies a fixed Construct grid. Both return a lock count. addRandomConstruct also keeps nextLimit
 * between calls, so a large shape caps the choice made by the next call.
 */
package com.soltenia.speedx;

import com.soltenia.glu.GLColor;
import com.soltenia.glu.GLUtils;
import com.soltenia.glu.GLVector;

import java.lang.reflect.Array;
import java.nio.FloatBuffer;
import java.util.ArrayList;
import java.util.Random;

public abstract class ItemsManager {

	/**
	 * Obstacle type codes, passed as type to newObstacle and used as the non-zero cell values of a
	 * Construct map.
	 */
	public static final int OBSTACLE_CUBE = 1;
	public static final int OBSTACLE_BEAM = 2;
	public static final int OBSTACLE_SPIKE = 3;
	
	public static final int SPOT_LEN_FOR_BONUS = 3;
	/**
	 * Above this level addRandomConstruct shifts the drawn construct up by one, so CONSTRUCT_CUBE
	 * (0) can no longer be drawn.
	 */
	public static final int LEVEL_WITHOUT_SINGLE_CUBES = 5;
	
	/**
	 * Shape ids drawn by addRandomConstruct; declared out of order but together covering 0 to 15,
	 * with CONSTRUCT_MAX as the exclusive bound of the draw.
	 */
	private static final int CONSTRUCT_CUBE = 0;
	private static final int CONSTRUCT_BEAM = 1;
	private static final int CONSTRUCT_DOUBLE = 2;
	private static final int CONSTRUCT_TRIPLE_GROUP = 3;
	private static final int CONSTRUCT_TWO_TOWERS = 5;
	private static final int CONSTRUCT_TRIPLE = 6;
	private static final int CONSTRUCT_PENDULUM = 7;
	private static final int CONSTRUCT_SIMPLE_TRIPLE = 8;
	private static final int CONSTRUCT_CROSS = 9;
	private static final int CONSTRUCT_FOUR = 10;
	private static final int CONSTRUCT_TRIPLE_DOUBLE = 11;
	private static final int CONSTRUCT_THREE_TOWERS = 12;
	private static final int CONSTRUCT_SPIRAL =  13;
	private static final int CONSTRUCT_DOUBLE_TRIPLE = 14;
	private static final int CONSTRUCT_SIX = 15;
	private static final int CONSTRUCT_DOUBLE_DOUBLE = 4;
	private static final int CONSTRUCT_MAX = 16;

	public static final int ZONE_NONE = 0;
	public static final int ZONE_BLACKOUT = 1;
	public static final int ZONE_GRAVITY = 2;
	public static final int ZONE_HUE_SHIFT = 3;
	public static final int ZONE_NEBULA = 4;
	public static final int ZONE_PLASMA = 5;
	
	public static final int BONUS_NONE = 0;
	public static final int BONUS_QUAKE = 1;
	public static final int BONUS_FREEZ = 2;
	public static final int BONUS_ZONE_END = 3;
	
	/**
	 * Palette of five translucent colors; the same instances are handed to every item created
	 * here, so mutating one reaches every item still holding that reference.
	 */
	public static final GLColor[] OBSTACLES_COLORS;
	
	static {
		ArrayList<GLColor> c = new ArrayList<GLColor>();
		c.add(new GLColor(0xFBAF02, false));
		c.add(new GLColor(0x38C36D, false));
		c.add(new GLColor(0x94C137, false));
		c.add(new GLColor(0x47B4B3, false));
		c.add(new GLColor(0xA95795, false));
		OBSTACLES_COLORS = new GLColor[c.size()];
		for (int i = 0; i < c.size(); i++) {
			OBSTACLES_COLORS[i] = c.get(i);
			OBSTACLES_COLORS[i].setAlpha(0.3f);
		}
	}
	
	/**
	 * Scratch buffer reused by generateChainsWithStep for per-obstacle colors; its length limits a
	 * chain to 16 obstacles, and each call overwrites it.
	 */
	private GLColor[] tmpColorArray = new GLColor[16];
	
	/**
	 * Cap on the next construct id, where -1 means no cap; set by some shapes and read and cleared
	 * by the next call with a non-zero level.
	 */
	private int nextLimit = -1;
	
	/**
	 * Places count bouncers at one position in consecutive segments from seg. The first color is
	 * kept when sameColor; otherwise each bouncer redraws. Unless noOffset, bouncer i is 150 per
	 * index earlier, e.g. i = 2 gets timestamp - 300.
	 */
	private void generateBouncers(Random R, int count, int seg, int pos, long timestamp, boolean noOffset, boolean sameColor) {
		GLColor color = OBSTACLES_COLORS[R.nextInt(OBSTACLES_COLORS.length)];
		for (int i = 0; i < count; i++) {
			if (!sameColor) {
				color = OBSTACLES_COLORS[R.nextInt(OBSTACLES_COLORS.length)];				
			}
			newBouncer(seg + i, pos, timestamp - ((noOffset) ? 0 : i * 150), color);			
		}
	}
	
	/**
	 * Places count rollers in consecutive segments at one position from 2 to 13. With sameDir they
	 * share color1 and direction, and timestamps grow by 100 per segment. Otherwise they share the
	 * timestamp and the direction flips each segment, using color1 for true and color2 for false.
	 */
	private void generateMovables(Random R, int count, int seg, long timestamp, boolean sameDir) {
		int pos = R.nextInt(12) + 2;
		boolean dir = R.nextBoolean();
		GLColor color1 = OBSTACLES_COLORS[R.nextInt(OBSTACLES_COLORS.length)];
		GLColor color2 = OBSTACLES_COLORS[R.nextInt(OBSTACLES_COLORS.length)];
		for (int i = 0; i < count; i++) {
			GLColor color;
			if (!sameDir) {
				color = (dir) ? color1 : color2;
			}
			else {
				color = color1;
			}				
			newMovable(seg + i, pos, ((sameDir) ? i * 100 : 0) + timestamp, color, dir);
			if (!sameDir) {
				dir = (dir) ? false : true;
			}
		}		
	}

	/**
	 * Every roller shares position, color, timestamp and the given direction, forming an aligned
	 * column across count segments.
	 */
	private void generateMovablesNoOffset(Random R, int count, int seg, long timestamp, boolean dir) {
		int pos = R.nextInt(12) + 2;
		GLColor color = OBSTACLES_COLORS[R.nextInt(OBSTACLES_COLORS.length)];
		for (int i = 0; i < count; i++) {
			newMovable(seg + i, pos, timestamp, color, dir);
		}		
	}
	
	/**
	 * Spreads count obstacles evenly with step 16 / count. For example, count 3 gives step 5 (p,
	 * p+5, p+10), and count 6 gives step 2, spanning only p to p+10. count must be 1 to 16, since
	 * zero divides by zero and more overflows tmpColorArray.
	 */
	private void generateChains(Random R, int type, int seg, int count, boolean differentColors) {
		generateChainsWithStep(R, type, seg, count, 16 / count, differentColors, false);
	}
	
	private void generateChainsWithStep(Random R, int type, int seg, int count, int increment, boolean differentColors, boolean forceSingle) {
		int pos = R.nextInt(16);
		int len = 1;
		// len is how many consecutive segments repeat the pattern. Cubes get 1 to 4 with a
		// one-in-two chance when count is at most 4, beams get 1 or 2, and spikes or forceSingle
		// stay at 1.
		if (!forceSingle) {
			if (1 == type) {
				len = (!R.nextBoolean() && count <= 4) ? R.nextInt(4) + 1 : 1;
			}
			else if (2 == type) {
				len =  ((R.nextBoolean()) ? R.nextInt(2) : 0) + 1;
			}			
		}
		GLColor[] colors = tmpColorArray;
		if (differentColors) {
			for (int i = 0; i < count; i++) {
				GLColor color = OBSTACLES_COLORS[R.nextInt(OBSTACLES_COLORS.length)];
				colors[i] = color;
			}
		}
		else {
			GLColor color = OBSTACLES_COLORS[R.nextInt(OBSTACLES_COLORS.length)];
			for (int i = 0; i < count; i++) {
				colors[i] = color;
			}
		}
		for (int k = 0; k < len; k++) {
			// p restarts at pos for each repeated segment, and p % 16 wraps, e.g. pos 14 with
			// increment 5 gives 14, 3, 8.
			for (int i = 0, p = pos; i < count; i++, p += increment) {
				newObstacle(type, seg + k, p % 16, colors[i]);
			}
		}
	}
	
	/**
	 * Fills count adjacent positions of one segment in one color, wrapping past 15, e.g. pos 15
	 * and count 3 fill 15, 0 and 1.
	 */
	private void generateWall(Random R, int type, int seg, int pos, int count) {
		GLColor color = OBSTACLES_COLORS[R.nextInt(OBSTACLES_COLORS.length)];
		for (int k = 0; k < count; k++) {
			newObstacle(type, seg, (pos + k) % 16, color);
		}		
	}

	/**
	 * One obstacle per segment, each one position further on, so the shape runs diagonally across
	 * count segments.
	 */
	private void generateSkewChain(Random R, int type, int seg, int count) {
		int pos = R.nextInt(16);
		GLColor color = OBSTACLES_COLORS[R.nextInt(OBSTACLES_COLORS.length)];
		for (int k = 0; k < count; k++) {
			newObstacle(type, seg + k, (pos + k) % 16, color);
		}		
	}
	
	/**
	 * Row i of the map is segment seg + i, column j is the position, and any positive cell is the
	 * obstacle type. A colorsMap gives each cell's palette index; without it, singleColor keeps
	 * the color drawn on entry, else each cell draws its own. Returns generatorLock.
	 */
	public int addConstructAt(Random R, Construct c, int seg) {
		GLColor  color = OBSTACLES_COLORS[R.nextInt(OBSTACLES_COLORS.length)];
		for (int i = 0; i < c.segmentsLen; i++) {
			for (int j = 0; j < 16; j++) {
				if (c.map[i][j] > 0) {
					if (c.colorsMap != null) {
						color = OBSTACLES_COLORS[c.colorsMap[i][j]];
					}
					else if (!c.singleColor) {
						color = OBSTACLES_COLORS[R.nextInt(OBSTACLES_COLORS.length)];
					}
					newObstacle(c.map[i][j], seg + i, j, color);
				}
			}
		}
		return c.generatorLock;
	}
	
	/**
	 * Places one shape at seg and returns 0, 1 or 2. Level 0 places a single cube, beam or spike.
	 * Higher levels first try a moving shape, then fall back to static obstacles limited by the
	 * flags. Shapes returning 1 or 2 also set nextLimit.
	 */
	public int addRandomConstruct(Random R, long now, int seg, int level, 
									boolean allowMovables,
									boolean outside,
									boolean beams,
									boolean rollers,
									boolean bouncers,
									boolean spikes
								) 
	{
		int lock = 0;
		if (0 == level) {
			// nextInt() can be negative, so the remainder is -1, 0 or 1; -1 reaches the spike
			// branch.
			int shape = R.nextInt() % 2;
			if (0 == shape) {
				generateChains(R, OBSTACLE_CUBE, seg, 1, false);
			}
			else if (1 == shape) {
				generateChains(R, OBSTACLE_BEAM, seg, 1, false);
			}
			else {
				generateChains(R, OBSTACLE_SPIKE, seg, 1, false);
			}
		}
		else {
			// Spikes are used with a one-in-three chance when allowed, and walls likewise only
			// when outside is set.
			boolean useSpikes = (!spikes || R.nextInt(3) > 0) ? false : true;
			boolean useWalls = (!outside || R.nextInt(3) > 0) ? false : true;
			// The draw is bounded by the level, e.g. level 3 draws 0 to 3; above
			// LEVEL_WITHOUT_SINGLE_CUBES it is shifted up one and capped at level + 1, so level 7
			// yields 1 to 8.
			int construct = R.nextInt(Math.min(level + 1, CONSTRUCT_MAX));
			if (level > LEVEL_WITHOUT_SINGLE_CUBES) {
				construct = Math.min(construct + 1, level + 1);
			}
			boolean movableGenerated = false;
			// Half the time the shape is tried as a moving one. movableGenerated starts true and
			// is reset wherever the needed kind is disabled or the construct has no moving form,
			// so the static switch below runs instead.
			if (allowMovables && ((bouncers || rollers) && R.nextBoolean())) {
				movableGenerated = true;
				switch(construct) {
				default:
					movableGenerated = false;
					break;
				case CONSTRUCT_CUBE:
					if (R.nextBoolean()) {
						if (bouncers) {
							generateBouncers(R, 1, seg, R.nextInt(16), now, true, true);
						}
						else {
							movableGenerated = false;
						}
					}
					else {
						if (rollers) {
							generateMovables(R, 1, seg, now, true);
						}
						else {
							movableGenerated = false;
						}
					}					
					break;
				case CONSTRUCT_DOUBLE:
					if (R.nextBoolean()) {
						if (bouncers) {
							generateBouncers(R, 2, seg, R.nextInt(16), now, R.nextBoolean(), true);
						}
						else {
							movableGenerated = false;
						}
					}
					else {
						if (rollers) {
							generateMovables(R, 2, seg, now, false);
						}
						else {
							movableGenerated = false;
						}
					}
					break;
				case CONSTRUCT_TRIPLE:
					if (rollers) {
						generateMovables(R, 3 + R.nextInt(4), seg, now, true);
					}
					else {
						movableGenerated = false;
					}
					break;
				// Two aligned roller pairs in seg, seg+1 and seg+2, seg+3, each at its own
				// position, the second pair moving the opposite way.
				case CONSTRUCT_SIMPLE_TRIPLE:
					if (rollers) {
						boolean dir = R.nextBoolean();
						generateMovablesNoOffset(R, 2, seg, now, dir);
						generateMovablesNoOffset(R, 2, seg + 2, now, !dir);
					}
					else {
						movableGenerated = false;
					}
					break;
				case CONSTRUCT_TRIPLE_GROUP:
					if (R.nextBoolean()) {
						if (rollers) {
							generateMovables(R, 3, seg, now, false);
						}
						else {
							movableGenerated = false;
						}
					}
					else {
						if (bouncers) {
							generateBouncers(R, 3, seg, R.nextInt(16), now, R.nextBoolean(), true);
						}
						else {
							movableGenerated = false;
						}
					}
					break;
				case CONSTRUCT_DOUBLE_DOUBLE:
					// The bouncer pair is used only when outside is false; the second sits 4
					// positions on in the next segment, 500 earlier.
					if (R.nextBoolean() && !outside) {
						if (bouncers) {
							int pos = R.nextInt(16);
							generateBouncers(R, 1, seg, pos, now, true, true);							
							generateBouncers(R, 1, seg + 1, (pos + 4) % 16, now - 500, true, true);
						}
						else {
							movableGenerated = false;
						}
					}
					else {
						if (rollers) {
							generateMovablesNoOffset(R, R.nextInt(2) + 2, seg, now, R.nextBoolean());
						}
						else {
							movableGenerated = false;
						}
					}
					break;
				}
			}
			// Take the nextLimit value set by a previous call before clearing it, so it caps
			// construct here; values assigned later in this call are only seen by the next call.
			int limit = nextLimit;
			nextLimit = -1;
			// The cap applies only to static shapes; a call that placed movables has still cleared
			// it.
			if (!movableGenerated) {
				// limit > 0 skips the -1 default; e.g. nextLimit 9 turns a drawn 13 into 9
				// (CONSTRUCT_CROSS).
				if (limit > 0) {
					construct = Math.min(limit, construct);
				}
				switch (construct) {
				case CONSTRUCT_CUBE:
					generateChains(R, OBSTACLE_CUBE, seg, 1, false);
					break;
				case CONSTRUCT_BEAM:
					if (beams) {
						generateChains(R, OBSTACLE_BEAM, seg, 1, false);
						break;
					}
					// without beams, fall through
				case CONSTRUCT_DOUBLE:
					if (useWalls) {
						generateWall(R, (R.nextBoolean()) ? OBSTACLE_CUBE : OBSTACLE_BEAM, seg, R.nextInt(16), 2);
					}
					else {
						generateChains(R, OBSTACLE_CUBE, seg, 2, false);
					}
					break;
				case CONSTRUCT_TRIPLE_GROUP:
					if (useSpikes) {
						generateWall(R, OBSTACLE_SPIKE, seg, R.nextInt(16), 3);
						break;
					}
					else if (useWalls) {
						generateWall(R, OBSTACLE_CUBE, seg, R.nextInt(16), 3);
						break;
					}
					else {
						if (!outside && R.nextBoolean()) {
							// Forced to a single segment with step 5: positions p, p+5, p+10.
							generateChainsWithStep(R, OBSTACLE_CUBE, seg, 3, 5, R.nextBoolean(), true);
							break;
						}
						else {
							generateSkewChain(R, OBSTACLE_CUBE, seg, 3);
						}
					}
					break;
				case CONSTRUCT_TWO_TOWERS:
					if (beams) {
						generateSkewChain(R, OBSTACLE_BEAM, seg, 2);
						break;
					}
					// without beams, fall through
				case CONSTRUCT_SIMPLE_TRIPLE:
					// Step 3 gives p, p+3, p+6, repeated on up to four segments because
					// forceSingle is false and count is 3.
					generateChainsWithStep(R, OBSTACLE_CUBE, seg, 3, 3, R.nextBoolean(), false);
					break;
				case CONSTRUCT_SIX:
					// Half the time this places two 3-wide spike walls 8 apart; otherwise it
					// places either one 6-wide wall or three 2-wide walls 5 apart.
					if (useSpikes) {
						if (R.nextBoolean()) {
							int pos = R.nextInt(16);
							generateWall(R, OBSTACLE_SPIKE, seg, pos, 3);
							generateWall(R, OBSTACLE_SPIKE, seg, (pos + 8) % 16, 3);
						}
						else{
							if (R.nextBoolean()) {
								generateWall(R, OBSTACLE_SPIKE, seg, R.nextInt(16), 6);
							}
							else {
								int pos = R.nextInt(16);
								generateWall(R, OBSTACLE_SPIKE, seg, pos, 2);
								generateWall(R, OBSTACLE_SPIKE, seg, (pos + 5) % 16, 2);
								generateWall(R, OBSTACLE_SPIKE, seg, (pos + 10) % 16, 2);
							}
						}
					}
					else {
						generateChains(R, (useSpikes && R.nextBoolean()) ? OBSTACLE_SPIKE : OBSTACLE_CUBE, seg, 6, false);
					}
					// CONSTRUCT_MAX - 7 is 9, capping the next static shape at CONSTRUCT_CROSS.
					nextLimit = CONSTRUCT_MAX - 7;
					lock = 1;
					break;
				case CONSTRUCT_PENDULUM:
					if (beams) {
						int pos =  R.nextInt(16);
						GLColor color = OBSTACLES_COLORS[R.nextInt(OBSTACLES_COLORS.length)];
						// Adding 16 before subtracting keeps the position non-negative, e.g. pos 0
						// gives 15; the third cube sits at pos + 7, two segments on.
						newObstacle(OBSTACLE_CUBE, seg, (pos + 16 - 1) % 16, color);
						newObstacle(OBSTACLE_BEAM, seg + 1, pos, color);
						newObstacle(OBSTACLE_CUBE, seg + 2, (pos + 8 - 1) % 16, color);
						break;
					}
					// without beams, fall through
				case CONSTRUCT_DOUBLE_TRIPLE:
					{
						int pos = R.nextInt(16);
						GLColor color = OBSTACLES_COLORS[R.nextInt(OBSTACLES_COLORS.length)];
						GLColor color2 = OBSTACLES_COLORS[R.nextInt(OBSTACLES_COLORS.length)];
						// Two three-segment diagonals 8 positions apart, each with its own color.
						for (int k = 0; k < 3; k++) {
							newObstacle(OBSTACLE_CUBE, seg + k, (pos + k) % 16, color);
							newObstacle(OBSTACLE_CUBE, seg + k, (pos + 8 + k) % 16, color2);
						}
						// CONSTRUCT_MAX - 6 is 10, capping the next static shape at
						// CONSTRUCT_FOUR.
						nextLimit = CONSTRUCT_MAX - 6;
						lock = 1;
					}
					break;
				case CONSTRUCT_CROSS:
					if (beams) {
						int pos = R.nextInt(16);
						GLColor color = OBSTACLES_COLORS[R.nextInt(OBSTACLES_COLORS.length)];
						newObstacle(OBSTACLE_BEAM, seg, pos, color);
						newObstacle(OBSTACLE_BEAM, seg + 1, (pos + 4) % 16, color);
						break;
					}
					// without beams, fall through
				case CONSTRUCT_FOUR:
					if (useSpikes) {
						generateWall(R, OBSTACLE_SPIKE, seg, R.nextInt(16), 4);
						break;
					}
					else if (useWalls) {
						generateWall(R, OBSTACLE_CUBE, seg, R.nextInt(16), 4);
						break;
					}
					// Four obstacles 4 apart, sharing one color or each with its own at even odds.
					generateChains(R, OBSTACLE_CUBE, seg, 4, R.nextBoolean());
					break;
				case CONSTRUCT_THREE_TOWERS:
					if (beams) {
						generateSkewChain(R, OBSTACLE_BEAM, seg, 3);
						nextLimit = CONSTRUCT_MAX - 7;
						lock = 1;
						break;
					}
					// without beams, fall through
				case CONSTRUCT_TRIPLE_DOUBLE:
					{
						int pos = R.nextInt(16);
						GLColor color = OBSTACLES_COLORS[R.nextInt(OBSTACLES_COLORS.length)];
						for (int k = 0; k < 2; k++) {
							// Three two-segment diagonals starting 5 apart, all in one color.
							newObstacle(OBSTACLE_CUBE, seg + k, (pos + k) % 16, color);
							newObstacle(OBSTACLE_CUBE, seg + k, (pos + 5 + k) % 16, color);
							newObstacle(OBSTACLE_CUBE, seg + k, (pos + 10 + k) % 16, color);
						}
						nextLimit = CONSTRUCT_MAX - 6;
						lock = 1;
					}
					break;
				case CONSTRUCT_DOUBLE_DOUBLE:
					{
						// Two 2-wide spike walls 8 apart; otherwise two two-segment cube diagonals
						// 8 apart.
						if (useSpikes) {
							int pos = R.nextInt(16);
							generateWall(R, OBSTACLE_SPIKE, seg, pos, 2);
							generateWall(R, OBSTACLE_SPIKE, seg, (pos + 8) % 16, 2);
							break;
						}
						int pos = R.nextInt(16);
						GLColor color = OBSTACLES_COLORS[R.nextInt(OBSTACLES_COLORS.length)];
						for (int k = 0; k < 2; k++) {
							newObstacle(OBSTACLE_CUBE, seg + k, (pos + k) % 16, color);
							newObstacle(OBSTACLE_CUBE, seg + k, (pos + 8 + k) % 16, color);					
						}						
					}
					break;
				case CONSTRUCT_SPIRAL:
					// An eight-segment diagonal, the only shape returning a lock of 2.
					generateSkewChain(R, OBSTACLE_CUBE, seg, 8);
					nextLimit = CONSTRUCT_MAX - 7;
					lock = 2;
					break;
				case CONSTRUCT_TRIPLE:
					// Three cubes 5 apart, possibly repeated on up to four segments, with shared
					// or separate colors at even odds.
					generateChains(R, OBSTACLE_CUBE, seg, 3, R.nextBoolean());
					break;
				}
			}
		}
		return lock;
	}
	
	/**
	 * Subclass hooks; every generator in this class ends in these calls.
	 */
	protected abstract void newObstacle(int type, int segment, int pos, GLColor color);
	protected abstract void newMovable(int segment, int pos, long timestamp, GLColor color, boolean dir);
	protected abstract void newBouncer(int segment, int pos, long timestamp, GLColor color);
	
	public abstract void addBonus(int segment, int pos, int type);
	public abstract void addShield(int segment, int pos);
	public abstract void addZoneMark(int segment, int type);

	/**
	 * Common placement data; compareTo orders items by segment alone, so items in the same segment
	 * compare equal.
	 */
	public static class ObstacleBase implements Comparable<ObstacleBase> {
		public boolean generated;
		public int pos;
		public int segment;
		public GLColor color;
		
		@Override
		public int compareTo(ObstacleBase another) {
			return segment - another.segment;
		}
	};
	
	public static class Obstacle extends ItemsManager.ObstacleBase {
		public int type;
	}
	
	public static class Movable extends ItemsManager.ObstacleBase {
		public int pos1;
		public int pos2;
		public int hitpos1;
		public int hitpos2;
		public long timestamp;
		public FloatBuffer vertices;
		public float angle;
		public GLVector axis;
		public GLVector origin;
		public boolean dir;
		
		public Movable() {
			vertices = GLUtils.allocateFloatBufferCount(36 * 2);
			axis = new GLVector();
			origin = new GLVector();
		}
	};
	
	public static class Bouncer extends ItemsManager.ObstacleBase {
		public long timestamp;
		public FloatBuffer vertices;
		public GLVector dir;
		public GLVector t;
		
		public Bouncer() {
			vertices = GLUtils.allocateFloatBufferCount(36 * 2);
			dir = new GLVector();
			t = new GLVector();
		}
	};
	
	/**
	 * Fixed shape for addConstructAt: map holds segmentsLen rows of 16 cells, 0 meaning empty. A
	 * non-null colorsMap must hold palette indexes 0 to 4 for the filled cells.
	 */
	public static class Construct {
		public final int segmentsLen;
		public final int[][] map;
		public int generatorLock;
		public boolean singleColor;
		public int[][] colorsMap;
		
		public Construct(int len) {
			segmentsLen = len;
			int[] dims = new int[] {len, 16};
			// Array.newInstance with dims {len, 16} builds a zero-filled int[len][16], so every
			// cell starts empty.
			map = (int[][])Array.newInstance(int.class, dims);
		}
	};
}
