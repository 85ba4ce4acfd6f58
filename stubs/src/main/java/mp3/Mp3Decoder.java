/*
 * Decodes MPEG audio frames through JLayer into 16-bit PCM bytes: init must come before read, open
 * reads the first frame header, and read decodes the next frame only once outBuffer is used up.
 */
package mp3;

import java.io.IOException;
import java.io.InputStream;

import javazoom.jl.decoder.Bitstream;
import javazoom.jl.decoder.Decoder;
import javazoom.jl.decoder.Header;
import javazoom.jl.decoder.JavaLayerException;
import javazoom.jl.decoder.SampleBuffer;

/**
 * Small replacement for the outside package mp3: an MPEG audio (layer I, II, III) decoder to
 * 16-bit PCM, handing on to JLayer.
 */
public final class Mp3Decoder
{
	private final boolean signed;
	private final boolean bigEndian;
	private final byte[] outBuffer = new byte[4608];
	private Decoder decoder;
	private Bitstream bitstream;
	private Header header;
	private int readPos;
	private int validBytes;

	public Mp3Decoder(int sampleSize, boolean signed, boolean bigEndian)
	{
		if (sampleSize != 16) throw new IllegalArgumentException("Unsupported sample size: " + sampleSize);
		this.signed = signed;
		this.bigEndian = bigEndian;
	}

	public void init()
	{
		this.decoder = new Decoder();
	}

	/**
	 * Reads up to the first frame header (JLayer skips an ID3v2 tag); returns 0, or -1 when the
	 * stream holds no frame.
	 */
	public int open(InputStream in)
	{
		this.bitstream = new Bitstream(in);
		try
		{
			this.header = this.bitstream.readFrame();
		}
		catch (JavaLayerException e)
		{
			this.header = null;
		}
		return this.header == null ? -1 : 0;
	}

	public void close()
	{
		this.bitstream = null;
		this.decoder = null;
		this.header = null;
	}

	public int read(byte[] b, int off, int len) throws IOException
	{
		while (this.readPos == this.validBytes)
		{
			if (this.header == null) return -1;
			try
			{
				SampleBuffer out = (SampleBuffer) this.decoder.decodeFrame(this.header, this.bitstream);
				this.bitstream.closeFrame();
				short[] samples = out.getBuffer();
				int count = 0;
				for (int i = 0; i < out.getBufferLength(); i++)
				{
					int s = this.signed ? samples[i] : samples[i] ^ 0x8000;
					this.outBuffer[count++] = (byte) (this.bigEndian ? s >> 8 : s);
					this.outBuffer[count++] = (byte) (this.bigEndian ? s : s >> 8);
				}
				this.readPos = 0;
				this.validBytes = count;
				this.header = this.bitstream.readFrame();
			}
			catch (JavaLayerException e)
			{
				throw new IOException(e);
			}
		}
		if (len > this.validBytes - this.readPos) len = this.validBytes - this.readPos;
		System.arraycopy(this.outBuffer, this.readPos, b, off, len);
		this.readPos += len;
		return len;
	}
}
