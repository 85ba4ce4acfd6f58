package spi.file;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;

import javax.sound.sampled.AudioFileFormat;
import javax.sound.sampled.AudioInputStream;
import javax.sound.sampled.AudioSystem;
import javax.sound.sampled.UnsupportedAudioFileException;
import javax.sound.sampled.spi.AudioFileReader;

/**
 * Base of the readers that tell a file's type and format from its first bytes. The streams they
 * return start at the beginning of the file; the decoders skip the headers themselves.
 */
abstract class HeaderAudioFileReader extends AudioFileReader
{
	/**
	 * Reads the first bytes of the stream and returns the file format, or throws
	 * UnsupportedAudioFileException when they are not of this type.
	 */
	abstract AudioFileFormat readFormat(InputStream in) throws UnsupportedAudioFileException, IOException;

	@Override
	public AudioFileFormat getAudioFileFormat(InputStream in) throws UnsupportedAudioFileException, IOException
	{
		in.mark(65536);
		try
		{
			return readFormat(in);
		}
		finally
		{
			in.reset();
		}
	}

	@Override
	public AudioFileFormat getAudioFileFormat(URL url) throws UnsupportedAudioFileException, IOException
	{
		try (InputStream in = url.openStream())
		{
			return readFormat(in);
		}
	}

	@Override
	public AudioFileFormat getAudioFileFormat(File file) throws UnsupportedAudioFileException, IOException
	{
		try (InputStream in = new BufferedInputStream(new FileInputStream(file)))
		{
			return readFormat(in);
		}
	}

	@Override
	public AudioInputStream getAudioInputStream(InputStream in) throws UnsupportedAudioFileException, IOException
	{
		return new AudioInputStream(in, getAudioFileFormat(in).getFormat(), AudioSystem.NOT_SPECIFIED);
	}

	@Override
	public AudioInputStream getAudioInputStream(URL url) throws UnsupportedAudioFileException, IOException
	{
		return open(new BufferedInputStream(url.openStream()));
	}

	@Override
	public AudioInputStream getAudioInputStream(File file) throws UnsupportedAudioFileException, IOException
	{
		return open(new BufferedInputStream(new FileInputStream(file)));
	}

	private AudioInputStream open(InputStream in) throws UnsupportedAudioFileException, IOException
	{
		try
		{
			return getAudioInputStream(in);
		}
		catch (UnsupportedAudioFileException | IOException e)
		{
			in.close();
			throw e;
		}
	}
}
