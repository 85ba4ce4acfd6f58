package app.audio;

import java.util.Arrays;

/**
 * DTMF detector: mixes each stereo pair and, in blocks of about 25 ms, measures the eight DTMF
 * frequencies with the Goertzel algorithm.
 */
public final class Detector extends BackgroundTask {
	private static final int[] FREQUENCIES = { 697, 770, 852, 941, 1209, 1336, 1477, 1633 };
	private static final String DIGITS = "123A456B789C*0#D"; // Row: low tone, column: high tone

	private final String tag;
	private final int sampleRate, blockSize;
	private final double[] coeff = new double[8], s1 = new double[8], s2 = new double[8];
	private double energy = 0;
	private int position = 0, blocks = 0;
	private char last = 0, current = 0; // Digit of the last block, digit that counts
	private volatile float threshold = 0.6f;
	private volatile boolean tdMode = false;

	public Detector(final String name, final int sampleRate) {
		super(name);
		tag = "DTMF-" + name;
		this.sampleRate = sampleRate;
		blockSize = sampleRate / 40;
		for (int k = 0; k < 8; k++)
			coeff[k] = 2 * Math.cos(2 * Math.PI * FREQUENCIES[k] / sampleRate);
	}

	public final float getThreshold() { return threshold; }
	public final boolean isTdMode() { return tdMode; }

	/** Share of the block's energy the two strongest tones must hold (0..1). */
	public final void setThreshold(final float threshold) {
		this.threshold = threshold;
		notifyEvent(4);
		logger.log(1, tag, "setThreshold", "MsgThreshold1", Float.toString(threshold));
	}

	/** Tone-duration mode: each digit is logged when its tone ends, with its duration. */
	public final void setTdMode(final boolean mode) {
		tdMode = mode;
		notifyEvent(5);
		logger.log(1, tag, "setTdMode", mode ? "TD.ModeOn" : "TD.ModeOff");
	}

	public final void setEnabled(final boolean state) {
		enabled = state;
		Arrays.fill(s1, 0);
		Arrays.fill(s2, 0);
		energy = 0;
		position = blocks = 0;
		last = current = 0;
		logger.log(1, tag, "setState", state ? "MsgOn" : "MsgOff");
		if (!state) cancel();
		notifyEvent(state ? 1 : 0);
	}

	/** Runs the Goertzel filters over the mixed stereo pairs, judging each full block. */
	public final void process(final short[] samples, final int length) {
		if (!enabled)
			return;
		for (int i = 0; i + 1 < length; i += 2) {
			final double x = samples[i] + samples[i + 1];
			energy += x * x;
			for (int k = 0; k < 8; k++) {
				final double s = x + coeff[k] * s1[k] - s2[k];
				s2[k] = s1[k];
				s1[k] = s;
			}
			if (++position == blockSize)
				count(digit());
		}
	}

	/** The digit present in the block just ended, or 0; clears the block. */
	private char digit() {
		final double[] power = new double[8];
		int low = 0, high = 4;
		for (int k = 0; k < 8; k++) {
			power[k] = s1[k] * s1[k] + s2[k] * s2[k] - coeff[k] * s1[k] * s2[k];
			s1[k] = s2[k] = 0;
			if (k < 4 && power[k] > power[low]) low = k;
			if (k >= 4 && power[k] > power[high]) high = k;
		}
		// A whole sine of amplitude a over n samples has power (a*n/2)^2 and energy a*a*n/2.
		final boolean present = energy > 0 && 2 * (power[low] + power[high]) / blockSize >= threshold * energy;
		energy = 0;
		position = 0;
		return present ? DIGITS.charAt(low * 4 + high - 4) : 0;
	}

	/** A tone counts once it is present in two blocks running and ends at the first block without it. */
	private void count(final char digit) {
		if (digit != 0 && digit == last) {
			if (current != digit) {
				current = digit;
				blocks = 1;
				if (!tdMode)
					logger.log(1, tag, "process", "TD.Digit1", String.valueOf(digit));
			}
			blocks++;
		} else if (current != 0) {
			if (tdMode)
				logger.log(1, tag, "process", "TD.Tone2", String.valueOf(current),
					Integer.toString((int) ((long) blocks * blockSize * 1000 / sampleRate)));
			current = 0;
		}
		last = digit;
	}
}
