package stubs.device;

import java.io.IOException;
import java.io.RandomAccessFile;
import java.io.UncheckedIOException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;

import javax.sound.sampled.AudioFormat;
import javax.sound.sampled.DataLine;
import javax.sound.sampled.LineUnavailableException;
import javax.sound.sampled.SourceDataLine;

/** Stand-in for a sound card: playback line writing to the WAV file of stubs.playback (discarding without it), in real time. */
final class PlaybackLine extends StubLine implements SourceDataLine {
	private RandomAccessFile out = null;
	private long played = 0; // frames played when last stopped

	PlaybackLine(final DataLine.Info info, final AudioFormat format) { super(info, format); }

	@Override
	protected void openData() throws LineUnavailableException {
		final String name = System.getProperty("stubs.playback");
		played = 0;
		if (name == null)
			return;
		try {
			out = new RandomAccessFile(name, "rw");
			out.setLength(0);
			out.write(new byte[44]); // header written on close
		} catch (final IOException e) {
			throw new LineUnavailableException("stubs.playback " + name + ": " + e);
		}
	}

	@Override
	protected void closeData() {
		if (out == null)
			return;
		try {
			final int size = (int) out.length() - 44, frameSize = format.getFrameSize(), rate = (int) format.getSampleRate();
			final ByteBuffer h = ByteBuffer.allocate(44).order(ByteOrder.LITTLE_ENDIAN);
			h.put("RIFF".getBytes(StandardCharsets.US_ASCII)).putInt(36 + size).put("WAVEfmt ".getBytes(StandardCharsets.US_ASCII));
			h.putInt(16).putShort((short) 1).putShort((short) format.getChannels()).putInt(rate).putInt(rate * frameSize);
			h.putShort((short) frameSize).putShort((short) 16).put("data".getBytes(StandardCharsets.US_ASCII)).putInt(size);
			out.seek(0);
			out.write(h.array());
			out.close();
		} catch (final IOException e) {
			throw new UncheckedIOException(e);
		} finally {
			out = null;
		}
	}

	/** Frames played: the clock while running, but never past what was written */
	@Override
	public long getLongFramePosition() { return running ? Math.min(frames, clock()) : played; }

	@Override
	public void stop() {
		played = getLongFramePosition();
		super.stop();
	}

	/** Takes whole frames, waiting while more than a buffer is unplayed */
	public int write(final byte[] b, final int off, int len) {
		if (!open)
			return 0;
		len -= len % format.getFrameSize();
		if (out != null)
			try {
				out.write(b, off, len);
			} catch (final IOException e) {
				throw new UncheckedIOException(e);
			}
		if (running && clock() > frames) // ran dry: play on from now
			restartClock();
		frames += len / format.getFrameSize();
		if (running)
			waitFor(frames - bufferSize / format.getFrameSize());
		return len;
	}

	/** Waits until all written frames are played, or the line is stopped */
	@Override
	public void drain() {
		while (running && getLongFramePosition() < frames)
			waitFor(Math.min(frames, getLongFramePosition() + (long) format.getFrameRate() / 100));
	}

	public int available() { return bufferSize - (int) (frames - getLongFramePosition()) * format.getFrameSize(); }
}
