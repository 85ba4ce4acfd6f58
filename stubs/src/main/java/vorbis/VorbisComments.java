package vorbis;

import com.sun.jna.Memory;

/**
 * Small replacement for the outside package vorbis: a vorbis_comment, handing on to Debian's
 * libvorbis through JNA.
 */
public final class VorbisComments extends Memory {
    public VorbisComments() {
        super(32); // sizeof(vorbis_comment) on 64-bit Linux
    }

    public final void init() {
        VorbisAnalysis.LIB.vorbis_comment_init(this);
    }

    public final void addTag(String tag, String value) {
        VorbisAnalysis.LIB.vorbis_comment_add_tag(this, tag, value);
    }
}
