package com.soltenia.speedx.gamedata;

import com.soltenia.speedx.TunnelMesh;

import java.util.Random;

/**
 * Picks a random sequence of tunnel part types. Every part length is a multiple of 120.
 */
class RandomTrack implements TrackModel 
{
	// Minimum first part length
	private final static int FIRST_PART_MIN_LENGTH = 200;
	private final static int PART_TYPE_LENGTH = 120;
	
	private boolean wasOuterPart = false;
	private int initialPart;
	private Random random;

	public RandomTrack(Random random, int initialPart)
	{
		this.initialPart = initialPart;
		this.random = random;
	}

	public RandomTrack(Random random) {
		this(random, 0);
	}

	public RandomTrack() {
		this(new Random());
	}	
	
	@Override
	public int getInitialPartType() 
	{
		return initialPart;
	}

	@Override
	public void generateFirstPart(Part result) {
		generatePart(null, true, result);
	}

	@Override
	public void generateNextPart(TunnelMesh tunnel, Part result) {
		generatePart(tunnel, false, result);
	}
	
	/**
	 * Generates next part
	 * 
	 * @param isFirstPart
	 *            true if we generate first part of the tunnel
	 */
	private void generatePart(TunnelMesh tunnel, boolean isFirstPart, Part result) {
		int currentNextPart;
		if (isFirstPart)
		    currentNextPart = initialPart;
		else    
		    currentNextPart = tunnel.getNextPart();
		int nextPart = generateNextPartType(currentNextPart);		
		int nextPartLen = PART_TYPE_LENGTH;
		
		// Repeating the same type only makes the current part longer by 120. Example: two repeats
		// give a length of 360.
		while (nextPart == currentNextPart) {			
			nextPart = generateNextPartType(currentNextPart);
			nextPartLen += PART_TYPE_LENGTH;
		}
		
		if (isFirstPart) {
			// The first part is at least 200, so a single 120 draw becomes 200.
			nextPartLen = Math.max(FIRST_PART_MIN_LENGTH, nextPartLen);
		}

		result.partType = nextPart;
		result.partLength = nextPartLen;
	}
	
	// Part types: 0 regular, 1 straight, 2 outer
	private int generateNextPartType(int currentNextPart) {
		int result;
		if (1 == currentNextPart) {
			// After an outer part, the next choice from a straight part drops to regular with
			// probability 1/2. This keeps outer parts less frequent.
			if (wasOuterPart && !random.nextBoolean()) {
				// Omit outer part. Make one in a two opportunity. 
				result = 0;
				wasOuterPart = false;
			} else {
				// We can omit one nearest third part and after all must generate one.
				if (random.nextBoolean())
					result = 2;
				else
					result = 0;
				// Don't allow outer parts go one after another
				wasOuterPart = result == 2 ? true : false;
			}
		}
		else if (currentNextPart == 0)
		{
			if (random.nextBoolean())
				result = 1;
			else
				result = 0;
		}
		else
		{
			// Every type other than 0 and 1, i.e. outer, is always followed by straight.
			result = 1;
		}
		
		return result;
	}
}
