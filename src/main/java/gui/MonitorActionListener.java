/*
 * Forwards every action event to AirMonitor.refreshViews, ignoring the event's contents.
 */
package gui;

import java.awt.event.ActionEvent;

		class MonitorActionListener implements java.awt.event.ActionListener {
			final AirMonitor monitor;
// ==========================================================================
			MonitorActionListener(AirMonitor monitor) {
				this.monitor = monitor;
			}
// ==========================================================================
			@Override public final void actionPerformed(final ActionEvent ev) {
				monitor.refreshViews();
			}
		}
