/*
 * Background thread that runs one FpMaker pass from the source folder into the fingerprint folder.
 * Engine events go to the given observer, and log output goes to the global outputs and to the
 * window's log view. When the pass ends it clears the window's worker field and queues a
 * CompletionHandler on the event thread.
 */
package gui;

import javax.swing.SwingUtilities;

import app.audio.FpMaker;
import app.audio.Observer;
import logging.EventLogger;
import log.Output;

final class FingerprintWorker extends Thread {
	private final FpMaker engine;
	final MainWindow frame;
	
	FingerprintWorker(MainWindow frame, String name, Observer obs) {
		super(name);
		
		this.frame = frame;
		
		engine = new FpMaker(name, frame.sampleRate);
		engine.addObserver(obs);
		
		// Attach default global outputs, then add the view.
		Output[] outputs = EventLogger.getInstance().getOutputs();
		for (int n = 0; n < outputs.length; n++) {
			engine.addOutput(outputs[n]);
		}
		
		engine.addOutput(frame.logView);
	}
	
	final void cancel() {
		engine.requestStop();
	}
	
	@Override
	public final void run() {
		// The path fields are read on this thread; they stay locked while the worker runs.
		engine.makeAll(frame.sourcePathField.getText(), frame.fingerprintPathField.getText());
		
		// The removeExcess step is skipped when the engine no longer reports itself running after
		// makeAll.
		if (engine.isRunning()) {
			engine.removeExcess(frame.sourcePathField.getText(), frame.fingerprintPathField.getText());
		}
		
		// The field is cleared before the completion is queued, so Start works again once the
		// thread is done.
		frame.worker = null; 
		
		SwingUtilities.invokeLater(new CompletionHandler(this));
	}
}
