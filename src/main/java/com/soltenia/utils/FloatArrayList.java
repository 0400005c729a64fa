/*
 * Growable list of primitive floats backed by a float array; boxing happens only through the List
 * view's get. Size n and capacity are kept apart: add grows the array by about half when it is
 * full, set and setSize can extend n, and clear only resets n, leaving the old values in the
 * array. array() hands out the live backing array, whose slots beyond size() hold whatever was
 * left there.
 */
package com.soltenia.utils;

import java.util.AbstractList;

public class FloatArrayList extends AbstractList<Float> implements Cloneable {
	/** The default capacity of an array list. */
	private static final int DEFAULT_CAPACITY = 10;

	/** The backing array. */
	protected float elements[] = null;

	/** The actual size of this array list. */
	protected int n = 0;

	/**
	 * Creates a new array list with given capacity.
	 * 
	 * @param initialCapacity the initial capacity of the array list (may be 0).
	 */
	public FloatArrayList(final int initialCapacity) {
		elements = new float[initialCapacity];
	}

	/**
	 * Creates a new array list with {@linkplain #DEFAULT_CAPACITY default
	 * capacity}. 
	 */
	public FloatArrayList() {
		this(DEFAULT_CAPACITY);
	}

	public float set(final int i, final float k) {
		// Writing past the end extends the size to i+1; e.g. set(5, x) on a 2-element list gives
		// size 6, and indices 2 to 4 keep whatever the array already held.
		if (i >= n) {
			setSize(i + 1);
		}
		final float v = elements[i];
		elements[i] = k;
		return v;
	}

	public void clear() {
		n = 0;
	}

	public boolean add(final float k) {
		if (n >= elements.length) {
			grow();
		}
		elements[n++] = k;
		return true;
	}
	
	public void setSize(final int newSize) {
		if (newSize >= elements.length) {
			ensureCapacity(newSize);
		}
		n = newSize;
	}

	protected void grow() {
		// Grows to 1.5 times plus one, e.g. 10 to 16, and 0 to 1, so a list created with capacity
		// 0 can still grow.
		ensureCapacity(elements.length * 3 / 2 + 1);
	}

	public int size() {
		return n;
	}

	public boolean contains(float o) {
		boolean found = false;
		for (int i = 0; i < n; i++) {
			// Uses exact float equality, so a NaN is never found.
			if (elements[i] == o) {
				found = true;
				break;
			}
		}
		return found;
	}

	public void ensureCapacity(final int newCapacity) {
		int length = elements.length;
		if (newCapacity > length) {
			final float[] oldData = elements;
			elements = new float[newCapacity];
			// Only the first n values are copied; slots past n in the new array start at zero.
			System.arraycopy(oldData, 0, elements, 0, n);
		}
	}

	public Float get(final int i) {
		return Float.valueOf(element(i));
	}

	public float element(final int i) {
		return elements[i];
	}
	
	public float[] elements() {
		// Returns a copy trimmed to the size, unlike array(), which returns the backing array
		// itself.
		float[] a = new float[n];
		System.arraycopy(elements, 0, a, 0, a.length);
		return a;
	}
	
	public float[] array() {
		return elements;
	}
	
	public int capacity() {
		return elements.length;
	}

	public boolean equals(final Object o) {
		if (o == null)
			return false;
		final FloatArrayList l = (FloatArrayList) o;
		if (size() != l.size())
			return false;
		for (int i = 0; i < n; i++)
			if (elements[i] != l.elements[i])
				return false;
		return true;
	}
	
	public Object clone() throws CloneNotSupportedException {
		FloatArrayList c = (FloatArrayList) super.clone();
		c.n = n;
		// The clone gets its own array with the same capacity, so writes to either list don't show
		// in the other.
		c.elements = new float[elements.length];
		System.arraycopy(elements, 0, c.elements, 0, elements.length);
		return c;
	}
	
	public String toString() {
        final StringBuffer s = new StringBuffer();
        for (int i = 0; i < n; i++) {
            if (i > 0) {
                s.append(", ");
            }
            s.append(elements[i]);
        }
        return s.toString();
	}
}
