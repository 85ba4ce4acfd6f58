/*
 * Feeds one impulse through Resampler at 44100 and 22050 Hz input, converted to 44100 Hz. Checks
 * the output length, the peak's position and height, and the drained tail.
 */
package app.audio;

import static org.junit.jupiter.api.Assertions.assertEquals;

import org.junit.jupiter.api.Test;

class ResamplerTest {

	@Test
	void outputFollowsTheRateAndGetDelayIsTheFilterDelay() {
		for (final int rate : new int[] {44100, 22050}) {
			final Resampler r = new Resampler(100).setRate(rate, 44100, true, true);
			final int[] in = new int[4000], out = new int[8001];
			in[1000] = 10000;
			final int n = r.resampleBlock(in, in.length, out);
			final int ratio = 44100 / rate;
			// ratio is 1 or 2, so 4000 input samples give about 4000 or 8000 output samples; out
			// has one spare slot.
			assertEquals(4000 * ratio, n, 2);
			int peak = 0;
			for (int i = 0; i < n; i++) if (out[i] > out[peak]) peak = i;
			// The impulse at 1000 lands at 1000 · ratio, shifted by exactly getDelay samples.
			assertEquals(1000 * ratio + r.getDelay(), peak);
			assertEquals(10000, out[peak], 10);
			// Draining returns getDelay samples, the tail still held in the filter.
			assertEquals(r.getDelay(), r.drainInto(new int[r.getDelay()]));
		}
	}
}
