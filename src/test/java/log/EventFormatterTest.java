/*
 * Checks EventFormatter against a one-key Properties bundle. Keys found there are filled with the
 * event's arguments, keys not found print as they stand, and a full line holds time to the
 * millisecond, level, tag.method, message and the throwable in parentheses, ended by a newline.
 */
package log;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Properties;

import org.junit.jupiter.api.Test;

class EventFormatterTest {

	@Test
	void placeholdersAndUnknownKeys() {
		final Properties bundle = new Properties();
		bundle.setProperty("FM.Added2", "Добавлен {0}, всего {1}");
		final EventFormatter f = new EventFormatter(bundle);
		assertEquals("Добавлен a.mp3, всего 3", f.formatMessage(new Event(1, "t", "m", "FM.Added2", new String[] {"a.mp3", "3"}, null)));
		// An unknown key stands as it is, its arguments unused.
		assertEquals("No.Such1", f.formatMessage(new Event(1, "t", "m", "No.Such1", new String[] {"x"}, null)));
		// Null arguments with a key missing from the bundle still print "boom" unchanged.
		final String line = f.format(new Event(4, "Tag", "run", "boom", null, new IllegalStateException("bad")));
		assertTrue(line.matches("\\d\\d:\\d\\d:\\d\\d\\.\\d{3} 4 Tag\\.run: boom \\(java.lang.IllegalStateException: bad\\)\n"), line);
	}
}
