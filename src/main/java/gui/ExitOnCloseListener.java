package gui;

import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;

class ExitOnCloseListener extends WindowAdapter {
			final MainFrame owner;
// ==========================================================================
			ExitOnCloseListener(MainFrame owner) {
				super();
				this.owner = owner;
			}

			@Override public void windowClosing(final WindowEvent e) {
				// Keep this order: search paths are saved before close is called.
				owner.saveSearchPaths();
				MainFrame.close();
			}
}
