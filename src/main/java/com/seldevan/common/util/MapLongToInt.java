package com.seldevan.common.util;

import java.util.Arrays;

/**
 * A map of long keys to int values, kept as two arrays sorted by key (binary search).
 */
public final class MapLongToInt {

	private long[] keys;
	private int[] values;
	private int size;

	public MapLongToInt() {
		this(8);
	}

	public MapLongToInt(int capacity) {
		keys = new long[Math.max(capacity, 1)];
		values = new int[keys.length];
	}

	/** The value of the key, 0 when it is not there. */
	public int get(long key) {
		final int i = Arrays.binarySearch(keys, 0, size, key);
		return i >= 0 ? values[i] : 0;
	}

	public void put(long key, int value) {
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

	public int size() {
		return size;
	}

	/** The keys, ascending; the first size() are in use. */
	public long[] getKeys() {
		return keys;
	}

	/** The values in the order of getKeys(). */
	public int[] getValues() {
		return values;
	}
}
