package app.audio;

/**
 * Shared half-filter table. taps, half the history length, is the cache key.
 */
final class FilterTable {
	final int taps, scale, halfLength;
	final int[] table;

	FilterTable(final int taps, final int scale, final int halfLength, final int[] table) {
		this.taps = taps;
		this.scale = scale;
		this.halfLength = halfLength;
		this.table = table;
	}
}
