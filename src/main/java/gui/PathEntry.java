/*
 * Holds one ResultTable row: a check flag and a folder. Equality compares only the files, so
 * duplicate checks through contains ignore the flag.
 */
package gui;

import java.io.File;

// folder entry
class PathEntry {

	PathEntry(final ResultTable owner, final boolean check, final File path) {
		super();
		this.owner = owner;
		this.selected = new Boolean(check);
		this.file = path;
	}

	final boolean isEmptyPath() {
		return this.file.getPath().isEmpty();
	}

	final String getPath() {
		return this.file.getPath();
	}

	Boolean selected;
	File file;

	final ResultTable owner;

	@Override
	public final boolean equals(final Object e) {
		return ((PathEntry) e).file.equals(this.file);
	}
}
