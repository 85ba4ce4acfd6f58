/*
 * Checks ChainedHashMap growth, removal through its entry-set iterator, and Java serialization.
 */
package app.util;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.util.Iterator;

import org.junit.jupiter.api.Test;

class ChainedHashMapTest {

	@Test
	void growsAndItsIteratorRemovesTheCurrentEntry() {
		final ChainedHashMap m = new ChainedHashMap();
		// Keys are k·37 for k from −50 to 49, negatives included.
		for (int k = -50; k < 50; k++) m.put(k * 37, "v" + k);
		assertEquals(256, m.table.length); // 16 doubled at 13, 25, 49 and 97 entries
		int seen = 0;
		for (final Iterator it = m.entrySet().iterator(); it.hasNext(); seen++)
			if ((((HashEntry) it.next()).getKey() & 1) == 0) it.remove();
		// All 100 entries are seen, so removing the current entry skips none.
		assertEquals(100, seen);
		assertEquals(50, m.entrySet().size());
		for (int k = -50; k < 50; k++) assertEquals((k & 1) == 0 ? null : "v" + k, m.get(k * 37));
	}

	@Test
	void keepsItsEntriesThroughSerialization() throws Exception {
		final ChainedHashMap m = new ChainedHashMap();
		for (int k = 0; k < 20; k++) m.put(k * 16, new int[] {k});
		final ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		try (ObjectOutputStream out = new ObjectOutputStream(bytes)) {
			out.writeObject(m);
		}
		final ChainedHashMap copy;
		try (ObjectInputStream in = new ObjectInputStream(new ByteArrayInputStream(bytes.toByteArray()))) {
			copy = (ChainedHashMap) in.readObject();
		}
		for (int k = 0; k < 20; k++) assertEquals(k, ((int[]) copy.get(k * 16))[0]);
		// A put after reading shows that the copy still accepts keys: 20 read plus 1 new makes 21.
		copy.put(-1, "new");
		assertEquals(21, copy.entrySet().size());
	}
}
