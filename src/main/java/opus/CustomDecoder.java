/*
 * Holds the state of a custom-mode decoder and lets callers reset it or read and change selected
 * fields through numeric request codes. reset(true) also clears the configuration and drops the
 * arrays, while reset(false) keeps the configuration and zeroes the runtime fields and the array
 * contents in place. The option methods return 0 on success, -1 for a rejected argument or
 * destination and -5 for an unknown code.
 */
package opus;

class CustomDecoder extends DecoderBase {
	CustomMode mode;
	int overlapCount, channels, beHere, frameSize;
	int startBand, endBand;
	boolean enhance;
	boolean isPlc;
	final float[] postfilterParams = new float[2];
	int postfilterPeriod, postfilterGain;
	int lastError, range, pitchPeriod, lastPitchIndex,
		copyIndex, historyLen;
	boolean initialized;
	float emphasisSum, emphasisAcc;
	float[] bandE = null;
	float []logE = null;
	float []prevEnergy = null;
	float []oldBandE = null;
	float[] backgroundLogE = null;
	float[] ScratchPad = null;
	
	
	final void reset(final boolean resetRuntime) {
		if (resetRuntime) {
			mode = null;
			overlapCount = channels = beHere = frameSize = 0;
			startBand = endBand = 0;
			enhance = isPlc = false;
			bandE = logE = prevEnergy = oldBandE = backgroundLogE = ScratchPad = null;
		}
		range = lastError = postfilterPeriod = postfilterGain = 0;
		initialized = false;
		pitchPeriod = lastPitchIndex = 0;
		emphasisSum = emphasisAcc = 0f;
		copyIndex = historyLen = 0;
		postfilterParams[0] = postfilterParams[1] = 0f;
		// Arrays are cleared in place, so the same objects stay attached; each do-while writes
		// index length-1 first, so a non-null array must hold at least one element.
		if (bandE != null) {
			int i = bandE.length;
			do bandE[--i] = 0f; while (i > 0);
		}
		if (logE != null) {
			int i = logE.length;
			do logE[--i] = 0f; while (i > 0);
		}
		if (prevEnergy != null) {
			int i = prevEnergy.length;
			do prevEnergy[--i] = 0f; while (i > 0);
		}
		if (oldBandE != null) {
			int i = oldBandE.length;
			do oldBandE[--i] = 0f; while (i > 0);
		}
		if (backgroundLogE != null) {
			int i = backgroundLogE.length;
			do backgroundLogE[--i] = 0f; while (i > 0);
		}
		if (ScratchPad != null) {
			int i = ScratchPad.length;
			do ScratchPad[--i] = 0f; while (i > 0);
		}
	}

	final int getOption(final int what, final Object[] dest) {
		if (dest == null || dest.length == 0)
			return -1;

		switch(what) {
			case 4027: { // overlap in frames
				// Integer division, e.g. overlapCount 240 with frameSize 120 gives 2; frameSize
				// must be nonzero at this point.
				dest[0] = overlapCount / frameSize;
				return 0;
			}
			case 4031: { // final range as unsigned value
				// Masking into a long reads the int as unsigned, e.g. -1 becomes 4294967295, and
				// dest[0] receives a Long.
				dest[0] = range & 0xFFFFFFFFL;
				return 0;
			}
			case 4033: { // pitch
				dest[0] = pitchPeriod;
				return 0;
			}
			case 4047: {
				dest[0] = isPlc;
				return 0;
			}
			// Reading clears the stored error, so a second read returns 0 until a new error is
			// recorded.
			case 10007: { // read and clear the last error
				dest[0] = lastError;
				lastError = 0;
				return 0;
			}
			case 10015: { // mode
				dest[0] = mode;
				return 0;
			}
			default: {
				System.err.println("JOpusCustomDecoder unknown request: " + what);
				return -5;
			}
		}
	}

	final int setOption(final int what, final int value) {
		switch(what) {
			case 10008: { // channel count
				if (value < 1 || value > 2)
					return -1;
				channels = value;
				return 0;
			}
			case 10010: { // start band
				// Bounds come from mode.channels, so mode must be set first; start accepts 0 to
				// channels-1, end accepts 1 to channels.
				if (value < 0 || value >= mode.channels)
					return -1;
				startBand = value;
				return 0;
			}
			case 10012: { // end band
				if (value < 1 || value > mode.channels)
					return -1;
				endBand = value;
				return 0;
			}
			default: {
				System.err.println("JOpusCustomDecoder unknown request: " + what);
				return -5;
			}
		}
	}

	final int setBoolOption(final int what, final boolean value) {
		switch(what) {
			case 4046: {
				isPlc = value;
				return 0;
			}
			case 10016: {
				enhance = value;
				return 0;
			}
			default: {
				System.err.println("JOpusCustomDecoder unknown request: " + what);
				return -5;
			}
		}
	}

	final int resetBackground(final int what) {
		switch(what) {
			case 4028: { // reset state
				reset(false);
				// reset(false) runs first so every entry is zero, then the first 2 × mode.channels
				// entries of both arrays are set to -28, which requires mode to be set and both
				// arrays to be at least that long.
				final float[] tmp = oldBandE;
				final float []tmplogE = backgroundLogE;
				final int count = mode.channels << 1;
				for (int i=0; i < count; i++) {
					tmplogE[i] = -28f;
					tmp[i] = -28f;
				}
				initialized = true;
				return 0;
			}
			default: {
				System.err.println("JOpusCustomDecoder unknown request: " + what);
				return -5;
			}
		}
	}
}
