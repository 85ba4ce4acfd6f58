/*
 * Adapts interleaved short samples to a FlacStreamEncoder. write splits each block into
 * per-channel int arrays for process, and the encoder hands its output back through onWrite,
 * onTell and onSeek on this same object. Calls go configure, init, startWrite, repeated write,
 * closeFile, then release. The outputFile field is shared by write, closeFile and the three
 * callbacks, and bytesWritten counts only what onWrite stored.
 */
package audio.encoder;

import app.codec.FlacStreamEncoder;
import app.codec.RandomAccessFileStream;
import app.codec.SeekCallback;
import app.codec.TellCallback;
import app.codec.WriteCallback;
import logging.EventLogger;

import java.io.IOException;

public final class FlacEncoder extends AudioEncoder
        implements WriteCallback, TellCallback, SeekCallback {

    private EventLogger logger = EventLogger.getInstance();

    private int sampleRate = 0;
    private int channels = 0;
    private int bitsPerSample = 0;

    private RandomAccessFileStream outputFile = null;
    private String outputPath = null;

    private int bytesWritten = 0;

    /**
     * Read only by init, so a change made after init has no effect until init runs again.
     */
    private int compressionLevel = 5;

    private FlacStreamEncoder encoder = null;
    private int[][] sampleBuffer = null;

    private int blockSize = 0;

    public final void setCompressionLevel(int level) {
        compressionLevel = level;
    }

    public final int getCompressionLevel() {
        return compressionLevel;
    }

    @Override
    public final String getName() {
        return "FLAC";
    }

    /**
     * blockSize counts interleaved shorts, and dividing by channels gives frames: 4096 with 2
     * channels sizes each per-channel buffer to 2048. A channel count of zero throws
     * ArithmeticException.
     */
    @Override
    public void configure(int sampleRate, int bitsPerSample, int channels, int blockSize) {
        this.sampleRate = sampleRate;
        this.bitsPerSample = bitsPerSample;
        this.channels = channels;

        // samples per channel
        this.blockSize = blockSize / channels;
    }

    @Override
    public final void init() throws IOException {
        boolean success = true;
        encoder = new FlacStreamEncoder();

        // The &= keeps calling every setter even after one fails, and any single false makes init
        // throw.
        success &= encoder.setVerify(false);
        success &= encoder.setCompressionLevel(compressionLevel);
        success &= encoder.setChannels(channels);
        success &= encoder.setBitsPerSample(bitsPerSample);
        success &= encoder.setSampleRate(sampleRate);

        if (!success)
            throw new IOException("Error: cannot init encoder");

        // Each write may hold at most blockSize frames, since larger blocks index past these
        // arrays.
        sampleBuffer = new int[channels][blockSize];
    }

    @Override
    public final void release() {
        synchronized (this) {
            closeFile();
            if (encoder != null)
                encoder.release();
            encoder = null;
            sampleBuffer = null;
        }
    }

    @Override
    public final void startWrite(String filePath) throws IOException {
        bytesWritten = 0;

        filePath = filePath + ".flac";
        logger.log(1, "FlacEncoder", "startWrite", "MsgStartFileWrite1", filePath);

        if (outputFile != null)
            throw new IOException("Error start write new file, old file not null");

        outputFile = new RandomAccessFileStream(filePath);
        outputPath = filePath;

        // Registers this object for all three callbacks. It must follow init, because encoder is
        // created there, and the file must already be open, because the callbacks use outputFile.
        int result = encoder.initStream(this, this, this, null);

        // A nonzero status is used as an index into initStatusMessages for the exception text.
        if (result != 0)
            throw new IOException(FlacStreamEncoder.initStatusMessages[result]);
    }

    @Override
    public final void write(short[] data, int size) {
        synchronized (this) {
            // Writes before startWrite or after a failure are dropped without error.
            if (outputFile == null)
                return;

            int counter = 0;
            int[][] buffer = sampleBuffer;
            int channelCount = channels;

            // de-interleave the samples into one buffer per channel
            for (int i = 0; i < size; ) {
                // For stereo data L0,R0,L1,R1 with size 4, buffer[0] gets L0,L1 and buffer[1] gets
                // R0,R1, leaving counter at 2 frames. size is expected to be a multiple of
                // channels.
                for (int channel = 0; channel < channelCount; channel++) {
                    buffer[channel][counter] = data[i++];
                }
                counter++;
            }

            // On failure the file is closed, so every later write returns at the null check above.
            if (!encoder.process(buffer, counter)) {
                logger.log(4, "FlacEncoder", "write", "FLAC stream process failed");
                closeFile();
                return;
            }
        }
    }

    @Override
    public final void closeFile() {
        synchronized (this) {
            if (outputFile != null) {
                // finish runs while outputFile is still set, so any callback it triggers still has
                // a file to write to.
                if (!encoder.finish())
                    logger.log(4, "FlacEncoder", "close", "FLAC stream finish failed");
                try {
                    outputFile.close();
                } catch (Exception ioexception) {
                    EventLogger.getInstance().log(4, "FlacEncoder", "close", ioexception.getMessage(), ioexception);
                }
                outputFile = null;
            }
            // Logged even when no file was open, using the previous path and count.
            logger.log(1, "FlacEncoder", "close", "MsgCloseFile2", outputPath, Integer.toString(bytesWritten));
        }
    }

    @Override
    public int onWrite(FlacStreamEncoder encoder, byte[] data, int ofs, int size, int samples, int frame) {
        try {
            // A return of 0 reports success to the encoder and 1 a failed write. bytesWritten
            // grows only on success.
            outputFile.write(data, ofs, size);
            bytesWritten += size;
            return 0;
        } catch (IOException ioexception) {
            return 1;
        }
    }

    @Override
    public long onTell(FlacStreamEncoder encoder) throws IOException {
        // outputFile is declared as RandomAccessFileStream, so this test fails only when it is
        // null, and that case becomes UnsupportedOperationException.
        if (outputFile instanceof RandomAccessFileStream)
            return outputFile.getPosition();
        throw new UnsupportedOperationException();
    }

    @Override
    public int onSeek(FlacStreamEncoder encoder, long ofs) {
        // Same null test as onTell. No open file and a failed seek both report status 1.
        if (outputFile instanceof RandomAccessFileStream) {
            try {
                outputFile.seekTo(ofs);
                return 0;
            } catch (IOException ioexception) {
                return 1;
            }
        } else {
            return 1;
        }
    }
}
