/*
 * Declares the lifecycle an encoder follows: configure, init, startWrite on a base path, repeated
 * write of interleaved short samples, closeFile, then release.
 */
package audio.encoder;

import java.io.IOException;

public abstract class AudioEncoder {
    public abstract String getName();

    public abstract void configure(int sampleRate, int bitsPerSample, int channelCount, int blockSize);

    public abstract void init() throws IOException;

    public abstract void release();

    public abstract void startWrite(String filePath) throws IOException;

    public abstract void write(short[] data, int size);

    public abstract void closeFile();
}
