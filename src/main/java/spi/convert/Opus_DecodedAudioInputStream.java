/*
 * Decodes Ogg Opus through libopusfile, loaded with JNA. The constructor hands the library a
 * callback table whose read function pulls bytes from the wrapped Java stream, and it throws at
 * once if the data does not open as Opus. Whenever a read call finds the output buffer drained, it
 * asks the library for the next stereo block and converts those 16-bit samples to bytes in the
 * requested order. It then serves bytes from that buffer until it is empty. close frees the native
 * decoder.
 */
package spi.convert;

import com.sun.jna.Callback;
import com.sun.jna.Library;
import com.sun.jna.Native;
import com.sun.jna.NativeLong;
import com.sun.jna.Pointer;
import com.sun.jna.Structure;
import com.sun.jna.ptr.IntByReference;

import java.io.IOException;
import java.io.InputStream;

import javax.sound.sampled.AudioFormat;
import javax.sound.sampled.AudioInputStream;

/**
 * Decodes Ogg Opus to 16-bit PCM at 48 kHz stereo, handing on to Debian's libopusfile through JNA.
 * The source is read once from start to end (no seeking).
 */
public final class Opus_DecodedAudioInputStream extends AudioInputStream
{
	interface OpusFile extends Library
	{
		OpusFile LIB = Native.load("opusfile", OpusFile.class);
		/**
		 * The first argument is handed back to each callback; the read lambda ignores it and uses
		 * the captured stream, so null is passed.
		 */
		Pointer op_open_callbacks(Pointer stream, Callbacks cb, Pointer initialData, NativeLong initialBytes, IntByReference error);
		/**
		 * Returns samples per channel with the two channels interleaved in pcm; bufSize counts
		 * shorts.
		 */
		int op_read_stereo(Pointer of, short[] pcm, int bufSize);
		void op_free(Pointer of);
	}

	public interface ReadFunc extends Callback
	{
		int invoke(Pointer stream, Pointer ptr, int nbytes);
	}

	/** OpusFileCallbacks with only read set. */
	@Structure.FieldOrder({"read", "seek", "tell", "close"})
	public static final class Callbacks extends Structure
	{
		public ReadFunc read;
		// seek, tell and close stay null, so the library treats the source as unseekable.
		public Pointer seek;
		public Pointer tell;
		public Pointer close;
	}

	/**
	 * Kept in a field so that the structure and its callback stay reachable while the native
	 * decoder may still call read.
	 */
	private final Callbacks callbacks = new Callbacks();
	private final byte[] inBuffer = new byte[8192];
	/** 120 ms, the longest Opus packet, at 48 kHz stereo. */
	private final short[] pcm = new short[11520];
	/**
	 * Two bytes for each short of pcm: 11520 × 2.
	 */
	private final byte[] outBuffer = new byte[23040];
	private final boolean bigEndian;
	private Pointer file;
	/**
	 * readPos and validBytes bound the bytes of outBuffer not yet delivered; when they are equal,
	 * a new block must be decoded.
	 */
	private int readPos;
	private int validBytes;

	public Opus_DecodedAudioInputStream(InputStream in, AudioFormat outFormat, long length)
	{
		super(in, outFormat, length);
		this.bigEndian = outFormat.isBigEndian();
		this.callbacks.read = (stream, ptr, nbytes) -> {
			try
			{
				// Reads at most inBuffer's size per call, however many bytes the library asks for.
				int n = in.read(this.inBuffer, 0, Math.min(nbytes, this.inBuffer.length));
				// The end of the Java stream is reported to the library as 0 bytes read.
				if (n < 0) return 0;
				ptr.write(0, this.inBuffer, 0, n);
				return n;
			}
			catch (IOException e)
			{
				// A negative return signals a read error to the library.
				return -1;
			}
		};
		IntByReference error = new IntByReference();
		this.file = OpusFile.LIB.op_open_callbacks(null, this.callbacks, null, new NativeLong(0), error);
		// error holds the library's code when opening fails.
		if (this.file == null) throw new IllegalArgumentException("Not an Opus stream, error " + error.getValue());
	}

	@Override
	public void close() throws IOException
	{
		// Nulling the pointer makes a second close skip op_free.
		if (this.file != null) OpusFile.LIB.op_free(this.file);
		this.file = null;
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
	public int read(byte[] abData, int nOffset, int nLength) throws IOException
	{
		if (this.readPos == this.validBytes)
		{
			// Samples per channel; 0 at the end of the stream.
			int samples = OpusFile.LIB.op_read_stereo(this.file, this.pcm, this.pcm.length);
			if (samples < 0) throw new IOException("Opus decoding error " + samples);
			// A return of 0 samples ends the stream; callers see -1.
			if (samples == 0) return -1;
			int count = 0;
			// samples counts frames, so the loop covers both interleaved channels: 5760 frames
			// give 11520 shorts and 23040 bytes.
			for (int i = 0; i < samples * 2; i++)
			{
				int temp = this.pcm[i];
				// The byte cast keeps the low 8 bits, and shifting by 8 gives the high byte; for
				// example, -2 becomes FF FE big-endian and FE FF little-endian.
				this.outBuffer[count++] = (byte) (this.bigEndian ? temp >> 8 : temp);
				this.outBuffer[count++] = (byte) (this.bigEndian ? temp : temp >> 8);
			}
			this.readPos = 0;
			this.validBytes = count;
		}
		// Returns no more than is buffered, so one call never spans two decoded blocks and may
		// return fewer bytes than asked for.
		if (nLength > this.validBytes - this.readPos) nLength = this.validBytes - this.readPos;
		System.arraycopy(this.outBuffer, this.readPos, abData, nOffset, nLength);
		this.readPos += nLength;
		return nLength;
	}
}
