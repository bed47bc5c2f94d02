package tls.utils;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Keeps the maxSize most recently used entries; putting one more drops the eldest.
 */
public class LruCache<K, V> extends LinkedHashMap<K, V> {
	private static final long serialVersionUID = 1L;

	private final int maxSize;

	public LruCache(int maxSize) {
		// access order, so a get also counts as a use
		super(16, 0.75f, true);
		this.maxSize = maxSize;
	}

	@Override
	protected boolean removeEldestEntry(Map.Entry<K, V> eldest) {
		// Checked after each put. A maxSize of 0 or less leaves the map empty after every put.
		// Even get reorders entries, so concurrent use needs outside locking.
		return size() > maxSize;
	}
}
