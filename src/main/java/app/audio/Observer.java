package app.audio;

/** Receives the command codes a BackgroundTask or RingBuffer sends. */
public interface Observer {
	void onCommand(Object source, int command);
}
