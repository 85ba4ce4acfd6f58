package audio.encoder;

import logging.EventLogger;
import app.util.FileUtils;

import java.io.IOException;
import java.io.RandomAccessFile;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;

/**
 * Wave writer
 */
public final class WavWriter extends AudioEncoder
{
	// Default wav header
    private static final byte[] headerTemplate = new byte[] 
	{
		(byte)0x52, (byte)0x49, (byte)0x46, (byte)0x46, 0,0,0,0, (byte)0x57, (byte)0x41, (byte)0x56, (byte)0x45,			// RIFF....WAVE
		(byte)0x66, (byte)0x6D, (byte)0x74, (byte)0x20, 0x10, 0,0,0, 1, 0, 2, 0, 0,0,0,0,								// fmt .....
		0,0,0,0, 4, 0, 16, 0, (byte)0x64, (byte)0x61, (byte)0x74, (byte)0x61, 0,0,0,0								// ........data....
	}; 

    private final byte[] header = new byte[headerTemplate.length];	// new wav header
	private String fileName = null;									// Wave file
    private RandomAccessFile file = null;
	private int samplesWritten = 0;
	private byte[] pcmBuffer = null;
	private int frameSize = 0;
	private EventLogger logger = EventLogger.getInstance();
	
	@Override
	public final String getName()
	{
		return "PCM";
	}
	
	/**
	 * Configure
	 */
	@Override
	public final void configure(int sampleRate, int bitsPerSample, int nChannels, int samplesPerFrame)
	{ 
		// Two bytes per 16-bit sample, so write() accepts at most samplesPerFrame samples per
		// call; for example, 1152 samples need a 2304-byte buffer.
		frameSize = samplesPerFrame << 1;
		// Fill header
		System.arraycopy(WavWriter.headerTemplate, 0, this.header, 0, WavWriter.headerTemplate.length);
		FileUtils.writeIntLE(nChannels, 2, this.header, 22);								// Channels
		FileUtils.writeIntLE(sampleRate, 4, this.header, 24);
		// Byte rate is rate × channels × bytes per sample; for example, 44100 × 2 × 2 = 176400.
		FileUtils.writeIntLE(sampleRate * nChannels * (bitsPerSample >> 3), 4, this.header, 28);
		// Block align is bytes per sample × channels; for example, 2 × 2 = 4 for 16-bit stereo.
		FileUtils.writeIntLE((bitsPerSample >> 3) * nChannels, 2, this.header, 32);
		FileUtils.writeIntLE(bitsPerSample, 2, this.header, 34);							// Bits per sample
	}

	
	/**
	 * Sample rate * bits per sample * channels, taken from the header
	 */
	public final int getBitsPerSecond()
	{
		return FileUtils.readIntLE(this.header, 24) * this.header[34] * this.header[22];
	}
    
	/**
	 * Initialize
	 */
	@Override
	public final void init()
	{
		pcmBuffer = new byte[frameSize];
	}	
	
	/**
	 * Release device
	 */
	@Override
	public final void release()
	{
		synchronized (this)
		{
			closeFile();
			pcmBuffer = null;
		}
	}
	
	/**
	 * Create wave file
	 */
	@Override
	public final void startWrite(String fileName) throws IOException
	{
		samplesWritten = 0;
		// Create wave file
		fileName = fileName + ".wav";
		this.logger.log(1, "PCMWriter", "startWrite", "MsgStartFileWrite1", fileName);
		// A second file can only be started after closeFile has cleared the current one.
		if (this.file != null) throw new IOException("Error start write new file, old file not null");
		this.file = new RandomAccessFile(fileName, "rw");
		// "rw" keeps the bytes of an existing file, so an earlier, longer file is emptied first.
		this.file.setLength(0);
		// The header goes out with zero lengths as a placeholder; closeFile overwrites it once the
		// data size is known.
		this.file.write(header);
		this.fileName = fileName;
	}
	
	/**
	 * Write data to wave file 
	 */
	@Override
	public final void write(short[] pcmData, int pcmLen)
	{
		try 
		{
			synchronized (this)
			{
				// Samples arriving before startWrite or after closeFile are dropped without error.
				if (this.file == null) return;
				// Write data
				ByteBuffer.wrap(pcmBuffer).order(ByteOrder.LITTLE_ENDIAN).asShortBuffer().put(pcmData, 0, pcmLen);
				// If pcmLen exceeds the buffer's capacity, put throws, and the exception reaches
				// the caller through sneakyThrow.
				this.file.write(this.pcmBuffer, 0, pcmLen << 1);
				this.samplesWritten = this.samplesWritten + pcmLen;
			}
		} 
		catch (Throwable e) 
		{
			// Passed on to the caller without being declared
			throw sneakyThrow(e);
		}
	}
	
	/**
	 * Close file
	 */
	@Override
	public final void closeFile()
	{
		synchronized (this)
		{
			// Update header
			int dataLen = this.samplesWritten << 1;
			if (this.file != null)
			{
				try
				{
					FileUtils.writeIntLE(dataLen, 4, this.header, 40);						// Data length
					// The RIFF size counts everything after its own 8 bytes: 36 header bytes plus
					// the data; for example, 1000 samples give 2000 + 36 = 2036.
					dataLen += 36;
					FileUtils.writeIntLE(dataLen, 4, this.header, 4);						// RIFF chunk length
					// Rewinds to overwrite the placeholder header written by startWrite.
					this.file.seek(0);
					this.file.write(this.header);
				} 
				catch (IOException e) 
				{
					EventLogger.getInstance().log(4, "PCMWriter", "close", e.getMessage(), e);
				} 
				finally
				{
					try 
					{ 
						this.file.close(); 
					} 
					catch (IOException e) 
					{
						// Ignored
					}
				}
			}
			// Cleared even if close failed, so a new file can be started.
			this.file = null;
			this.logger.log(1, "PCMWriter", "close", "MsgCloseFile2", this.fileName, Integer.toString(dataLen));
		}
	}

	@SuppressWarnings("unchecked")
	private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T
	{
		// The cast is unchecked and erased at runtime, so a checked exception leaves without being
		// declared.
		throw (T) thrown;
	}
}
