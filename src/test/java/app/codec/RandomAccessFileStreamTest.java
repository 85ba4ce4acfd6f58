/*
 * Checks that RandomAccessFileStream accepts a close after an explicit close. The
 * try-with-resources closes the stream a second time, which must neither throw nor change the 3
 * bytes written.
 */
package app.codec;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class RandomAccessFileStreamTest {

	@Test
	void secondCloseDoesNothing(@TempDir Path dir) throws Exception {
		final Path file = dir.resolve("a.flac");
		try (RandomAccessFileStream out = new RandomAccessFileStream(file.toString())) {
			out.write(new byte[] {1, 2, 3});
			out.close();
		}
		assertEquals(3, Files.size(file));
	}
}
