/*
 * Places obstacles on a track of segments, each segment holding 16 wrap-around positions, by
 * turning random draws into calls to the abstract newObstacle, newBouncer and newMovable hooks
 * that subclasses implement. addRandomConstruct picks a construct index from the level and the
 * capability flags. It first tries a moving variant and otherwise falls back to a static pattern
 * built by the private chain, wall and skew-chain helpers. addConstructAt instead copies a
 * prebuilt Construct grid cell by cell. The nextLimit field carries a cap from one
 * addRandomConstruct call into the next, and tmpColorArray is scratch space refilled by every
 * chain, so each call's outcome depends on the call before it.
 */
package com.soltenia.speedx.legacy;

import com.soltenia.glu.GLColor;
import com.soltenia.glu.GLUtils;
import com.soltenia.glu.GLVector;
import com.soltenia.speedx.ItemsManager;

import java.nio.IntBuffer;
import java.util.ArrayList;
import java.util.Random;

abstract class FixedItemsManager extends ItemsManager {
	public static final int BONUS_NONE = 0;
	public static final int BONUS_QUAKE = 1;
	public static final int BONUS_FREEZ = 2;
	public static final int BONUS_ZONE_END = 3;

	public static final int OBSTACLE_CUBE = 1;
	public static final int OBSTACLE_BEAM = 2;
	public static final int OBSTACLE_SPIKE = 3;

	public static final int ZONE_NONE = 0;
	public static final int ZONE_BLACKOUT = 1;
	public static final int ZONE_GRAVITY = 2;
	public static final int ZONE_HUE_SHIFT = 3;
	public static final int ZONE_NEBULA = 4;
	public static final int ZONE_PLASMA = 5;
	
	/**
	 * Above this level addRandomConstruct shifts every drawn construct index up by one, so
	 * CONSTRUCT_CUBE (0) can no longer be drawn.
	 */
	public static final int LEVEL_WITHOUT_SINGLE_CUBES = 5;

	public static final int SPOT_LEN_FOR_BONUS = 3;
	
	// constructs
	private static final int CONSTRUCT_CUBE = 0;
	/**
	 * These indices are the case labels in addRandomConstruct. The draw there is
	 * r.nextInt(min(level + 1, CONSTRUCT_MAX)), so the level decides how far up this list a
	 * construct can reach.
	 */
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
	private static final int CONSTRUCT_SPIRAL = 13;
	private static final int CONSTRUCT_DOUBLE_TRIPLE = 14;
	private static final int CONSTRUCT_SIX = 15;
	private static final int CONSTRUCT_DOUBLE_DOUBLE = 4;
	/**
	 * Exclusive bound for the draw. After the level shift an index can still reach 16, which
	 * matches no case and places nothing.
	 */
	private static final int CONSTRUCT_MAX = 16;

	public static class ObstacleBase implements Comparable<ObstacleBase> {
	    public GLColor color;
	    public int pos;
	    public int segment;
	    public boolean generated;

        @Override
        public int compareTo(ObstacleBase another) {
            // Orders by segment alone, so sorting groups obstacles along the track; entries in the
            // same segment compare equal whatever their pos.
            return segment - another.segment;
        }
	}
	
	public static class Obstacle extends ObstacleBase {
        public int type;
	}
	
	public static class Bouncer extends ObstacleBase {
        public IntBuffer vertices = GLUtils.allocateIntBufferCount(24*3);
        public GLVector dir = new GLVector();
        public GLVector t = new GLVector();
        public long timestamp;
	}

	public static class Movable extends ObstacleBase {
	    public long timestamp;
        public boolean dir;
        public int pos1;
        public int pos2;
        public int hitpos1;
        public int hitpos2;
        public float angle;
        public GLVector axis = new GLVector();
        public GLVector origin = new GLVector();
        public IntBuffer vertices = GLUtils.allocateIntBufferCount(24*3);
	}
	
	/**
	 * Prebuilt pattern read by addConstructAt. map[i][j] holds an obstacle type for segment offset
	 * i and position j, where 0 or less means empty. colorsMap, when set, holds indices into
	 * OBSTACLES_COLORS for the same cells.
	 */
	public static class Construct {
	    public final int segmentsLen;
	    public final int[][] map;
	    public int[][] colorsMap;
	    public boolean singleColor;
	    /**
	     * Passed back unchanged by addConstructAt, in the same role as the value returned by
	     * addRandomConstruct.
	     */
	    public int generatorLock;

	    public Construct(int len) {
	        segmentsLen = len;
	        map = new int[len][16];
	    }
	}

	public static final GLColor[] OBSTACLES_COLORS;
	static {
	    ArrayList<GLColor> colors = new ArrayList<GLColor>();
	    colors.add(new GLColor(0.4f, 0.8f, 0.3f, 0.2f));
	    colors.add(new GLColor(0.8f, 0.8f, 0.2f, 0.2f));
	    colors.add(new GLColor(0.3f, 0.9f, 0.8f, 0.2f));
	    colors.add(new GLColor(0.8f, 0.3f, 0.7f, 0.2f));
	    colors.add(new GLColor(1.0f, 0.6f, 0.1f, 0.2f));
	    colors.add(new GLColor(0.6f, 1.0f, 0.6f, 0.2f));
	    colors.add(new GLColor(0.2f, 0.3f, 0.9f, 0.2f));
	    colors.add(new GLColor(0xfffb0a, false));
	    colors.add(new GLColor(0x89ff0a, false));
	    colors.add(new GLColor(0x0eff0a, false));
	    colors.add(new GLColor(0xff810a, false));
	    colors.add(new GLColor(0x2014ff, false));
	    colors.add(new GLColor(0x14ff96, false));
	    colors.add(new GLColor(0x6bff6e, false));
	    colors.add(new GLColor(0x6bb2ff, false));
	    colors.add(new GLColor(0xff6bfc, false));
	    colors.add(new GLColor(0xffb86b, false));
	    colors.add(new GLColor(0xffc105, false));
	    colors.add(new GLColor(0x05ff44, false));
	    colors.add(new GLColor(0x0543ff, false));
	    colors.add(new GLColor(0xff05c0, false));
	    
	    OBSTACLES_COLORS = new GLColor[colors.size()];
	    // Every entry's alpha is overwritten with 0.3 here, so the alpha given to the float
	    // constructors above does not last.
	    for (int i = 0; i < colors.size(); ++i) {
	        OBSTACLES_COLORS[i] = colors.get(i);
	        OBSTACLES_COLORS[i].setAlpha(0.3f);
	    }
	}
	
	/**
	 * Scratch colors for generateChainsWithStep, overwritten on each call. It has 16 slots, so
	 * maxLen there must not exceed 16.
	 */
	private GLColor[] tmpColorArray = new GLColor[16];
	
	/**
	 * Cap on the next construct index, set by the larger constructs. The following
	 * addRandomConstruct reads it and resets it to -1; any value of 0 or less means no cap.
	 */
	private int nextLimit = -1;

    public abstract void addZoneMark(int type, int segment);
    public abstract void addBonus(int type, int segment, int pos);
    public abstract void addShield(int segment, int len);

	public int addConstructAt(Random r, Construct c, int segment) {
	    // Initial color; it stays in use for every cell when colorsMap is null and singleColor is
	    // set.
	    GLColor color = OBSTACLES_COLORS[r.nextInt(OBSTACLES_COLORS.length)];
	        for (int i = 0; i < c.segmentsLen; ++i) {
	            for (int j = 0; j < 16; ++j) {
	                if (c.map[i][j] > 0) {
	                    // Per-cell color precedence: the colorsMap index first, else a fresh
	                    // random color unless singleColor, else the color last used.
	                    if (c.colorsMap != null) {
	                        color = OBSTACLES_COLORS[c.colorsMap[i][j]];
                        } else if (!c.singleColor) {
	                        color = OBSTACLES_COLORS[r.nextInt(OBSTACLES_COLORS.length)];
	                    }
	                    // The cell value itself is the obstacle type; row i becomes segment + i.
	                    newObstacle(c.map[i][j], segment + i, j, color);

	                }
	            }
	        }
	    return c.generatorLock;
	}

	/**
	 * Fills the track starting at segment with one randomly chosen pattern and returns a lock
	 * value of 0, 1 or 2 to the caller. The can* flags remove options, and each branch falls back
	 * to a plainer pattern when its preferred obstacle kind is not allowed.
	 */
	public int addRandomConstruct(Random r, long time, int segment, int level, boolean includeMoving, boolean onlyBeamsWalls, boolean canBeams, boolean canSlide, boolean canJump, boolean canSpikes) {
	    boolean useSpikes;
	    boolean useWalls;
	    int generatorLock = 0;

	    
	    // disallow chains of cubes below some level
	    if (level == 0) {
	        // Level 0 always gives one cube at a random position, with no moving variant, and
	        // leaves nextLimit untouched.
	        generateChains(r, OBSTACLE_CUBE, segment, 1, false);
            return generatorLock; 
	    }
	    
	    // Each has a one-in-three chance, and only when its own flag allows it.
	    useSpikes = canSpikes&&(r.nextInt(3) == 0);
	    useWalls = onlyBeamsWalls&&(r.nextInt(3) == 0);
        // Example: level 3 draws 0 to 3; level 8 draws 0 to 8, and the shift below turns that into
        // 1 to 9.
        int construct = r.nextInt(Math.min(level + 1, CONSTRUCT_MAX));
        if (level > LEVEL_WITHOUT_SINGLE_CUBES) construct = Math.min(construct + 1, level + 1);

        // moving or rolling stones
        boolean badMove = false;
        // Half the time, when moving obstacles are allowed and jumping or sliding is possible, the
        // construct is first offered as a moving variant. badMove marks that one was placed, and
        // each branch clears it when the needed capability is missing, so the static switch below
        // runs instead.
        if (includeMoving && (canJump || canSlide) && r.nextBoolean()) {
            badMove = true;
            switch (construct) {
            case CONSTRUCT_CUBE: if (r.nextBoolean()) {
                    if (canJump) {
                        // One bouncer at a random position.
                        generateBouncers(r, 1, segment, r.nextInt(16), time, true, true);
                    } else badMove = false;
                }else {
                    if (canSlide) {
                        generateMovables(r, 1, segment, time, true);
                    } else badMove = false;
                }
                break;
            case CONSTRUCT_DOUBLE: if (r.nextBoolean()) {
                    if (canJump) {
                        generateBouncers(r, 2, segment, r.nextInt(16), time, r.nextBoolean(), true);
                    } else badMove = false;
                }else {
                    if (canSlide) {
                        generateMovables(r, 2, segment, time, false);
                    } else badMove = false;
                }
                break;
            case CONSTRUCT_TRIPLE:
                if (canSlide) {
                    // Three to six sliding movables in consecutive segments, one color, with
                    // timestamps staggered by 100.
                    generateMovables(r, 3 + r.nextInt(4), segment, time, true);
                } else badMove = false;
                break;
            case CONSTRUCT_TRIPLE_GROUP: if (r.nextBoolean()) {
                    if (canSlide) {
                        generateMovables(r, 3, segment, time, false);
                    } else badMove = false;
                }else {
                    if (canJump) {
                        generateBouncers(r, 3, segment, r.nextInt(16), time, r.nextBoolean(), true);
                    } else badMove = false;
                }
                break;
            // With onlyBeamsWalls the sliding branch is always taken.
            case CONSTRUCT_DOUBLE_DOUBLE: if (r.nextBoolean() && !onlyBeamsWalls) {
                        if (canJump) {
                            int pos = r.nextInt(16);
                            generateBouncers(r, 1, segment, pos, time, true, true);
                            // The second bouncer is one segment later, four positions further
                            // round, and 500 earlier in time.
                            generateBouncers(r, 1, segment + 1, (pos + 4)%16, time - 500, true, true);
                        } else badMove = false;
                } else {
                        if (canSlide) {
                            generateMovablesNoOffset(r, 2 + r.nextInt(2), segment, time, r.nextBoolean());
                        } else badMove = false;
                    
                }
                break;
            case CONSTRUCT_SIMPLE_TRIPLE:
                if (canSlide) {
                    boolean dir = r.nextBoolean();
                    // Two pairs sliding in opposite directions cover segment to segment + 3.
                    generateMovablesNoOffset(r, 2, segment, time, dir);
                    generateMovablesNoOffset(r, 2, segment + 2, time, !dir);
                } else badMove = false;
                break;
            default:
                // The other constructs have no moving version and go on to the static switch.
                badMove = false;
            }
        }

        int limit = nextLimit;
        // Cleared even when a moving variant is used, so a cap only ever affects the very next
        // call.
        nextLimit = -1;
        if (!badMove) {
            // Example: after CONSTRUCT_SIX set a limit of 9, a draw of 13 (CONSTRUCT_SPIRAL)
            // becomes 9 (CONSTRUCT_CROSS).
            if (limit > 0) construct = Math.min(limit, construct);
            switch (construct) {
            case CONSTRUCT_CROSS: if (canBeams) {
                    int pos = r.nextInt(16);
                    GLColor color = OBSTACLES_COLORS[r.nextInt(OBSTACLES_COLORS.length)];
                    newObstacle(OBSTACLE_BEAM, segment, pos, color);
                    // Two beams in consecutive segments, four positions apart.
                    newObstacle(OBSTACLE_BEAM, segment + 1, (pos + 4)%16, color);
                } else if (useSpikes) {
                    generateWall(r, OBSTACLE_SPIKE, segment, r.nextInt(16), 4);
                } else if (useWalls) {
                    generateWall(r, OBSTACLE_CUBE, segment, r.nextInt(16), 4);
                } else generateChains(r, OBSTACLE_CUBE, segment, 4, r.nextBoolean());
                break;
            case CONSTRUCT_SIX:
                GLColor color; 
                GLColor color2;
                
                if (useSpikes) {
                    if (r.nextBoolean()) { // 2 x 3 spikes
                        int pos = r.nextInt(16);
                        generateWall(r, OBSTACLE_SPIKE, segment, pos, 3);
                        // Adding 8 places the second wall directly opposite the first.
                        generateWall(r, OBSTACLE_SPIKE, segment, (pos + 8)%16, 3);
                    } else if (r.nextBoolean()) { // 6 spikes
                        generateWall(r, OBSTACLE_SPIKE, segment, r.nextInt(16), 6);
                    } else { // 3 x 2 spikes
                    	int pos = r.nextInt(16);
                        generateWall(r, OBSTACLE_SPIKE, segment, pos, 2);
                        generateWall(r, OBSTACLE_SPIKE, segment, (pos + 5)%16, 2);
                        // Offsets 0, 5 and 10 spread the pairs around the ring; for example, pos
                        // 12 starts walls at 12, 1 and 6.
                        generateWall(r, OBSTACLE_SPIKE, segment, (pos + 10)%16, 2);
                    }
                } else {
                    generateChains(r, (useSpikes&&r.nextBoolean()) ? OBSTACLE_SPIKE : OBSTACLE_CUBE, segment, 6, false);
                }
                // This construct and the other large ones cap the next construct and return a
                // nonzero lock.
                nextLimit = 9;
                generatorLock = 1;
                break;
            // Eight cubes, each one segment later and one position further round than the last.
            case CONSTRUCT_SPIRAL: generateSkewChain(r, OBSTACLE_CUBE, segment, 8);
                    nextLimit = 9;
                    generatorLock = 2;
                    break;
            // Three cubes 3 apart that do not reach evenly around the ring; for example, pos 14
            // gives 14, 1 and 4.
            case CONSTRUCT_SIMPLE_TRIPLE: generateChainsWithStep(r, OBSTACLE_CUBE, segment, 3, 3, r.nextBoolean(), false);
                    break;
            case CONSTRUCT_TRIPLE: generateChains(r, OBSTACLE_CUBE, segment, 3, r.nextBoolean());
                    break;
            case CONSTRUCT_BEAM: if (canBeams) {
                    generateChains(r, OBSTACLE_BEAM, segment, 1, false);
                } else if (useWalls) {
                    // A two-wide wall whose type is picked by a coin flip.
                    generateWall(r, r.nextBoolean() ? OBSTACLE_CUBE : OBSTACLE_BEAM, segment, r.nextInt(16), 2);
                } else
                    generateChains(r, OBSTACLE_CUBE, segment, 2, false);
                    break;
            case CONSTRUCT_CUBE:
                generateChains(r, OBSTACLE_CUBE, segment, 1, false);
                break;
            case CONSTRUCT_DOUBLE:
                if (useWalls) {
                    generateWall(r, r.nextBoolean() ? OBSTACLE_CUBE : OBSTACLE_BEAM, segment, r.nextInt(16), 2);
                } else
                    generateChains(r, OBSTACLE_CUBE, segment, 2, false);
                    break;
            case CONSTRUCT_DOUBLE_DOUBLE: if (useSpikes) {
                        int pos = r.nextInt(16);
                        generateWall(r, OBSTACLE_SPIKE, segment, pos, 2);
                        generateWall(r, OBSTACLE_SPIKE, segment, (pos + 8)%16, 2);
                    } else {
                        int pos = r.nextInt(16);
                        GLColor gClr = OBSTACLES_COLORS[r.nextInt(OBSTACLES_COLORS.length)];
                        for (int i = 0; i < 2; ++i) {
                            // Over two segments, two diagonal pairs on opposite sides: cubes at
                            // pos + i and pos + 8 + i.
                            newObstacle(OBSTACLE_CUBE, segment + i, (pos + i)%16, gClr);
                            newObstacle(OBSTACLE_CUBE, segment + i, (pos + 8 + i)%16, gClr);
                        }
                    }
                    break;
            case CONSTRUCT_TRIPLE_DOUBLE: {
                        int pos = r.nextInt(16);
                        color = OBSTACLES_COLORS[r.nextInt(OBSTACLES_COLORS.length)];
                        // Three diagonal pairs 5 apart over two segments, all one color.
                        for (int i = 0; i < 2; ++i) {
                            newObstacle(OBSTACLE_CUBE, segment + i, (pos + i)%16, color);
                            newObstacle(OBSTACLE_CUBE, segment + i, (pos + 5 + i)%16, color);
                            newObstacle(OBSTACLE_CUBE, segment + i, (pos + 10 + i)%16, color);
                        }
            
                        nextLimit = 10;
                        generatorLock = 1;
                        // A break inside the block still exits the switch.
                        break;
            }
            case CONSTRUCT_DOUBLE_TRIPLE: {
                        int pos = r.nextInt(16);
                        color = OBSTACLES_COLORS[r.nextInt(OBSTACLES_COLORS.length)];
                        color2 = OBSTACLES_COLORS[r.nextInt(OBSTACLES_COLORS.length)];
                        // Two opposite three-cube diagonals over three segments, each with its own
                        // color.
                        for (int i = 0; i < 3; ++i) {
                            newObstacle(OBSTACLE_CUBE, segment + i, (pos + i)%16, color);
                            newObstacle(OBSTACLE_CUBE, segment + i, (pos + 8 + i)%16, color2);
                        }
                        nextLimit = 10;
                        generatorLock = 1;
                        break;
            }
            case CONSTRUCT_THREE_TOWERS:
                        if (canBeams) {
                            // Three beams stepping one position per segment.
                            generateSkewChain(r, OBSTACLE_BEAM, segment, 3);
                            nextLimit = 9;
                            generatorLock = 1;
                        } else {
                            // without beams the triple double is used
                            int pos = r.nextInt(16);
                            color = OBSTACLES_COLORS[r.nextInt(OBSTACLES_COLORS.length)];
                            for (int i = 0; i < 2; ++i) {
                                newObstacle(OBSTACLE_CUBE, segment + i, (pos + i)%16, color);
                                newObstacle(OBSTACLE_CUBE, segment + i, (pos + 5 + i)%16, color);
                                newObstacle(OBSTACLE_CUBE, segment + i, (pos + 10 + i)%16, color);
                            }
                            nextLimit = 10;
                            generatorLock = 1;
                        }
                        break;
            case CONSTRUCT_TWO_TOWERS:
                        if (canBeams) {
                            // Two beams stepping one position per segment; without beams, three
                            // cubes spaced 3 apart.
                            generateSkewChain(r, OBSTACLE_BEAM, segment, 2);
                        } else
                            generateChainsWithStep(r, OBSTACLE_CUBE, segment, 3, 3, r.nextBoolean(), false);
                        break;
            case CONSTRUCT_FOUR:
                        if (useSpikes) {
                            generateWall(r, OBSTACLE_SPIKE, segment, r.nextInt(16), 4);
                        } else if (useWalls) {
                                generateWall(r, OBSTACLE_CUBE, segment, r.nextInt(16), 4);
                            } else
                                generateChains(r, OBSTACLE_CUBE, segment, 4, r.nextBoolean());
                        break;
            case CONSTRUCT_TRIPLE_GROUP:
                        if (useSpikes) {
                            generateWall(r, OBSTACLE_SPIKE, segment, r.nextInt(16), 3);
                        } else if (useWalls) {
                            generateWall(r, OBSTACLE_CUBE, segment, r.nextInt(16), 3);
                        } else if (!onlyBeamsWalls && r.nextBoolean()) {
                            // Passing true keeps the chain to one segment: three cubes 5 apart, at
                            // pos, pos + 5 and pos + 10.
                            generateChainsWithStep(r, OBSTACLE_CUBE, segment, 3, 5, r.nextBoolean(), true);
                        } else
                            generateSkewChain(r, OBSTACLE_CUBE, segment, 3);
                        break;
            case CONSTRUCT_PENDULUM:
                        if (canBeams) {
                            int pos = r.nextInt(16);
                            GLColor gClr = OBSTACLES_COLORS[r.nextInt(OBSTACLES_COLORS.length)];
                            // Adding 16 before subtracting keeps the operand non-negative, because
                            // Java's % can return a negative result; pos 0 puts this cube at 15.
                            newObstacle(OBSTACLE_CUBE, segment, (pos + 16 - 1)%16, gClr);
                            newObstacle(OBSTACLE_BEAM, segment + 1, pos, gClr);
                            // The last cube sits two segments later, seven positions round from
                            // pos.
                            newObstacle(OBSTACLE_CUBE, segment + 2, (pos + 8 - 1)%16, gClr);
                        } else {
                            // without beams the double triple is used
                            int pos = r.nextInt(16);
                            color = OBSTACLES_COLORS[r.nextInt(OBSTACLES_COLORS.length)];
                            color2 = OBSTACLES_COLORS[r.nextInt(OBSTACLES_COLORS.length)];
                            for (int i = 0; i < 3; ++i) {
                                newObstacle(OBSTACLE_CUBE, segment + i, (pos + i)%16, color);
                                newObstacle(OBSTACLE_CUBE, segment + i, (pos + 8 + i)%16, color2);
                            }
                            nextLimit = 10;
                            generatorLock = 1;
                        }
                        break;
            default:
                break;
            }
        }
        // 0 unless a large construct set it in the static switch; moving variants always return 0.
        return generatorLock;
	}
	
    /**
     * Places len bouncers at one position in consecutive segments. With offset true they share the
     * timestamp. With false each one is 150 earlier than the previous: from 1000, that gives 1000,
     * 850, 700.
     */
    private void generateBouncers(Random r, int len, int segment, int pos, long timestamp, boolean offset, boolean singleColor) {
        // single color
        GLColor color = OBSTACLES_COLORS[r.nextInt(OBSTACLES_COLORS.length)];
        for (int j = 0; j < len; ++j) {
            if (!singleColor) color = OBSTACLES_COLORS[r.nextInt(OBSTACLES_COLORS.length)];
            newBouncer(segment + j, pos, timestamp - (offset ? 0 : j*150), color);
        }
    }
    
    private void generateMovables(Random r, int len, int segment, long timestamp, boolean singleColor) {
        // The start position is 2 to 13, never the first or last two positions.
        int pos = r.nextInt(12) + 2;
        boolean dir = r.nextBoolean();
        GLColor color1 = OBSTACLES_COLORS[r.nextInt(OBSTACLES_COLORS.length)];
        GLColor color2 = OBSTACLES_COLORS[r.nextInt(OBSTACLES_COLORS.length)];
        for (int j = 0; j < len; ++j) {
        	// With singleColor, every movable uses color1 and the same direction, and timestamps
        	// grow by 100 per segment. Otherwise all share the timestamp and the direction
        	// alternates; color follows direction (true uses color1, false uses color2).
        	newMovable(segment + j, pos, timestamp + (singleColor ? j*100 : 0), (singleColor || dir) ? color1 : color2, dir);
            dir = singleColor ? dir : !dir;
        }
    }

    private void generateMovablesNoOffset(Random r, int len, int segment, long timestamp, boolean dir) {
        // single color
        int pos = r.nextInt(12) + 2;
        GLColor color = OBSTACLES_COLORS[r.nextInt(OBSTACLES_COLORS.length)];
        // Same position, timestamp, color and direction in every segment, so the movables move
        // together.
        for (int j = 0; j < len; ++j) {
        	newMovable(segment + j, pos, timestamp, color, dir);
        }
    }
	    
    /**
     * Hooks through which every placement in this class reaches the subclass; pos values passed
     * here are always in 0 to 15.
     */
    protected abstract void newObstacle(int type, int segment, int pos, GLColor color);
    protected abstract void newBouncer(int segment, int pos, long t, GLColor color);
    protected abstract void newMovable(int segment, int pos1, long t, GLColor color, boolean dir);

    // chains
	private void generateChains(Random r, int type, int segment, int maxLen, boolean randomColors) {
        // A step of 16/maxLen spreads the chain evenly when maxLen divides 16. A maxLen of 4 gives
        // offsets 0, 4, 8 and 12; 6 gives a step of 2, covering only offsets 0 to 10; 1 gives a
        // step of 16.
        generateChainsWithStep(r, type, segment, maxLen, 16/maxLen, randomColors, false);
	}
	
	/**
	 * Places maxLen obstacles step positions apart in one segment, then repeats the same positions
	 * and colors over chainSize consecutive segments.
	 */
	private void generateChainsWithStep(Random r, int type, int segment, int maxLen, int step, boolean randomColors, boolean simpleChainWithStep) {
	    int pos = r.nextInt(16);
	    int chainSize = 1;
        if (!simpleChainWithStep) {
            if (OBSTACLE_CUBE == type) {
                // Cube chains longer than 4 always use one segment; shorter ones, half the time,
                // repeat over 1 to 4 segments.
                if (r.nextBoolean() || maxLen > 4) {
                    chainSize = 1;
                } else {
                    chainSize = 1 + r.nextInt(4);
                }
            } else if (OBSTACLE_BEAM == type) {
                // Beams use one segment, or two with a one-in-four chance; other types keep
                // chainSize 1.
                chainSize = 1 + (r.nextBoolean() ? r.nextInt(2) : 0);
            }
        }
        
        GLColor [] colors = tmpColorArray;
        // Random mode draws a color per obstacle; otherwise one color fills all maxLen slots.
        if (randomColors) {
            for (int i = 0; i < maxLen; ++i) {
                GLColor color = OBSTACLES_COLORS[r.nextInt(OBSTACLES_COLORS.length)];
                colors[i] = color;
            }
        } else {
            GLColor color = OBSTACLES_COLORS[r.nextInt(OBSTACLES_COLORS.length)];
            for (int i = 0; i < maxLen; ++i) {
                colors[i] = color;
            }
        }

        for (int j = 0; j < chainSize; ++j) {
            // p grows without bound and is wrapped by %16 only where it is used.
            for (int i = 0, p = pos; i < maxLen; ++i, p += step) {
                newObstacle(type, segment + j, p%16, colors[i]);
            }
        }
	}
	
    // walls
    private void generateWall(Random r, int type, int segment, int pos, int maxLen) {
        // maxLen adjacent positions in a single segment, all in one color, wrapping from 15 to 0.
        GLColor color = OBSTACLES_COLORS[r.nextInt(OBSTACLES_COLORS.length)];
        for (int j = 0; j < maxLen; ++j) {
            newObstacle(type, segment, (pos + j)%16, color);
        }
    }
    
    private void generateSkewChain(Random r, int type, int segment, int maxLen) {
        // A diagonal: each obstacle is one segment later and one position further round, in a
        // single color.
        int pos = r.nextInt(16);
        GLColor color = OBSTACLES_COLORS[r.nextInt(OBSTACLES_COLORS.length)];
        for (int j = 0; j < maxLen; ++j) {
            newObstacle(type, segment + j, (pos + j)%16, color);
        }
    }
}
