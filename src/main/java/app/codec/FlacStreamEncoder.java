package app.codec;

import com.sun.jna.Memory;
import com.sun.jna.NativeLibrary;
import com.sun.jna.Pointer;

import java.io.IOException;

/**
 * FLAC stream encoder handing on to Debian's libFLAC through JNA. The settings are kept here and
 * handed to libFLAC at each initStream, because libFLAC resets them to its defaults at finish.
 */
public final class FlacStreamEncoder
{
    /** libFLAC's text for each initStream result, indexed by the result. */
    public static final String[] initStatusMessages = NativeLibrary.getInstance("FLAC")
            .getGlobalVariableAddress("FLAC__StreamEncoderInitStatusString").getStringArray(0, 14);

    private static final LibFlac lib = LibFlac.INSTANCE;

    private Pointer encoder = lib.FLAC__stream_encoder_new();

    private boolean verify = false;
    private int compressionLevel = 5;
    private int channels = 2;
    private int bitsPerSample = 16;
    private int sampleRate = 44100;

    // one native buffer per channel for process, of capacity samples each
    private Pointer[] channelBuffers = new Pointer[0];
    private int capacity = 0;

    // held here so they are not collected while libFLAC holds them
    private LibFlac.EncoderWrite writer;
    private LibFlac.EncoderSeek seeker;
    private LibFlac.EncoderTell teller;

    public final boolean setVerify(boolean value)
    {
        verify = value;
        return true;
    }

    /** Levels 0 to 8; libFLAC treats a larger one as 8. */
    public final boolean setCompressionLevel(int value)
    {
        compressionLevel = value;
        return true;
    }

    /** The setters below return false for a value outside what libFLAC's init accepts. */
    public final boolean setChannels(int value)
    {
        channels = value;
        return value >= 1 && value <= 8;
    }

    public final boolean setBitsPerSample(int value)
    {
        bitsPerSample = value;
        return value >= 4 && value <= 32;
    }

    public final boolean setSampleRate(int value)
    {
        sampleRate = value;
        return lib.FLAC__format_sample_rate_is_valid(value);
    }

    /**
     * Starts a stream; returns 0 or the libFLAC init status (see initStatusMessages). With seek
     * and tell, libFLAC rewrites STREAMINFO with the totals at finish. No metadata callback is
     * taken.
     */
    public final int initStream(final WriteCallback write, final SeekCallback seek, final TellCallback tell, final Void metadata)
    {
        lib.FLAC__stream_encoder_set_verify(encoder, verify);
        lib.FLAC__stream_encoder_set_compression_level(encoder, compressionLevel);
        lib.FLAC__stream_encoder_set_channels(encoder, channels);
        lib.FLAC__stream_encoder_set_bits_per_sample(encoder, bitsPerSample);
        lib.FLAC__stream_encoder_set_sample_rate(encoder, sampleRate);
        writer = (e, buffer, bytes, samples, frame, data) ->
                write.onWrite(this, buffer.getByteArray(0, (int) bytes), 0, (int) bytes, samples, frame);
        seeker = (e, offset, data) -> seek.onSeek(this, offset);
        teller = (e, offset, data) -> {
            try
            {
                offset.setLong(0, tell.onTell(this));
                return 0;
            }
            catch (IOException ex)
            {
                return 1;
            }
            catch (UnsupportedOperationException ex)
            {
                return 2;
            }
        };
        return lib.FLAC__stream_encoder_init_stream(encoder, writer, seeker, teller, null, null);
    }

    /** Encodes samples per channel from buffer[channel][0..samples). */
    public final boolean process(int[][] buffer, int samples)
    {
        if (channelBuffers.length != buffer.length || capacity < samples)
        {
            channelBuffers = new Pointer[buffer.length];
            for (int c = 0; c < buffer.length; c++)
                channelBuffers[c] = new Memory(4L * samples);
            capacity = samples;
        }
        for (int c = 0; c < buffer.length; c++)
            channelBuffers[c].write(0, buffer[c], 0, samples);
        return lib.FLAC__stream_encoder_process(encoder, channelBuffers, samples);
    }

    /** Encodes what is left, completes STREAMINFO and ends the stream. */
    public final boolean finish()
    {
        return lib.FLAC__stream_encoder_finish(encoder);
    }

    public final void release()
    {
        lib.FLAC__stream_encoder_delete(encoder);
        encoder = null;
    }
}
