package app.audio;

/** Utility class that calculates the stereo image correlation coefficient. */
public final class CorrelationMeter {
	private final int sampleRate;
	private int blockMs = 0;
	private boolean enabled = false;
	private short[] window;
	private int writePos = 0;

	private ProgressListener listener = null;

	/** Constructor */
	public CorrelationMeter(final int sampleRate) {
		this.sampleRate = sampleRate;
		setWindowMs(200);
	}

	/** Set the window size in milliseconds */
	public final void setWindowMs(final int blockMs) {
		// Ignored while enabled, so the window size never changes mid-measurement.
		if (enabled) return;
		this.blockMs = blockMs;
		// Interleaved stereo pairs, e.g. 48000 Hz and 200 ms gives 9600 frames, or 19200 shorts.
		window = new short[sampleRate * blockMs / 1000 << 1];
	}

	/** Set the event listener */
	public final synchronized void setListener(final ProgressListener listener) {
		this.listener = listener;
	}

	/** A call to this method will reset the state machine and prepare for a new measurement */
	public final void setEnabled(final boolean state) {
		if (state) writePos = 0;
		enabled = state;
	}

	/** Correlation coefficient calculation */
	private final void computeCorrelation() {
		// Correlation without mean removal, scaled so that 65536 is 1.0. Identical channels give
		// 65536.
		int o = 0;
		final short[] w = window;
		double s, x, y, numer = 0d, denom1 = 0d, denom2 = 0d;
		
		// Accumulate cross and auto products
		do {
			x = w[o++];
			y = w[o++];
			numer += x * y;
			denom1 += x * x;
			denom2 += y * y;
		} while (o < w.length);
		s = Math.sqrt(denom1 * denom2);
		// If either channel is all zero the product is 0 and 0 is reported.
		if (s > 0d) s = numer / s;
		o = (int) (s * 65536d);

		synchronized (this) {
			if (listener != null) listener.onProgress(o);
		}
	}

	/** Push signal into the buffer, then output the correlation coefficient */
	public final void push(final short[] samples, final int sampleCount) {
		// sampleCount must be even to keep the left/right pairing.
		if (!enabled)
			return;
		// A block at least as long as the window keeps only its last window.length samples.
		if (window.length <= sampleCount) {
			System.arraycopy(samples, sampleCount - window.length, window, 0, window.length);
			writePos = 0;
			computeCorrelation();
			return;
		}
		// The newest stored samples, ending at writePos, move to the front, and the block fills
		// the tail. The window is evaluated and filling restarts.
		if (writePos + sampleCount >= window.length) {
			final int k = sampleCount - (window.length - writePos);
			System.arraycopy(window, k, window, 0, window.length - sampleCount);
			System.arraycopy(samples, 0, window, window.length - sampleCount, sampleCount);
			writePos = 0;
			computeCorrelation();
			return;
		}

		System.arraycopy(samples, 0, window, writePos, sampleCount);
		writePos += sampleCount;
	}
}
