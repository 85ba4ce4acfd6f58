package spi.file;

import java.io.IOException;
import java.io.InputStream;

import javax.sound.sampled.AudioFileFormat;
import javax.sound.sampled.AudioFormat;
import javax.sound.sampled.AudioSystem;
import javax.sound.sampled.UnsupportedAudioFileException;

/**
 * Recognises MPEG audio (layer I, II, III; mp3, mp2, mp1, mpg): an optional ID3v2 tag, then a
 * frame header at once.
 */
public final class Mp3AudioFileReader extends HeaderAudioFileReader
{
	public static final AudioFormat.Encoding MPEG = new AudioFormat.Encoding("MPEG");
	private static final AudioFileFormat.Type MP3 = new AudioFileFormat.Type("MP3", "mp3");
	/**
	 * Sample rates by the version bits (0 MPEG 2.5, 1 reserved, 2 MPEG 2, 3 MPEG 1) and the
	 * rate index (3 is reserved).
	 */
	private static final int[][] RATES = {{11025, 12000, 8000}, null, {22050, 24000, 16000}, {44100, 48000, 32000}};

	@Override
	AudioFileFormat readFormat(InputStream in) throws UnsupportedAudioFileException, IOException
	{
		byte[] h = in.readNBytes(10);
		if (h.length == 10 && h[0] == 'I' && h[1] == 'D' && h[2] == '3')
		{
			// The tag size is four 7-bit bytes, not counting the 10-byte header (nor a footer,
			// flag 0x10).
			int size = (h[6] & 127) << 21 | (h[7] & 127) << 14 | (h[8] & 127) << 7 | (h[9] & 127);
			in.skipNBytes(size + ((h[5] & 16) != 0 ? 10 : 0));
			h = in.readNBytes(4);
		}
		if (h.length < 4 || (h[0] & 255) != 255 || (h[1] & 224) != 224) throw new UnsupportedAudioFileException("not an MPEG audio file");
		int version = (h[1] >> 3) & 3;
		int layer = (h[1] >> 1) & 3;
		int bitrate = (h[2] >> 4) & 15;
		int rate = (h[2] >> 2) & 3;
		if (version == 1 || layer == 0 || bitrate == 0 || bitrate == 15 || rate == 3) throw new UnsupportedAudioFileException("not an MPEG audio file");
		// Channel mode 3 is mono.
		int channels = ((h[3] >> 6) & 3) == 3 ? 1 : 2;
		AudioFormat format = new AudioFormat(MPEG, RATES[version][rate], AudioSystem.NOT_SPECIFIED, channels, AudioSystem.NOT_SPECIFIED, AudioSystem.NOT_SPECIFIED, false);
		return new AudioFileFormat(MP3, format, AudioSystem.NOT_SPECIFIED);
	}
}
