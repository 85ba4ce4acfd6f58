package app.audio;

/**
 * Implementations receive the first length values of data and the index of the value to mark
 * (ChannelEncoder: per bin, the percent of a period's samples in bins 0..i, and the fullest bin).
 */
public interface SampleSink {
	void writeSamples(int[] data, int length, int index);
}
