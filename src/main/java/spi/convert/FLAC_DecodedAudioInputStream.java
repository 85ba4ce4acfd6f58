/*
 * Turns a FLAC input stream into raw PCM bytes in the requested AudioFormat, pulling the decoder
 * one frame at a time. read asks the decoder to process frames until writeFrame, which the decoder
 * calls back, has converted one block into interleaved bytes in outBuffer and stored their count
 * in validBytes. read then hands those bytes out across calls, tracking its place in readPos. Once
 * decoding stops and no bytes are left, the decoder is finished and dropped, so later reads return
 * -1.
 */
package spi.convert;

import app.codec.FlacFrame;
import app.codec.FlacDecoder;
import app.codec.FlacFrameListener;
import app.codec.FlacMetadataListener;

import java.io.IOException;
import java.io.InputStream;

import javax.sound.sampled.AudioFormat;
import javax.sound.sampled.AudioInputStream;

public final class FLAC_DecodedAudioInputStream extends AudioInputStream implements FlacMetadataListener,FlacFrameListener
{
	/**
	 * Not final because close and the end of decoding set it to null, which read takes as the
	 * finished state.
	 */
	private FlacDecoder decoder = new FlacDecoder();
	/**
	 * Holds one decoded frame; writeFrame always starts filling it at index 0, so a frame's
	 * converted bytes must fit in it.
	 */
	private final byte[] outBuffer = new byte[2097120];
	private final boolean bigEndian;
	/**
	 * True for any encoding other than PCM_SIGNED; writeFrame then shifts every sample up by half
	 * its range.
	 */
	private final boolean unsigned;
	/**
	 * Bytes from readPos up to validBytes are decoded but not yet handed out.
	 */
	private int readPos;
	private int validBytes;

	
	public FLAC_DecodedAudioInputStream(InputStream in, AudioFormat outFormat, long length)
	{
		super(in, outFormat, length);
		this.bigEndian = outFormat.isBigEndian();
		this.unsigned = (outFormat.getEncoding() != AudioFormat.Encoding.PCM_SIGNED);
		this.readPos = 0;
		this.validBytes = 0;
		// The stream registers itself with the decoder so decoded frames arrive in writeFrame; a
		// nonzero result from init finishes the decoder at once.
		this.decoder.setMd5Checking(true);
		if (this.decoder.init(in, this, null, this) != 0) this.decoder.finish();
	}

	@Override
	public void close() throws IOException
	{
		if (this.decoder != null) this.decoder.finish();
		this.decoder = null;
		super.close();
	}

	@Override
	public boolean markSupported()
	{
		return false;
	}

	@Override
	public int read() throws IOException
	{
		// Going through the array method keeps the byte coming from the same buffer; masking with
		// 255 gives 0 to 255, leaving -1 free for end of stream.
		byte[] data = new byte[1];
		if (this.read(data) <= 0) return -1;
		return data[0] & 255;
	}

	@Override
	public int read(byte[] abData, int nOffset, int nLength)
	{
		// Example: with validBytes 18432 and readPos 18332, bytesLeft is 100, so a request for 64
		// bytes is served from the buffer alone.
		int bytesLeft = this.validBytes - this.readPos;
		// block available in buffer
		if (nLength <= bytesLeft) 
		{
			System.arraycopy(this.outBuffer, this.readPos, abData, nOffset, nLength);
			this.readPos += nLength;
			return nLength;
		}
		// Decoding ended (or the stream was closed): the stream stays at its end
		if (this.decoder == null) return -1;
		// Move bytes left
		System.arraycopy(this.outBuffer, this.readPos, abData, nOffset, bytesLeft);
		// Decode until a frame fills the buffer or decoding stops
		this.validBytes = 0;
		this.readPos = 0;
		while (this.validBytes == 0 && this.decoder.processSingle() && this.decoder.getState() != 4);
		if (this.validBytes != 0) 
		{
			// Continuing the example with nLength 4096: the 100 leftover bytes already sit at
			// nOffset, so 3996 new bytes follow them, readPos becomes 3996 and 4096 is returned; a
			// frame shorter than the gap makes the call return fewer bytes.
			int pos = nOffset + bytesLeft;
			int len = nLength - bytesLeft;
			if (len > this.validBytes) len = this.validBytes;
			System.arraycopy(this.outBuffer, 0, abData, pos, len);
			this.readPos = len;
			return bytesLeft + len;
		} 
		// The last frame's leftover bytes go out first; the next call ends the stream.
		if (bytesLeft > 0) return bytesLeft;
		this.decoder.finish();
		this.decoder = null;
		return -1;
	}


	@Override
	public void onMetadata(FlacDecoder d, int type){}

	@Override
	public int writeFrame(FlacDecoder d, FlacFrame f, int[][] chdata, int nChannels) 
	{
		// Converts one decoded block into interleaved little-endian bytes, sample by sample and
		// channel by channel, then swaps bytes in place when big-endian output is requested.
		int sampleSize = f.header.bitsPerSample;
		int chCount = f.header.channels;
		int blockSize = f.header.blockSize;
		int count = 0;
		
		byte[] buffer = this.outBuffer;
		if (sampleSize == 16) 
		{
			if (this.unsigned) 
			{
				if (chCount == 2) 
				{
					// handle stereo 16 bit samples speed optimized
					for (int i = 0; i < blockSize; i++) 
					{
						// Adding 32768 maps signed -32768 to 32767 onto unsigned 0 to 65535; for
						// example -1 becomes 32767, written as bytes 0xFF, 0x7F.
						int temp = chdata[0][i] + 32768;
						buffer[count++] = (byte) temp;
						buffer[count++] = (byte) (temp >>> 8);
						temp = chdata[1][i] + 32768;
						buffer[count++] = (byte) temp;
						buffer[count++] = (byte) (temp >>> 8);
					}
				} 
				else if (chCount == 1) 
				{
					// handle mono 16 bit samples speed optimized
					for (int i = 0; i < blockSize; i++) 
					{
						int temp = chdata[0][i] + 32768;
						buffer[count++] = (byte) temp;
						buffer[count++] = (byte) (temp >>> 8);
					}
				} 
				else 
				{
					// handle multi channel samples
					for (int i = 0; i < blockSize; i++) 
					{
						for (int c = 0; c < chCount; c++) 
						{
							int temp = chdata[c][i] + 32768;
							buffer[count++] = (byte) temp;
							buffer[count++] = (byte) (temp >>> 8);
						}
					}
				}
			} 
			else 
			{
				if (chCount == 2) 
				{
					// handle stereo 16 bit samples speed optimized
					for (int i = 0; i < blockSize; i++) 
					{
						int temp = chdata[0][i];
						buffer[count++] = (byte) temp;
						buffer[count++] = (byte) (temp >> 8);
						temp = chdata[1][i];
						buffer[count++] = (byte) temp;
						buffer[count++] = (byte) (temp >> 8);
					}
				} 
				else if (chCount == 1) 
				{
					// handle mono 16 bit samples speed optimized
					for (int i = 0; i < blockSize; i++) 
					{
						int temp = chdata[0][i];
						buffer[count++] = (byte) temp;
						buffer[count++] = (byte) (temp >> 8);
					}
				} 
				else 
				{
					// handle multi channel samples
					for (int i = 0; i < blockSize; i++) 
					{
						for (int c = 0; c < chCount; c++) 
						{
							int temp = chdata[c][i];
							buffer[count++] = (byte) temp;
							buffer[count++] = (byte) (temp >>> 8);
						}
					}
				}
			}
			// swap bytes if bigendian is requested
			if (this.bigEndian)
			{
				// Each 16-bit sample takes two bytes, so swapping every pair turns the
				// little-endian layout into big endian.
				for (int index = 0; index < count; index += 2)
				{
					byte temp = buffer[index]; 
					buffer[index] = buffer[index + 1]; 
					buffer[index + 1] = temp;
				}
			}
		} 
		else if (sampleSize == 24) 
		{
			if (this.unsigned) 
			{
				for (int i = 0; i < blockSize; i++) 
				{
					for (int c = 0; c < chCount; c++) 
					{
						int temp = chdata[c][i] + 8388608;
						buffer[count++] = (byte) temp;
						buffer[count++] = (byte) (temp >>> 8);
						buffer[count++] = (byte) (temp >>> 16);
					}
				}
			} 
			else 
			{
				for (int i = 0; i < blockSize; i++) 
				{
					for (int c = 0; c < chCount; c++) 
					{
						int temp = chdata[c][i];
						buffer[count++] = (byte) temp;
						buffer[count++] = (byte) (temp >> 8);
						buffer[count++] = (byte) (temp >> 16);
					}
				}
			}
			if (this.bigEndian)
			{
				// For 3-byte samples only the outer bytes trade places; the middle byte stays put.
				for (int index = 0; index < count; index += 3)
				{
					byte temp = buffer[index];
					buffer[index] = buffer[index+2];
					buffer[index+2] = temp;
				}
			}
		} 
		else if (sampleSize == 8) 
		{
			if (this.unsigned) 
			{
				for (int i = 0; i < blockSize; i++) 
				{
					for (int c = 0; c < chCount; c++) 
					{
						int temp = chdata[c][i] + 128;
						buffer[count++] = (byte) temp;
					}
				}
			} 
			else 
			{
				for (int i = 0; i < blockSize; i++) 
				{
					for (int c = 0; c < chCount; c++) 
					{
						int temp = chdata[c][i];
						buffer[count++] = (byte) temp;
					}
				}
			}
		} 
		else 
		{
			// Sample sizes other than 8, 16 and 24 are not converted; validBytes is left as it was
			// and 1 is returned.
			return 1;
		}
		// Setting the length is what tells read's decode loop that a frame arrived.
		this.validBytes = count;
		return 0;
	}
}
