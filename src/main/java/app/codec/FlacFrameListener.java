package app.codec;

/**
 * Takes each decoded frame of FlacDecoder: channelData[c][0..frame.header.blockSize) per channel.
 * Returns 0 to go on, 1 to abort decoding.
 */
public interface FlacFrameListener
{
    int writeFrame(FlacDecoder decoder, FlacFrame frame, int[][] channelData, int channels);
}
