/*
 * Checks PeakTracker on stereo frames. The listener gets each channel's peak and a level that
 * moves toward that peak by a fixed step per frame.
 */
package app.audio;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.Arrays;

import org.junit.jupiter.api.Test;

class PeakTrackerTest {

	/**
	 * Left alternates between +a and −a from frame to frame and right holds b; count frames give
	 * count * 2 samples.
	 */
	private static short[] frames(final int count, final int a, final int b) {
		final short[] s = new short[count * 2];
		for (int i = 0; i < s.length; i += 2) {
			s[i] = (short) (i % 4 == 0 ? a : -a); // the sign does not count
			s[i + 1] = (short) b;
		}
		return s;
	}

	@Test
	void levelRisesAndFallsOneStepPerFrame() {
		final PeakTracker pt = new PeakTracker(109226); // a step of 256, one sample unit
		final int[] seen = new int[4];
		pt.setListener((pa, pb, la, lb) -> { seen[0] = pa; seen[1] = pb; seen[2] = la; seen[3] = lb; });
		pt.process(frames(100, 1000, 30), 200);
		// After 100 frames the left level has risen 100 units toward 1000, while the right reached
		// 30 and stayed there.
		assertArrayEquals(new int[] {1000, 30, 100, 30}, seen);
		pt.process(frames(2000, 1000, 0), 4000);
		// 900 more frames bring the left level to 1000, and 30 frames bring the right down to 0.
		assertArrayEquals(new int[] {1000, 0, 1000, 0}, seen);
		pt.process(frames(50, 0, 0), 100);
		// The peaks follow the silence at once, while the level falls 50 units in 50 frames.
		assertArrayEquals(new int[] {0, 0, 950, 0}, seen);
	}

	@Test
	void levelUnderOneStepFallsToZero() {
		final PeakTracker pt = new PeakTracker(44100); // a step of 634, about 2.5 units
		pt.process(frames(1, 1, 1), 2);
		pt.process(frames(10, 0, 0), 20);
		assertEquals(0, pt.levelA);
		assertEquals(0, pt.levelB);
	}
}
