package gui;

import app.audio.FpMaker;

class ProgressUpdater implements Runnable {
	final MainWindow frame;
	private final int index;
	private final String name;
	private final int kind;
	
	ProgressUpdater(MainWindow frame, Object data, int kind) {
		this.frame = frame;
		// Read on the worker thread when the event comes, before the worker moves on. The event
		// source must be an FpMaker, or this cast throws ClassCastException.
		this.index = ((FpMaker) data).getCurrentIndex();
		this.name = ((FpMaker) data).getCurrentName();
		this.kind = kind;
	}
	
	@Override
	public final void run() {
		switch(kind) {
			// Event 4 sets the bar's range. Event 5 moves the bar forward and shows the current
			// name.
			case 4:
				frame.progressBar.setMinimum(0);
				frame.progressBar.setMaximum(index);
				break;
			case 5:
				frame.progressBar.setString(name);
				frame.progressBar.setValue(index);
				break;
			default:
				break;
		}
	}
}
