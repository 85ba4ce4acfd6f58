/*
 * Drives FpMaker end to end on WAV songs the test writes itself. makeAll turns each song into an
 * .afp file, and removeExcess drops files whose song is gone. synchronize loads a folder of .afp
 * files into the static LookupIndex and unload takes them out, while addFile checks one file's
 * header, length and the room left in the index. Events arrive through addObserver or a Harness
 * output whose lines are matched by regex. Because LookupIndex is static, unloadAll empties it
 * after each test.
 */
package app.audio;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Random;

import javax.sound.sampled.AudioFileFormat;
import javax.sound.sampled.AudioFormat;
import javax.sound.sampled.AudioInputStream;
import javax.sound.sampled.AudioSystem;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import app.util.FileUtils;
import audio.encoder.HashWriter;

class FpMakerTest {
	@TempDir Path dir;

	@AfterEach
	void unloadAll() {
		// An empty prefix matches every path, so this empties the index that all tests share;
		// without it, counts such as getEntryCount would carry over into the next test.
		for (final SongEntry e : LookupIndex.findByPrefix("")) LookupIndex.removeEntry(e);
	}

	/** Writes a 44100 Hz stereo song of random tones made from seed, dated 10 s back. */
	static short[] song(final File file, final int seed, final double seconds) throws IOException {
		final Random r = new Random(seed);
		final short[] s = new short[(int) (seconds * 44100) * 2];
		for (int i = 0; i < s.length; ) {
			final double f = 300 + r.nextInt(1700);
			// Each tone has 300 to 1999 Hz and lasts 4410 to 13229 frames (0.1 to 0.3 s). The sine
			// uses the interleaved index i, which grows by 2 per frame, so π·f·i/44100 advances by
			// 2π·f/44100 per frame and the tone really is f Hz.
			for (int n = 4410 + r.nextInt(8820); n-- > 0 && i < s.length; i += 2)
				s[i] = s[i + 1] = (short) (12000 * Math.sin(Math.PI * f * i / 44100));
		}
		// Little-endian bytes match the format's bigEndian=false, and the frame count passed is
		// s.length / 2 because each frame holds two samples.
		final ByteBuffer b = ByteBuffer.allocate(s.length * 2).order(ByteOrder.LITTLE_ENDIAN);
		b.asShortBuffer().put(s);
		AudioSystem.write(new AudioInputStream(new ByteArrayInputStream(b.array()),
				new AudioFormat(44100, 16, 2, true, false), s.length / 2), AudioFileFormat.Type.WAVE, file);
		// Dating the song 10 s back makes any .afp written afterwards newer than it, which the
		// second makeAll of the first test relies on.
		file.setLastModified(System.currentTimeMillis() - 10000);
		return s;
	}

	static List<String> names(final File d) {
		final List<String> l = new ArrayList<>(Arrays.asList(d.list()));
		// Sorting keeps the assertions independent of the order in which the file system lists
		// names.
		l.sort(null);
		return l;
	}

	static List<String> lines(final Harness h, final String regex) {
		final List<String> l = new ArrayList<>();
		// matches needs the whole string to match, so appending .* turns regex into a prefix test;
		// in FM.[AT] the dot matches any character.
		for (final String s : h.lines) if (s.matches(regex + ".*")) l.add(s);
		return l;
	}

	@Test
	void createMakesOneAfpPerSongKeepsNewerOnesAndRemovesExcess() throws Exception {
		final File audio = dir.resolve("audio").toFile(), fp = dir.resolve("fp").toFile();
		audio.mkdir();
		song(new File(audio, "a.wav"), 1, 4);
		song(new File(audio, "b.wav"), 2, 4);
		song(new File(audio, "s.wav"), 3, 1);
		final FpMaker m = new FpMaker("t", 44100);
		final List<Integer> events = new ArrayList<>();
		m.addObserver((src, cmd) -> events.add(cmd));
		m.makeAll(audio.getPath(), fp.getPath());
		// One event 4, then one event 5 per song. The 1 s song s.wav still gets its .afp here; it
		// is refused only when loading, as the next test shows.
		assertEquals(List.of(4, 5, 5, 5), events);
		assertEquals(List.of("a.wav.afp", "b.wav.afp", "s.wav.afp"), names(fp));
		final byte[] s = Files.readAllBytes(new File(fp, "s.wav.afp").toPath());
		assertEquals("AUFP", new String(s, 0, 4));
		// The header is 24 bytes, and its little-endian int at offset 20 holds the byte count of
		// the hash data that follows it.
		assertEquals(s.length - 24, FileUtils.readIntLE(s, 20));
		final File a = new File(fp, "a.wav.afp");
		a.setLastModified(System.currentTimeMillis() - 5000); // still newer than a.wav
		final long made = a.lastModified();
		new File(audio, "b.wav").delete();
		m.makeAll(audio.getPath(), fp.getPath());
		// With b.wav deleted, removeExcess deletes b.wav.afp, the one file left without a song.
		m.removeExcess(audio.getPath(), fp.getPath());
		// An unchanged date shows that makeAll skipped a.wav, whose .afp is still newer than the
		// song.
		assertEquals(made, a.lastModified());
		assertEquals(List.of("a.wav.afp", "s.wav.afp"), names(fp));
		m.makeAll(dir.resolve("mistyped").toString(), fp.getPath()); // not a successful run: no removal follows
		// makeAll on a folder that does not exist still returns with nothing left running.
		assertFalse(m.isRunning());
	}

	@Test
	void synchronizeAddsKeepsAndRemovesAndUnloadEmpties() throws Exception {
		final File audio = dir.resolve("audio").toFile(), fp = dir.resolve("fp").toFile(), fp2 = dir.resolve("fp2").toFile();
		audio.mkdir();
		song(new File(audio, "a.wav"), 1, 4);
		song(new File(audio, "b.wav"), 2, 4);
		song(new File(audio, "s.wav"), 3, 1);
		final FpMaker m = new FpMaker("t", 44100);
		final Harness h = new Harness();
		m.makeAll(audio.getPath(), fp.getPath());
		m.makeAll(audio.getPath(), fp2.getPath());
		// fp2 now holds the same files as fp except b.wav.afp, so loading it adds only a.wav, from
		// a second path.
		new File(fp2, "b.wav.afp").delete();
		m.addOutput(h);
		m.synchronize(fp.getPath());
		// The second argument of Added2 and Removed2 fits the entry count after the change: a
		// makes 1, b makes 2. s.wav.afp is reported as too short and not loaded.
		assertEquals(List.of("FM.Added2:a.wav,1", "FM.Added2:b.wav,2", "FM.TooShort2:s.wav.afp,998"),
				lines(h, "FM.[AT]"));
		m.synchronize(fp2.getPath()); // a folder whose name starts like fp's
		// Three entries: a and b from fp, plus the a.wav of fp2.
		assertEquals(3, LookupIndex.getEntryCount());
		new File(audio, "b.wav").delete();
		new File(fp, "b.wav.afp").delete();
		song(new File(audio, "c.wav"), 4, 4);
		m.makeAll(audio.getPath(), fp.getPath());
		h.lines.clear();
		// The second pass removes b, whose .afp is gone, and adds the new c. It keeps a without a
		// new Added line; c's count is 3 because fp2's a is still loaded.
		m.synchronize(fp.getPath());
		assertEquals(List.of("FM.Removed2:b.wav,2", "FM.Added2:c.wav,3", "FM.TooShort2:s.wav.afp,998"),
				lines(h, "FM.[ART]"));
		m.unload(fp.getPath());
		// unload(fp) leaves fp2's entry, so unloading goes by folder and not by a path prefix that
		// fp2 shares.
		assertEquals(1, LookupIndex.getEntryCount());
		m.unload(fp2.getPath());
		assertEquals(0, LookupIndex.getEntryCount());
	}

	@Test
	void lookupNamesThePlayingSongAndNotSilence() throws Exception {
		final File audio = dir.resolve("audio").toFile(), fp = dir.resolve("fp").toFile();
		audio.mkdir();
		final short[] a = song(new File(audio, "a.wav"), 1, 6);
		song(new File(audio, "b.wav"), 2, 6);
		final FpMaker m = new FpMaker("t", 44100);
		m.makeAll(audio.getPath(), fp.getPath());
		m.synchronize(fp.getPath());
		final LookupIndex li = new LookupIndex("t", 44100);
		final Harness h = new Harness();
		li.addOutput(h);
		li.setEnabled(true);
		li.processSamples(Arrays.copyOfRange(a, 44100, a.length), a.length - 44100); // from 0.5 s
		li.setEnabled(false);
		li.setEnabled(true);
		// 88200 interleaved samples are one second of 44100 Hz stereo, so this is 4 s of silence.
		li.processSamples(new short[4 * 88200], 4 * 88200);
		li.setEnabled(false);
		m.unload(fp.getPath());
		final List<String> found = lines(h, "LU\\.");
		assertEquals(2, found.size());
		// Splitting a Found line at colons and commas gives the key, the song name and the two
		// numbers.
		final String[] f = found.get(0).split("[:,]");
		assertEquals("LU.Found3 a.wav", f[0] + " " + f[1]);
		assertTrue(Integer.parseInt(f[2]) < 2867);
		assertEquals(43, Integer.parseInt(f[3]), 1); // 0.5 s in frames of 512 samples
		// Silence yields a NotFound event with no arguments.
		assertEquals("LU.NotFound:", found.get(1));
	}

	/**
	 * Writes head unchanged, so the count field at offset 20 may disagree with count; the hash
	 * values i*7919+1 differ from each other.
	 */
	static File afp(final File f, final byte[] head, final int count) throws IOException {
		final ByteBuffer b = ByteBuffer.allocate(24 + count * 4).order(ByteOrder.LITTLE_ENDIAN).put(head);
		for (int i = 0; i < count; i++) b.putInt(i * 7919 + 1);
		Files.write(f.toPath(), b.array());
		return f;
	}

	@Test
	void addFileChecksTheHeaderTheLengthAndTheRoomLeft() throws Exception {
		final FpMaker m = new FpMaker("t", 44100);
		final Harness h = new Harness();
		m.addOutput(h);
		final byte[] head = HashWriter.HEADER_TEMPLATE.clone();
		FileUtils.writeIntLE(5512, 2, head, 8);
		FileUtils.writeIntLE(86, 2, head, 10);
		FileUtils.writeIntLE(1200, 4, head, 20); // 300 hashes
		for (final int i : new int[] {0, 1, 2, 3, 8, 10, 16}) { // each magic byte alone, the rates, 'data'
			final byte[] bad = head.clone();
			// Raising one byte at a time checks each header field on its own. addFile still
			// returns true for each bad file and logs IncorrectHeader.
			bad[i]++;
			assertTrue(m.addFile(afp(dir.resolve("bad.afp").toFile(), bad, 300)));
		}
		assertEquals(7, lines(h, "FM.IncorrectHeader").size());
		assertTrue(m.addFile(afp(dir.resolve("cut.afp").toFile(), head, 299))); // shorter than its header says
		FileUtils.writeIntLE(1020, 4, head, 20);
		assertTrue(m.addFile(afp(dir.resolve("short.afp").toFile(), head, 255)));
		assertEquals(List.of("FM.TooShort2:short.afp,2960"), lines(h, "FM.TooShort"));
		// Only the 255-hash file is reported as too short. Neither it nor the cut file is loaded,
		// as the count of zero shows.
		assertEquals(0, LookupIndex.getEntryCount());
		// Fills the index to 32768 entries of 256 hashes, one more than the 255 that counts as too
		// short.
		for (int i = 0; i < 32768; i++) {
			final int[] hashes = new int[256];
			hashes[0] = i + 1;
			LookupIndex.addEntry(new SongEntry(hashes, "e", "/e"));
		}
		FileUtils.writeIntLE(1200, 4, head, 20);
		// With 32768 entries loaded, a valid file is refused: addFile returns false and reports
		// MaxReached with the count.
		assertFalse(m.addFile(afp(dir.resolve("full.afp").toFile(), head, 300)));
		assertEquals(List.of("FM.MaxReached1:32768"), lines(h, "FM.MaxReached"));
	}
}
