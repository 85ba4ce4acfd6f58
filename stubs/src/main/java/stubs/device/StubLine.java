/*
 * Paces both lines in real time: open sets the format and a buffer of whole frames (half a second
 * by default), and restartClock pins clockFrame to the current position at clockNanos, so clock
 * and waitFor convert between frames and nanoseconds.
 */
package stubs.device;

import javax.sound.sampled.AudioFormat;
import javax.sound.sampled.AudioSystem;
import javax.sound.sampled.Control;
import javax.sound.sampled.DataLine;
import javax.sound.sampled.Line;
import javax.sound.sampled.LineListener;
import javax.sound.sampled.LineUnavailableException;

/** Stand-in for a sound card: what its capture and playback lines share (format, buffer, real-time clock). */
abstract class StubLine implements DataLine {
	private final DataLine.Info info;
	protected AudioFormat format;
	protected int bufferSize;
	protected volatile boolean open = false, running = false;
	protected long frames = 0; // frames read or written since open
	private long clockNanos, clockFrame; // the frame due at clockNanos, set at open and start

	StubLine(final DataLine.Info info, final AudioFormat format) {
		this.info = info;
		this.format = format;
	}

	/** Takes up the file behind the line */
	protected abstract void openData() throws LineUnavailableException;

	/** Lets go of the file behind the line */
	protected abstract void closeData();

	public final void open(final AudioFormat format, final int bufferSize) throws LineUnavailableException {
		if (open)
			return;
		this.format = format;
		final int frameSize = format.getFrameSize();
		// Half a second unless asked otherwise
		this.bufferSize = bufferSize > 0 ? bufferSize - bufferSize % frameSize : (int) format.getFrameRate() / 2 * frameSize;
		frames = 0;
		openData();
		restartClock();
		open = true;
	}

	public final void open(final AudioFormat format) throws LineUnavailableException { open(format, AudioSystem.NOT_SPECIFIED); }
	public final void open() throws LineUnavailableException { open(format); }

	public final void close() {
		if (!open)
			return;
		running = open = false;
		closeData();
	}

	public void start() {
		if (!running)
			restartClock();
		running = true;
	}

	public void stop() { running = false; }

	protected final void restartClock() {
		clockFrame = getLongFramePosition();
		clockNanos = System.nanoTime();
	}

	/** The frame the clock has reached */
	protected final long clock() {
		return clockFrame + (long) ((System.nanoTime() - clockNanos) * (double) format.getFrameRate() / 1e9);
	}

	/** Sleeps until the clock reaches the frame */
	protected final void waitFor(final long frame) {
		final long nanos = clockNanos + (long) ((frame - clockFrame) * 1e9 / format.getFrameRate()) - System.nanoTime();
		if (nanos > 0)
			try {
				Thread.sleep(nanos / 1000000, (int) (nanos % 1000000));
			} catch (final InterruptedException e) {
				Thread.currentThread().interrupt();
			}
	}

	public final boolean isOpen() { return open; }
	public final boolean isRunning() { return running; }
	public final boolean isActive() { return running; }
	public final AudioFormat getFormat() { return format; }
	public final int getBufferSize() { return bufferSize; }
	public final int getFramePosition() { return (int) getLongFramePosition(); }
	public long getLongFramePosition() { return frames; }
	public final long getMicrosecondPosition() { return (long) (getLongFramePosition() * 1e6 / format.getFrameRate()); }
	public final float getLevel() { return AudioSystem.NOT_SPECIFIED; }
	public void drain() {}
	public void flush() {}
	public final Line.Info getLineInfo() { return info; }
	public final Control[] getControls() { return new Control[0]; }
	public final boolean isControlSupported(final Control.Type control) { return false; }
	public final Control getControl(final Control.Type control) { throw new IllegalArgumentException("Unsupported control type: " + control); }
	/**
	 * Listeners are dropped, so no OPEN, CLOSE, START or STOP events reach them, unlike Java Sound
	 * lines.
	 */
	public final void addLineListener(final LineListener listener) {}
	public final void removeLineListener(final LineListener listener) {}
}
