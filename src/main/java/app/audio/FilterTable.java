package app.audio;

/**
 * Shared half-filter table. ratio holds the half length used as the cache key.
 */
final class FilterTable {
	final int ratio, scale, halfLength;
	final int[] table;

	FilterTable(final int ratio, final int scale, final int halfLength, final int[] table) {
		this.ratio = ratio;
		this.scale = scale;
		this.halfLength = halfLength;
		this.table = table;
	}
}
