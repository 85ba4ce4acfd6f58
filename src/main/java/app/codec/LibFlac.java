/*
 * Declares the libFLAC C functions and callback types that JNA binds when the interface loads;
 * each method maps to the C symbol of the same name in the FLAC library. Encoder and decoder
 * pointers are opaque handles returned by the _new functions and passed back to every later call
 * until _delete.
 */
package app.codec;

import com.sun.jna.Callback;
import com.sun.jna.Library;
import com.sun.jna.Native;
import com.sun.jna.Pointer;

/**
 * JNA binding of the parts of Debian's libFLAC (libflac12) that FlacStreamEncoder and FlacDecoder
 * hand on to. FLAC__bool maps to boolean, size_t and FLAC__uint64 to long.
 */
interface LibFlac extends Library
{
    /**
     * Loaded once, on first use of the interface; if the FLAC native library cannot be found,
     * loading fails and the interface cannot be used.
     */
    LibFlac INSTANCE = Native.load("FLAC", LibFlac.class);

    interface EncoderWrite extends Callback
    {
        int invoke(Pointer encoder, Pointer buffer, long bytes, int samples, int frame, Pointer clientData);
    }

    interface EncoderSeek extends Callback
    {
        int invoke(Pointer encoder, long offset, Pointer clientData);
    }

    interface EncoderTell extends Callback
    {
        /**
         * offset points to a 64-bit value the callback fills in; the returned int is the tell
         * status.
         */
        int invoke(Pointer encoder, Pointer offset, Pointer clientData);
    }

    interface DecoderRead extends Callback
    {
        /**
         * bytes points to a size_t that holds the buffer capacity on entry, which the callback
         * replaces with the count it actually wrote.
         */
        int invoke(Pointer decoder, Pointer buffer, Pointer bytes, Pointer clientData);
    }

    interface DecoderEof extends Callback
    {
        boolean invoke(Pointer decoder, Pointer clientData);
    }

    interface DecoderWrite extends Callback
    {
        /**
         * buffer is an array of per-channel pointers to 32-bit samples, so the channel pointers
         * sit one native pointer size apart.
         */
        int invoke(Pointer decoder, Pointer frame, Pointer buffer, Pointer clientData);
    }

    interface DecoderMetadata extends Callback
    {
        void invoke(Pointer decoder, Pointer metadata, Pointer clientData);
    }

    interface DecoderError extends Callback
    {
        void invoke(Pointer decoder, int status, Pointer clientData);
    }

    boolean FLAC__format_sample_rate_is_valid(int sampleRate);

    Pointer FLAC__stream_encoder_new();
    void FLAC__stream_encoder_delete(Pointer encoder);
    boolean FLAC__stream_encoder_set_verify(Pointer encoder, boolean value);
    boolean FLAC__stream_encoder_set_compression_level(Pointer encoder, int value);
    boolean FLAC__stream_encoder_set_channels(Pointer encoder, int value);
    boolean FLAC__stream_encoder_set_bits_per_sample(Pointer encoder, int value);
    boolean FLAC__stream_encoder_set_sample_rate(Pointer encoder, int value);
    /**
     * metadata is typed as a plain Callback because callers pass null, which libFLAC takes as no
     * callback.
     */
    int FLAC__stream_encoder_init_stream(Pointer encoder, EncoderWrite write, EncoderSeek seek, EncoderTell tell, Callback metadata, Pointer clientData);
    boolean FLAC__stream_encoder_process(Pointer encoder, Pointer[] buffer, int samples);
    boolean FLAC__stream_encoder_finish(Pointer encoder);

    Pointer FLAC__stream_decoder_new();
    void FLAC__stream_decoder_delete(Pointer decoder);
    boolean FLAC__stream_decoder_set_md5_checking(Pointer decoder, boolean value);
    /**
     * seek, tell and length are plain Callbacks for the same reason; passing null leaves the
     * decoder without seeking.
     */
    int FLAC__stream_decoder_init_stream(Pointer decoder, DecoderRead read, Callback seek, Callback tell, Callback length, DecoderEof eof,
            DecoderWrite write, DecoderMetadata metadata, DecoderError error, Pointer clientData);
    boolean FLAC__stream_decoder_process_single(Pointer decoder);
    int FLAC__stream_decoder_get_state(Pointer decoder);
    boolean FLAC__stream_decoder_finish(Pointer decoder);
}
