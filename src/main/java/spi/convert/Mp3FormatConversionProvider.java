/*
 * Makes the MPEG encoding a decoding source: the base class answers the format queries and checks
 * requests, and decode wraps the stream in Mp3_DecodedAudioInputStream with the chosen PCM format
 * and an unknown length.
 */
package spi.convert;

import javax.sound.sampled.AudioFormat;
import javax.sound.sampled.AudioInputStream;
import javax.sound.sampled.AudioSystem;

import spi.file.Mp3AudioFileReader;

/**
 * Decodes MPEG audio to PCM through Mp3_DecodedAudioInputStream.
 */
public final class Mp3FormatConversionProvider extends DecodingConversionProvider
{
	public Mp3FormatConversionProvider()
	{
		super(Mp3AudioFileReader.MPEG);
	}

	@Override
	AudioInputStream decode(AudioInputStream in, AudioFormat format)
	{
		return new Mp3_DecodedAudioInputStream(in, format, AudioSystem.NOT_SPECIFIED);
	}
}
