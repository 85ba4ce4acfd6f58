/*
 * Mouse listener that, on any click, asks the desktop to open a fixed address in the default
 * browser.
 */
package gui;

import java.awt.Desktop;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.net.URI;

import logging.EventLogger;

/** Opens the About link in the desktop browser; a failure is logged. */
final class LinkClickListener extends MouseAdapter {
final AirMonitor monitor;
// ==========================================================================
		LinkClickListener(AirMonitor monitor) {
			super();
			this.monitor = monitor;
		}

		@Override public final void mouseClicked(final MouseEvent e) {
			try {
				Desktop.getDesktop().browse(new URI("http://home.example"));
			} catch (final Exception ex) {
				EventLogger.getInstance().log(4, "AirMonitor", "about", "MsgCantBrowse1", String.valueOf(ex.getMessage()));
			}
		}
}
