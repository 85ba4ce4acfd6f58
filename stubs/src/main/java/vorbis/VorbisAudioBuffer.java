package vorbis;

/**
 * Small replacement for the outside package vorbis: the per-channel arrays that
 * VorbisAnalysis.getBuffer hands out, samples from offset on.
 */
public final class VorbisAudioBuffer {
    public final float[][] samples;
    public final int offset = 0;

    VorbisAudioBuffer(float[][] samples) {
        this.samples = samples;
    }
}
