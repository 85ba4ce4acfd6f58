/*
 * Tests AudioRecorder by feeding it 16-bit stereo blocks in the way the pipeline does and then
 * inspecting the files it leaves in a temporary folder. input builds a known signal, and record
 * writes blocks between turning recording on and off. files expects exactly one day folder and
 * lists its files in name order, and decode reads a file back through Java Sound as 44.1 kHz
 * little-endian stereo. The tests cover each output format, hourly splitting in the configured
 * zone, removal of old day folders when space is short, finishing on disable, and a writer that
 * fails to start.
 */
package app.audio;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.lang.reflect.Field;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.file.Files;
import java.nio.file.Path;
import java.text.SimpleDateFormat;
import java.util.TimeZone;

import javax.sound.sampled.AudioFormat;
import javax.sound.sampled.AudioInputStream;
import javax.sound.sampled.AudioSystem;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.junit.jupiter.params.ParameterizedTest;
import org.junit.jupiter.params.provider.ValueSource;

import app.util.Config;

class AudioRecorderTest {
	private static final int BLOCK = 4096, BLOCKS = 22; // as SoundPipeline hands them: 8192-byte buffers, ~1 s
	private static final int[][] TONES = { {400, 800, 1600, 3200}, {3000, 1500, 750, 375} }; // Hz per quarter, left/right

	/** Stereo input of four tones a channel, one per quarter. */
	private static short[] input() {
		// 4096 × 22 = 90112 shorts, which is 45056 frames, about 1.02 s at 44100 Hz.
		final short[] s = new short[BLOCK * BLOCKS];
		// A quarter in frames is 90112 / 8 = 11264, because the frames are half the shorts; i /
		// quarter then picks tone 0 to 3.
		final int quarter = s.length / 8;
		for (int i = 0; i < s.length / 2; i++)
			for (int c = 0; c < 2; c++)
				s[2 * i + c] = (short) (12000 * Math.sin(2 * Math.PI * TONES[c][i / quarter] * i / 44100.0));
		return s;
	}

	/** Records the samples block by block as SoundPipeline does, Rec on and off around them. */
	private static void record(final AudioRecorder r, final short[] s) {
		r.setRecording(true);
		final short[] block = new short[BLOCK];
		// s.length must be a multiple of BLOCK, since every step copies a whole block.
		for (int pos = 0; pos < s.length; pos += BLOCK) {
			System.arraycopy(s, pos, block, 0, BLOCK);
			r.writeSamples(block, BLOCK);
		}
		r.setRecording(false);
	}

	private static File[] files(final File folder) {
		final File[] days = folder.listFiles();
		assertEquals(1, days.length);
		// The day folder is named by date as four digits, two digits and two digits, joined by
		// dots.
		assertTrue(days[0].getName().matches("\\d{4}\\.\\d\\d\\.\\d\\d"), days[0].getName());
		final File[] f = days[0].listFiles();
		// The names are times of day, so sorting them orders the files by start time.
		java.util.Arrays.sort(f);
		return f;
	}

	private static short[] decode(final File f) throws Exception {
		final ByteArrayOutputStream out = new ByteArrayOutputStream();
		// The inner stream asks the installed providers for 44.1 kHz 16-bit signed little-endian
		// stereo, the layout of input(), so the arrays compare directly.
		try (AudioInputStream in = AudioSystem.getAudioInputStream(f);
				AudioInputStream pcm = AudioSystem.getAudioInputStream(new AudioFormat(44100, 16, 2, true, false), in)) {
			final byte[] buf = new byte[4096];
			for (int n; (n = pcm.read(buf)) >= 0;)
				out.write(buf, 0, n);
		}
		final short[] s = new short[out.size() / 2];
		ByteBuffer.wrap(out.toByteArray()).order(ByteOrder.LITTLE_ENDIAN).asShortBuffer().get(s);
		return s;
	}

	@ParameterizedTest
	@ValueSource(ints = {0, 1, 2, 3})
	void recordsEachFormatIntoDayFolder(final int format, @TempDir final Path dir) throws Exception {
		final AudioRecorder r = new AudioRecorder("1", 44100, 16, 2, BLOCK);
		r.setFolder(dir.toString());
		// Formats 0 to 3 give wav, ogg, flac and mp3, matching ext below.
		r.selectWriter(format);
		final short[] in = input();
		record(r, in);

		final File[] f = files(dir.toFile());
		assertEquals(1, f.length);
		final String ext = new String[] {"wav", "ogg", "flac", "mp3"}[format];
		assertTrue(f[0].getName().matches("\\d\\d_\\d\\d_\\d\\d\\." + ext), f[0].getName());
		final short[] out = decode(f[0]);
		if (format % 2 == 0) { // PCM and FLAC are lossless
			assertArrayEquals(in, out);
			return;
		}
		// lossy: the encoder delay and padding add at most a few 1152-frame blocks
		assertTrue(out.length >= in.length && out.length < in.length + 6 * 1152, out.length + " of " + in.length);
		final int quarter = in.length / 8;
		for (int c = 0; c < 2; c++)
			for (int q = 0; q < 4; q++) {
				// zero crossings in the middle half of each quarter
				int crossings = 0;
				// Only the middle half of each quarter is counted, so tone changes and encoder
				// delay stay out; i indexes frames, and 2 * i + c and 2 * i + 2 + c are the same
				// channel in consecutive frames.
				for (int i = q * quarter + quarter / 4; i < q * quarter + quarter * 3 / 4; i++)
					if ((out[2 * i + c] < 0) != (out[2 * i + 2 + c] < 0))
						crossings++;
				// A sine crosses zero twice per cycle over a window of quarter / 2 frames; for
				// example, 400 Hz gives about 102 crossings, and 102 × 44100 / 11264 ≈ 399 Hz,
				// within 3 %.
				final double hz = crossings * 44100.0 / quarter;
				assertEquals(TONES[c][q], hz, TONES[c][q] * 0.03, "channel " + c + " quarter " + q);
			}
	}

	@Test
	void splitsAtTheNextWholeHourOfTheConfiguredZone(@TempDir final Path dir) throws Exception {
		final TimeZone zone = Config.timeZone;
		Config.timeZone = TimeZone.getTimeZone("Asia/Kathmandu"); // +05:45, so its hours start at :15 UTC
		try {
			final AudioRecorder r = new AudioRecorder("1", 44100, 16, 2, BLOCK);
			r.setFolder(dir.toString());
			r.selectWriter(2);
			// Reflection reads the private field holding the epoch millisecond at which the
			// current file ends.
			final Field split = AudioRecorder.class.getDeclaredField("nextSplitTime");
			split.setAccessible(true);
			final short[] block = new short[BLOCK];
			r.setRecording(true);
			final long before = System.currentTimeMillis();
			r.writeSamples(block, BLOCK);
			final long after = System.currentTimeMillis();
			final long next = split.getLong(r);
			// Whole hours at +05:45 fall 15 minutes past each UTC hour, so the split time modulo
			// one hour is 900000 ms.
			assertEquals(15 * 60000, next % 3600000);
			assertTrue(next > before && next <= before + 3600000, next - before + " ms");

			// the hour is over: the next block closes the file and starts another (a new second, a new name)
			Thread.sleep(1010 - System.currentTimeMillis() % 1000);
			// The sleep lands 10 ms into a new second, so the second file's name differs from the
			// first; setting the split time to now makes the next block find the hour over.
			split.setLong(r, System.currentTimeMillis());
			r.writeSamples(block, BLOCK);
			r.writeSamples(block, BLOCK);
			r.setRecording(false);

			final File[] f = files(dir.toFile());
			assertEquals(2, f.length);
			// the names are the zone's time too
			final SimpleDateFormat name = new SimpleDateFormat("yyyy.MM.dd/HH_mm_ss'.flac'");
			name.setTimeZone(Config.timeZone);
			final String first = f[0].getParentFile().getName() + "/" + f[0].getName();
			// Either timestamp is accepted, because the clock may pass into a new second during
			// the first write.
			assertTrue(first.equals(name.format(before)) || first.equals(name.format(after)), first);
			// The first file holds one block, 4096 shorts or 2048 frames; the second holds the two
			// blocks after the split, 4096 frames.
			for (int i = 0; i < 2; i++) // STREAMINFO's total samples: the low 36 bits at byte 18
				assertEquals((i + 1) * BLOCK / 2, ByteBuffer.wrap(Files.readAllBytes(f[i].toPath())).getLong(18) & 0xFFFFFFFFFL);
		} finally {
			Config.timeZone = zone;
		}
	}

	@Test
	void shortOfSpaceEachNewFileRemovesTheOldestDayButNotTodays(@TempDir final Path dir) throws Exception {
		// Two old day folders, each holding one small file, are the candidates for removal.
		for (final String day : new String[] {"2000.01.02", "2000.01.01"}) {
			Files.createDirectories(dir.resolve(day));
			Files.write(dir.resolve(day).resolve("10_00_00.wav"), new byte[100]);
		}
		final AudioRecorder r = new AudioRecorder("1", 44100, 16, 2, BLOCK);
		final Harness log = new Harness();
		r.addOutput(log);
		r.setFolder(dir.toString());
		// No disk has Long.MAX_VALUE bytes free, so every new file finds space short.
		r.setMinFreeSpace(Long.MAX_VALUE);
		final short[] block = new short[BLOCK];
		record(r, block);
		// The oldest day, 2000.01.01, goes first, and the newest entry is shown as today by
		// days().
		assertArrayEquals(new String[] {"2000.01.02", "today"}, days(dir));
		assertEquals("RC.Removed1:" + dir.resolve("2000.01.01"), log.await("RC.Removed1", 1).get(0));
		record(r, block);
		// The second file removes the remaining old day.
		assertArrayEquals(new String[] {"today"}, days(dir));
		// only the folder holding the file being written is left: it stays
		record(r, block);
		assertTrue(files(dir.toFile()).length > 0);
	}

	@Test
	void closingThePipelineFinishesTheFileBeingRecorded(@TempDir final Path dir) throws Exception {
		final AudioRecorder r = new AudioRecorder("1", 44100, 16, 2, BLOCK);
		r.setFolder(dir.toString());
		r.setRecording(true);
		final short[] in = input();
		// Given BLOCK as the count, only the first 4096 shorts of in are written.
		r.writeSamples(in, BLOCK);
		r.setEnabled(false); // SoundPipeline.close, on tab close or exit
		r.writeSamples(in, BLOCK);
		// 4096 shorts come back, so only the block before disabling reached the file.
		assertEquals(BLOCK, decode(files(dir.toFile())[0]).length);
	}

	@Test
	void writerThatCannotBeSetUpStopsTheRecordingWithoutAFile(@TempDir final Path dir) throws Exception {
		final AudioRecorder r = new AudioRecorder("1", 96000, 16, 2, BLOCK);
		r.setFolder(dir.toString());
		r.selectWriter(1); // libvorbisenc has no 128 kbps CBR setup at 96000 Hz
		r.setRecording(true);
		r.writeSamples(new short[BLOCK], BLOCK);
		// files() still requires one day folder, so the folder is expected to exist but stay
		// empty.
		assertEquals(0, files(dir.toFile()).length);
		r.selectWriter(2);
		// A working writer selected afterwards records normally, so the failure left the recorder
		// usable.
		record(r, new short[BLOCK]);
		assertEquals(1, files(dir.toFile()).length);
	}

	private static String[] days(final Path dir) {
		final String[] d = dir.toFile().list();
		java.util.Arrays.sort(d);
		// The newest name sorts last; unless it is one of the 2000 folders it is today's, whose
		// date varies, so a fixed word replaces it.
		if (!d[d.length - 1].startsWith("2000"))
			d[d.length - 1] = "today";
		return d;
	}
}
