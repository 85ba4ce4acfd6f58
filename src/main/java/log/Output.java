package log;

/** Destination of log events, each written with its formatter. */
public abstract class Output {
	private EventFormatter formatter = new EventFormatter(null);

	public abstract void append(Event event);

	public abstract void onReset();

	public final void setFormatter(final EventFormatter formatter) { this.formatter = formatter; }

	public final EventFormatter getFormatter() { return formatter; }

	/** Releases what the output holds open. */
	public void close() {}
}
