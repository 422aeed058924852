/*
 * Static helper; for two non-null values the result is whatever the first one's equals returns.
 */
package com.melsavel.sann;

/**
 * Null-safe equality: two nulls are equal, a null and a value are not.
 */
public final class EqualityHelper {
	private EqualityHelper() {
	}

	public static boolean areEqual(Object first, Object second) {
		return (first == null) ? (second == null) : first.equals(second);
	}
}
