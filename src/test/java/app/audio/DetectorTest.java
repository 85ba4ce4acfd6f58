/*
 * Tests the DTMF Detector with synthetic tone pairs. tones() builds stereo samples from the keypad
 * order in DIGITS, taking the low tone from row k / 4 and the high tone from column k % 4. The
 * tests run a whole pipeline, decode all sixteen digits directly, check how short tones are
 * counted and reported in tone mode, and set the threshold against noise.
 */
package app.audio;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.List;
import java.util.Random;

import org.junit.jupiter.api.Test;

class DetectorTest {
	/**
	 * The keypad is in row order: 'B' is index 7, which is row 1 and column 3, so 770 and 1633 Hz.
	 */
	private static final String DIGITS = "123A456B789C*0#D";
	private static final int[] LOW = { 697, 770, 852, 941 }, HIGH = { 1209, 1336, 1477, 1633 };

	/** Stereo: each digit's two tones (8000 each) for toneMs, then silence for gapMs; gaussian noise of rms noise over all. */
	static short[] tones(final int rate, final String digits, final int toneMs, final int gapMs, final double noise) {
		// Example: 8000 Hz with a 100 ms tone and a 100 ms gap gives tone = 800 and step = 1600
		// frames per digit.
		final int tone = rate * toneMs / 1000, step = tone + rate * gapMs / 1000;
		final short[] s = new short[digits.length() * step * 2];
		// The fixed seed makes the noise, and so the outcome, the same on every run.
		final Random r = new Random(1);
		for (int d = 0; d < digits.length(); d++) {
			final int k = DIGITS.indexOf(digits.charAt(d));
			for (int n = 0; n < step; n++) {
				double v = noise * r.nextGaussian();
				if (n < tone)
					v += 8000 * (Math.sin(2 * Math.PI * LOW[k / 4] * n / rate) + Math.sin(2 * Math.PI * HIGH[k % 4] * n / rate));
				s[2 * (d * step + n)] = s[2 * (d * step + n) + 1] = (short) v;
			}
		}
		return s;
	}

	private static Harness enabled(final Detector d) {
		final Harness log = new Harness();
		d.addOutput(log);
		d.setEnabled(true);
		return log;
	}

	@Test
	void dtmfTabOnAirLogsEachDigitOnce() throws Exception {
		final SoundPipeline p = new SoundPipeline("t", 44100, 17640, 64);
		final Harness log = enabled(p.dtmfDetector); // as TdModePanel.setRunning(true)
		p.start();
		Harness.feed(p, tones(44100, "159#", 100, 100, 0));
		log.await("TD.", 4);
		// The wait after the fourth digit lets any duplicate logged late show up in the final
		// check.
		Thread.sleep(300);
		p.close();
		assertEquals(List.of("TD.Digit1:1", "TD.Digit1:5", "TD.Digit1:9", "TD.Digit1:#"), log.await("TD.", 0));
	}

	@Test
	void goertzelDecodesAllSixteenDigits() throws Exception {
		final Detector d = new Detector("t", 8000);
		final Harness log = enabled(d);
		final short[] s = tones(8000, DIGITS, 100, 100, 0);
		d.process(s, s.length);
		final StringBuilder found = new StringBuilder();
		for (final String line : log.await("TD.", 0))
			found.append(line.charAt(line.length() - 1));
		assertEquals(DIGITS, found.toString());
	}

	@Test
	void toneCountsFromItsSecondBlockAndEndsAtTheFirstWithout() throws Exception {
		final Detector d = new Detector("t", 8000); // blocks of 200 frames, 25 ms
		final Harness log = enabled(d);
		final short[] one = tones(8000, "1", 25, 75, 0), two = tones(8000, "2", 50, 50, 0), three = tones(8000, "3", 75, 25, 0);
		d.process(one, one.length);
		d.process(two, two.length);
		d.setTdMode(true);
		d.process(three, three.length);
		// The 25 ms tone fills one 200-frame block and is not counted, the 50 ms tone fills two
		// and is, and in tone mode the 75 ms tone is reported with its length.
		assertEquals(List.of("MsgOn:", "TD.Digit1:2", "TD.ModeOn:", "TD.Tone2:3,75"), log.lines);
	}

	@Test
	void toneInNoiseTooWeakForTheThreshold() throws Exception {
		final short[] s = tones(8000, "5", 100, 100, 8000 / Math.sqrt(10)); // noise 10 dB under the tones
		final Detector d = new Detector("t", 8000);
		final Harness log = enabled(d);
		d.setThreshold(0.99f);
		d.process(s, s.length);
		// No digit passes at 0.99, while the same samples pass at 0.6.
		assertEquals(List.of(), log.await("TD.", 0));
		d.setThreshold(0.6f);
		d.process(s, s.length);
		assertEquals(List.of("TD.Digit1:5"), log.await("TD.", 0));
	}
}
