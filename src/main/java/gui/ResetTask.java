/*
 * Queued on the event thread by LoaderThread when a pass ends; it empties the owner's progress
 * bar, refreshes the status and re-enables the owner's controls.
 */
package gui;

class ResetTask implements Runnable {
		final LoaderThread loader;
// ==========================================================================
		ResetTask(LoaderThread loader) {
			this.loader = loader;
		}

		@Override public final void run() {
			loader.owner.progressBar.setValue(0);
			loader.owner.progressBar.setString("");
			loader.owner.updateStatus();
			loader.owner.setControlsEnabled(true);
		}
}
