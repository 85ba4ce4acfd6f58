/*
 * Seeds a folder with three dated log files, starts the logger on it with a limit of 2 and one
 * bundle key, logs one event and shuts down. Only the newest old file and today's file may remain,
 * and today's must end with the formatted line.
 */
package logging;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Date;
import java.util.Properties;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class EventLoggerTest {

	@Test
	void dailyFileKeepsNewestMaxFiles(@TempDir final Path dir) throws Exception {
		for (final String old : new String[] {"2020-01-01.log", "2020-01-02.log", "2020-01-03.log"})
			Files.writeString(dir.resolve(old), "old\n");
		final Properties bundle = new Properties();
		bundle.setProperty("MsgMem2", "Память: {0}/{1}");
		// The limit of 2 counts today's file, so of the three old files only 2020-01-03 stays.
		EventLogger.init(dir.toString(), 2, bundle);
		EventLogger.getInstance().log(1, "AirMonitor", "main", "MsgMem2", "10", "20");
		// Reading comes after shutdown, when the line must be in the file.
		EventLogger.shutdown();
		final String today = new SimpleDateFormat("yyyy-MM-dd").format(new Date()) + ".log";
		final String[] names = dir.toFile().list();
		Arrays.sort(names);
		assertArrayEquals(new String[] {"2020-01-03.log", today}, names);
		final String text = Files.readString(new File(dir.toFile(), today).toPath());
		// Only the end is checked, because the line starts with the time of day.
		assertTrue(text.endsWith(" 1 AirMonitor.main: Память: 10/20\n"), text);
	}
}
