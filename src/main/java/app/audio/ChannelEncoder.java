package app.audio;

import java.util.Arrays;

/**
 * Sample-value comparator: counts the watched channels of each frame into bins around a center
 * value and logs when the share of a period's samples inside the window crosses the threshold.
 */
public final class ChannelEncoder extends BackgroundTask {
	private final int channels, sampleRate;
	private String tag;
	private int bins = 1000, periodSamples, center = 0, delta = 1000;
	private volatile float threshold = 0.5f;

	// Per channel: bin counts, samples inside the window, and whether the last period was inside
	private int[][] counts;
	private final int[] inside;
	private final boolean[] above;
	private final SampleSink[][] sinks;
	private int count = 0;

	/** Watches the first channels samples of each frame. */
	public ChannelEncoder(final String name, final int channels, final int sampleRate) {
		super(name);
		this.channels = channels;
		this.sampleRate = sampleRate;
		tag = "Cmp-" + name;
		periodSamples = sampleRate;
		counts = new int[channels][bins];
		inside = new int[channels];
		above = new boolean[channels];
		sinks = new SampleSink[channels][0];
	}

	public final void setLabel(final String label) { tag = "Cmp-" + name + "-" + label; }

	public final int getCenter() { return center; }
	public final int getDelta() { return delta; }
	public final float getThreshold() { return threshold; }

	/** Gives the sink each period's running share of the channel's bins (see SampleSink). */
	public final synchronized void addObserver(final int channel, final SampleSink sink) {
		sinks[channel] = Arrays.copyOf(sinks[channel], sinks[channel].length + 1);
		sinks[channel][sinks[channel].length - 1] = sink;
	}

	/** bins equal bins from center - delta (included) to center + delta (excluded), counted over periodMs. */
	public final void configure(final int bins, final int periodMs, final int center, final int delta) {
		this.bins = bins;
		this.center = center;
		this.delta = delta;
		periodSamples = (int) ((long) periodMs * sampleRate / 1000);
		counts = new int[channels][bins];
		reset();
		notifyEvent(4);
	}

	public final void setThreshold(final float threshold) {
		this.threshold = threshold;
		notifyEvent(5);
		logger.log(1, tag, "setThreshold", "MsgThreshold1", Float.toString(threshold));
	}

	public final void setEnabled(final boolean state) {
		enabled = state;
		reset();
		logger.log(1, tag, "setState", state ? "MsgOn" : "MsgOff");
		if (!state) cancel();
		notifyEvent(state ? 1 : 0);
	}

	private void reset() {
		for (final int[] c : counts)
			Arrays.fill(c, 0);
		Arrays.fill(inside, 0);
		Arrays.fill(above, false);
		count = 0;
	}

	/** Counts one frame; at the end of a period hands out the bins and logs a threshold crossing. */
	public final void encode(final int[] frame) {
		if (!enabled)
			return;
		final int width = delta << 1;
		for (int c = 0; c < channels; c++) {
			final int v = frame[c] - center + delta;
			if (v >= 0 && v < width) {
				counts[c][(int) ((long) v * bins / width)]++;
				inside[c]++;
			}
		}
		if (++count < periodSamples)
			return;
		for (int c = 0; c < channels; c++) {
			final int[] bin = counts[c], percent = new int[bins];
			int max = 0, sum = 0;
			for (int i = 0; i < bins; i++) {
				sum += bin[i];
				percent[i] = (int) ((long) sum * 100 / count);
				if (bin[i] > bin[max]) max = i;
			}
			final float share = (float) inside[c] / count;
			if (share >= threshold != above[c]) {
				above[c] = !above[c];
				logger.log(1, tag, "encode", above[c] ? "CE.Inside1" : "CE.Outside1", Integer.toString(inside[c] * 100 / count));
			}
			final SampleSink[] list;
			synchronized (this) { list = sinks[c]; }
			for (final SampleSink s : list)
				s.writeSamples(percent, bins, max);
			Arrays.fill(bin, 0);
			inside[c] = 0;
		}
		count = 0;
	}
}
