/*
 * Exposes MPEG audio as a PCM AudioInputStream by handing every read to an Mp3Decoder set up from
 * the requested output format. The constructor keeps the decoder only when opening the input
 * succeeds; otherwise decoder stays null and each read throws an IOException.
 */
package spi.convert;

import mp3.Mp3Decoder;

import java.io.IOException;
import java.io.InputStream;

import javax.sound.sampled.AudioFormat;
import javax.sound.sampled.AudioInputStream;
import javax.sound.sampled.AudioSystem;

public final class Mp3_DecodedAudioInputStream extends AudioInputStream
{
	private Mp3Decoder decoder;
	

	public Mp3_DecodedAudioInputStream(InputStream in, AudioFormat outFormat, long length)
	{
		super(in, outFormat, length);
		
		try 
		{
			// A sample size given as NOT_SPECIFIED falls back to 16 bits; only PCM_SIGNED counts
			// as signed.
			int sampleSize = outFormat.getSampleSizeInBits() == AudioSystem.NOT_SPECIFIED ? 16 : outFormat.getSampleSizeInBits();
			boolean signed = (outFormat.getEncoding() == AudioFormat.Encoding.PCM_SIGNED);
			boolean bigEndian = outFormat.isBigEndian();
			
			this.decoder = new Mp3Decoder(sampleSize, signed, bigEndian);
			this.decoder.init();
			// A non-negative result from open keeps the decoder; a negative one, or an
			// IllegalArgumentException during setup, closes it and leaves decoder null.
			if (this.decoder.open(in) >= 0) return;
		} 
		catch (IllegalArgumentException e) 
		{
			// Falls through to releasing the decoder
		}
		if (this.decoder != null) this.decoder.close();
		this.decoder = null;
	}

	@Override
	public void close() throws IOException
	{
		if (this.decoder != null) this.decoder.close();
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
		byte[] data = new byte[1];
		if (this.read(data) <= 0) return -1;
		return data[0] & 255;
	}

	@Override
	public int read(byte[] pb, int nOffset, int nMaxSize) throws IOException
	{
		// Decoding and buffering are left entirely to the decoder, which is null when the
		// constructor failed.
		if (this.decoder == null) throw new IOException("The MPEG stream cannot be decoded");
		return this.decoder.read(pb, nOffset, nMaxSize);
	}
}
