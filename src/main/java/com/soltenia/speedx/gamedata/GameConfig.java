package com.soltenia.speedx.gamedata;

import com.soltenia.speedx.ItemsManager;
import com.soltenia.speedx.TunnelMesh;

import java.util.Random;

public abstract class  GameConfig {
    /** Initial time to travel one tunnel segment */ 
    public final static int TIME_PER_SEGMENT_START_VALUE = 300;
        
    /** Final segment time for casual mode */
    public final static int TIME_PER_SEGMENT_CASUAL  = 133;

    /** Final segment time for easy mode */
    public final static int TIME_PER_SEGMENT_EASY   = 100;

    /** Final segment time for normal mode */
    public final static int TIME_PER_SEGMENT_NORMAL = 80;    

    /** Final segment time for hard mode */
    public final static int TIME_PER_SEGMENT_HARD   = 67;
    
    /** Final segment time for pure mode */
    public final static int TIME_PER_SEGMENT_PURE   = 50;

	/** Current segment speed  */
	public float timePerSegment = TIME_PER_SEGMENT_START_VALUE;

	/** Final segment speed  */
	public final float timePerSegmentFinal;

	/** Acceleration for current segment speed to approach final segment speed */
	public float acceleration;

	/** Run length */
	public final int runLength;

	public GameConfig(int timePerSegmentFinal, int runLength) {
	   this.timePerSegmentFinal = timePerSegmentFinal;
	   // Derived from the start value of 300. Example: a final time of 80 gives (300 - 80) / 10 =
	   // 22.
	   this.acceleration = (timePerSegment - this.timePerSegmentFinal) / 10.0f;
	   this.runLength = runLength;       
	}
	
	public abstract TrackModel initialize(Random r);
	public abstract void generate(ItemsManager im, long currentTick, TunnelMesh tunnel, int currentSegment, int segmentEnd);
}
