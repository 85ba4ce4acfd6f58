package app.audio;

/**
 * Listeners receive progress as a delta, not as a total.
 */
public interface ProgressListener {
	void onProgress(int delta);
}
