/*
 * Rounds sizes up to powers of two for hash tables.
 */
package app.ui;

/**
 * Table sizes of the hash maps.
 */
public final class TableSizes {
	/**
	 * The smallest power of two that is at least value, for example 16 for 9..16; 1 for 0.
	 */
	public static int nextPowerOfTwo(int value) {
		if (value <= 1) return 1;
		// Subtracting 1 keeps exact powers unchanged: 16 gives highestOneBit(15) = 8, which shifts
		// to 16.
		return Integer.highestOneBit(value - 1) << 1;
	}

	private TableSizes() {
	}
}
