package spi.file;

import java.io.IOException;
import java.io.InputStream;

import javax.sound.sampled.AudioFileFormat;
import javax.sound.sampled.AudioFormat;
import javax.sound.sampled.AudioSystem;
import javax.sound.sampled.UnsupportedAudioFileException;

/**
 * Recognises FLAC by its "fLaC" marker and reads rate, channels, depth and length from the
 * STREAMINFO block that follows it.
 */
public final class FlacAudioFileReader extends HeaderAudioFileReader
{
	public static final AudioFormat.Encoding FLAC = new AudioFormat.Encoding("FLAC");
	private static final AudioFileFormat.Type TYPE = new AudioFileFormat.Type("FLAC", "flac");

	@Override
	AudioFileFormat readFormat(InputStream in) throws UnsupportedAudioFileException, IOException
	{
		// "fLaC", the STREAMINFO block header, 10 bytes of block and frame sizes, then 64 bits:
		// sample rate (20), channels - 1 (3), bits per sample - 1 (5), total samples (36)
		byte[] b = in.readNBytes(26);
		if (b.length < 26 || b[0] != 'f' || b[1] != 'L' || b[2] != 'a' || b[3] != 'C') throw new UnsupportedAudioFileException("not a FLAC file");
		long v = 0;
		for (int i = 18; i < 26; i++) v = (v << 8) | (b[i] & 255);
		float rate = v >>> 44;
		int channels = (int) ((v >>> 41) & 7) + 1;
		int bits = (int) ((v >>> 36) & 31) + 1;
		long total = v & 0xFFFFFFFFFL;
		AudioFormat format = new AudioFormat(FLAC, rate, bits, channels, AudioSystem.NOT_SPECIFIED, rate, false);
		return new AudioFileFormat(TYPE, format, total == 0 ? AudioSystem.NOT_SPECIFIED : (int) total);
	}
}
