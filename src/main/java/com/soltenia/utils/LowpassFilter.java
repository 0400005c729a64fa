/*
 * Smooths a stream of readings with an exponential moving average, optionally averaging each
 * reading with the two before it. It then zeroes small results, snaps them to a grid step and
 * scales them. Each call to correct updates the running state, so readings must be fed in order,
 * with one filter per signal. Vector holds one independent filter per component and applies
 * settings to all of them.
 */
package com.soltenia.utils;

/**
 * Simple lowpass filter.
 * 
 * Filter cutoff is achieved by rounding accumulated values to cutoff value.
 * 
 * Values are 'clipped' to threshold value below which they will be considered as being 0.
 * 
 */
public class LowpassFilter {
	
	public static final float DEFAULT_LOWPASS_FILTER_COEFF = 0.4f;
	public static final float DEFAULT_CUTOFF = 0.1f;
	public static final float DEFAULT_TRESHOLD = 0.0f;
	public static final float DEFAULT_SCALE = 1.0f;
	
	// State
	float current;
	/**
	 * sample1 and sample2 are the two previous raw readings used when averaging; accum is the
	 * smoothed value carried between calls.
	 */
	float sample1 = 0, sample2 = 0, accum = 0;
	boolean averaging = false;
	
	// Configuration
	float filterCoeff = DEFAULT_LOWPASS_FILTER_COEFF;
	float cutoff = DEFAULT_CUTOFF;
	float treshold = DEFAULT_TRESHOLD;
	float scale = DEFAULT_SCALE;
	
	/**
	 * Creates a low pass filter with default values.
	 */
	public LowpassFilter() {
	}
	
	/**
	 * Creates a low pass filter with the given coefficient and default values otherwise.
	 */
	public LowpassFilter(float coeff) {
		// Arguments are passed in the order scale, cutoff, treshold, coeff.
		this(DEFAULT_SCALE, DEFAULT_CUTOFF, DEFAULT_TRESHOLD, coeff);
	}
	
	public LowpassFilter(float scale, float cutoff, float treshold, float coeff) {
		setup(scale, cutoff, treshold, coeff);
	}

	public float correct(float reading) {
		// With averaging on, the value is the mean of the two stored raw readings and this one;
		// the history starts at 0, so e.g. a first reading of 3 gives 1.
		float value = averaging ? (sample1 + sample2 + reading) / 3.0f : reading;
		if (averaging) {
			sample1 = sample2;
			// The raw reading goes into the history.
			sample2 = reading;
		}
		// Exponential smoothing: with coeff 0.4, accum 1.0 and value 2.0, the new accum is 0.8 +
		// 0.6 = 1.4.
		accum = filterCoeff * value + accum * (1.0f - filterCoeff);
		// Values within treshold of zero become exactly zero; with the default of 0, this only
		// affects a value that is already zero.
		if (Math.abs(accum) <= treshold) {
			accum = 0.0f;
		}
		if (cutoff != 0.0f) {
			// Rounds to the nearest multiple of cutoff, e.g. 0.27 becomes 0.3. The rounded value
			// is stored, so with coeff 0.4 a steady reading of 0.1 adds 0.04 each step, rounds
			// back to 0, and the output stays 0.
			accum = Math.round(accum / cutoff) * cutoff;
		}
		// Scale applies only to the returned value, not to the stored state.
		return scale * accum;
	}
	
	public void setFilterCoeff(float filterCoeff) {
		this.filterCoeff = filterCoeff;
	}
	
	public void setCutoff(float cutoff) {
		this.cutoff = cutoff;
	}
	
	public void setTreshold(float treshold) {
		this.treshold = treshold;
	}
	
	public void setScale(float scale) {
		this.scale = scale;
	}
	
	public void setup(float scale, float cutoff, float treshold, float coeff) {
		setScale(scale);
		setCutoff(cutoff);
		setTreshold(treshold);
		setFilterCoeff(coeff);
	}
	
	public void setAveragingEnabled(boolean enabled) {
		this.averaging = enabled;
	}
	
	/**
	 * Clears only the smoothed value; the averaging history in sample1 and sample2 is kept.
	 */
	public void reset() {
		accum = 0;
	}
	
	public String toString() {
		return "[" + accum + ", " + filterCoeff + "]";
	}
	
	/**
	 * One filter per component, each created with the default settings.
	 */
	public static class Vector {
		
		private LowpassFilter[] filters;
		
		public Vector(int size) {
			this.filters = new LowpassFilter[size];
			for (int i = 0; i < filters.length; ++i) {
				filters[i] = new LowpassFilter();
			}
		}
		
		public Vector(int size, float scale, float cutoff, float treshold, float coeff) {
			this(size);
			setup(scale, cutoff, treshold, coeff);
		}
		
		public LowpassFilter getFilter(int index) {
			return this.filters[index];
		}
		
		/**
		 * Filters readings[i] into out[i] for every filter, so both arrays need at least size
		 * entries. out may be readings itself, because each index is read before it is written.
		 */
		public float[] correct(float readings[], float out[]) {
			final int size = this.filters.length;
			for (int i = 0; i < size; ++i) {
				out[i] = this.filters[i].correct(readings[i]);
			}
			return out;
		}
		
		public void setFilterCoeff(float filterCoeff) {
			for (LowpassFilter f : filters) {
				f.setFilterCoeff(filterCoeff);
			}
		}
		
		public void setCutoff(float cutoff) {
			for (LowpassFilter f : filters) {
				f.setCutoff(cutoff);
			}
		}
		
		public void setTreshold(float treshold) {
			for (LowpassFilter f : filters) {
				f.setTreshold(treshold);
			}
		}
		
		public void setScale(float scale) {
			for (LowpassFilter f : filters) {
				f.setScale(scale);
			}
		}
		
		public void setup(float scale, float cutoff, float treshold, float coeff) {
			for (LowpassFilter f : filters) {
				f.setScale(scale);
				f.setCutoff(cutoff);
				f.setTreshold(treshold);
				f.setFilterCoeff(coeff);
			}
		}
		
		public void setAveragingEnabled(boolean enabled) {
			for (LowpassFilter f : filters) {
				f.setAveragingEnabled(enabled);
			}
		}
		
		public void reset() {
			for (LowpassFilter f : filters) {
				f.reset();
			}
		}
		
	}
	
}
