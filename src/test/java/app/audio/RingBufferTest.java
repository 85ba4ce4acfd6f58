/*
 * Checks that RingBuffer reads return the newest samples after writes that wrap around its
 * capacity. Also checks how often a listener added with a sample threshold is called.
 */
package app.audio;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;

import org.junit.jupiter.api.Test;

class RingBufferTest {

	@Test
	void readsTheNewestSamplesAcrossTheWrap() {
		final RingBuffer rb = new RingBuffer();
		rb.allocate(10);
		final int[] calls = new int[1];
		rb.addListener((src, cmd) -> { if (cmd == 4) calls[0]++; }, 5);
		rb.write(new short[] {1, 2, 3, 4, 5, 6}, 6);
		rb.write(new short[] {7, 8, 9, 10, 11, 12}, 6);
		// 12 samples go into room for 10, so the write position wraps to 2, and each write of 6
		// passes the threshold of 5 once.
		assertEquals(2, calls[0]);
		final short[] d = new short[5];
		rb.read(d, 5);
		// read returns the newest n samples, oldest first.
		assertArrayEquals(new short[] {8, 9, 10, 11, 12}, d);
		final short[] all = new short[10];
		rb.read(all, 10);
		// A full read starts at the oldest sample kept, 3, and crosses the wrap.
		assertArrayEquals(new short[] {3, 4, 5, 6, 7, 8, 9, 10, 11, 12}, all);
		rb.write(new short[] {13, 14}, 2);
		rb.read(d, 2);
		// read fills only the first n slots, and the rest of d keeps what the previous read put
		// there.
		assertArrayEquals(new short[] {13, 14, 10, 11, 12}, d);
	}

	@Test
	void notifiesOncePerThresholdOfWrittenSamples() {
		final RingBuffer rb = new RingBuffer();
		rb.allocate(10);
		final int[] calls = new int[1];
		rb.addListener((src, cmd) -> calls[0]++, 5);
		for (int i = 0; i < 8; i++) // 24 samples, 3 each, across the wrap: at 6, 12, 18 and 24
			rb.write(new short[] {1, 2, 3}, 3);
		assertEquals(4, calls[0]);
	}
}
