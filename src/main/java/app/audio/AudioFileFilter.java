/*
 * Accepts regular files whose extension is one of eight audio types, so makeAll builds
 * fingerprints for just those files.
 */
package app.audio;

import java.io.File;
import java.io.FileFilter;

import app.util.FileUtils;

class AudioFileFilter implements FileFilter {
	final FpMaker maker;
	
	AudioFileFilter(FpMaker maker) { this.maker = maker; }

	@Override
	public boolean accept(File file) {
		if(file.isFile()) {
			String ext = FileUtils.getExtension(file);
			// A null extension is rejected; any extension outside the list, and every directory or
			// non-regular file, falls through to false.
			if(ext == null) return false;
			else if(ext.equals("mp3") || ext.equals("wav") || ext.equals("ogg") || ext.equals("flac") || ext.equals("opus") || ext.equals("mp1") || ext.equals("mp2") || ext.equals("mpg")) return true; //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$ //$NON-NLS-4$ //$NON-NLS-5$ //$NON-NLS-6$ //$NON-NLS-7$ //$NON-NLS-8$ 
		}
		return false;
	}
}
