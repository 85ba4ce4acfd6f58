package log;

/** One log entry: time, level, tag, method, message key or text, its arguments and throwable. */
public final class Event {
	public final long time;
	public final int level;
	public final String tag, method, message;
	public final String[] args;
	public final Throwable throwable;

	public Event(final int level, final String tag, final String method, final String message,
			final String[] args, final Throwable throwable) {
		this.time = System.currentTimeMillis();
		this.level = level;
		this.tag = tag;
		this.method = method;
		this.message = message;
		this.args = args;
		this.throwable = throwable;
	}
}
