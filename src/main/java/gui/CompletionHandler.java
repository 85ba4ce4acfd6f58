/*
 * Queued on the event thread when a fingerprint run ends; it clears the progress bar and unlocks
 * the path fields.
 */
package gui;

class CompletionHandler implements Runnable {
	final FingerprintWorker worker;
	
	CompletionHandler(FingerprintWorker worker) {
		this.worker = worker;
	}
	
	@Override
	public void run() {
		worker.frame.progressBar.setValue(0);
		worker.frame.progressBar.setString(""); 
		worker.frame.setInputsEditable(true);
	}
}
