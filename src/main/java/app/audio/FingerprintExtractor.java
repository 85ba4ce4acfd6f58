package app.audio;

import app.util.DoubleRingBuffer;
import java.util.Arrays;

/**
 * Low-pass filters and decimates the input by hopSize. Every 64 outputs it takes a 2048-point FFT
 * and turns 33 band energies into one 32-bit frame.
 */
final class FingerprintExtractor {
	/**
	 * The 34 edges in Hz give 33 bands. The top band (32) serves only as the reference for band
	 * 31.
	 */
	private static final int[] bandEdges = {300,318,337,356,378,400,424,449,475,503,533,565,598,633,671,711,753,797,844,894,947,1003,1063,1126,1192,1263,1337,1417,1500,1589,1683,1783,1888,2000};
	//first half of a 2048 point Hann window, applied symmetrically
	private static final double hannWindow[] = new double[1024];
	private static final int bitReverse[] = new int[1024];
	private static final double twiddle[] = new double[2048];
	static {
		// The half-sample offset keeps every weight above zero: i=0 gives about 0.0000006 and
		// i=1023 about 1.
		for(int i=1024;i-->0;) hannWindow[i] = 0.5 - 0.5*Math.cos(Math.PI/2048 * (1 + 2*i));
		//Precompute twiddle factors
		for(int i=1024, k, x;i-->0;) {
			//bit-reversed index, doubled to address interleaved real/imaginary pairs
			for(k = 0, x = 512; x > 0; x >>= 1) k = (k >> 1) + ((i & x) != 0 ? 1024 : 0);
			bitReverse[i] = k;
			
			//do twiddle
			x = k+1;
			double angle = 2 * Math.PI * i / 2048;
			twiddle[k] = Math.sin(angle);
			twiddle[x] = -Math.cos(angle);
		}
	}
	private final double[] fftBuffer = new double[2048];
	private final int[] bandBounds = new int[34];
	int sampleRate = 48000;
	/**
	 * countdown counts the input samples left until the next decimated output. hopSize =
	 * sampleRate/5000, e.g. 9 at 48000 Hz and 2 at 11025 Hz.
	 */
	private int blockCount, countdown, hopSize;
	private final double[] filterTaps = new double[8];
	/**
	 * history[0] holds the newest sample and history[14] the oldest of the 15 the filter uses.
	 */
	private final int[] sampleHistory = new int[15];
	//decimated output of the low pass filter
	private final DoubleRingBuffer filteredSamples = new DoubleRingBuffer();
	private final double[] previousDiffs = new double[32];
	private final double[] bandDeltas;
	private FingerprintFrame fingerprint = null;
	
	/**
	 * With allocFrame false, setFingerprint must be called before a frame is produced. bandSort
	 * also ranks the bands by delta in the frame's masks.
	 */
	public FingerprintExtractor(boolean bandSort, boolean allocFrame) {
		if(allocFrame) fingerprint = new FingerprintFrame(bandSort);
		bandDeltas = bandSort ? new double[32] : null;
	}
	
	/**
	 * Precomputes the 8 coefficients of a symmetric low pass sinc filter,
	 * filterTaps[7] being the centre tap.
	 * The output is computed from the sample history:
	 * output = sampleHistory[7]*filterTaps[7]
	 * 			+ (sampleHistory[6] + sampleHistory[8])*filterTaps[6]
	 * 			+ ...
	 * 			+ (sampleHistory[0] + sampleHistory[14])*filterTaps[0]
	 */
	private final void computeFilter(int sampleRate, int cutoff) {
		// E.g. 48000 Hz and a 2500 Hz cutoff give omega ≈ 0.327.
		double omega = 2 * Math.PI * cutoff / sampleRate;
		double sum = 0.0;
		for(int i=0;i<8;i++) {
			double n = i - 7;
			//omega if n == 0, sin(omega*n)/n otherwise
			double tap = n == 0.0 ? omega : Math.sin(omega * n) / n;
			filterTaps[i] = tap;
			// The centre tap is used once, every other tap twice.
			sum = n == 0.0 ? sum + tap : sum + tap + tap;
		}
		
		//normalize
		for(int i=0;i<8;i++) filterTaps[i] /= sum;
	}

	/**
	 * Must run before feedSample, with sampleRate at least 5000 so that hopSize is not 0. It
	 * clears the same state as reset and recomputes the band bounds and the filter.
	 */
	public final void setSampleRate(int sampleRate) {
		this.sampleRate = sampleRate;
		blockCount = 0;
		hopSize = (countdown = (this.sampleRate/5000));
		//fill all of the energy values with 0
		filteredSamples.allocate(2048);
		Arrays.fill(previousDiffs, 0);
		//fill all of the sample history with 0
		Arrays.fill(sampleHistory, 0);
		
		for(int j,b = 0;b<34;b++)
			//find the first FFT bin above this band's edge
			for(j = 0;j<1024;j++)
				//bin frequency = (sampleRate / hopSize) * j / 2048, as the filtered signal is decimated by hopSize
				if(sampleRate * j/hopSize >> 11 > bandEdges[b]) {
					bandBounds[b] = j;
					break;
				}
		computeFilter(sampleRate,2500);
	}
	
	/**
	 * This is the decimated rate, e.g. 48000/9 ≈ 5333.3. Frames come at 1/64 of it, about 83.3 per
	 * second.
	 */
	final float getFramesPerSecond() { return (float)sampleRate / this.hopSize; }
	//Subframes per second = framesPerSecond/64 = sampleRate/hopSize/64
	final float getSubFrameRate() { return ((float)sampleRate / this.hopSize) / 64; }
	
	/**
	 * Indices count frames. At 48000 Hz and hopSize 9, 1200 ms converts to 100 and back; long
	 * arithmetic avoids int overflow.
	 */
	final int millisToIndex(int millis) { return (int)((long)millis * sampleRate / hopSize / 64 / 1000); }
	final int indexToMillis(int index) { return (int)((long)index * hopSize * 64 * 1000 / sampleRate); }
	
	/**
	* set the output data structure
	* @param fingerprintFrame fingerprint frame that will be set to output the fingerprint
	*/
	public final void setFingerprint(FingerprintFrame fingerprintFrame) {
		fingerprint = fingerprintFrame;
	}
	
	/**
	* In-place radix-2 FFT of fftBuffer using the precomputed bit-reversed twiddle factors,
	* followed by the split step that recovers the spectrum of the real-valued input.
	* Bins are stored at bit-reversed positions as interleaved real/imaginary pairs.
	*/
	private final void fft() {
		final double[] reBuf = fftBuffer;
		final double[] twiddle = FingerprintExtractor.twiddle;
		final int[] rev = bitReverse;
		for(int span = 1024; span > 1; span >>= 1) {
			int lo = 0, hi = span, tw = 0;
			while(lo < 2048) {
				final double tpre = twiddle[tw++], tpim = twiddle[tw++];
				final int end = hi;
				//butterflies
				while(lo < end) {
					final double re = reBuf[hi] * tpim + reBuf[hi+1] * tpre;
					final double im = reBuf[hi] * tpre - reBuf[hi+1] * tpim;
					reBuf[hi] = 0.5 * (reBuf[lo] + re);
					reBuf[lo++] = reBuf[hi++] - re;
					reBuf[hi] = 0.5 * (reBuf[lo] - im);
					reBuf[lo++] = reBuf[hi++] + im;
				}
				lo = hi;
				hi += span;
			}
		}
		
		//combine mirrored bins to obtain the spectrum of the real input
		for(int lo = 1, hi = 1023; lo <= hi;) {
			final int upper = rev[hi--], lower = rev[lo++];
			double diffRe, diffIm;
			final double sumRe = (diffRe = reBuf[lower] - reBuf[upper]) + reBuf[upper] * 2.0;
			final double sumIm = (diffIm = reBuf[lower+1] - reBuf[upper+1]) + reBuf[upper+1] * 2.0;
			final double tpre = twiddle[lower], tpim = twiddle[lower+1];
			final double rotRe = tpre * diffRe - tpim * sumIm;
			final double rotIm = tpim * diffRe + tpre * sumIm;
			reBuf[upper] = (reBuf[lower] = 0.5 * (sumRe + rotRe)) - rotRe;
			final double half = 0.5 * (diffIm + rotIm);
			reBuf[lower+1] = half;
			reBuf[upper+1] = half - diffIm;
		}
		
		//handle the dc component
		reBuf[0] += reBuf[1];
		reBuf[1] = 0;
	}

	/** Insertion sort of the band deltas, keeping the band order in step */
	private final void sortBands(int lo, int hi) {
		int id;
		double v;
		int a[] = fingerprint.masks;
		double d[] = bandDeltas;

		for(int i=lo+1;i<=hi;i++) {
			v = d[i]; id = a[i];
			int p = i, j = i - 1;
			
			while(j >= lo && d[j] > v) {
				d[p] = d[j];
				a[p] = a[j];
				p = j;
				j--;
			}
			d[p] = v;
			a[p] = id;
		}
	}
	
	/**
	* generates a new audio fingerprint and stores it in the output FingerprintFrame
	* old values (old fingerprints) will be overwritten!
	* @param sample the next sample
	* @return the fingerprint frame once every 64 decimated samples, otherwise null
	*/
	public final FingerprintFrame feedSample(int sample) {
		//update the sliding window with the sample
		int[] history = sampleHistory;
		// Only the last 15 inputs before an output are stored. With hopSize below 15, the older
		// slots come from the shift below.
		if(--countdown < 15) history[countdown] = sample;
		if(countdown <= 0) {
			final int hopSize = this.hopSize;
			countdown = hopSize;
			//apply the symmetric low pass filter to the sample history
			double x = filterTaps[7] * history[7] + filterTaps[6] * (history[6] + history[8]) +
				filterTaps[5] * (history[5] + history[9]) + filterTaps[4] * (history[4] + history[10]) +
				filterTaps[3] * (history[3] + history[11]) + filterTaps[2] * (history[2] + history[12]) +
				filterTaps[1] * (history[1] + history[13]);
			x += filterTaps[0] * (history[0] + history[14]);
			
			//shift the sample history by hopSize
			int n = 15;
			// Moves older samples up by hopSize so the next hopSize inputs fill slots
			// 0..hopSize-1. With hopSize 15 or more, nothing moves.
			for(;--n >= hopSize;) history[n] = history[n - hopSize];
			
			final DoubleRingBuffer buffer = filteredSamples;
			buffer.add(x);
			
			//calculate a new FFT once every 64 decimated samples
			if(++blockCount >= 64) {
				blockCount = 0;
				
				final double[] reBuf = this.fftBuffer;
				
				final double[] hannWindow = FingerprintExtractor.hannWindow;
				for(n=1024;n-->0;) {
					//apply the window symmetrically to both halves of the ring buffer
					x = hannWindow[n];
					reBuf[n] = x * buffer.get(n);
					reBuf[2047-n] = x * buffer.get(2047-n);
				}
				
				fft();

				final int[] rev = bitReverse, bounds = this.bandBounds;
				
				//energy of the top band (32)
				double upperEnergy = 0;
				// At least one bin is summed, even if the two bounds are equal.
				int bin = bounds[32];
				do {
					int idx = rev[bin];
					double re = reBuf[idx], im = reBuf[idx+1];
					upperEnergy += re*re + im*im;
					bin++;
				} while(bin < bounds[33]);
				
				// Band 31 sets bit 31 and band 0 sets bit 0.
				int bandMask = 0x80000000;
				int audioFingerprint = 0;
				n = 32;
				do {
					double energy = 0;
					int bandEnd = bounds[n];
					n--;
					int k = bounds[n];
					do {
						int idx = rev[k];
						double re = reBuf[idx], im = reBuf[idx+1];
						energy += re*re + im*im;
					} while(++k < bandEnd);
					//energy difference between adjacent bands
					double diff = upperEnergy - energy;
					upperEnergy = energy;
					double previous = previousDiffs[n]; //retrieve the previous calculation
					previousDiffs[n] = diff; //save this calculation for the next block
					// A bit is set when the difference to the next band up fell since the previous
					// frame. After reset, the previous difference is 0.
					double delta = diff - previous;
					
					if(bandDeltas != null) {
						// masks holds each band's bit mask. After sorting it lists the masks
						// by ascending |delta|, with ties kept in band order.
						fingerprint.masks[n] = bandMask;
						bandDeltas[n] = delta < 0 ? -delta : delta;
					}
					if(delta < 0) audioFingerprint |= bandMask;
					bandMask >>>= 1;
				} while(n > 0);
				fingerprint.hash = audioFingerprint;
				if(bandDeltas != null) sortBands(0, 31);
				
				return fingerprint;
			}
			return null;
		}
		return null; //no fingerprint yet
	}
	
	public final void reset() {
		blockCount = 0;
		// Keeps the sample rate, filter and band bounds; only the streaming state restarts.
		countdown = hopSize;
		Arrays.fill(previousDiffs, 0);
		Arrays.fill(sampleHistory, 0);
		filteredSamples.clear();
	}
}
