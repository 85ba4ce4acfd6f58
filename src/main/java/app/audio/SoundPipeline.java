package app.audio;

import logging.EventLogger;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;

/** Thread that processes sound samples */
public final class SoundPipeline extends Thread {
	private final String name;

	// Set up elements of the signal processing pipeline.
	public final AudioRecorder recorder;
	public final LookupIndex lookup;
	public final SilenceDetector silenceDetector;
	public final PeakTracker peakTracker;
	public final ChannelEncoder encoder;
	public final Detector dtmfDetector;
	public final CorrelationMeter correlator;
	public final RingBuffer ringBuffer;
	private AudioCapture capture = null;
	private AudioFormat2 format = null; // Sampling format

	// Process info
	final byte[][] buffers; // Data buffers for captured audio
	private final int[] stereoPair = new int[2];
	private int readIndex = 0; // Index of the buffer to be read (next)
	int writeIndex = 0; // Index of the next buffer to be written
	private final short[] samples;
	private volatile boolean running = false; // Threading control
	private int load = 0;
	private final int bufferMs, bytesPerSecond;

	/** Constructor. */
	public SoundPipeline(final String name, final int samplingRate, final int size, final int count) {
		super("SndProc-" + name);
		this.name = name;
		// count buffers of size bytes each. samples holds size/2 shorts, so one buffer fills it
		// exactly.
		buffers = new byte[count][size]; // Data buffers for captured audio
		samples = new short[size >> 1];
		peakTracker = new PeakTracker(samplingRate);
		silenceDetector = new SilenceDetector(name, samplingRate); // Sound pressure level breach timer
		encoder = new ChannelEncoder(name, 1, samplingRate); // Left channel
		encoder.setLabel("Left");
		recorder = new AudioRecorder(name, samplingRate, 16, 2, samples.length);
		lookup = new LookupIndex(name, samplingRate);
		dtmfDetector = new Detector(name, samplingRate);
		ringBuffer = new RingBuffer(); // Ring buffer
		ringBuffer.allocate(131072);
		correlator = new CorrelationMeter(samplingRate); // Correlation meter
		capture = new AudioCapture(this);
		bufferMs = size * 10;
		// 16-bit stereo is 4 bytes per frame, e.g. 48000 Hz gives 192000 bytes per second.
		bytesPerSecond = samplingRate << 2; // Assume 16-bit, stereo
		EventLogger.getInstance().log(1, getThreadName(), "new", "SP.Set5",
			new String[] {
				Integer.toString(samplingRate), Integer.toString(size),
				Integer.toString(size * 1000 / bytesPerSecond),
				Integer.toString(count),
				Integer.toString(size * count * 1000 / bytesPerSecond)
			});
	}

	/** Returns the name of this thread */
	public final String getThreadName() { return getName(); }

	/** Returns the name of the data source */
	public final String getSourceName() { return name; }

	/** Returns the sampling rate */
	public final int getSampleRate() { return (int) format.javaFormat.getSampleRate(); }

	/** Returns the format of the data source */
	public final AudioFormat2 getFormat() { return format; }

	/** Returns a reference to the current buffer */
	public final byte[] takeWriteBuffer() {
		// Called by the capture thread with a filled buffer. One slot is always kept free, because
		// readIndex == writeIndex means empty. When the ring is full the index stays put and the
		// capture overwrites the same buffer.
		synchronized (buffers) {
			writeIndex++;
			if (writeIndex >= buffers.length)
				writeIndex = 0;
			if (writeIndex == readIndex) { // Lockup waiting for buffer
				writeIndex--;
				if (writeIndex < 0)
					writeIndex += buffers.length;
				EventLogger.getInstance().log(4, getThreadName(), "put", "SP.Overflow1", Long.toString(load));
			}
			// Wakes run(), which waits on the same monitor.
			buffers.notify();
			return buffers[writeIndex];
		}
	}

	/** Reopen the line with a new sample rate.
	 * @param newFormat desired format
	 * @return true if successful, otherwise false  
	 */
	public final boolean open(final AudioFormat2 newFormat) {
		// An unchanged format keeps the current line open.
		if (format != null && format.matches(newFormat))
			return true;

		// Stop the currently running line
		format = newFormat;
		capture.stopCapture();
		return capture.openLine(newFormat);
	}

	/** Close and disable the component processes. */
	public final void close() {
		silenceDetector.setEnabled(false);
		encoder.setEnabled(false);
		recorder.setEnabled(false);
		lookup.setEnabled(false);
		dtmfDetector.setEnabled(false);
		correlator.setEnabled(false);

		// Close audio input thread & line
		capture.stopCapture();

		// Shut down processing thread
		running = false;
		// Interrupts until the thread has actually ended, retrying if join itself is interrupted.
		while (isAlive()) {
			interrupt();
			try {
				join();
			} catch (final InterruptedException e) {
			}
		}
		EventLogger.getInstance().log(1, getThreadName(), "close", "SP.Closed");
	}

	/** Returns the current load as a percentage of one buffer's duration */
	public final int getLoad() { return load * bytesPerSecond / bufferMs; }

	@Override
	public final void run() {
		int offset;
		running = true;
		while (running) {
			// Wait until the current buffer is filled by the capture thread
			synchronized (buffers) {
				// An interrupt while running just resumes waiting. Once running is false it leaves
				// the wait.
				while (readIndex == writeIndex) {
					try {
						buffers.wait();
					} catch (final InterruptedException e) {
						if (running)
							continue;
						break;
					}
				}
			}

			// Take the time
			final long start = System.currentTimeMillis();
			final byte[] buffer = buffers[readIndex];
			// Samples are 16-bit little-endian.
			final ByteBuffer byteBuffer = ByteBuffer.wrap(buffer, 0, buffer.length).order(ByteOrder.LITTLE_ENDIAN);

			// Load a short array from the buffer
			byteBuffer.asShortBuffer().get(samples);

			// Run the components of the pipeline
			peakTracker.process(samples, samples.length);
			silenceDetector.process(peakTracker.levelA, peakTracker.levelB, samples.length);
			recorder.writeSamples(samples, samples.length);
			lookup.processSamples(samples, samples.length);
			dtmfDetector.process(samples, samples.length);
			ringBuffer.write(samples, samples.length);
			correlator.push(samples, samples.length);
			// Separate into channel pairs for encoding
			offset = 0;
			// Samples are interleaved left/right pairs, so samples.length must be even and at
			// least 2.
			do {
				stereoPair[0] = samples[offset++];
				stereoPair[1] = samples[offset++];
				encoder.encode(stereoPair);
			} while (offset < samples.length);

			// Advance the current buffer index and update load
			readIndex++;
			if (readIndex >= buffers.length)
				readIndex = 0;
			// Exponential smoothing: load += (elapsed - load) / 2. For example, load 10 and 20 ms
			// elapsed gives -(-20 + 10) >> 1 = 5, so load becomes 15.
			final long time = start - System.currentTimeMillis(); // Negative elapsed time
			load += -((int) time + load) >> 1; // Exponential smoothing with factor 0.5
		}
	}
}
