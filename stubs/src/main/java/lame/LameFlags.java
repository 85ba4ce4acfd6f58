/*
 * Holds a native lame_global_flags pointer and passes each getter and setter straight to the
 * matching libmp3lame function, which is loaded once through JNA and shared by every instance.
 */
package lame;

import com.sun.jna.Library;
import com.sun.jna.Native;
import com.sun.jna.Pointer;

import java.nio.ByteBuffer;

/**
 * Small replacement for the outside package lame: the encoder settings (lame_global_flags),
 * handing on to Debian's libmp3lame through JNA.
 */
public final class LameFlags {
    interface Lib extends Library {
        Pointer lame_init();
        int lame_init_params(Pointer gfp);
        int lame_close(Pointer gfp);
        void id3tag_init(Pointer gfp);
        int lame_get_VBR(Pointer gfp);
        int lame_set_VBR(Pointer gfp, int mode);
        int lame_set_VBR_quality(Pointer gfp, float quality);
        int lame_set_brate(Pointer gfp, int kbps);
        int lame_get_brate(Pointer gfp);
        int lame_set_VBR_min_bitrate_kbps(Pointer gfp, int kbps);
        int lame_set_VBR_mean_bitrate_kbps(Pointer gfp, int kbps);
        int lame_set_bWriteVbrTag(Pointer gfp, int on);
        int lame_set_num_channels(Pointer gfp, int channels);
        int lame_set_in_samplerate(Pointer gfp, int rate);
        int lame_set_out_samplerate(Pointer gfp, int rate);
        int lame_encode_buffer_interleaved(Pointer gfp, short[] pcm, int samples, ByteBuffer mp3, int size);
        int lame_encode_flush(Pointer gfp, byte[] mp3, int size);
        long lame_get_id3v1_tag(Pointer gfp, byte[] buffer, long size);
        long lame_get_lametag_frame(Pointer gfp, byte[] buffer, long size);
    }

    static final Lib LIB = Native.load("mp3lame", Lib.class);

    final Pointer gfp;

    LameFlags(Pointer gfp) {
        this.gfp = gfp;
    }

    /** 0 CBR, 1..2 and 4 VBR, 3 ABR. */
    public final int getVbrMode() {
        return LIB.lame_get_VBR(gfp);
    }

    public final void setVbrMode(int mode) {
        LIB.lame_set_VBR(gfp, mode);
    }

    public final void setVbrQuality(float quality) {
        LIB.lame_set_VBR_quality(gfp, quality);
    }

    public final int getBitrate() {
        return LIB.lame_get_brate(gfp);
    }

    public final void setBitrate(int kbps) {
        LIB.lame_set_brate(gfp, kbps);
    }

    public final void setMinBitrate(int kbps) {
        LIB.lame_set_VBR_min_bitrate_kbps(gfp, kbps);
    }

    public final void setAbrMeanBitrate(int kbps) {
        LIB.lame_set_VBR_mean_bitrate_kbps(gfp, kbps);
    }

    public final void setWriteVbrTag(boolean write) {
        LIB.lame_set_bWriteVbrTag(gfp, write ? 1 : 0);
    }

    /** Returns true when the library refuses the channel count. */
    public final boolean setChannels(int channels) {
        return LIB.lame_set_num_channels(gfp, channels) < 0;
    }

    /** The stream's rate, in and out, so the library does not resample. */
    public final int setSampleRate(int rate) {
        return LIB.lame_set_in_samplerate(gfp, rate) | LIB.lame_set_out_samplerate(gfp, rate);
    }
}
