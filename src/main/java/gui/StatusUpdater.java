/*
 * Copies an FpMaker's current index and name, read at construction, into the owner's progress bar
 * on the event thread. Kind 4 sets the bar's range to 0..index. Kind 5 sets the bar's text and
 * value and refreshes the status. Other kinds do nothing.
 */
package gui;

import app.audio.FpMaker;

class StatusUpdater implements Runnable {
		final MainFrame owner;
		private final int index;
		private final String name;
		private final int kind;
// ==========================================================================
		StatusUpdater(MainFrame owner, Object data, int kind) {
			this.owner = owner;
			// Read on the worker thread when the event comes, before the worker moves on.
			this.index = ((FpMaker) data).getCurrentIndex();
			this.name = ((FpMaker) data).getCurrentName();
			this.kind = kind;
		}

		@Override public final void run() {
			switch (kind) {
				case 4 :
					owner.progressBar.setMinimum(0);
					owner.progressBar.setMaximum(index);
					break;
				case 5 :
					owner.progressBar.setString(name);
					owner.progressBar.setValue(index);
					owner.updateStatus();
					break;
			}
		}
}
