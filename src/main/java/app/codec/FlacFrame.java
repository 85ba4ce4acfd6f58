package app.codec;

/**
 * The frame FlacDecoder hands to its FlacFrameListener; one object, refilled for every frame.
 */
public final class FlacFrame
{
    public final Header header = new Header();

    public static final class Header
    {
        // samples per channel
        public int blockSize;
        public int channels;
        public int bitsPerSample;
    }
}
