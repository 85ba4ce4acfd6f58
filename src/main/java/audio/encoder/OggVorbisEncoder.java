/*
 * Converts interleaved short samples to floats, feeds them to Vorbis analysis, wraps the resulting
 * packets into Ogg pages and writes those pages to a FileOutputStream. init creates the five
 * stream objects once. startWrite sets them up for one file and writes the three header packets.
 * write and closeFile push audio through the same block, packet and page loop, and release drops
 * the objects so init can run again. The endOfStream flag stops all page output after the
 * end-of-stream page, and write also returns early once it is set.
 */
package audio.encoder;

import logging.EventLogger;
import ogg.OggPacketBuffer;
import ogg.OggPage;
import ogg.OggStream;
import vorbis.VorbisAnalysis;
import vorbis.VorbisAudioBuffer;
import vorbis.VorbisBlockState;
import vorbis.VorbisComments;
import vorbis.VorbisInfo;

import java.io.FileOutputStream;
import java.io.IOException;

public final class OggVorbisEncoder extends AudioEncoder {
    public static final short[] BITRATES = {64, 96, 128, 160, 192, 256, 320};

    private EventLogger logger = EventLogger.getInstance();

    private int sampleRate = -1;
    private int channels = -1;
    private float scale = 0.0F;

    private FileOutputStream outputStream = null;
    private String outputPath = null;

    private int bytesWritten = 0;
    private boolean endOfStream = false;

    private boolean vbrEnabled = false;
    private float vbrQuality = 0.4F;
    private int bitrateIndex = 2;

    private OggStream oggStream = null;
    private OggPage oggPage = null;
    private OggPacketBuffer packetBuffer = null;
    private VorbisAnalysis analysis = null;
    private VorbisBlockState blockState = null;

    /**
     * The shifts group left to right, so 16 bits gives (1 << 16) >> 1 = 32768 and a scale of
     * 1/32768. Then -32768 maps to -1.0 and 32767 to just under 1.
     */
    @Override
    public final void configure(int sampleRate, int bitsPerSample, int channels, int blockSize) {
        this.sampleRate = sampleRate;
        this.channels = channels;
        // maps signed samples to the range -1..1
        this.scale = 1.0F / (1 << bitsPerSample >> 1);
    }

    /**
     * Only the setting for the chosen mode is updated. A quality outside 0.1 to 1.0 becomes 0.4,
     * and a bad index becomes 2, which is 128 kbps.
     */
    public final void setEncodingOptions(boolean vbrEnabled, int bitrateIndex, float quality) {
        this.vbrEnabled = vbrEnabled;
        if (vbrEnabled) {
            if (quality < 0.1F || quality > 1.0F)
                quality = 0.4F;
            this.vbrQuality = quality;
        } else {
            if (bitrateIndex < 0 || bitrateIndex >= BITRATES.length) {
                bitrateIndex = 2;
            }
            this.bitrateIndex = bitrateIndex;
        }
    }

    public final boolean isVbr() {
        return vbrEnabled;
    }

    public final int getBitrateIndex() {
        return bitrateIndex;
    }

    public final float getVbrQuality() {
        return vbrQuality;
    }

    @Override
    public final String getName() {
        return "OggVorbis";
    }

    @Override
    public final void init() throws IOException {
        // Any object left over from an earlier init makes this throw, and release clears them all.
        if ((oggStream != null) || (oggPage != null) || (packetBuffer != null) || (analysis != null) || (blockState != null))
            throw new IOException("Error: cannot init encoder, already initialized");

        oggStream = new OggStream();
        oggPage = new OggPage();
        packetBuffer = new OggPacketBuffer();
        analysis = new VorbisAnalysis();
        blockState = new VorbisBlockState();
    }

    @Override
    public final void release() {
        synchronized (this) {
            closeFile();
            oggStream = null;
            oggPage = null;
            packetBuffer = null;
            analysis = null;
            blockState = null;
        }
    }

    @Override
    public final void startWrite(String filePath) throws IOException {
        bytesWritten = 0;

        filePath = filePath + ".ogg";
        logger.log(1, "OggVorbisEncoder", "startWrite", "MsgStartFileWrite1", filePath);

        if (outputStream != null)
            throw new IOException("Error start write new file, old file not null");

        // Reset for each file, since the previous file's end page left it set.
        endOfStream = false;

        VorbisAnalysis analysis = this.analysis;
        OggPacketBuffer packet = this.packetBuffer;
        OggStream stream = this.oggStream;
        OggPage page = this.oggPage;

        // Requires init, because these fields are null before it. Resetting the page and packet
        // discards leftovers from the previous file.
        page.reset();
        packet.reset();

        {
            VorbisInfo info = new VorbisInfo();
            VorbisComments comments = new VorbisComments();
            info.init();
            if (vbrEnabled) {
                if (info.initVbr(channels, sampleRate, vbrQuality) < 0)
                    throw new IOException("Can't init encoder");
            } else {
                // The nominal bitrate is passed in bits per second, so index 2 passes 128 * 1000 =
                // 128000.
                if (info.initBitrate(channels, sampleRate, -1, BITRATES[bitrateIndex] * 1000, -1) < 0)
                    throw new IOException("Can't init encoder");
            }
            comments.init();
            comments.addTag("ENCODER", "OggVorbisEncoder");
            analysis.init(info);
            analysis.initBlock(blockState);
            // The cast applies before &, and masking with Integer.MAX_VALUE clears the sign bit,
            // so the time-based serial number is never negative.
            stream.init((int) System.currentTimeMillis() & Integer.MAX_VALUE);
            {
                OggPacketBuffer packet1 = new OggPacketBuffer();
                OggPacketBuffer packet2 = new OggPacketBuffer();
                OggPacketBuffer packet3 = new OggPacketBuffer();
                // All three header packets enter the stream before any audio packet.
                analysis.writeHeaders(comments, packet1, packet2, packet3);
                stream.packetIn(packet1);
                stream.packetIn(packet2);
                stream.packetIn(packet3);
            }
        }
        // Opened only once the Vorbis state is set up, so closeFile never drains a state that failed.
        outputStream = new FileOutputStream(filePath);
        outputPath = filePath;
        // Loops until flush returns 0, writing each page's header and body, and bytesWritten
        // counts both parts.
        while (stream.flush(page) != 0) {
            outputStream.write(page.header, page.headerOffset, page.headerLength);
            outputStream.write(page.body, page.bodyOffset, page.bodyLength);
            bytesWritten += page.headerLength;
            bytesWritten += page.bodyLength;
        }
    }

    @Override
    public final void write(short[] data, int size) {
        synchronized (this) {
            if (outputStream == null)
                return;
            if (endOfStream)
                return;

            VorbisAnalysis analysis = this.analysis;
            VorbisBlockState blockState = this.blockState;
            OggPacketBuffer oggPacketBuffer = this.packetBuffer;
            OggStream oggStream = this.oggStream;
            OggPage oggPage = this.oggPage;
            int channels = this.channels;

            // Buffer space is requested for the whole array, data.length / channels frames, which
            // covers the size / channels frames actually filled.
            VorbisAudioBuffer audioBuffer = analysis.getBuffer(data.length / channels);
            float[][] buffer = audioBuffer.samples;
            int bufferOfs = audioBuffer.offset;
            float scale = this.scale;

            // de-interleave and scale the samples into one buffer per channel
            for (int channel = 0; channel < channels; channel++) {
                float[] channelBuffer = buffer[channel];

                int bOfs = bufferOfs;
                // A channel reads every channels-th sample starting at its own index. In stereo
                // with data a,b,c,d, channel 1 gets b and d, each multiplied by scale.
                for (int i = channel; i < size; i += channels) {
                    channelBuffer[bOfs++] = data[i] * scale;
                }
            }

            // Reports only the frames actually filled, size / channels, not the space requested.
            analysis.wrote(size / channels);

            try {
                // Each complete block is analyzed and added, its packets go into the stream, and
                // every page the stream can emit is written.
                while (analysis.nextBlock(blockState)) {
                    blockState.analyze(null);
                    blockState.addBlock();
                    while (analysis.nextPacket(oggPacketBuffer)) {
                        oggStream.packetIn(oggPacketBuffer);
                        while (!endOfStream && (oggStream.pageOut(oggPage) != 0)) {
                            outputStream.write(oggPage.header, oggPage.headerOffset, oggPage.headerLength);
                            outputStream.write(oggPage.body, oggPage.bodyOffset, oggPage.bodyLength);
                            bytesWritten += oggPage.headerLength;
                            bytesWritten += oggPage.bodyLength;
                            // After the end-of-stream page no more pages are written, and later
                            // calls return early.
                            if (oggPage.isEndOfStream()) {
                                endOfStream = true;
                            }
                        }
                    }
                }
            } catch (IOException ex) {
                // The IOException escapes unchanged, although write declares none.
                throw sneakyThrow(ex);
            }
        }
    }

    @Override
    public final void closeFile() {
        synchronized (this) {
            if (outputStream != null) {
                try {
                    // Reporting zero new frames and then running the same loop as write drains
                    // whatever analysis still holds before the file closes.
                    analysis.wrote(0);
                    while (analysis.nextBlock(blockState)) {
                        blockState.analyze(null);
                        blockState.addBlock();
                        while (analysis.nextPacket(packetBuffer)) {
                            oggStream.packetIn(packetBuffer);
                            while (!endOfStream && (oggStream.pageOut(oggPage) != 0)) {
                                outputStream.write(oggPage.header, oggPage.headerOffset, oggPage.headerLength);
                                outputStream.write(oggPage.body, oggPage.bodyOffset, oggPage.bodyLength);
                                bytesWritten += oggPage.headerLength;
                                bytesWritten += oggPage.bodyLength;
                                if (oggPage.isEndOfStream()) {
                                    endOfStream = true;
                                }
                            }
                        }
                    }
                } catch (IOException ex) {
                    EventLogger.getInstance().log(4, "OggVorbisEncoder", "close", ex.getMessage(), ex);
                } finally {
                    // The stream is closed even if draining failed.
                    try {
                        outputStream.close();
                    } catch (IOException exception) {
                    }
                }
                // startWrite calls init on the stream and the analysis again for the next file,
                // and the cleared objects are reused after that.
                if (oggStream != null)
                    oggStream.clear();
                if (blockState != null)
                    blockState.clear();
                if (analysis != null)
                    analysis.clear();
                outputStream = null;
            }

            // Logged even when no file was open, using the last path and count.
            logger.log(1, "OggVorbisEncoder", "close", "MsgCloseFile2", outputPath, Integer.toString(bytesWritten));
        }
    }

    // rethrows a checked exception without declaring it
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        // At each call site T is inferred as RuntimeException, so no throws clause is needed and
        // the original exception propagates.
        throw (T) thrown;
    }
}
