/*
 * Runs the whole SoundPipeline on a WAV file whose path is set in the stubs.capture property
 * before the capture lines are listed. Checks what each stage reports: peak and level meters, the
 * spectrum of samples taken from the ring buffer, stereo correlation, and the silence detector's
 * alarm and return times. The WAV holds five parts of a 1 kHz tone with different channel gains.
 * The pipeline runs for 5.9 s after open, so the listeners store into arrays that are checked
 * after close.
 */
package app.audio;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayInputStream;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;

import javax.sound.sampled.AudioFileFormat;
import javax.sound.sampled.AudioFormat;
import javax.sound.sampled.AudioInputStream;
import javax.sound.sampled.AudioSystem;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class SoundPipelineTest {

	@Test
	void monitorsCaptureLine(@TempDir final Path dir) throws Exception {
		// 1 kHz at half scale: seconds, left gain, right gain
		final double[][] parts = { {1.2, 1, 1}, {0.6, 1, 0}, {0.6, 1, -1}, {2, 0, 0}, {2, 1, 1} };
		// Room for 7 s while the parts add up to 6.4 s; bb.position() limits the stream to what
		// was written.
		final ByteBuffer bb = ByteBuffer.allocate(7 * 44100 * 4).order(ByteOrder.LITTLE_ENDIAN);
		int n = 0;
		for (final double[] p : parts)
			for (int i = (int) (p[0] * 44100); i-- > 0; n++) {
				// n keeps counting across parts, so the tone's phase runs on without a jump at
				// each boundary.
				final double s = 16384 * Math.sin(2 * Math.PI * 1000 * n / 44100);
				bb.putShort((short) Math.round(p[1] * s)).putShort((short) Math.round(p[2] * s));
			}
		final AudioFormat format = new AudioFormat(44100, 16, 2, true, false);
		final Path wav = dir.resolve("air.wav");
		AudioSystem.write(new AudioInputStream(new ByteArrayInputStream(bb.array(), 0, bb.position()), format, n),
			AudioFileFormat.Type.WAVE, wav.toFile());
		System.setProperty("stubs.capture", wav.toString());
		final AudioFormat2[] lines = AudioFormat2.fromFormat(format);
		assertTrue(lines.length > 0);

		final SoundPipeline sp = new SoundPipeline("t", 44100, 8192, 32);
		final int[] levels = new int[4];
		sp.peakTracker.setListener((peakL, peakR, levelL, levelR) -> {
			levels[0] = Math.max(levels[0], peakL);
			levels[1] = Math.max(levels[1], peakR);
			levels[2] = Math.max(levels[2], levelL);
			levels[3] = Math.max(levels[3], levelR);
		});
		final List<Integer> corr = new ArrayList<>();
		sp.correlator.setListener(v -> corr.add(v));
		sp.correlator.setEnabled(true);
		final short[] ring = new short[4096];
		final boolean[] taken = { false };
		// The first notice after 8820 samples copies the newest 4096 samples (2048 frames) from
		// the first part, where both channels carry the tone; taken stops later notices from
		// overwriting them.
		sp.ringBuffer.addListener((src, cmd) -> { if (!taken[0]) sp.ringBuffer.read(ring, ring.length); taken[0] = true; }, 8820);
		final long[] alarms = new long[3];
		final SilenceDetector sd = sp.silenceDetector;
		// Events 8 and 9 store their time, and 9 is also counted, to show the alarm comes once.
		sd.addObserver((src, cmd) -> { if (cmd == 8 || cmd == 9) alarms[cmd - 8] = System.nanoTime(); if (cmd == 9) alarms[2]++; });
		sd.setAlarmDelay(1);
		sd.setNormDelay(1);
		sd.setNormLevel(-25, false);
		// A half-scale tone lies above the norm level, and silence lies below the alarm level.
		sd.setAlarmLevel(-30, false);
		sd.setEnabled(true);

		sp.start();
		// Times are measured from just before open.
		final long t0 = System.nanoTime();
		assertTrue(sp.open(lines[0]));
		Thread.sleep(5900);
		sp.close();
		System.clearProperty("stubs.capture");

		// Side meters: the tone's peak, and a smoothed level near its median (-3 dB)
		assertTrue(levels[0] >= 16380 && levels[1] >= 16380, levels[0] + " " + levels[1]);
		// 11585 is 16384 / √2, the RMS of a half-scale sine.
		assertTrue(Math.abs(levels[2] - 11585) < 400 && Math.abs(levels[3] - 11585) < 400, levels[2] + " " + levels[3]);
		// Spectrum: 1000 Hz lies in bin 46 of 2048 at 44100 Hz, in every channel mode
		final FftProcessor fft = new FftProcessor();
		fft.initTables(2048);
		fft.setWindowType(2);
		final double[] out = new double[2048];
		for (int mode = 0; mode < 3; mode++) {
			fft.applyWindow(ring, mode, out);
			int peak = 0;
			double max = 0;
			// k starts at 1 to skip the constant term and stops before 1024, the Nyquist bin of a
			// 2048-point transform.
			for (int k = 1; k < 1024; k++) {
				final int j = fft.getBitReverse()[k];
				final double pw = out[j] * out[j] + out[j + 1] * out[j + 1];
				if (pw > max) { max = pw; peak = k; }
			}
			// 1000 · 2048 / 44100 ≈ 46.4, so bin 46. All three modes agree because the samples
			// come from the part where both channels carry the tone.
			assertEquals(46, peak);
		}
		// Correlation: +1, then 0 (right silent), then -1 (right inverted)
		int plus = -1, zero = -1, minus = -1;
		// Walking from the end leaves the first index of each value; values beyond ±65500 count as
		// ±1.
		for (int i = corr.size(); i-- > 0; ) {
			final int v = corr.get(i);
			if (v > 65500) plus = i;
			if (v == 0) zero = i;
			if (v < -65500) minus = i;
		}
		assertTrue(plus >= 0 && plus < zero && zero < minus, corr.toString());
		// Silence from 2.4 s: alarm 1 s later, once; tone back at 4.4 s: normal 1 s later
		final double alarmAt = (alarms[1] - t0) / 1e9, normalAt = (alarms[0] - t0) / 1e9;
		assertTrue(alarmAt > 3.35 && alarmAt < 3.75, "alarm " + alarmAt);
		assertTrue(normalAt > 5.35 && normalAt < 5.75, "normal " + normalAt);
		// The right-silent part also puts the quieter channel at zero, but only for 0.6 s, short
		// of the 1 s delay. So only the silence from 2.4 s raises an alarm.
		assertEquals(1, alarms[2]);
	}
}
