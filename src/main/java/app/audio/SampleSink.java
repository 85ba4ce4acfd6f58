package app.audio;

/**
 * Implementations receive int samples from data, starting at index, length values long.
 */
public interface SampleSink {
	void writeSamples(int[] data, int index, int length);
}
