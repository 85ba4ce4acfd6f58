/*
 * Calls AirMonitor.exit when the monitor window is asked to close. Other window events keep the
 * WindowAdapter defaults, which do nothing.
 */
package gui;

import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;

class MonitorCloseListener extends WindowAdapter {
final AirMonitor monitor;
// ==========================================================================
		MonitorCloseListener(AirMonitor monitor) {
			super();
			this.monitor = monitor;
		}

		@Override public final void windowClosing(final WindowEvent e) {
			monitor.exit();
		}
}
