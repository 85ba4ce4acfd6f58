package lame;

import java.nio.ByteBuffer;

/**
 * Small replacement for the outside package lame: encoder life cycle and encoding, handing on to
 * Debian's libmp3lame through JNA.
 */
public final class LameSession {
    public static LameFlags createFlags() {
        return new LameFlags(LameFlags.LIB.lame_init());
    }

    public static int initParams(LameFlags flags) {
        return LameFlags.LIB.lame_init_params(flags.gfp);
    }

    public static int close(LameFlags flags) {
        return LameFlags.LIB.lame_close(flags == null ? null : flags.gfp);
    }

    /** Encodes interleaved samples (samples per channel) into out[offset..offset + size). */
    public static int encode(LameFlags flags, short[] pcm, int samples, byte[] out, int offset, int size) {
        return LameFlags.LIB.lame_encode_buffer_interleaved(flags.gfp, pcm, samples, ByteBuffer.wrap(out, offset, size), size);
    }

    public static int flush(LameFlags flags, byte[] out, int size) {
        return LameFlags.LIB.lame_encode_flush(flags.gfp, out, size);
    }
}
