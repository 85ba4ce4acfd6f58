package app.audio;

import java.util.Arrays;

/**
 * Fixed-point FIR resampler. history[0] is the newest input sample, and each output uses
 * history.length/2 taps, centred history.length/4 inputs back.
 */
final class Resampler {
	private final int[] coefficients;
	private final int upsampleLength, filterHalfLen;
	private final int[] history;
	private int delay = 0, phaseIncLo = 0, phaseIncHi = 0, outputPhase = 0,
		fracPos = 0, bufferPos = 0;

	private static FilterTable[] tableCache = new FilterTable[0];

	/**
	 * Tables are shared and cached by half length. For example, historyLength 16 gives halfLen 8, scale
	 * 16384 and halfLength 8192, so the table holds 8194 ints, including the guard entries at each
	 * end.
	 */
	private static FilterTable buildTable(final int historyLength) {
		for (final FilterTable ft : tableCache)
			if (ft.taps == historyLength >> 1) return ft;

		final int halfLen = historyLength >> 1;
		final int scale = halfLen * 2048;
		final int halfLength = scale >> 1;
		final int[] filt = new int[halfLength + 2];
		final double[] coeffs = new double[halfLength];

		// Blackman windowed sinc
		final double increment = Math.PI / 2048;
		double as = 0.0;
		final double midPoint = halfLength - 0.5;
		double a, w, sf;
		for (int i=0; i < halfLength; i++) {
			a = i - midPoint;
			w = 2 * Math.PI * i / (scale - 1);
			coeffs[i] = Math.sin(increment * a) / a * (0.5 * (0.84 - Math.cos(w) + 0.16 * Math.cos(2.0 * w)));
			as += coeffs[i] + coeffs[i];
		}
		// Only half the filter is stored, so each coefficient counts twice. Dividing the total by
		// 2048 approximates the per-phase sum, which puts each phase near unity gain in Q14
		// (16384).
		sf = as / 2048.0;
		for (int i=0; i < halfLength; i++)
			filt[i + 1] = (int) (coeffs[i] / sf * 16384.0);
		filt[0] = 0;
		// Guard entries at 0 and halfLength + 1 keep the k + 1 and j - 1 interpolation reads in
		// bounds.
		filt[halfLength + 1] = filt[halfLength];

		final FilterTable ft = new FilterTable(halfLen, scale, halfLength, filt);
		final int i = tableCache.length;
		tableCache = Arrays.copyOf(tableCache, i + 1);
		tableCache[i] = ft;
		return ft;
	}

	/**
	 * Sample rate converter.
	 * @param historyLength The history length in samples.
	 */
	public Resampler(final int historyLength) {
		final FilterTable ft = buildTable(historyLength);
		upsampleLength = ft.scale;
		filterHalfLen = ft.halfLength;
		coefficients = ft.table;
		history = new int[historyLength];
	}

	/** Set new input and output rates, optionally clearing the history and the phase */
	public final Resampler setRate(final int inRate, final int outRate, final boolean resetHistory, final boolean resetPhase) {
		if (resetHistory) {
			int i = history.length;
			do history[--i] = 0; while (i > 0);
		}

		// Set rate factors
		final long rateFactors = ((long) inRate << 30) / outRate;
		phaseIncLo = (int) (rateFactors & 0x3fffffffL);
		phaseIncHi = (int) (rateFactors >> 30);
		if (resetPhase) outputPhase = fracPos = bufferPos = 0;
		// The filter delay: a quarter of history.length scaled by outRate/inRate. For example,
		// 48000/44100 with 16 taps gives 17 >> 2 = 4.
		delay = (int) (((long) outRate << 30) / inRate * history.length >> 30 >>2);
		return this;
	}

	/** Returns the filter delay in output samples, as calculated in {@link #setRate(int, int, boolean, boolean)} */
	public final int getDelay() { return delay; }

	/** Resample {@code inLength} input samples into {@code out}; returns the number of samples written */
	public final int resampleBlock(final int[] in, final int inLength, final int[] out) {
		int v, s, k, j, p, fracPos, bufferPos, outputPhase, phase, outCount = 0, idx = 0;
		final int[] hist = history, coefs = coefficients;
		final int rateLo = phaseIncLo, rateHi = phaseIncHi,
			upsLen = upsampleLength, filterLen = filterHalfLen, n = out.length, nm1 = hist.length-1;
		outputPhase = this.outputPhase;
		fracPos = this.fracPos;
		bufferPos = this.bufferPos;

		for (;;) {
			// bufferPos counts inputs shifted in and outputPhase is the integer position of the
			// next output. Input is consumed until it reaches that position.
			while (bufferPos <= outputPhase) {
				// Shift in fresh sample stream
				bufferPos++;
				System.arraycopy(hist, 0, hist, 1, nm1);
				hist[0] = in[idx++];

				// When input runs out, both counters are rebased so the smaller is 0, keeping
				// their difference for the next block.
				if (idx >= inLength) {
					if (bufferPos < outputPhase) {
						phase = outputPhase - bufferPos;
						bufferPos = 0;
					}
					else {
						bufferPos -= outputPhase;
						phase = 0;
					}
					this.phaseIncLo = rateLo;
					this.phaseIncHi = rateHi;
					this.outputPhase = phase;
					this.fracPos = fracPos;
					this.bufferPos = bufferPos;
					return outCount;
				}
			}

			// === Interpolation logic ===

			v = 0;
			p = 0;
			// The top 11 of fracPos's 30 bits pick the table entry, with +1 skipping the guard.
			// The low 19 bits interpolate to the next entry.
			s = fracPos & 0x7ffff;
			k = 1 + (fracPos >> 19);
			do {
				// Coefficients for positive side
				v += (coefs[k] + (s * (coefs[k+1] - coefs[k]) >> 19)) * hist[p++];
				// 2048 table entries correspond to one input sample.
				k += 2048;
			} while (k <= filterLen);

			// The second half walks the mirrored side of the symmetric filter.
			j = upsLen - k;
			do {
				v += (coefs[j] + (s * (coefs[j-1] - coefs[j]) >> 19)) * hist[p++];
				j -= 2048;
			} while (j > 0);

			// Drops the Q14 coefficient scale.
			out[outCount++] = v >> 14;

			// === Phase translation ===

			fracPos += rateLo;
			// A fraction overflowing 2^30 carries one step into outputPhase.
			outputPhase += rateHi + (fracPos >> 30);
			fracPos &= 0x3fffffff;

			// Break when output buffer is filled
			if (outCount >= n) {
				if (bufferPos < outputPhase) {
					phase = outputPhase - bufferPos;
					bufferPos = 0;
				}
				else {
					bufferPos -= outputPhase;
					phase = 0;
				}
				this.phaseIncLo = rateLo;
				this.phaseIncHi = rateHi;
				this.outputPhase = phase;
				this.fracPos = fracPos;
				this.bufferPos = bufferPos;
				return outCount;
			}
		}
	}

	/** Feed silence into the history until {@link #getDelay()} samples have been output. */
	public final int drainInto(final int[] out) {
		// Emits exactly getDelay() samples while feeding zeros, so out must hold that many.
		int v, k, j, p, s, fracPos, bufferPos, outCount = 0;
		final int[] hist = history, coefs = coefficients;
		final int n = delay, rateLo = phaseIncLo, rateHi = phaseIncHi, upsLen = upsampleLength,
			filterLen = filterHalfLen, nm1 = hist.length-1;
		int outputPhase = this.outputPhase;
		fracPos = this.fracPos;
		bufferPos = this.bufferPos;

		for (;;) {
			while (bufferPos <= outputPhase) {
				// Shift in silence
				bufferPos++;
				System.arraycopy(hist, 0, hist, 1, nm1);
				hist[0] = 0;
			}

			// === Interpolation logic ===

			v = 0;
			p = 0;
			s = fracPos & 0x7ffff;
			k = 1 + (fracPos >> 19);
			do {
				// Coefficients for positive side
				v += (coefs[k] + (s * (coefs[k+1] - coefs[k]) >> 19)) * hist[p++];
				k += 2048;
			} while (k <= filterLen);

			j = upsLen - k;
			do {
				v += (coefs[j] + (s * (coefs[j-1] - coefs[j]) >> 19)) * hist[p++];
				j -= 2048;
			} while (j > 0);

			out[outCount++] = v >> 14;

			// === Phase translation ===

			fracPos += rateLo;
			outputPhase += rateHi + (fracPos >> 30);
			fracPos &= 0x3fffffff;

			// Break when output buffer is filled
			if (outCount >= n) {
				if (bufferPos < outputPhase) {
					outputPhase -= bufferPos;
					bufferPos = 0;
				}
				else {
					bufferPos = bufferPos - outputPhase;
					outputPhase = 0;
				}

				this.phaseIncLo = rateLo;
				this.phaseIncHi = rateHi;
				this.outputPhase = outputPhase;
				this.fracPos = fracPos;
				this.bufferPos = bufferPos;
				return outCount;
			}
		}
	}
}
