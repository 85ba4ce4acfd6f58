package app.audio;

/**
 * Per-listener sample count and threshold. RingBuffer.write increases count, and sets it back to 0
 * when it notifies.
 */
class RingListener {
	final RingBuffer owner;

	/** Samples written since the last notification */
	public int count;

	/** Object to receive event notification */
	public final Observer callback;

	/** Event trigger target */
	public final int threshold;

	/** Composite containing the event listener and the trigger threshold */
	public RingListener(final RingBuffer owner, final Observer callback, final int threshold) {
		this.owner = owner;
		count = 0;
		this.callback = callback;
		this.threshold = threshold;
	}
}
