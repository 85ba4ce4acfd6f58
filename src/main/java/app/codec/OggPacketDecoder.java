/*
 * Wraps codec packets into Ogg pages and passes them to a ViewPanel writer, and reads pages back
 * through callbacks. startStream must run before decodePacket. decodePacket then needs a 4-byte
 * stream marker packet before any data, puts a 13-byte mapping header in front of the first real
 * packet, and after each packet writes every finished page, header first and body second. readPage
 * reads a page in three steps (fixed 27-byte header, segment table, body) and sets encoder.status
 * on failure; readPageData reads the header and body of an already filled page again.
 */
package app.codec;

import app.codec.ogg.OggPacket;
import app.codec.ogg.OggPage;
import app.codec.ogg.OggStream;
import java.io.IOException;

final class OggPacketDecoder extends StreamDecoderBase
{
    private static final byte[] typeByte = { 0x01 };
    private static final byte[] zeroByte = { 0x00 };
    /**
     * pageSequence is passed to OggStream.init; resetCounters sets both counters back to zero.
     */
    private int pageSequence = 0;
    private int packetCounter = 0;

    private final OggStream pageDecoder = new OggStream();
    private final OggPage pageBuffer = new OggPage();
    private boolean started = false;
    private boolean firstPacket = false;
    /**
     * Holds the sample total of all accepted packets; each packet is stamped with this total plus
     * its own samples, so its granule marks where the packet ends.
     */
    private long granulePosition = 0;

    private static final byte[] oggCapturePattern = {'O', 'g', 'g', 'S'};
    private static final byte[] zeroSerialBuffer = new byte[8];

    /**
     * Returns false, with state unchanged, if init fails; otherwise started is cleared, so the
     * marker packet is required again.
     */
    final boolean startStream()
    {
        int ret = pageDecoder.init(pageSequence);
        if (ret != 0)
            return false;
        started = false;
        firstPacket = true;
        granulePosition = 0;
        return true;
    }

    final void flushDecoder()
    {
        pageDecoder.flush();
    }

    final void resetCounters()
    {
        pageSequence = 0;
        packetCounter = 0;
    }

    /**
     * Returns 0 on success and 1 on any rejected packet or failed write. Until the marker arrives,
     * only the branch at the end runs.
     */
    final int decodePacket(byte[] packet, int length, int samples, int currentFrame, boolean isLast, ViewPanel writer, Object clientData)
    {
        // Zero-sample packets are flushed to pages at once, while packets with samples are written
        // only when pageOut yields a page.
        boolean noSamples = samples == 0;
        if (started)
        {
            OggPacket oggPacket = new OggPacket();
            // 51 bytes hold a 13-byte mapping header plus the 38-byte first packet: byte 0 is 127,
            // bytes 1-4 mappingId, 5 type, 6 zero, 7-8 packetCounter, 9-12 the stream marker,
            // 13-50 the packet.
            byte[] header = new byte[51];
            oggPacket.clear();
            // Example: granulePosition 4096 and samples 1024 give 5120.
            oggPacket.granulePosition = granulePosition + samples;
            if (firstPacket)
            {
                int pos = 0;
                // The first packet must be exactly 38 bytes long
                if (length != 38)
                    return 1;
                header[pos] = 127;
                pos++;
                System.arraycopy(mappingId, 0, header, pos, 4);
                pos += 4;
                System.arraycopy(typeByte, 0, header, pos, 1);
                pos++;
                System.arraycopy(zeroByte, 0, header, pos, 1);
                pos++;
                // The counter is written big-endian in two bytes, so only its low 16 bits are
                // kept.
                header[pos] = (byte) (packetCounter >>> 8);
                pos++;
                header[pos] = (byte) packetCounter;
                pos++;
                System.arraycopy(ByteUtils.streamMarker, 0, header, pos, 4);
                pos += 4;
                System.arraycopy(packet, 0, header, pos, length);
                oggPacket.data = header;
                oggPacket.offset = 0;
                oggPacket.length = header.length;
                oggPacket.beginOfStream = true;
                firstPacket = false;
            }
            else
            {
                oggPacket.data = packet;
                oggPacket.offset = 0;
                oggPacket.length = length;
            }
            if (isLast)
                oggPacket.endOfStream = true;

            OggStream stream = this.pageDecoder;
            if (stream.packetIn(oggPacket) != 0)
                return 1;

            // Packets without samples are flushed to pages right away
            if (noSamples)
            {
                // Each page is written as its header, then its body. A nonzero write result is a
                // failure: a failed header write returns at once, and a failed body write ends the
                // loop at the return 1 below.
                do
                {
                    if (stream.flushPage(pageBuffer) == 0)
                    {
                        // The granule total advances only after all pending pages have been
                        // written.
                        granulePosition += samples;
                        return 0;
                    }
                    if (writer.write(clientData, pageBuffer.data, pageBuffer.offset, pageBuffer.headerLength, 0, currentFrame) != 0)
                        return 1;
                } while (writer.write(clientData, pageBuffer.body, pageBuffer.bodyOffset, pageBuffer.bodyLength, 0, currentFrame) == 0);
                return 1;
            }
            do
            {
                // Same header-then-body loop as above, but pages come from pageOut.
                if (stream.pageOut(pageBuffer) == 0)
                {
                    granulePosition += samples;
                    return 0;
                }
                if (writer.write(clientData, pageBuffer.data, pageBuffer.offset, pageBuffer.headerLength, 0, currentFrame) != 0)
                    return 1;
            } while (writer.write(clientData, pageBuffer.body, pageBuffer.bodyOffset, pageBuffer.bodyLength, 0, currentFrame) == 0);
            return 1;
        }

        // Before the stream has started only the 4-byte marker is accepted
        if (!noSamples || currentFrame != 0 || samples != 0 || length != 4
            || ByteUtils.compare(packet, 0, ByteUtils.streamMarker, 0, ByteUtils.streamMarker.length) != 0)
            return 1;
        // The marker must have zero samples, so granulePosition does not change here.
        started = true;
        granulePosition += samples;
        return 0;
    }

    /**
     * Reads until size bytes have arrived, in as many callback calls as needed. A negative count
     * sets status 2, an IOException sets status 5, and UnsupportedOperationException returns false
     * without setting a status.
     */
    static boolean readFully(FlacStreamEncoder encoder, byte[] buffer, int offset, int size, ReadCallback callback)
    {
        try
        {
            while (size > 0)
            {
                int bytes = callback.read(encoder, buffer, offset, size);
                if (bytes < 0)
                {
                    encoder.status = 2;
                    return false;
                }
                size -= bytes;
                offset += bytes;
            }
            return true;
        }
        catch (IOException e)
        {
            // The callback failed, whatever size is left
            if (size > 0)
            {
                encoder.status = 5;
                return false;
            }
            encoder.status = 5;
            return false;
        }
        catch(UnsupportedOperationException e)
        {
            return false;
        }
    }

    static void clearPage(OggPage page)
    {
        page.data = null;
        page.offset = 0;
        page.headerLength = 0;
        page.body = null;
        page.bodyOffset = 0;
        page.bodyLength = 0;
    }

    /**
     * The closing clearPage call also zeroes headerLength and bodyLength, so the page ends fully
     * empty.
     */
    static void resetPage(OggPage page)
    {
        page.data = null;
        page.offset = 0;
        page.body = null;
        page.bodyOffset = 0;
        clearPage(page);
    }

    /**
     * A probe result of 0 goes on, 1 sets status 5, and any other nonzero value fails without a
     * status. The header buffer holds 27 + 255 bytes, the largest header with a full segment
     * table.
     */
    static boolean readPage(FlacStreamEncoder encoder, long ptr, OggPage page, WriteCallback target, ReadCallback callback)
    {
        if (target == null)
            return false;

        int ret = target.probe(encoder, ptr);
        if (ret != 0)
        {
            if (ret == 1)
                encoder.status = 5;
            return false;
        }

        page.data = new byte[27 + 255];
        page.offset = 0;

        if (!readFully(
            encoder, page.data, page.offset, 27, callback))
            return false;

        // The header is 27 fixed bytes plus one byte per segment; 3 segments give 30.
        page.headerLength = 27 + (page.data[page.offset + 26] & 0xff);
        if (ByteUtils.compare(page.data, page.offset, oggCapturePattern, 0, 4) != 0 ||         // capture pattern
            (page.data[page.offset + 5] & 0x01) != 0 || // header type flag bit 0 must be clear
            ByteUtils.compare(page.data, page.offset + 6, zeroSerialBuffer, 0, 8) != 0 || // bytes 6..13 must be zero
            page.data[page.offset + 26] == 0)
        {
            encoder.status = 2;
            return false;
        }

        // This second read fills the segment table right after the fixed bytes.
        if (!readFully(encoder, page.data, page.offset + 27, (page.data[page.offset + 26] & 0xff), callback))
            return false;

        int i;
        int segmentCount = (page.data[page.offset + 26] & 0xff);
        // Every segment before the last must be 255. After the loop i is segmentCount - 1, so the
        // body length is 255 per full segment plus the last one: 255, 255, 100 gives 2 * 255 + 100
        // = 610.
        for(i = 0; i < segmentCount - 1; i++)
            if (page.data[page.offset + i + 27] != -1)
            {
                encoder.status = 2;
                return false;
            }
        page.bodyLength = 255 * i + (page.data[page.offset + i + 27] & 0xff);
        page.body = new byte[page.bodyLength];
        page.bodyOffset = 0;

        if (!readFully(encoder, page.body, page.bodyOffset, page.bodyLength, callback))
            return false;

        // Bytes 22-25, the Ogg page checksum field, are kept before page.reset() and compared
        // afterwards; any difference fails with status 2.
        byte[] tmp = new byte[4];
        System.arraycopy(page.data, page.offset + 22, tmp, 0, 4);

        page.reset();
        if (ByteUtils.compare(tmp, 0, page.data, page.offset + 22, 4) != 0)
        {
            encoder.status = 2;
            return false;
        }
        return true;
    }

    /**
     * The page must already hold its arrays and lengths, as readPage leaves them. Each read must
     * return 0; any other result sets status 5.
     */
    static boolean readPageData(FlacStreamEncoder encoder, long ptr, OggPage page, WriteCallback target, SeekCallback callback)
    {
        if (target == null)
            return false;
        int ret = target.probe(encoder, ptr);
        if (ret != 0)
        {
            if (ret == 1)
                encoder.status = 5;
            return false;
        }

        page.reset();

        ret = callback.read(
            encoder, page.data, page.offset, page.headerLength, 0, 0);
        if (ret != 0)
        {
            encoder.status = 5;
            return false;
        }

        ret = callback.read(
            encoder, page.body, page.bodyOffset, page.bodyLength, 0, 0);
        if (ret != 0)
        {
            encoder.status = 5;
            return false;
        }
        return true;
    }
}
