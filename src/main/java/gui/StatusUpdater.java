package gui;

import app.audio.FpMaker;

/**
 * Applies FpMaker progress to the owner's progress bar. The data must be an FpMaker for every
 * kind, because the cast happens before the switch.
 */
class StatusUpdater implements Runnable {
		final MainFrame owner;
		private final Object data;
		private final int kind;
// ==========================================================================
		StatusUpdater(MainFrame owner, Object data, int kind) {
			this.owner = owner;
			this.data = data;
			this.kind = kind;
		}

		@Override public final void run() {
			final FpMaker worker = (FpMaker) data;
			switch (kind) {
				// Kind 4 sets the bar's maximum to the current index. Kind 5 shows the current
				// name and position.
				case 4 :
					owner.progressBar.setMinimum(0);
					owner.progressBar.setMaximum(worker.getCurrentIndex());
					break;
				case 5 :
					owner.progressBar.setString(worker.getCurrentName());
					owner.progressBar.setValue(worker.getCurrentIndex());
					owner.updateStatus();
					break;
			}
		}
}
