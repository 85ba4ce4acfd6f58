package app.audio;

/**
 * Listeners receive the current value, such as the correlation scaled by 65536, not a change to it.
 */
public interface ProgressListener {
	void onProgress(int value);
}
