/*
 * Runs one FpMaker pass over the local-only search paths on its own thread: mode 1 synchronizes
 * them and mode 2 unloads them. The engine's events go to the given observer, to every EventLogger
 * output and to the owner's log view. When the pass ends, a ResetTask is queued on the event
 * thread to reset the progress bar and re-enable controls, and the owner's worker field is
 * cleared.
 */
package gui;

import javax.swing.SwingUtilities;

import app.audio.FpMaker;
import app.audio.LookupIndex;
import app.audio.Observer;
import app.audio.SearchPath;
import logging.EventLogger;
import log.Output;

final class LoaderThread extends Thread {
		private final FpMaker engine;
		private final int mode;
final MainFrame owner;
// ==========================================================================
		LoaderThread(MainFrame owner, String tag, Observer observer, int mode) {
			super(tag);
			this.owner = owner;
			this.mode = mode;
			engine = new FpMaker(tag, owner.sampleRate);
			engine.addObserver(observer);
			for (final Output output : EventLogger.getInstance().getOutputs()) {
				engine.addOutput(output);
			}
			engine.addOutput(owner.logView);
		}

		/**
		 * Only asks the engine to stop. run sees this through isRunning before the next path and
		 * skips the rest.
		 */
		final void cancelWork() {
			engine.requestStop();
		}

		@Override public final void run() {
			switch (mode) {
				case 1 :
					for (final SearchPath sp : LookupIndex.getSearchPaths()) {
						// Once the engine stops running, for example after cancelWork, the
						// remaining paths are skipped.
						if (engine.isRunning()) {
							if (sp.localOnly) engine.synchronize(sp.path);
						} else break;
					}
					break;
				case 2 :
					for (final SearchPath sp : LookupIndex.getSearchPaths()) {
						if (engine.isRunning()) {
							if (sp.localOnly) engine.unload(sp.path);
						} else break;
					}
					break;
			}
			SwingUtilities.invokeLater(new ResetTask(this));
			owner.worker = null;
		}
}
