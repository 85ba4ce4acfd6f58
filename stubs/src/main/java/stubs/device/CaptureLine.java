/*
 * Captures by looping the file's bytes, or zeros without it, and makes each read wait on
 * StubLine's clock; openData rejects a file whose format does not match the line's and trims the
 * file to whole frames.
 */
package stubs.device;

import java.io.File;
import java.io.IOException;
import java.util.Arrays;

import javax.sound.sampled.AudioFormat;
import javax.sound.sampled.AudioInputStream;
import javax.sound.sampled.AudioSystem;
import javax.sound.sampled.DataLine;
import javax.sound.sampled.LineUnavailableException;
import javax.sound.sampled.TargetDataLine;
import javax.sound.sampled.UnsupportedAudioFileException;

/** Stand-in for a sound card: capture line playing the WAV file of stubs.capture, looped, in real time (silence without it). */
final class CaptureLine extends StubLine implements TargetDataLine {
	private byte[] data = null; // the file's samples, null for silence
	private int pos = 0;

	CaptureLine(final DataLine.Info info, final AudioFormat format) { super(info, format); }

	@Override
	protected void openData() throws LineUnavailableException {
		final String name = System.getProperty("stubs.capture");
		data = null;
		pos = 0;
		if (name == null)
			return;
		try (AudioInputStream in = AudioSystem.getAudioInputStream(new File(name))) {
			if (!in.getFormat().matches(format))
				throw new LineUnavailableException("stubs.capture " + name + " is " + in.getFormat() + ", the line is opened with " + format);
			data = in.readAllBytes();
		} catch (final IOException | UnsupportedAudioFileException e) {
			throw new LineUnavailableException("stubs.capture " + name + ": " + e);
		}
		data = Arrays.copyOf(data, data.length - data.length % format.getFrameSize());
		if (data.length == 0)
			throw new LineUnavailableException("stubs.capture " + name + " holds no samples");
	}

	@Override
	protected void closeData() { data = null; }

	/** Fills whole frames and returns once the clock has reached them */
	public int read(final byte[] b, final int off, int len) {
		if (!open)
			return 0;
		len -= len % format.getFrameSize();
		if (data == null)
			Arrays.fill(b, off, off + len, (byte) 0);
		else
			for (int n = 0, k; n < len; n += k) {
				k = Math.min(len - n, data.length - pos);
				System.arraycopy(data, pos, b, off + n, k);
				pos = (pos + k) % data.length;
			}
		frames += len / format.getFrameSize();
		waitFor(frames);
		return len;
	}

	public int available() {
		return running ? (int) Math.min(bufferSize, Math.max(0, clock() - frames) * format.getFrameSize()) : 0;
	}
}
