package vorbis;

import com.sun.jna.Memory;
import ogg.OggPacketBuffer;

/**
 * Small replacement for the outside package vorbis: a vorbis_block, handing on to Debian's
 * libvorbis through JNA.
 */
public final class VorbisBlockState extends Memory {
    public VorbisBlockState() {
        super(192); // sizeof(vorbis_block) on 64-bit Linux
    }

    /** A null packet leaves the packet to the bitrate manager (vorbis_bitrate_flushpacket). */
    public final int analyze(OggPacketBuffer packet) {
        return VorbisAnalysis.LIB.vorbis_analysis(this, packet);
    }

    public final int addBlock() {
        return VorbisAnalysis.LIB.vorbis_bitrate_addblock(this);
    }

    /** Frees the block's buffers (vorbis_block_clear). */
    @Override
    public final void clear() {
        VorbisAnalysis.LIB.vorbis_block_clear(this);
    }
}
