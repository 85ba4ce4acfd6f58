package vorbis;

import com.sun.jna.Library;
import com.sun.jna.Memory;
import com.sun.jna.Native;
import com.sun.jna.Pointer;
import ogg.OggPacketBuffer;

/**
 * Small replacement for the outside package vorbis: the encoder state (vorbis_dsp_state), handing
 * on to Debian's libvorbis through JNA. getBuffer hands out Java arrays; wrote copies them into
 * the library's buffer.
 */
public final class VorbisAnalysis extends Memory {
    interface Lib extends Library {
        void vorbis_info_init(Pointer vi);
        void vorbis_comment_init(Pointer vc);
        void vorbis_comment_add_tag(Pointer vc, String tag, String contents);
        int vorbis_analysis_init(Pointer v, Pointer vi);
        int vorbis_block_init(Pointer v, Pointer vb);
        int vorbis_analysis_headerout(Pointer v, Pointer vc, Pointer op, Pointer opComm, Pointer opCode);
        Pointer vorbis_analysis_buffer(Pointer v, int vals);
        int vorbis_analysis_wrote(Pointer v, int vals);
        int vorbis_analysis_blockout(Pointer v, Pointer vb);
        int vorbis_bitrate_flushpacket(Pointer v, Pointer op);
        void vorbis_dsp_clear(Pointer v);
        int vorbis_analysis(Pointer vb, Pointer op);
        int vorbis_bitrate_addblock(Pointer vb);
        int vorbis_block_clear(Pointer vb);
    }

    static final Lib LIB = Native.load("vorbis", Lib.class);

    // libvorbis keeps a pointer to the vorbis_info, so it must stay alive with this state
    private VorbisInfo info;
    private VorbisAudioBuffer buffer;

    public VorbisAnalysis() {
        super(144); // sizeof(vorbis_dsp_state) on 64-bit Linux
    }

    public final int init(VorbisInfo info) {
        this.info = info;
        return LIB.vorbis_analysis_init(this, info);
    }

    public final int initBlock(VorbisBlockState block) {
        return LIB.vorbis_block_init(this, block);
    }

    public final int writeHeaders(VorbisComments comments, OggPacketBuffer header, OggPacketBuffer comment, OggPacketBuffer code) {
        return LIB.vorbis_analysis_headerout(this, comments, header, comment, code);
    }

    /** Returns one array of frames per channel (vorbis_info.channels at offset 4). */
    public final VorbisAudioBuffer getBuffer(int frames) {
        buffer = new VorbisAudioBuffer(new float[info.getInt(4)][frames]);
        return buffer;
    }

    /** Copies frames of the last buffer into libvorbis; 0 marks the end of input. */
    public final int wrote(int frames) {
        if (frames > 0) {
            Pointer channels = LIB.vorbis_analysis_buffer(this, frames);
            for (int c = 0; c < buffer.samples.length; c++)
                channels.getPointer((long) c * Native.POINTER_SIZE).write(0, buffer.samples[c], buffer.offset, frames);
        }
        return LIB.vorbis_analysis_wrote(this, frames);
    }

    public final boolean nextBlock(VorbisBlockState block) {
        return LIB.vorbis_analysis_blockout(this, block) == 1;
    }

    public final boolean nextPacket(OggPacketBuffer packet) {
        return LIB.vorbis_bitrate_flushpacket(this, packet) == 1;
    }

    /** Frees the state's buffers (vorbis_dsp_clear). */
    @Override
    public final void clear() {
        LIB.vorbis_dsp_clear(this);
    }
}
