/*
 * Builds two fixed Profile presets from shared arrays plus constants from Defaults, Tuning,
 * Limits, Layouts and Options. They differ only in the rate array, the fourth argument (2 versus
 * -1) and the hold time. The block, FFT, slice, ratio, gain and weight arrays are package-visible,
 * so ExtraPresets passes the very same array objects.
 */
package presets;

import core.Profile;

public final class BasePresets {
	/**
	 * Block, FFT and slice-count arrays have three entries each, while the rate, weight, ratio and
	 * gain arrays have four and line up index by index.
	 */
	protected static final int //
	blockSizes[] = { 1024, 512, 512 }, //
			fftSizes[] = { 1024, 1024, 1024 };
	private static final int//
	sliceCounts[] = { 9, 3, 3 }, //
			sliceCountsAlt[] = { 9, 9, 9 };
	/**
	 * Row 0 uses 3 slices in its last two entries, row 1 uses 9 in all three.
	 */
	protected static final int sliceTable[][] = new int[][] { sliceCounts,
			sliceCountsAlt };

	private static final double//
	rateLimitsLow[] = { 12000, 20000, 44000, 86000 }, //
			rateLimitsHigh[] = { 16000, 28000, 64000, 100000 };
	protected static final double//
	weights[] = { 1, 2, 3, 4 }, //
			ratios[] = { -0.1, 0.05, 0.5, 1 }, //
	gains[] = { 0, 0.8, 1.0, 1.0 };

	public static final Profile defaultProfile = new Profile(3,
			rateLimitsLow, ratios, 2, 15000, 19000,
			blockSizes, fftSizes, Defaults.mode, Tuning.filter,
			Tuning.smoothing,
			Defaults.level, Defaults.level, Defaults.level,
			Defaults.release, Defaults.threshold, Defaults.attack,
			Defaults.attack, Defaults.knee,
			Tuning.window, Limits.maxFlow, gains, gains,
			new int[][] { Defaults.bandCutoff, Defaults.bandCutoff },
			new int[][] { Defaults.bandMovement, Defaults.bandMovement },
			Defaults.curve, Defaults.depth, Defaults.mix, Defaults.scale,
			Tuning.offset, weights, Defaults.limit,
			Layouts.frameSize, Layouts.hopSize, 2, sliceTable,
			Options.holdTime);

	public static final Profile alternateProfile = new Profile(3,
			rateLimitsHigh, ratios, -1, 15000, 19000,
			blockSizes, fftSizes, Defaults.mode, Tuning.filter,
			Tuning.smoothing,
			Defaults.level, Defaults.level, Defaults.level,
			Defaults.release, Defaults.threshold, Defaults.attack,
			Defaults.attack, Defaults.knee,
			Tuning.window, Limits.maxFlow, gains, gains,
			new int[][] { Defaults.bandCutoff, Defaults.bandCutoff },
			new int[][] { Defaults.bandMovement, Defaults.bandMovement },
			Defaults.curve, Defaults.depth, Defaults.mix, Defaults.scale,
			Tuning.offset, weights, Defaults.limit,
			Layouts.frameSize, Layouts.hopSize, 2, sliceTable,
			Options.holdTimeAlt);
}
