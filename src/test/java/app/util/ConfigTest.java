/*
 * Checks Config.getInt with bounds 8000 to 96000 and default 44100. Values on the bounds are kept;
 * values past them, text and missing keys give the default.
 */
package app.util;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.io.File;
import java.nio.file.Files;

import org.junit.jupiter.api.Test;

class ConfigTest {

	@Test
	void getIntFallsBackOutsideBounds() throws Exception {
		// The test writes config/ConfigTest.txt under the working directory for
		// Config.load("ConfigTest") to read, and deletes the file afterwards; the folder stays.
		final File file = new File("config", "ConfigTest.txt");
		file.getParentFile().mkdirs();
		Files.writeString(file.toPath(), "Low=7999\nMin=8000\nMax=96000\nHigh=96001\nText=abc\n");
		try {
			final Config cfg = Config.load("ConfigTest");
			assertEquals(44100, cfg.getInt("Low", 8000, 96000, 44100));
			assertEquals(8000, cfg.getInt("Min", 8000, 96000, 44100));
			assertEquals(96000, cfg.getInt("Max", 8000, 96000, 44100));
			assertEquals(44100, cfg.getInt("High", 8000, 96000, 44100));
			assertEquals(44100, cfg.getInt("Text", 8000, 96000, 44100));
			assertEquals(44100, cfg.getInt("Missing", 8000, 96000, 44100));
		} finally {
			file.delete();
		}
	}
}
