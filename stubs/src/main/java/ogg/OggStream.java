package ogg;

import com.sun.jna.Library;
import com.sun.jna.Memory;
import com.sun.jna.Native;
import com.sun.jna.Pointer;

/**
 * Small replacement for the outside package ogg: an ogg_stream_state in native memory, handing on
 * to Debian's libogg through JNA.
 */
public final class OggStream extends Memory {
    interface Lib extends Library {
        int ogg_stream_init(Pointer os, int serialno);
        int ogg_stream_clear(Pointer os);
        int ogg_stream_packetin(Pointer os, Pointer op);
        int ogg_stream_pageout(Pointer os, Pointer og);
        int ogg_stream_flush(Pointer os, Pointer og);
        int ogg_page_eos(Pointer og);
    }

    static final Lib LIB = Native.load("ogg", Lib.class);

    public OggStream() {
        super(408); // sizeof(ogg_stream_state) on 64-bit Linux
    }

    public final int init(int serialNo) {
        return LIB.ogg_stream_init(this, serialNo);
    }

    public final int packetIn(OggPacketBuffer packet) {
        return LIB.ogg_stream_packetin(this, packet);
    }

    /** Returns 0 when no page is ready, otherwise fills page with copies of the next page. */
    public final int pageOut(OggPage page) {
        return page.copy(LIB.ogg_stream_pageout(this, page));
    }

    /** Like pageOut, but forces out a page of whatever packets are waiting. */
    public final int flush(OggPage page) {
        return page.copy(LIB.ogg_stream_flush(this, page));
    }

    /** Frees the stream's buffers (ogg_stream_clear). */
    @Override
    public final void clear() {
        LIB.ogg_stream_clear(this);
    }
}
