/*
 * Game configuration for a challenge run: it wraps one survival difficulty, reuses its final speed
 * and run length, and replays that difficulty's track from a stored seed, while carrying the
 * challenge id, both players' results and the stake for callers.
 */
package com.soltenia.speedx.gamedata;

import com.soltenia.speedx.ItemsManager;
import com.soltenia.speedx.TunnelMesh;

import java.util.Random;

public class ChallengeModeConfig extends GameConfig {

	private SurvivalModeDifficultyConfig base;
	private boolean contender;
	private long id; 
	private long seed;
	private int contestantResult;
	private int contenderResult;
	private int stake;
		
	public static ChallengeModeConfig create(int baseConfig, boolean contender, long id, long seed, int contenderResult, int contestantResult, int stake) {
		SurvivalModeDifficultyConfig base;
		// Ids 0 to 4 map to CASUAL, EASY, STANDARD, EXTREME and PURE; any other id throws.
		switch (baseConfig) {
		case 0:
			base = SurvivalModeDifficultyConfig.CASUAL;
			break;
		case 1:	
			base = SurvivalModeDifficultyConfig.EASY;
			break;
		case 2:	
			base = SurvivalModeDifficultyConfig.STANDARD;
			break;
		case 3:	
			base = SurvivalModeDifficultyConfig.EXTREME;
			break;
		case 4:	
			base = SurvivalModeDifficultyConfig.PURE;
			break;
		default:
			throw new RuntimeException("Invalid difficulty id");
		}
		return new ChallengeModeConfig(base, contender, id, seed, contenderResult, contestantResult, stake);
	}

	public ChallengeModeConfig(SurvivalModeDifficultyConfig base, boolean contender, long id, long seed, int contenderResult, int contestantResult, int stake) {
		// The base's final segment time is cast to int, dropping any fraction, before GameConfig
		// derives acceleration from it.
		super((int)base.timePerSegmentFinal, base.runLength);
		this.base = base;
		this.contender = contender;
		this.id = id;
		this.seed = seed;
		this.contenderResult = contenderResult;
		this.contestantResult = contestantResult;
		this.stake = stake;
	}
	
	public boolean isContender() {
		return contender;
	}

	public long getId() {
		return id;
	}

	public int GetContenderResult() {
		return contenderResult;
	}

	public int GetContestantResult() {
		return contestantResult;
	}

	public int GetStake() {
		return stake;
	}
	
	@Override
	public TrackModel initialize(Random r) {
		if (r == null)
			r = new Random();

		// Reseeding with the stored seed makes every call hand base the same random sequence,
		// whatever state r had before; a null r is replaced by a new Random first.
		r.setSeed(seed);
		return base.initialize(r); 
	}

  
   /**
    * Generates next part of the tunnel.
    */
	@Override
	public void generate(ItemsManager im, long currentTick, TunnelMesh tunnel, int currentSegment, int segmentEnd) {
		base.generate(im, currentTick, tunnel, currentSegment, segmentEnd);
	}
}
