/*
 * Fixed pool of reusable objects split between a free list and an in-use list, so objects move
 * between the two instead of being allocated. addNew moves the most recently freed object into use
 * and throws when none are free; the remove methods return objects to the free list. After
 * construction the pool creates no objects itself, so its capacity is whatever was supplied or
 * added with addPoolElement.
 */
package com.soltenia.utils;

import java.util.ArrayList;
import java.util.Collections;

public class PoolList<T> {
	
	private ArrayList<T> freeList, list;
	
	public PoolList(T[] pool) {
		this.freeList = new ArrayList<T>(pool.length);
		this.list = new ArrayList<T>(pool.length);
		Collections.addAll(freeList, pool);
	}
	
	public PoolList(int capacity) {
		this.freeList = new ArrayList<T>(capacity);
		this.list = new ArrayList<T>(capacity);
	}

	public PoolList(Class<T> clazz, int capacity) {
		this(capacity);
		try {
			for (int i = 0; i < capacity; i++) {
				// Fills the pool with capacity instances made through the no-argument constructor;
				// reflection failures become a RuntimeException.
				addPoolElement(clazz.newInstance());
			}
		} catch (IllegalAccessException e) {
			throw new RuntimeException();
		} catch (InstantiationException e) {
			throw new RuntimeException();
		}
	}
	
	public void addPoolElement(T object) {
		freeList.add(object);
	}
	
	public boolean hasFreeElements() {
		return !freeList.isEmpty();
	}
	
	public T addNew() {
		if (!freeList.isEmpty()) {
			// Taking from the end avoids shifting the ArrayList and reuses the object freed most
			// recently.
			T object = freeList.remove(freeList.size() - 1);
			list.add(object);
			return object;
		} else {
			throw new RuntimeException("Pool exeeded !!!");
		}
	}
	
	public T get(int location) {
		return list.get(location);
	}
	
	public T getLast() {
		int size = list.size();
		return size > 0 ? list.get(size - 1) : null;
	}
	
	public void removeLast() {
		int size = list.size();
		if (size > 0) {
			removeAt(size - 1);
		}
	}
	
	public void removeAt(int location) {
		// Later in-use items shift down by one, so their indices change.
		freeList.add(list.remove(location));
	}
	
	public void remove(T object) {
		// Only an object actually found in use goes back, so removing it twice doesn't duplicate
		// it in the free list.
		if (list.remove(object)) {
			freeList.add(object);
		}
	}
		
	public int size() {
		return list.size();
	}
	
	public boolean isEmpty() {
		return list.isEmpty();
	}
	
	public void removeAll() {
		// Returns every in-use object to the pool at once.
		freeList.addAll(list);
		list.clear();
	}
	
}
