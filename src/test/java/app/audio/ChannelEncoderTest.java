/*
 * Tests ChannelEncoder, which sorts input values into bins over fixed periods and logs when the
 * share of values inside its range crosses a threshold. The first test runs a whole SoundPipeline
 * on audio, and the second calls encode directly with single values to check the bin edges and
 * crossings in both directions. Logged lines are captured through Harness, and bin snapshots
 * through an observer.
 */
package app.audio;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.jupiter.api.Test;

class ChannelEncoderTest {
	@Test
	void cmpTabOnAirWithSteadyValueThenTone() throws Exception {
		final SoundPipeline p = new SoundPipeline("t", 44100, 17640, 64);
		final Harness log = new Harness();
		final int[] fullest = { -1 };
		p.encoder.addOutput(log);
		p.encoder.addObserver(0, (data, length, index) -> { if (fullest[0] < 0) fullest[0] = index; });
		// As SettingsPanel2.setActive joins it: center 20000, delta 1000, threshold 0.8
		p.encoder.configure(1000, 1000, 20000, 1000);
		p.encoder.setThreshold(0.8f);
		p.encoder.setEnabled(true);
		p.start();
		// Left: 20000 for 2 s, then 1 kHz at -20 dBFS for 2 s; right silent
		final short[] s = new short[4 * 44100 * 2];
		// Only even indices are set, which is the left channel; the right stays 0.
		for (int i = 0; i < s.length / 2; i += 2)
			s[i] = 20000;
		for (int i = s.length / 2, n = 0; i < s.length; i += 2, n++)
			s[i] = (short) (3277 * Math.sin(2 * Math.PI * 1000 * n / 44100));
		Harness.feed(p, s);
		// The tone peaks at 3277, far below 19000, so its period has no value inside the range.
		assertEquals(List.of("CE.Inside1:100", "CE.Outside1:0"), log.await("CE.", 2));
		// As in the second test, 1000 bins over 20000 ± 1000 are 2 wide, so 20000 falls in bin
		// (20000 − 19000) / 2 = 500.
		assertEquals(500, fullest[0]); // the bin of 20000
		p.close();
	}

	@Test
	void binEdgesAndThresholdCrossingBothWays() {
		final ChannelEncoder e = new ChannelEncoder("t", 1, 1000); // 10 ms = 10 samples
		final Harness log = new Harness();
		final List<String> bins = new ArrayList<>();
		e.addOutput(log);
		e.addObserver(0, (data, length, index) -> bins.add(Arrays.toString(Arrays.copyOf(data, length)) + index));
		e.configure(4, 10, 0, 100); // [-100,-50) [-50,0) [0,50) [50,100)
		e.setThreshold(0.8f);
		e.setEnabled(true);
		// Each bin's upper edge is open, so 100 and -101 fall outside; the second period has 99,
		// 99, 99, 60 and 0, 0, 0 inside.
		final int[][] periods = {
			{ -100, -51, -50, -1, 0, 49, 50, 99, 100, -101 }, // 8 of 10 inside: reaches 0.8
			{ 99, 99, 99, 60, 0, 0, 0, 100, 100, 100 },       // 7 of 10: falls below
			{ 99, 99, 99, 60, 0, 0, 0, 100, 100, 100 } };     // stays below: no line
		for (final int[] period : periods)
			for (final int v : period)
				e.encode(new int[] { v });
		assertEquals(List.of("[20, 40, 60, 80]0", "[0, 0, 30, 70]3", "[0, 0, 30, 70]3"), bins); // running share, fullest bin
		assertEquals(List.of("MsgThreshold1:0.8", "MsgOn:", "CE.Inside1:80", "CE.Outside1:70"), log.lines);
	}
}
