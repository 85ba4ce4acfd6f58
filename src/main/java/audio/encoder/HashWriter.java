/*
 * Writes 32-bit sample values little-endian after a fixed 24-byte header whose data-size field is
 * filled in only on close. updateHeader stamps the rate and the start and stop values into a copy
 * of HEADER_TEMPLATE. open truncates the file and writes that copy, writeSamples appends raw ints,
 * and close seeks back to rewrite the header.
 */
package audio.encoder;

import app.util.FileUtils;
import logging.EventLogger;

import java.io.IOException;
import java.io.RandomAccessFile;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;

public final class HashWriter {
    private final byte[] header = new byte[HashWriter.HEADER_TEMPLATE.length];

    private String fileName = null;
    private RandomAccessFile file = null;

    private int samplesWritten = 0;

    private byte[] sampleBytes = null;

    private EventLogger logger = EventLogger.getInstance();

    public static final byte[] HEADER_TEMPLATE = {
            'A', 'U', 'F', 'P', // magic
            1, 0, 1, 0,
            0, 0, 0, 0,
            4, 0, 32, 0,
            100, 97, 116, 97, // 'data'
            0, 0, 0, 0 // data size in bytes, filled in on close
    };

    public final void setLogger(EventLogger logger) {
        this.logger = logger;
    }

    /**
     * Call this before open, because open writes header as it stands. The int cast truncates start
     * and stop toward zero, so 2.9 becomes 2.
     */
    public final void updateHeader(float start, float stop, int sampleRate) {
        synchronized (header) {
            System.arraycopy(HEADER_TEMPLATE, 0, header, 0, HEADER_TEMPLATE.length);
            FileUtils.writeIntLE(sampleRate, 2, header, 6);
            FileUtils.writeIntLE((int) start, 2, header, 8);
            FileUtils.writeIntLE((int) stop, 2, header, 10);
            FileUtils.writeIntLE(sampleRate << 2, 2, header, 12);
        }
    }

    public final void open(String fileName) {
        // A failed open leaves file null, so writeSamples and close then do nothing.
        file = null;
        try {
            this.logger.log(1, "HashWriter", "startWrite", "MsgStartFileWrite1", fileName);
            file = new RandomAccessFile(fileName, "rw");
            // "rw" keeps the bytes of an existing file, so an earlier, longer file is emptied first.
            file.setLength(0);
            samplesWritten = 0;
            file.write(header);

            this.fileName = fileName;
        } catch (IOException ex) {
            EventLogger.getInstance().log(4, "HashWriter", "startWrite", ex.getMessage(), ex);
            if (file != null) {
                try {
                    file.close();
                } catch (IOException e) {
                }
            }

            file = null;
        }
    }

    public final void writeSamples(int[] data, int size) {
        synchronized (this) {
            if (file == null)
                return;

            // Sized once, from the first array passed in, at four bytes per int.
            if (sampleBytes == null)
                sampleBytes = new byte[data.length << 2];

            // Encodes the first size ints little-endian into sampleBytes and then writes exactly
            // size*4 bytes, so 256 samples become 1024 bytes.
            ByteBuffer.wrap(sampleBytes).order(ByteOrder.LITTLE_ENDIAN).asIntBuffer().put(data, 0, size);
            try {
                file.write(sampleBytes, 0, size << 2);
                samplesWritten += size;
            } catch (IOException ex) {
                // A write failure finishes the file through close, which still records the samples
                // counted so far.
                close();
            }
        }
    }

    public final synchronized void close() {
        if (file != null) {
            logger.log(1, "HashWriter", "close", "MsgCloseFile2", fileName, Integer.toString(samplesWritten));
            synchronized (this) {
                try {
                    // Offset 0x14 is byte 20, where the last four template bytes hold the data
                    // size, so 1000 samples store 4000.
                    FileUtils.writeIntLE(samplesWritten << 2, 4, header, 0x14);
                    file.seek(0);
                    file.write(header);
                } catch (IOException ex) {
                    EventLogger.getInstance().log(4, "HashWriter", "close", ex.getMessage(), ex);
                } finally {
                    // The file is closed even if the header rewrite fails.
                    try {
                        file.close();
                    } catch (IOException exception) {
                    }
                }
            }
        }
        file = null;
    }
}
