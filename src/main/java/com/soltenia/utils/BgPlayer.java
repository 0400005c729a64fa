/*
 * Plays looping background music through a single MediaPlayer and fades its volume in and out over
 * time. The caller drives the fades by calling update with the elapsed time every frame. play,
 * pause and setEnabled only set a target volume, a fade time and a State; update then finishes the
 * transition, pausing or switching track, once the fade runs out. A lock object guards most access
 * to the player. When a player call fails, the player is released and dropped, so the next resume
 * or track switch builds a fresh one with MediaPlayer.create.
 */
package com.soltenia.utils;

import android.content.Context;
import android.media.MediaPlayer;
import android.util.Log;

import com.soltenia.glu.GLUtils;

public class BgPlayer implements MediaPlayer.OnErrorListener {
	
	private Object lock = new Object();
	
	private MediaPlayer mp;
	
	private Context ctx;
	
	private State state = State.STOPPED;
	
	/**
	 * currentVolume is applied to both channels; update moves it toward targetVolume while
	 * remainingFadeTime is positive.
	 */
	private float currentVolume;
	private float targetVolume;
	private float remainingFadeTime;
	
	private int currentTrack, nextTrack;
	
	private boolean enabled;
	
	public BgPlayer(Context ctx) {
		this.ctx = ctx;
	}
	
	public void update(float dt) {
		if (remainingFadeTime > 0.0f) {
			remainingFadeTime -= dt;
			// The fade has finished: snap to the target, then complete the pending pause or track
			// change.
			if (remainingFadeTime < 0.0f) {
				currentVolume = targetVolume;
				setVolume();
				switch (state) {
				case PAUSING:
					pauseNow();
					state = State.PAUSED;
					break;
				case CHANGIN:
					switchToNextTrack();
					break;
				default:
					break;
				}
			} else {
				// remainingFadeTime has already been reduced by dt, so the volume moves the
				// fraction dt/remaining of the gap; e.g. dt 0.1 with 0.4 still left closes a
				// quarter of the distance to the target.
				currentVolume = GLUtils.lerp(currentVolume, targetVolume, dt / remainingFadeTime);
				setVolume();
			}
		}
	}
	
	/* public methods for controlling music */
	public void play(int trackId) {
		synchronized (lock) {
			if (enabled) {
				this.nextTrack = trackId;
				// If a track is already loaded, fade it out over 1.0 first; update calls
				// switchToNextTrack when that fade ends.
				if (State.STOPPED != state) {
					state = State.CHANGIN;
					requestVolumeChange(0.0f, 1.0f);
				} else {
					currentVolume = 0.0f;
					switchToNextTrack();
				}
			} else {
				// While disabled, only the track id is stored, so a later setEnabled(true) can
				// start it.
				this.currentTrack = trackId;
			}
		}
	}
	
	public void resume() {
		synchronized (lock) {
			if (enabled) {
				Log.d("BgPlayer", "Resuming " + mp + " " + state);
				// Restarts a paused player, or builds a new one for currentTrack when none exists,
				// fading in from silence over 0.5.
				if (State.PAUSED == state || mp == null) {
					currentVolume = 0.0f;
					requestVolumeChange(1.0f, 0.5f);
					setVolume();
					if (mp != null) {
						try {
							mp.start();
						} catch (Throwable ex) {
							releaseNoThrow();
							mp = null;
						}
					}
					if (mp == null) {
						mp = MediaPlayer.create(ctx, currentTrack);
						if (mp != null) {
							mp.setOnErrorListener(this);
							mp.setLooping(true);
							mp.start();
							setVolume();
						}
					}
				}
			}
		}
	}
	
	public void resumeNow() {
		synchronized (lock) {
			if (enabled) {
				Log.d("BgPlayer", "Resuming now " + mp + " " + state);
				// Same as resume, but at full volume at once and with the state set to PLAYING.
				if (State.PAUSED == state || mp == null) {
					currentVolume = 1.0f;
					setVolume();
					if (mp != null) {
						try {
							mp.start();
							state = State.PLAYING;
						} catch (Throwable ex) {
							releaseNoThrow();
							mp = null;
						}
					}
					if (mp == null) {
						mp = MediaPlayer.create(ctx, currentTrack);
						if (mp != null) {
							mp.setOnErrorListener(this);
							mp.setLooping(true);
							mp.start();
							state = State.PLAYING;
							setVolume();
						}
					}
				}
			}
		}
	}
	
	public void pause() {
		// This only starts a 1.0 fade-out; the real MediaPlayer pause happens in update once the
		// fade ends.
		state = State.PAUSING;
		requestVolumeChange(0.0f, 1.0f);
	}
	
	public void pauseNow() {
		synchronized (lock) {
			if (mp != null) {
				try {
					mp.pause();
				} catch (Throwable ex) {
					releaseNoThrow();
					mp = null;
				}
			}
			state = State.PAUSED;
		}
	}
	
	public void setEnabled(boolean value) {
		synchronized (lock) {
			if (value != enabled) {
				if (value) {
					enabled = true;
					if (currentTrack != 0) {
						play(currentTrack);
					}
				} else {
					// play(0) runs while still enabled, so it fades out; switchToNextTrack then
					// stops playback because nextTrack is 0. currentTrack is kept, so re-enabling
					// replays it.
					play(0);
					enabled = false;
				}
			}
		}
	}
	
	/* private stuff */
	private void requestVolumeChange(float vol, float fadeTime) {
		this.targetVolume = vol;
		this.remainingFadeTime = fadeTime;
	}
	
	private void releaseNoThrow() {
        try {
        	if (mp != null) {
        		mp.release();
        	}
        } catch (Throwable ex) {
	        ex.printStackTrace();
        }
	}
	
	private void setVolume() {
		synchronized (lock) {
			try {
				if (mp != null) {
					mp.setVolume(currentVolume, currentVolume);
				}
			} catch (Throwable ex) {
				releaseNoThrow();
				mp = null;
			}
		}
	}
	
	private void switchToNextTrack() {
		synchronized (lock) {
			// The stop case (nextTrack 0) is let through even when disabled, so a disable whose
			// fade ends after enabled became false still releases the player.
			if (enabled || nextTrack == 0) {
				if (mp != null) {
					releaseNoThrow();
					mp = null;
				}
				if (nextTrack != 0) {
					mp = MediaPlayer.create(ctx, nextTrack);
					if (mp != null) {
						mp.setOnErrorListener(this);
						mp.setLooping(true);
						mp.start();
					}
					// The new track starts silent and fades in over 1.0 through update.
					currentVolume = 0.0f;
					setVolume();
					requestVolumeChange(1.0f, 1.0f);
					
					state = State.PLAYING;
					
					currentTrack = nextTrack;
				} else {
					state = State.STOPPED;
				}
				nextTrack = 0;
			}
		}
	}

	@Override
	public boolean onError(MediaPlayer player, int what, int extra) {
		synchronized (lock) {
			Log.d("BgMusic", "Releasing player due to error");
			if (player != null) {
				releaseNoThrow();
			}
			// Returning true tells MediaPlayer that the error was handled.
			return true;
		}
	}
	
	/**
	 * PAUSING and CHANGIN are fade-out phases that end in a pause or a track switch respectively.
	 */
	enum State {
		STOPPED,
		
		PAUSING,
		CHANGIN,
		
		PLAYING,
		PAUSED,
	}
	
}
