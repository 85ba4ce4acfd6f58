/*
 * Encodes interleaved short samples to MP3 through a LameSession and appends each encoded chunk to
 * a RandomAccessFile. init builds the encoder flags from the mode, bitrate and quality chosen in
 * setOptions. write encodes one block into the shared mp3Buffer and writes the bytes it returns.
 * closeFile flushes, appends a trailer, then writes a header frame over the start of the file.
 * Calls go setOptions, configure, init, startWrite, repeated write, closeFile, release, and a
 * negative encoder result closes the file so later writes are ignored.
 */
package audio.encoder;

import lame.LameEncoder;
import lame.LameFlags;
import lame.LameFlusher;
import lame.LameSession;
import logging.EventLogger;

import java.io.IOException;
import java.io.RandomAccessFile;

public final class Mp3Encoder extends AudioEncoder {
    /**
     * setOptions and init index this table, and index 2, 128 kbps, is the default.
     */
    public static final short[] BITRATES = {64, 96, 128, 160, 192, 256, 320};
    public static final String[] MODES = {"VBR", "CBR", "ABR"};

    private final EventLogger logger = EventLogger.getInstance();

    private String outputPath = null;
    private RandomAccessFile outputFile = null;

    private int sampleRate = 0;

    private int bytesWritten = 0;
    private int channels = -1;

    private LameFlags lameFlags = null;

    private int mode = 0;
    private int quality = 2;
    private int bitrateIndex = 2;

    private byte[] mp3Buffer;

    /**
     * Out-of-range values fall back to defaults instead of failing, so setOptions(5, 9, 12) stores
     * VBR, 128 kbps and quality 2. Valid quality runs from 0 to 9.
     */
    public final void setOptions(int mode, int bitrateIndex, int quality) {
        if (mode < 0 || mode >= MODES.length)
            mode = 0;
        if (bitrateIndex < 0 || bitrateIndex >= BITRATES.length)
            bitrateIndex = 2;
        if (quality < 0 || quality >= 10)
            quality = 2;

        this.mode = mode;
        this.bitrateIndex = bitrateIndex;
        this.quality = quality;
    }

    public final int getMode() {
        return mode;
    }

    public final int getBitrateIndex() {
        return bitrateIndex;
    }

    public final int getQuality() {
        return quality;
    }

    @Override
    public final String getName() {
        return "Mp3";
    }

    @Override
    public final void configure(int sampleRate, int bitsPerSample, int channels, int blockSize) {
        this.sampleRate = sampleRate;
        this.channels = channels;
    }

    @Override
    public final void init() throws IOException {
        LameFlags flags = LameSession.createFlags();

        LameEncoder.initTags(flags);
        // A nonzero VBR mode already present in the flags is kept, and only zero is replaced.
        if (mode == 0) { // VBR
            if (flags.getVbrMode() == 0)
                flags.setVbrMode(4);
            flags.setVbrQuality(quality);
        } else if (mode == 1) { // CBR
            flags.setVbrMode(0);
            flags.setBitrate(BITRATES[bitrateIndex]);
            flags.setMinBitrate(flags.getBitrate());
        } else if (mode == 2) { // ABR
            int bitrateKbps = BITRATES[bitrateIndex];
            // A value of 8000 or more is read as bits per second and rounded to kbps, so 128000
            // becomes (128000 + 500) / 1000 = 128. Values from BITRATES pass through all three
            // checks unchanged.
            if (bitrateKbps >= 8000)
                bitrateKbps = (bitrateKbps + 500) / 1000;
            if (bitrateKbps > 320)
                bitrateKbps = 320;
            if (bitrateKbps < 8)
                bitrateKbps = 8;
            flags.setVbrMode(3);
            flags.setAbrMeanBitrate(bitrateKbps);
        }

        flags.setWriteVbrTag(false);
        // If setChannels returns true, that counts as failure, and because of || the sample rate
        // is then never set.
        if (flags.setChannels(channels) || (flags.setSampleRate(sampleRate) < 0))
            throw new IOException("Error: cannot init encoder");
        if (LameSession.initParams(flags) < 0)
            throw new IOException("Error: cannot init encoder");
        lameFlags = flags;
        // This 4608-byte buffer is shared by write, closeFile and writeTrailer. A result of -1 is
        // logged as the buffer being too small.
        mp3Buffer = new byte[4608];
    }

    @Override
    public final void release() {
        synchronized (this) {
            closeFile();
            LameSession.close(lameFlags);
            lameFlags = null;
            mp3Buffer = null;
        }
    }

    @Override
    public final void startWrite(String filePath) throws IOException {
        bytesWritten = 0;

        filePath = filePath + ".mp3";
        logger.log(1, "Mp3Encoder", "startWrite", "MsgStartFileWrite1", filePath);

        if (outputFile != null)
            throw new IOException("Error start write new file, old file not null");

        outputFile = new RandomAccessFile(filePath, "rw");
        // "rw" keeps the bytes of an existing file, so an earlier, longer file is emptied first.
        outputFile.setLength(0);
        outputPath = filePath;
    }

    @Override
    public final void write(short[] data, int size) {
        synchronized (this) {
            if (outputFile == null)
                return;

            // LAME takes frames per channel, so 2304 interleaved shorts in stereo are passed as
            // 1152.
            int result = LameSession.encode(lameFlags, data, size / channels, mp3Buffer, 0, mp3Buffer.length);
            if (result < 0) {
                if (result == -1)
                    logger.log(4, "Mp3Encoder", "write", "mp3 buffer is not big enough...");
                else
                    logger.log(4, "Mp3Encoder", "write", "mp3 internal error:  error code = " + result);
                closeFile();
                return;
            }
            try {
                // A non-negative result is the count of encoded bytes placed at the start of
                // mp3Buffer.
                outputFile.write(mp3Buffer, 0, result);
                bytesWritten += result;
            } catch (IOException ioexception) {
                // The IOException escapes unchanged, even though write declares no checked
                // exception.
                throw sneakyThrow(ioexception);
            }
        }
    }

    /**
     * Reuses mp3Buffer, so it must run only after the flushed bytes held there are written. It
     * returns the bytes appended, or 0 when there are none or the result exceeds the buffer.
     */
    private final int writeTrailer(LameFlags flags, RandomAccessFile file) {
        byte[] buffer = mp3Buffer;
        int result = LameEncoder.getTrailer(flags, buffer, buffer.length);
        if (result <= 0)
            return 0;
        if (result > buffer.length)
            return 0;
        try {
            file.write(buffer, 0, result);
        } catch (IOException ex) {
            throw sneakyThrow(ex);
        }

        return result;
    }

    private final static int writeHeaderFrameAt(LameFlags flags, RandomAccessFile file, int position) {
        // Allocated on each call rather than reusing the 4608-byte mp3Buffer.
        byte[] buffer = new byte[147456];

        int result = LameFlusher.getHeaderFrame(flags, buffer, buffer.length);
        if (result <= 0) {
            return 0;
        }

        if (result > buffer.length) {
            return 0;
        }

        try {
            // The seek makes this overwrite bytes from position onward instead of appending.
            file.seek(position);
            file.write(buffer, 0, result);
        }
        catch(IOException ex) {
            throw sneakyThrow(ex);
        }

        return result;
    }

    @Override
    public final void closeFile() {
        synchronized (this) {
            if (outputFile != null) {
                // Flush output lands in mp3Buffer and is written before writeTrailer reuses that
                // buffer.
                int result = LameSession.flush(lameFlags, mp3Buffer, mp3Buffer.length);
                if (result < 0) {
                    if (result == -1) {
                        logger.log(4, "Mp3Encoder", "write", "mp3 buffer is not big enough...");
                    } else
                        logger.log(4, "Mp3Encoder", "write", "mp3 internal error:  error code = " + result);
                } else {
                    try {
                        outputFile.write(mp3Buffer, 0, result);
                        bytesWritten += result;
                        bytesWritten += writeTrailer(lameFlags, outputFile);
                        // The header frame goes last, at offset 0. Doing it earlier would leave
                        // the file pointer near the start, and the trailer would then overwrite
                        // audio.
                        bytesWritten += writeHeaderFrameAt(lameFlags, outputFile, 0);
                    } catch (IOException ex) {
                        // This also catches the IOExceptions that writeTrailer and
                        // writeHeaderFrameAt rethrow through sneakyThrow.
                        EventLogger.getInstance().log(4, "Mp3Encoder", "close", ex.getMessage(), ex);
                    }
                }

                // The file is closed on every path, including a failed flush.
                try {
                    outputFile.close();
                } catch (IOException ioexception) {
                }

                outputFile = null;
            }
            logger.log(1, "Mp3Encoder", "close", "MsgCloseFile2", outputPath, Integer.toString(bytesWritten));
        }
    }

    // rethrows a checked exception without declaring it
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        // At each call site T is inferred as RuntimeException, so no throws clause is needed. The
        // erased cast lets the original exception propagate unchanged.
        throw (T) thrown;
    }
}
