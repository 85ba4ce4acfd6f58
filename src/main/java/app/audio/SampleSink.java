package app.audio;

/**
 * Implementations receive the first length values of data and the index of the value to mark
 * (ChannelEncoder: a period's bins in percent and the fullest bin).
 */
public interface SampleSink {
	void writeSamples(int[] data, int length, int index);
}
