package gui;

import javax.swing.SwingUtilities;

import app.audio.FpMaker;
import app.audio.LookupIndex;
import app.audio.Observer;
import app.audio.SearchPath;
import logging.EventLogger;
import log.Output;

/**
 * Mode 1 synchronizes and mode 2 unloads every local-only search path. Any other mode only resets
 * the UI.
 */
final class LoaderThread extends Thread {
		private final FpMaker worker;
		private final int mode;
final MainFrame owner;
// ==========================================================================
		LoaderThread(MainFrame owner, String tag, Observer observer, int mode) {
			super(tag);
			this.owner = owner;
			this.mode = mode;
			worker = new FpMaker(tag, owner.sampleRate);
			worker.addObserver(observer);
			for (final Output output : EventLogger.getInstance().getOutputs()) {
				worker.addOutput(output);
			}
			worker.addOutput(owner.logView);
		}

		final void cancelWork() {
			worker.requestStop();
		}

		@Override public final void run() {
			switch (mode) {
				case 1 :
					for (final SearchPath sp : LookupIndex.getSearchPaths()) {
						// Once the worker stops running, for example after cancelWork, the
						// remaining paths are skipped.
						if (worker.isRunning()) {
							if (sp.localOnly) worker.synchronize(sp.path);
						} else break;
					}
					break;
				case 2 :
					for (final SearchPath sp : LookupIndex.getSearchPaths()) {
						if (worker.isRunning()) {
							if (sp.localOnly) worker.unload(sp.path);
						} else break;
					}
					break;
			}
			// The UI reset is queued on the event thread. The owner's worker reference is cleared
			// from this thread.
			SwingUtilities.invokeLater(new ResetTask(this));
			owner.worker = null;
		}
}
