package app.audio;

/**
 * Tracks the levels of interleaved stereo buffers. For each buffer the
 * peak amplitude of both channels is taken, and a smoothed level per
 * channel moves toward the current amplitudes by a fixed step per frame.
 * Both values are handed to an optional listener.
 */
public final class PeakTracker {

    private LevelListener listener = null;
    private final int decayStep;
 // step by which the smoothed levels (scaled by 256) move toward the current amplitude

    public int levelA = 0, levelB = 0;
 // smoothed levels of each channel after the last buffer

    /**
     * Constructor.
     *
     * @param sampleRate the sample rate
     */
    public PeakTracker (final int sampleRate) {
        // Higher sample rates give smaller steps. At 48000 Hz the step is 27962026 / 48000 = 582
        // in the ×256 scale, about 2.3 sample units. A sample rate of zero throws
        // ArithmeticException.
        decayStep = (int) (27962026L / sampleRate);
    }

    /**
     *  Sets a listener to hand over the level values to.
     *
     * @param listener  the listener
     */
    public final void setListener (final LevelListener listener) {
        this.listener = listener;
    }

    /**
     * A very simple level follower: the smoothed level of each channel
     * rises or falls linearly by a fixed step toward the amplitude of
     * each sample. Everything works on 16 bit samples.
     *
     * @param samples the interleaved stereo input samples
     * @param length  how many samples from the input are used
     */
    public final void process (final short[] samples, final int length) {
        int maxA = 0, maxB = 0;
        // Levels are stored unscaled between calls, so the low 8 fractional bits are dropped at
        // the end of every buffer.
        int valA = levelA << 8, valB = levelB << 8;
        int frameIndex = 0;
        // Reads two samples per pass and runs at least once, so length must be even and at least
        // 2.
        do {
            int amplitudeA = Math.abs(samples[frameIndex++]);
            if (maxA < amplitudeA) maxA = amplitudeA;
            amplitudeA <<= 8;
            if (valA < amplitudeA) valA += decayStep;
            // This test sees the value just raised, so a step that would overshoot is undone and
            // the level stays within one step of the amplitude.
            if (valA > amplitudeA) valA -= decayStep;
            int amplitudeB = Math.abs(samples[frameIndex++]);
            if (maxB < amplitudeB) maxB = amplitudeB;
            amplitudeB <<= 8;
            if (valB < amplitudeB) valB += decayStep;
            if (valB > amplitudeB) valB -= decayStep;
        } while (frameIndex < length);
        // A level under one step falling toward silence goes below zero.
        if (valA < 0)
            valA = 0;
        if (valB < 0)
            valB = 0;
        levelA = valA >> 8;
        levelB = valB >> 8;
        // if a listener wants the max/decay levels, give them these values
        if (listener != null) listener.onLevels(maxA, maxB, levelA, levelB);
    }
}
