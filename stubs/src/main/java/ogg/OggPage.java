package ogg;

import com.sun.jna.Memory;

/**
 * Small replacement for the outside package ogg: an ogg_page, handing on to Debian's libogg
 * through JNA. header and body are copies of the page libogg last returned.
 */
public final class OggPage extends Memory {
    public byte[] header;
    public int headerOffset;
    public int headerLength;
    public byte[] body;
    public int bodyOffset;
    public int bodyLength;

    public OggPage() {
        super(32); // sizeof(ogg_page): header, header_len, body, body_len
        clear();
    }

    public final void reset() {
        clear();
    }

    public final boolean isEndOfStream() {
        return OggStream.LIB.ogg_page_eos(this) != 0;
    }

    final int copy(int result) {
        if (result != 0) {
            headerLength = (int) getLong(8);
            header = getPointer(0).getByteArray(0, headerLength);
            bodyLength = (int) getLong(24);
            body = getPointer(16).getByteArray(0, bodyLength);
        }
        return result;
    }
}
