/*
 * Accepts only regular files whose path ends in .afp; synchronize lists cache fingerprint files
 * with it.
 */
package app.audio;

import java.io.File;
import java.io.FileFilter;

class AfpSyncFilter implements FileFilter {
	final FpMaker maker;
	
	AfpSyncFilter(FpMaker maker) { this.maker = maker; }

	@Override
	public boolean accept(File file) {
		if(file.isFile() && file.getPath().endsWith(".afp")) return true;
		else return false;
	}
}
