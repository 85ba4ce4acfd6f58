/*
 * Checks that FftProcessor puts a pure cosine into its own bin. The test fills one stereo buffer
 * with a different tone per channel and runs applyWindow once per channel mode. A helper reads
 * each bin's magnitude through getBitReverse.
 */
package app.audio;

import static org.junit.jupiter.api.Assertions.assertEquals;

import org.junit.jupiter.api.Test;

class FftProcessorTest {

	/** magnitude of bin k, found through the bit-reverse table as the spectrum view does */
	private static double bin(final FftProcessor fft, final double[] out, final int k) {
		// The table gives the index in out of bin k's real part, and the imaginary part follows at
		// j + 1, so hypot of the pair is the bin's magnitude.
		final int j = fft.getBitReverse()[k];
		return Math.hypot(out[j], out[j + 1]);
	}

	@Test
	void toneLandsInItsBin() {
		final FftProcessor fft = new FftProcessor();
		fft.initTables(1024);
		final short[] s = new short[2048]; // left: bin 64, right: bin 100
		for (int i = 0; i < 1024; i++) {
			s[2 * i] = (short) Math.round(8000 * Math.cos(2 * Math.PI * 64 * i / 1024));
			s[2 * i + 1] = (short) Math.round(4000 * Math.cos(2 * Math.PI * 100 * i / 1024));
		}
		final double[] out = new double[1024];
		fft.setWindowType(0);
		fft.applyWindow(s, 0, out);
		// With window type 0, a cosine of amplitude 8000 reads back as 8000, so the output is
		// scaled to the tone's amplitude, and mode 0 sees only the left channel.
		assertEquals(8000, bin(fft, out, 64), 2);
		assertEquals(0, bin(fft, out, 100), 2);
		fft.applyWindow(s, 1, out);
		assertEquals(4000, bin(fft, out, 100), 2);
		assertEquals(0, bin(fft, out, 64), 2);
		fft.setWindowType(2); // Hann: the neighbours get half
		fft.applyWindow(s, 2, out);
		// Hann halves each peak and gives each neighbour half of that: 8000 → 4000 beside 2000,
		// and 4000 → 2000 beside 1000. This fits mode 2 counting both channels at full weight.
		assertEquals(4000, bin(fft, out, 64), 4);
		assertEquals(2000, bin(fft, out, 63), 4);
		assertEquals(1000, bin(fft, out, 101), 4);
		assertEquals(0, bin(fft, out, 80), 4);
	}
}
