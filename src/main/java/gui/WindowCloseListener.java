/*
 * Sends the main window's close request to MainWindow.close, which stops any worker before
 * disposing.
 */
package gui;

import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;

class WindowCloseListener extends WindowAdapter {
	final MainWindow frame;
	
	WindowCloseListener(MainWindow frame) {
		this.frame = frame;
	}
	
	@Override
	public void windowClosing(WindowEvent e) {
		MainWindow.close();
	}
}
