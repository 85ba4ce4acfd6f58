package ogg;

import com.sun.jna.Memory;

/**
 * Small replacement for the outside package ogg: an ogg_packet in native memory, handed between
 * Debian's libvorbis and libogg through JNA.
 */
public final class OggPacketBuffer extends Memory {
    public OggPacketBuffer() {
        super(48); // sizeof(ogg_packet)
        clear();
    }

    public final void reset() {
        clear();
    }
}
