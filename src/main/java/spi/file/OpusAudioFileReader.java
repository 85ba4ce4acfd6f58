package spi.file;

import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;

import javax.sound.sampled.AudioFileFormat;
import javax.sound.sampled.AudioFormat;
import javax.sound.sampled.AudioSystem;
import javax.sound.sampled.UnsupportedAudioFileException;

/**
 * Recognises Ogg Opus: the first Ogg page holds the one packet "OpusHead". It is always decoded
 * to 48 kHz stereo.
 */
public final class OpusAudioFileReader extends HeaderAudioFileReader
{
	public static final AudioFormat.Encoding OPUS = new AudioFormat.Encoding("OPUS");
	private static final AudioFileFormat.Type OGG_OPUS = new AudioFileFormat.Type("Opus", "opus");

	@Override
	AudioFileFormat readFormat(InputStream in) throws UnsupportedAudioFileException, IOException
	{
		// 27 bytes of page header and one lacing value, then the packet.
		String head = new String(in.readNBytes(36), StandardCharsets.ISO_8859_1);
		if (!head.startsWith("OggS") || !head.startsWith("OpusHead", 28)) throw new UnsupportedAudioFileException("not an Ogg Opus file");
		AudioFormat format = new AudioFormat(OPUS, 48000, AudioSystem.NOT_SPECIFIED, 2, AudioSystem.NOT_SPECIFIED, AudioSystem.NOT_SPECIFIED, false);
		return new AudioFileFormat(OGG_OPUS, format, AudioSystem.NOT_SPECIFIED);
	}
}
