package log;

import java.text.MessageFormat;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Properties;

/** Formats an event as one line, the message looked up in the bundle. */
public final class EventFormatter {
	private final Properties bundle;
	private final SimpleDateFormat timeFormat = new SimpleDateFormat("HH:mm:ss.SSS");

	public EventFormatter(final Properties bundle) {
		this.bundle = bundle;
	}

	/** The message for the key with its arguments; an unknown key stands as it is. */
	public final String formatMessage(final Event event) {
		String text = event.message == null ? "" : event.message;
		if (bundle != null)
			text = bundle.getProperty(text, text);
		if (event.args != null && event.args.length > 0 && text.indexOf('{') >= 0) {
			try {
				text = MessageFormat.format(text, (Object[]) event.args);
			} catch (final IllegalArgumentException e) {
			}
		}
		return text;
	}

	public final synchronized String format(final Event event) {
		final StringBuilder sb = new StringBuilder(timeFormat.format(new Date(event.time)))
			.append(' ').append(event.level).append(' ').append(event.tag)
			.append('.').append(event.method).append(": ").append(formatMessage(event));
		if (event.throwable != null)
			sb.append(" (").append(event.throwable).append(')');
		return sb.append('\n').toString();
	}
}
