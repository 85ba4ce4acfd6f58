package app.audio;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.ArrayList;
import java.util.List;

import log.Event;
import log.Output;

/** Test output that keeps "key:arg,arg" of each event, and feeds a pipeline as AudioCapture does. */
final class Harness extends Output {
	final List<String> lines = new ArrayList<>();

	@Override public synchronized void append(final Event e) {
		lines.add(e.message + ":" + String.join(",", e.args));
	}

	@Override public void onReset() {}

	/** The lines starting with prefix, once there are n of them or 5 s have passed. */
	List<String> await(final String prefix, final int n) throws InterruptedException {
		for (int t = 0; ; t += 20) {
			final List<String> found = new ArrayList<>();
			synchronized (this) {
				for (final String s : lines) if (s.startsWith(prefix)) found.add(s);
			}
			if (found.size() >= n || t > 5000) return found;
			Thread.sleep(20);
		}
	}

	/** Hands the interleaved samples to the pipeline buffer by buffer, the last padded with silence. */
	static void feed(final SoundPipeline p, final short[] samples) {
		for (int i = 0; i < samples.length; ) {
			final ByteBuffer b = ByteBuffer.wrap(p.buffers[p.writeIndex]).order(ByteOrder.LITTLE_ENDIAN);
			while (b.hasRemaining()) b.putShort(i < samples.length ? samples[i++] : 0);
			p.takeWriteBuffer();
		}
	}
}
