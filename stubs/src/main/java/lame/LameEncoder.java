package lame;

/**
 * Small replacement for the outside package lame: ID3 tags, handing on to Debian's libmp3lame
 * through JNA.
 */
public final class LameEncoder {
    public static void initTags(LameFlags flags) {
        LameFlags.LIB.id3tag_init(flags.gfp);
    }

    /** Copies the ID3v1 tag into buffer; returns its length, 0 when there is none. */
    public static int getTrailer(LameFlags flags, byte[] buffer, int size) {
        return (int) LameFlags.LIB.lame_get_id3v1_tag(flags.gfp, buffer, size);
    }
}
