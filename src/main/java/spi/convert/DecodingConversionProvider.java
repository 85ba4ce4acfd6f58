/*
 * Lets Java Sound turn a stream in one compressed encoding into signed 16-bit PCM. Each subclass
 * names its source encoding and supplies decode, and the overrides here answer every capability
 * query from that one encoding. getTargetFormats offers two formats, little-endian first and then
 * big-endian, both keeping the source's sample rate and channel count. Both getAudioInputStream
 * overloads check the request against these answers before handing the stream to decode.
 */
package spi.convert;

import javax.sound.sampled.AudioFormat;
import javax.sound.sampled.AudioInputStream;
import javax.sound.sampled.spi.FormatConversionProvider;

/**
 * Base of the providers that decode one encoding to 16-bit signed PCM, little- or big-endian, at
 * the source's sample rate and channel count.
 */
abstract class DecodingConversionProvider extends FormatConversionProvider
{
	/**
	 * The single input encoding; every query compares the source format's encoding with it by
	 * equals.
	 */
	private final AudioFormat.Encoding source;

	DecodingConversionProvider(AudioFormat.Encoding source)
	{
		this.source = source;
	}

	/** Returns the decoded stream in the given format. */
	abstract AudioInputStream decode(AudioInputStream in, AudioFormat format);

	@Override
	public AudioFormat.Encoding[] getSourceEncodings()
	{
		return new AudioFormat.Encoding[] {this.source};
	}

	@Override
	public AudioFormat.Encoding[] getTargetEncodings()
	{
		return new AudioFormat.Encoding[] {AudioFormat.Encoding.PCM_SIGNED};
	}

	@Override
	public AudioFormat.Encoding[] getTargetEncodings(AudioFormat sourceFormat)
	{
		// A different source encoding gives an empty array, never null, so callers can test the
		// length.
		return sourceFormat.getEncoding().equals(this.source) ? getTargetEncodings() : new AudioFormat.Encoding[0];
	}

	@Override
	public AudioFormat[] getTargetFormats(AudioFormat.Encoding targetEncoding, AudioFormat sourceFormat)
	{
		// A mismatch in either encoding yields no formats, which getAudioInputStream then reports
		// as unsupported.
		if (!targetEncoding.equals(AudioFormat.Encoding.PCM_SIGNED) || !sourceFormat.getEncoding().equals(this.source)) return new AudioFormat[0];
		float rate = sourceFormat.getSampleRate();
		int channels = sourceFormat.getChannels();
		// Example: a 44100 Hz stereo source gives 44100 Hz, 16 bits, 2 channels, signed,
		// little-endian, then the same format big-endian.
		return new AudioFormat[] {new AudioFormat(rate, 16, channels, true, false), new AudioFormat(rate, 16, channels, true, true)};
	}

	@Override
	public AudioInputStream getAudioInputStream(AudioFormat.Encoding targetEncoding, AudioInputStream sourceStream)
	{
		AudioFormat[] formats = getTargetFormats(targetEncoding, sourceStream.getFormat());
		if (formats.length == 0) throw new IllegalArgumentException("Unsupported conversion to " + targetEncoding);
		// formats[0] is the little-endian format, so a request by encoding alone always decodes
		// little-endian.
		return decode(sourceStream, formats[0]);
	}

	@Override
	public AudioInputStream getAudioInputStream(AudioFormat targetFormat, AudioInputStream sourceStream)
	{
		// The inherited check matches the target against the formats getTargetFormats offers, so
		// any other depth or rate is rejected here.
		if (!isConversionSupported(targetFormat, sourceStream.getFormat())) throw new IllegalArgumentException("Unsupported conversion to " + targetFormat);
		return decode(sourceStream, targetFormat);
	}
}
