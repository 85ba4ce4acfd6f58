package vorbis;

import com.sun.jna.Library;
import com.sun.jna.Memory;
import com.sun.jna.Native;
import com.sun.jna.Pointer;

/**
 * Small replacement for the outside package vorbis: a vorbis_info, handing on to Debian's
 * libvorbis and libvorbisenc through JNA.
 */
public final class VorbisInfo extends Memory {
    interface Enc extends Library {
        int vorbis_encode_init(Pointer vi, long channels, long rate, long maxBitrate, long nominalBitrate, long minBitrate);
        int vorbis_encode_init_vbr(Pointer vi, long channels, long rate, float quality);
    }

    private static final Enc ENC = Native.load("vorbisenc", Enc.class);

    public VorbisInfo() {
        super(56); // sizeof(vorbis_info) on 64-bit Linux
    }

    public final void init() {
        VorbisAnalysis.LIB.vorbis_info_init(this);
    }

    public final int initVbr(int channels, int rate, float quality) {
        return ENC.vorbis_encode_init_vbr(this, channels, rate, quality);
    }

    /** Bitrates in bits per second; -1 leaves a bound unset. */
    public final int initBitrate(int channels, int rate, int maxBitrate, int nominalBitrate, int minBitrate) {
        return ENC.vorbis_encode_init(this, channels, rate, maxBitrate, nominalBitrate, minBitrate);
    }
}
