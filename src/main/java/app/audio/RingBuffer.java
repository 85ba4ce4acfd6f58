package app.audio;

import java.util.Arrays;

/** Continuous flow ring buffer of 16-bit audio samples. */
public final class RingBuffer {
	private short[] buffer = null;
	private int writePos = 0;
	private RingListener[] listeners = new RingListener[0];

	/** Constructor */
	public RingBuffer() {}

	/** Allocate capacity for the buffer */
	public final void allocate(final int size) {
		buffer = new short[size];
		writePos = 0;
	}

	/** Add an object to listen for event updates. */
	public final synchronized void addListener(final Observer l, final int sampleCount) {
		final RingListener rl = new RingListener(this, l, sampleCount);
		final int i = listeners.length; 
		listeners = Arrays.copyOf(listeners, i+1);
		listeners[i] = rl;
	}

	/** Write samples to buffer and wrap if needed. */
	public final void write(final short[] samples, final int length) {
		// length must not exceed the capacity. The oldest data is always overwritten, since there
		// is no read pointer to protect.
		final int l = buffer.length - writePos;
		if (l >= length) {
			System.arraycopy(samples, 0, buffer, writePos, length);
			writePos += length;
			if (writePos >= buffer.length)
				writePos = 0;
			synchronized (this) {
				for (final RingListener rl : listeners) {
					// The count restarts at each notification, so a listener hears once per threshold.
					rl.count += length;
					if (rl.count >= rl.threshold) {
						rl.count = 0;
						rl.callback.onCommand(this, 4);
					}
				}
			}
			return;
		}

		System.arraycopy(samples, 0, buffer, writePos, l);
		final int k = length - l;
		System.arraycopy(samples, l, buffer, 0, k);
		writePos = k;
		for (final RingListener rl : listeners) {
			rl.count += length;
			if (rl.count >= rl.threshold) {
				rl.count = 0;
				rl.callback.onCommand(this, 4);
			}
		}
	}

	/** Read and unwrap. */
	public final void read(final short[] dest, final int length) {
		// Copies the newest length samples ending at writePos, oldest first. For example, capacity
		// 131072, writePos 100 and length 300 takes 200 samples from the tail, then 100 from the
		// start.
		final int k = writePos - length;
		if (k < 0) {
			final int offset = k + buffer.length;
			final int l = buffer.length - offset;
			System.arraycopy(buffer, offset, dest, 0, l);
			System.arraycopy(buffer, 0, dest, l, length - l);
		}
		else
			System.arraycopy(buffer, k, dest, 0, length);
	}
}
