package app.audio;

/** One 32-bit fingerprint frame and, when kept, its band masks ordered by ascending delta. */
final class FingerprintFrame {
	int hash;
	final int[] masks;

	FingerprintFrame(final boolean withMasks) {
		masks = withMasks ? new int[32] : null;
	}
}
