package app.audio;

import java.io.File;
import java.io.FileFilter;

/** Custom file filter class that accepts files only */
class FileOnlyFilter implements FileFilter {
	final AudioRecorder owner;
	
	/** Constructor */
	FileOnlyFilter(final AudioRecorder owner) { this.owner = owner; }

	/**
	 * Directories and other non-file entries are rejected. owner is not consulted.
	 */
	@Override
	public boolean accept(final File file) {
		return file.isFile();
	}
}
