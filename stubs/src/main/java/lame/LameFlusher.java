package lame;

/**
 * Small replacement for the outside package lame: the LAME tag frame, handing on to Debian's
 * libmp3lame through JNA.
 */
public final class LameFlusher {
    /** Copies the LAME tag frame into buffer; returns its length, 0 when the tag is off. */
    public static int getHeaderFrame(LameFlags flags, byte[] buffer, int size) {
        return (int) LameFlags.LIB.lame_get_lametag_frame(flags.gfp, buffer, size);
    }
}
