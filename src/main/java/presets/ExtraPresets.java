/*
 * Builds two more Profile presets with the same shape as BasePresets, passing its ratio, block,
 * FFT, gain, weight and slice arrays. Compared with BasePresets they pass 19000 and 26000 instead
 * of 15000 and 19000 as sixth and seventh arguments, and their own scales array instead of
 * Defaults.scale. standardProfile and wideProfile then differ only in the rate array, the fourth
 * argument and the hold time.
 */
package presets;

import core.Profile;

public final class ExtraPresets {
	private static final double //
	ratesLow[] = { 15000, 20000, 44000, 86000 }, //
			ratesHigh[] = { 16000, 28000, 50000, 90000 }, //
			scales[] = { 9.50, 11, 30, 99 };

	public static final Profile standardProfile = new Profile(3,
			ratesLow, BasePresets.ratios, 2, 19000, 26000,
			BasePresets.blockSizes, BasePresets.fftSizes, Defaults.mode,
			Tuning.filter, Tuning.smoothing,
			Defaults.level, Defaults.level, Defaults.level,
			Defaults.release, Defaults.threshold, Defaults.attack,
			Defaults.attack, Defaults.knee,
			Tuning.window, Limits.maxFlow,
			BasePresets.gains, BasePresets.gains,
			new int[][] { Defaults.bandCutoff, Defaults.bandCutoff },
			new int[][] { Defaults.bandMovement, Defaults.bandMovement },
			Defaults.curve, Defaults.depth, Defaults.mix, scales,
			Tuning.offset, BasePresets.weights, Defaults.limit,
			Layouts.frameSize, Layouts.hopSize, 2,
			BasePresets.sliceTable, Options.holdTime);

	public static final Profile wideProfile = new Profile(3,
			ratesHigh, BasePresets.ratios, -1, 19000, 26000,
			BasePresets.blockSizes, BasePresets.fftSizes, Defaults.mode,
			Tuning.filter, Tuning.smoothing,
			Defaults.level, Defaults.level, Defaults.level,
			Defaults.release, Defaults.threshold, Defaults.attack,
			Defaults.attack, Defaults.knee,
			Tuning.window, Limits.maxFlow,
			BasePresets.gains, BasePresets.gains,
			new int[][] { Defaults.bandCutoff, Defaults.bandCutoff },
			new int[][] { Defaults.bandMovement, Defaults.bandMovement },
			Defaults.curve, Defaults.depth, Defaults.mix, scales,
			Tuning.offset, BasePresets.weights, Defaults.limit,
			Layouts.frameSize, Layouts.hopSize, 2,
			BasePresets.sliceTable, Options.holdTimeAlt);
}
