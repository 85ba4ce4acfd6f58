/*
 * Orders File objects by their bare name via String.compareTo; synchronize sorts the cache listing
 * with it before merging against index entries.
 */
package app.audio;

import java.io.File;
import java.util.Comparator;

class FileNameComparator implements Comparator {
	final FpMaker maker;
	
	FileNameComparator(FpMaker maker) { this.maker = maker; }
	
	public final int compareNames(File first, File second) { return first.getName().compareTo(second.getName()); }

	@Override
	public int compare(Object first, Object second) { return compareNames((File)first, (File)second); }
}
