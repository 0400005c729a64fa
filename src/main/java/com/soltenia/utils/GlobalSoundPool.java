/*
 * Process-wide singleton around one SoundPool with up to four simultaneous streams on the music
 * stream. load registers each resource once and keeps a list of [resource id, sample id] pairs.
 * play looks the resource up in that list and plays its sample only while sound is enabled; an
 * unknown resource then throws. unloadAll unloads every sample and empties the list.
 */
package com.soltenia.utils;

import android.content.Context;
import android.media.AudioManager;
import android.media.SoundPool;

import java.util.ArrayList;

public class GlobalSoundPool {
	
	private static final int MAX_STREAMS = 4;
	
	/* singleton */
	private static GlobalSoundPool INSTANCE = new GlobalSoundPool();
	private GlobalSoundPool() {
	}
	/* ********************************************************************** */
	
	public static GlobalSoundPool getInstance() {
		return INSTANCE;
	}
	
	/**
	 * maps [resid, soundId]
	 */
	ArrayList<int[]> map = new ArrayList<int[]>();
	
	/**
	 * soundPool
	 */
	SoundPool sp;
	
	boolean soundEnabled;

	{
		// Initialize the sound pool
		sp = new SoundPool(MAX_STREAMS, AudioManager.STREAM_MUSIC, 0);
	}
	
	// Public methodes
	synchronized public boolean load(Context context, int resid) {
		if (!hasSample(resid)) {
			// The sample id is returned at once, while SoundPool may still be loading the sound.
			int sample = sp.load(context, resid, 1);
			map.add(new int[] { resid, sample });
		}
		return true;
	}
	
	public void unloadAll() {
		for (int i = 0, len = map.size(); i < len; i++) {
			int[] kv = map.get(i);
			sp.unload(kv[1]);
		}
		map.clear();
	}
	
	synchronized public void setSoundEnabled(boolean enabled) {
		soundEnabled = enabled;
	}
	
	synchronized public void play(int resid, float leftVolume, float rightVolume) {
		if (soundEnabled) {
			for (int i = 0, len = map.size(); i < len; i++) {
				int[] kv = map.get(i);
				if (resid == kv[0]) {
					// Priority 1, no looping (0), normal playback rate 1.0.
					sp.play(kv[1], leftVolume, rightVolume, 1, 0, 1.0f);
					return;
				}
			}
			// Reached only when sound is enabled and resid was never loaded.
			throw new RuntimeException("Invalid resid");
		}
	}
	
	synchronized public boolean hasSample(int resid) {
		boolean found = false;
		for (int i = 0, len = map.size(); i < len; i++) {
			if (resid == map.get(i)[0]) {
				found = true;
				break;
			}
		}
		return found;
	}
	
}
