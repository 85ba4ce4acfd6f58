/*
 * Tests CorrelationMeter's sliding window of stereo frames: pushes while disabled are ignored, the
 * window size is fixed once enabled, and each full window's correlation reaches the listener as an
 * integer.
 */
package app.audio;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.Test;

class CorrelationMeterTest {

	/** frames of left 1000, right gain * 1000 */
	private static short[] frames(final int count, final int gain) {
		final short[] s = new short[count * 2];
		for (int i = 0; i < s.length; i += 2) {
			s[i] = 1000;
			s[i + 1] = (short) (gain * 1000);
		}
		return s;
	}

	@Test
	void windowHoldsTheNewestFrames() {
		final CorrelationMeter cm = new CorrelationMeter(1000);
		cm.setWindowMs(10); // 10 frames
		final List<Integer> out = new ArrayList<>();
		cm.setListener(v -> out.add(v));
		cm.push(frames(10, 1), 20); // disabled: nothing
		cm.setEnabled(true);
		cm.setWindowMs(1000); // ignored while enabled
		cm.push(frames(6, 1), 12);
		assertEquals(List.of(), out);
		cm.push(frames(6, -1), 12); // 4 frames +1 and 6 frames -1
		// 4 frames at +1 and 6 at -1 average -0.2, and -0.2 × 65536 gives -13107.
		assertEquals(List.of(-13107), out);
		final short[] both = new short[40];
		System.arraycopy(frames(10, 1), 0, both, 0, 20);
		System.arraycopy(frames(10, -1), 0, both, 20, 20);
		cm.push(both, 40); // a long block keeps its tail
		cm.push(frames(10, 0), 20);
		// The 20-frame push keeps its last 10 frames, all -1, giving -65536; a silent right
		// channel then gives 0.
		assertEquals(List.of(-13107, -65536, 0), out);
	}
}
