/*
 * Cancels the PlayerDialog's playback worker, with interruption, when the dialog's close button is
 * pressed. The dialog then disposes through its DISPOSE_ON_CLOSE setting.
 */
package gui;

import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;

// treatment of window close button
	class PlayerCloseListener extends WindowAdapter {
final PlayerDialog dialog;
// ==========================================================================
		PlayerCloseListener(PlayerDialog dialog) {
			super();
			this.dialog = dialog;
		}

		@Override public void windowClosing(final WindowEvent e) {
			if (dialog.worker != null) dialog.worker.cancel(true);
		}
	}
