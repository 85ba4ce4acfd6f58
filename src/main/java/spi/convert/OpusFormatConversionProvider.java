/*
 * Makes the OPUS encoding a decoding source: the base class answers the format queries and checks
 * requests, and decode wraps the stream in Opus_DecodedAudioInputStream with the chosen PCM format
 * and an unknown length.
 */
package spi.convert;

import javax.sound.sampled.AudioFormat;
import javax.sound.sampled.AudioInputStream;
import javax.sound.sampled.AudioSystem;

import spi.file.OpusAudioFileReader;

/**
 * Decodes Ogg Opus to PCM through Opus_DecodedAudioInputStream.
 */
public final class OpusFormatConversionProvider extends DecodingConversionProvider
{
	public OpusFormatConversionProvider()
	{
		super(OpusAudioFileReader.OPUS);
	}

	@Override
	AudioInputStream decode(AudioInputStream in, AudioFormat format)
	{
		return new Opus_DecodedAudioInputStream(in, format, AudioSystem.NOT_SPECIFIED);
	}
}
