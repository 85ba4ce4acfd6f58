package gui;

import app.audio.FpMaker;

class ProgressUpdater implements Runnable {
	final MainWindow frame;
	private final Object param1;
	private final int param2;
	
	ProgressUpdater(MainWindow frame, Object param1, int param2) {
		this.frame = frame;
		this.param1 = param1;
		this.param2 = param2;
	}
	
	@Override
	public final void run() {
		// The event source must be an FpMaker, or this cast throws ClassCastException.
		FpMaker obs = (FpMaker) param1;
		
		switch(param2) {
			// Event 4 sets the bar's range. Event 5 moves the bar forward and shows the current
			// name.
			case 4:
				frame.progressBar.setMinimum(0);
				frame.progressBar.setMaximum(obs.getCurrentIndex());
				break;
			case 5:
				frame.progressBar.setString(obs.getCurrentName());
				frame.progressBar.setValue(obs.getCurrentIndex());
				break;
			default:
				break;
		}
	}
}
