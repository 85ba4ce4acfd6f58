package app.codec;

import com.sun.jna.Native;
import com.sun.jna.Pointer;

import java.io.IOException;
import java.io.InputStream;

/**
 * FLAC stream decoder handing on to Debian's libFLAC through JNA. Reads the stream from an
 * InputStream and hands each decoded frame to a FlacFrameListener.
 */
public final class FlacDecoder
{
    private static final LibFlac lib = LibFlac.INSTANCE;

    private Pointer decoder = lib.FLAC__stream_decoder_new();

    private final FlacFrame frame = new FlacFrame();
    private int[][] channelData = new int[0][0];
    private byte[] readBuffer = new byte[0];
    private boolean endOfInput = false;

    // held here so they are not collected while libFLAC holds them
    private LibFlac.DecoderRead reader;
    private LibFlac.DecoderEof eofCheck;
    private LibFlac.DecoderWrite writer;
    private LibFlac.DecoderMetadata metadata;
    private LibFlac.DecoderError errors;

    public final boolean setMd5Checking(boolean value)
    {
        return lib.FLAC__stream_decoder_set_md5_checking(decoder, value);
    }

    /**
     * Starts decoding in; returns 0 or the libFLAC init status. Frames go to frameListener, the
     * type of each metadata block to metadataListener. Stream errors are not reported, libFLAC
     * skips to the next frame.
     */
    public final int init(final InputStream in, final FlacFrameListener frameListener, final Void errorListener, final FlacMetadataListener metadataListener)
    {
        reader = (d, buffer, bytes, data) -> {
            int size = (int) bytes.getLong(0);
            if (readBuffer.length < size)
                readBuffer = new byte[size];
            int count;
            try
            {
                count = in.read(readBuffer, 0, size);
            }
            catch (IOException e)
            {
                return 2; // abort
            }
            if (count < 0)
            {
                endOfInput = true;
                bytes.setLong(0, 0);
                return 1; // end of stream
            }
            buffer.write(0, readBuffer, 0, count);
            bytes.setLong(0, count);
            return 0;
        };
        eofCheck = (d, data) -> endOfInput;
        writer = (d, f, buffer, data) -> {
            // FLAC__FrameHeader starts with blocksize, sample_rate, channels, channel_assignment, bits_per_sample
            FlacFrame.Header header = frame.header;
            header.blockSize = f.getInt(0);
            header.channels = f.getInt(8);
            header.bitsPerSample = f.getInt(16);
            if (channelData.length < header.channels || channelData[0].length < header.blockSize)
                channelData = new int[header.channels][header.blockSize];
            for (int c = 0; c < header.channels; c++)
                buffer.getPointer((long) c * Native.POINTER_SIZE).read(0, channelData[c], 0, header.blockSize);
            return frameListener.writeFrame(this, frame, channelData, header.channels);
        };
        metadata = (d, block, data) -> metadataListener.onMetadata(this, block.getInt(0));
        errors = (d, status, data) -> {};
        return lib.FLAC__stream_decoder_init_stream(decoder, reader, null, null, null, eofCheck, writer, metadata, errors, null);
    }

    /** Decodes the next metadata block or frame; false after finish or on a fatal error. */
    public final boolean processSingle()
    {
        return decoder != null && lib.FLAC__stream_decoder_process_single(decoder);
    }

    /** The libFLAC decoder state; 4 is the end of the stream. */
    public final int getState()
    {
        return lib.FLAC__stream_decoder_get_state(decoder);
    }

    /**
     * Ends decoding and frees the native decoder; later calls do nothing. Returns false when MD5
     * checking found the decoded audio differs from the signature in STREAMINFO.
     */
    public final boolean finish()
    {
        if (decoder == null)
            return true;
        boolean result = lib.FLAC__stream_decoder_finish(decoder);
        lib.FLAC__stream_decoder_delete(decoder);
        decoder = null;
        return result;
    }
}
