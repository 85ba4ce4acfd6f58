/*
 * Checks the static LookupIndex directly. Entries are added and removed with addEntry and
 * removeEntry, and matchWindows counts the entries that a 256-frame window of hashes matches. The
 * helpers build 300-hash entries from a seed and windows cut from those hashes, optionally with
 * bit 0 flipped. The last test reaches into the private entries array to recreate a slot emptied
 * during a lookup.
 */
package app.audio;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;

import java.lang.reflect.Field;
import java.util.Arrays;
import java.util.Random;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

class LookupIndexTest {

	@AfterEach
	void unloadAll() {
		for (final SongEntry e : LookupIndex.findByPrefix("")) LookupIndex.removeEntry(e);
	}

	static SongEntry entry(final String name, final int[] hashes) {
		return new SongEntry(hashes, name, "/x/" + name);
	}

	static int[] hashes(final int seed) {
		final Random r = new Random(seed);
		final int[] h = new int[300];
		// Every hash has bit 0 set, so flip changes each frame's hash, and a fixed seed makes each
		// run repeat.
		for (int i = 0; i < h.length; i++) h[i] = r.nextInt() | 1;
		return h;
	}

	/** 256 frames holding hashes from position from on, each with bit 0 toggled when flip. */
	static FingerprintFrame[] window(final int[] hashes, final int from, final boolean flip) {
		final FingerprintFrame[] w = new FingerprintFrame[256];
		for (int i = 0; i < w.length; i++) {
			w[i] = new FingerprintFrame(true);
			// from can be at most 44, since 44 + 256 = 300.
			w[i].hash = hashes[from + i] ^ (flip ? 1 : 0);
			// Mask 1 covers bit 0, the bit that flip toggles, so one toggled mask turns a flipped
			// hash back into the stored one.
			w[i].masks[0] = 1;
		}
		return w;
	}

	@Test
	void removedSlotsAreReusedAndPostingsFollowTheirEntries() {
		final SongEntry a = entry("a", hashes(1)), b = entry("b", hashes(2)), c = entry("c", hashes(3));
		final SongEntry d = entry("d", a.hashes.clone()); // every hash shared with a
		final LookupIndex li = new LookupIndex("t", 44100);
		// 255 hashes are refused with -2. The three adds of a, b and c must sum to 0, as three
		// results of 0 do.
		assertEquals(-2, LookupIndex.addEntry(entry("s", new int[255])));
		assertEquals(0, LookupIndex.addEntry(a) + LookupIndex.addEntry(b) + LookupIndex.addEntry(c));
		assertEquals(1, li.matchWindows(window(b.hashes, 10, false)));
		LookupIndex.removeEntry(b);
		// After removal b's hashes find nothing, so its postings went with it.
		assertEquals(0, li.matchWindows(window(b.hashes, 10, false)));
		assertEquals(0, LookupIndex.addEntry(d));
		// d took the slot freed by b, between a and c.
		assertArrayEquals(new SongEntry[] {a, d, c}, LookupIndex.findByPrefix("/x/"));
		// d shares every hash with a, so a's window matches both; after a is removed, only d's
		// postings remain.
		assertEquals(2, li.matchWindows(window(a.hashes, 10, false)));
		LookupIndex.removeEntry(a);
		assertEquals(1, li.matchWindows(window(a.hashes, 10, false)));
		LookupIndex.removeEntry(d);
		LookupIndex.removeEntry(c);
		assertEquals(0, LookupIndex.getEntryCount());
		assertEquals(0, li.matchWindows(window(c.hashes, 10, false)));
	}

	@Test
	void matchWindowsSumsBitDifferencesBelowTheThreshold() {
		final SongEntry a = entry("a", hashes(4));
		LookupIndex.addEntry(a);
		final LookupIndex li = new LookupIndex("t", 44100);
		final FingerprintFrame[] w = window(a.hashes, 44, false);
		for (int i = 1; i < 201; i++) w[i].hash ^= 0x70000000; // 3 bits in 200 frames: 600
		// 8192 is 256 frames × 32 bits. A threshold of 1 − 600/8192 allows fewer than 600
		// differing bits, so the sum of 600 fails while 601 lets it pass. Frame 0 and frames 201
		// to 255 stay exact.
		li.setThreshold(1f - 600 / 8192f);
		assertEquals(0, li.matchWindows(w));
		li.setThreshold(1f - 601 / 8192f);
		assertEquals(1, li.matchWindows(w));
		// No frame is exact; one toggled mask finds them again.
		assertEquals(0, li.matchWindows(window(a.hashes, 44, true)));
		// One toggled mask restores bit 0 in each frame.
		li.setToggleCount(1);
		assertEquals(1, li.matchWindows(window(a.hashes, 44, true))); // the window ends with the entry
		li.setToggleCount(31); // outside the spinner's 0..8: ignored
		li.setToggleCount(-1);
		// Both out-of-range values were ignored, so the toggle count is still 1.
		assertEquals(1, li.matchWindows(window(a.hashes, 44, true)));
		LookupIndex.removeEntry(a);
	}

	@Test
	void aSlotRemovedAfterItsPostingsWereFetchedIsSkipped() throws Exception {
		final SongEntry a = entry("a", hashes(5));
		LookupIndex.addEntry(a);
		// the state a lookup meets when removeEntry empties the slot after hits was fetched
		final Field f = LookupIndex.class.getDeclaredField("entries");
		f.setAccessible(true);
		final SongEntry[] entries = (SongEntry[]) f.get(null);
		final int slot = Arrays.asList(entries).indexOf(a);
		entries[slot] = null;
		try {
			// The lookup must skip the empty slot and report no match instead of failing.
			assertEquals(0, new LookupIndex("t", 44100).matchWindows(window(a.hashes, 10, false)));
		} finally {
			// Restoring a leaves the index as addEntry made it, so the cleanup after the test can
			// find and remove a.
			entries[slot] = a;
		}
	}
}
