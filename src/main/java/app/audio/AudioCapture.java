package app.audio;

import logging.EventLogger;
import javax.sound.sampled.AudioSystem;
import javax.sound.sampled.LineUnavailableException;
import javax.sound.sampled.TargetDataLine;

/** Thread that buffers ADC inputs */
class AudioCapture implements Runnable {
	final SoundPipeline owner;
	private volatile boolean running;
	private TargetDataLine line; // Incoming audio line handler
	private Thread thread;

	/** Allocate a new capture object */
	AudioCapture(final SoundPipeline owner) {
		this.owner = owner;
		running = false;
		thread = null;
	}

	/** Return the thread tag */
	public final String getTag() { return "AudioLine-" + owner.getSourceName(); }

	protected final boolean openLine(final AudioFormat2 format) {
		try {
			// The line is opened and started before the reader thread exists, so the first read
			// never finds a closed line.
			line = AudioSystem.getTargetDataLine(format.javaFormat, format.mixer.getMixerInfo());
			line.open();
			EventLogger.getInstance().log(1, getTag(), "open", "AL.Open2",
				new String[] { format.describe(), Integer.toString(line.getBufferSize()) });
			line.start();
			(thread = new Thread(this, getTag())).start();
			return true;
		} catch (final LineUnavailableException e) {
			EventLogger.getInstance().log(4, getTag(), "open", e.getMessage());
			return false;
		}
	}

	/** Stop the capture thread and close the open line */
	protected final void stopCapture() {
		// run() checks the flag only after a full buffer, so stopping can wait up to one buffer's
		// duration. The line is closed by the capture thread itself.
		running = false;
		while (thread != null && thread.isAlive()) {
			try {
				thread.join();
			} catch (final InterruptedException e) {
			}
		}
	}

	/**
	 * Get samples from the line and emplace into data buffer.
	 * Runs in an alternate thread.
	 */
	@Override
	public void run() {
		running = true;
		try {
			// Starts at the current writeIndex. Every later buffer comes from takeWriteBuffer.
			byte[] buffer = owner.buffers[owner.writeIndex];
			int length;
			while (running) {
				length = 0;
				do {
					// read may return fewer bytes than requested, so it loops until the buffer is
					// full.
					length += line.read(buffer, length, buffer.length - length);
				} while (length < buffer.length);

				// Hand over the filled buffer and take the next one
				buffer = owner.takeWriteBuffer();
			}
		} catch (final Exception e) {
			EventLogger.getInstance().log(4, getTag(), "run", e.getMessage(), e);
		}

		running = false;
		// Any exception ends capture but still reaches the close.
		if (line != null) line.close();
		line = null;
	}
}
