package spi.convert;

import javax.sound.sampled.AudioFormat;
import javax.sound.sampled.AudioInputStream;
import javax.sound.sampled.AudioSystem;

import spi.file.FlacAudioFileReader;

/**
 * Decodes FLAC to PCM through FLAC_DecodedAudioInputStream. An 8 or 24-bit FLAC is decoded at its
 * own depth, and Java Sound's PCM converter makes the 16 bits of that.
 */
public final class FlacFormatConversionProvider extends DecodingConversionProvider
{
	public FlacFormatConversionProvider()
	{
		super(FlacAudioFileReader.FLAC);
	}

	@Override
	AudioInputStream decode(AudioInputStream in, AudioFormat format)
	{
		int bits = in.getFormat().getSampleSizeInBits();
		if (bits == format.getSampleSizeInBits())
			return new FLAC_DecodedAudioInputStream(in, format, AudioSystem.NOT_SPECIFIED);
		AudioFormat decoded = new AudioFormat(format.getSampleRate(), bits, format.getChannels(), true, format.isBigEndian());
		return AudioSystem.getAudioInputStream(format, new FLAC_DecodedAudioInputStream(in, decoded, AudioSystem.NOT_SPECIFIED));
	}
}
