/*
 * Checks that one WavWriter, configured and initialised once, writes two files in a row through
 * startWrite and closeFile. Each file gets a 44-byte RIFF/WAVE header whose size fields count only
 * that file's own PCM bytes, and a longer file already at the second path is cut to the new
 * length.
 */
package audio.encoder;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class WavWriterTest {
	@Test
	void headerHoldsTheFormatAndEachFilesOwnLengths(@TempDir final Path dir) throws Exception {
		final WavWriter w = new WavWriter();
		w.configure(96000, 16, 2, 4096);
		// the PCM rate message shows this / 1000 as kbps
		assertEquals(3072000, w.getBitsPerSecond());
		w.init();
		final short[] block = new short[4096];
		Files.write(dir.resolve("t2.wav"), new byte[100000]); // an earlier, longer file of that name
		// Each row is a file number followed by the sample counts passed to write: file 1 gets
		// 4096 + 4096 + 1000 samples, file 2 only 10.
		for (final int[] file : new int[][] {{1, 4096, 4096, 1000}, {2, 10}}) {
			// The path has no extension, yet the files read back are t1.wav and t2.wav, so the
			// writer adds ".wav".
			w.startWrite(dir.resolve("t" + file[0]).toString());
			for (int i = 1; i < file.length; i++)
				w.write(block, file[i]);
			w.closeFile();
		}
		w.write(block, 4096); // after closeFile: dropped
		w.release();

		// Samples × 2 bytes each: (4096 + 4096 + 1000) × 2 = 18384 and 10 × 2 = 20 data bytes.
		final int[] data = {(4096 + 4096 + 1000) * 2, 10 * 2};
		for (int f = 0; f < 2; f++) {
			final byte[] b = Files.readAllBytes(dir.resolve("t" + (f + 1) + ".wav"));
			final ByteBuffer h = ByteBuffer.wrap(b).order(ByteOrder.LITTLE_ENDIAN);
			// Length must be exactly header plus data, so the 100000-byte t2.wav left before must
			// have been truncated.
			assertEquals(44 + data[f], b.length);
			// The RIFF size counts all bytes after its own 8: 36 header bytes plus data. The
			// format block must give byte rate 96000 × 4 = 384000 and block align 2 channels × 2
			// bytes = 4.
			assertArrayEquals(new int[] {0x46464952, 36 + data[f], 0x45564157, 0x20746d66, 16}, // RIFF size WAVE "fmt " 16
				new int[] {h.getInt(0), h.getInt(4), h.getInt(8), h.getInt(12), h.getInt(16)});
			// PCM, channels, rate, byte rate, block align, bits
			assertArrayEquals(new int[] {1, 2, 96000, 384000, 4, 16},
				new int[] {h.getShort(20), h.getShort(22), h.getInt(24), h.getInt(28), h.getShort(32), h.getShort(34)});
			assertEquals(0x61746164, h.getInt(36)); // "data"
			assertEquals(data[f], h.getInt(40));
		}
	}
}
