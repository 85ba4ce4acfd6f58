/*
 * Accepts only regular files whose path ends in .afp, so cache directory listings yield just
 * fingerprint files.
 */
package app.audio;

import java.io.File;
import java.io.FileFilter;

class AfpFileFilter implements FileFilter {
	final FpMaker maker;
	
	AfpFileFilter(FpMaker maker) { this.maker = maker; }

	@Override
	public boolean accept(File file) {
		if(file.isFile() && file.getPath().endsWith(".afp")) return true; //$NON-NLS-1$
		else return false;
	}
}
