package com.seldevan.common.util;

import java.util.Arrays;

/**
 * A map of long keys to objects, kept as two arrays sorted by key (binary search).
 */
public final class MapLongToObj<T> {

	private long[] keys;
	private Object[] values;
	private int size;

	public MapLongToObj() {
		this(8);
	}

	public MapLongToObj(int capacity) {
		keys = new long[Math.max(capacity, 1)];
		values = new Object[keys.length];
	}

	/** The value of the key, null when it is not there. */
	@SuppressWarnings("unchecked")
	public T get(long key) {
		final int i = Arrays.binarySearch(keys, 0, size, key);
		return i >= 0 ? (T) values[i] : null;
	}

	public void put(long key, T value) {
		int i = Arrays.binarySearch(keys, 0, size, key);
		if (i >= 0) {
			values[i] = value;
			return;
		}
		i = -i - 1;
		if (size == keys.length) {
			keys = Arrays.copyOf(keys, size * 2);
			values = Arrays.copyOf(values, size * 2);
		}
		System.arraycopy(keys, i, keys, i + 1, size - i);
		System.arraycopy(values, i, values, i + 1, size - i);
		keys[i] = key;
		values[i] = value;
		size++;
	}

	/** Takes the key out; its value, or null when it was not there. */
	@SuppressWarnings("unchecked")
	public T remove(long key) {
		final int i = Arrays.binarySearch(keys, 0, size, key);
		if (i < 0) {
			return null;
		}
		final T old = (T) values[i];
		System.arraycopy(keys, i + 1, keys, i, size - i - 1);
		System.arraycopy(values, i + 1, values, i, size - i - 1);
		values[--size] = null;
		return old;
	}

	public int size() {
		return size;
	}
}
