package logging;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Date;
import java.util.Properties;

import log.Event;
import log.EventFormatter;
import log.Output;

/**
 * Hands log events to its outputs. getInstance() is the program's logger, which init gives a daily
 * file; a task creates its own logger with its own outputs.
 */
public final class EventLogger {
	private static final EventLogger instance = new EventLogger();

	private Output[] outputs = new Output[0];

	public static final EventLogger getInstance() { return instance; }

	/** Adds a daily text file under path to the global logger, keeping the newest maxFiles. */
	public static final void init(final String path, final int maxFiles, final Properties bundle) {
		final Output file = new DailyFileOutput(new File(path), maxFiles);
		file.setFormatter(new EventFormatter(bundle));
		instance.addOutput(file);
	}

	/** Closes the outputs of the global logger. */
	public static final void shutdown() {
		final Output[] list;
		synchronized (instance) {
			list = instance.outputs;
			instance.outputs = new Output[0];
		}
		for (final Output o : list)
			o.close();
	}

	public final synchronized Output[] getOutputs() { return outputs.clone(); }

	public final synchronized void addOutput(final Output output) {
		outputs = Arrays.copyOf(outputs, outputs.length + 1);
		outputs[outputs.length - 1] = output;
	}

	/** Logs the message key with its arguments. */
	public final void log(final int level, final String tag, final String method, final String key, final String... args) {
		append(new Event(level, tag, method, key, args, null));
	}

	/** Logs a message with the throwable that caused it. */
	public final void log(final int level, final String tag, final String method, final String message, final Throwable t) {
		append(new Event(level, tag, method, message, null, t));
	}

	private final void append(final Event event) {
		final Output[] list;
		synchronized (this) { list = outputs; }
		for (final Output o : list)
			o.append(event);
	}

	/** One file a day, yyyy-MM-dd.log; the oldest files beyond maxFiles are removed. */
	private static final class DailyFileOutput extends Output {
		private final File dir;
		private final int maxFiles;
		private final SimpleDateFormat dayFormat = new SimpleDateFormat("yyyy-MM-dd");
		private String day = null;
		private Writer writer = null;

		DailyFileOutput(final File dir, final int maxFiles) {
			this.dir = dir;
			this.maxFiles = maxFiles;
		}

		@Override
		public final synchronized void append(final Event event) {
			try {
				final String today = dayFormat.format(new Date(event.time));
				if (!today.equals(day)) {
					close();
					dir.mkdirs();
					writer = new OutputStreamWriter(new FileOutputStream(new File(dir, today + ".log"), true), StandardCharsets.UTF_8);
					day = today;
					removeOldest();
				}
				writer.write(getFormatter().format(event));
				writer.flush();
			} catch (final IOException e) {
				System.err.println(e);
			}
		}

		private final void removeOldest() {
			final File[] files = dir.listFiles((d, name) -> name.matches("\\d{4}-\\d\\d-\\d\\d\\.log"));
			if (files == null || files.length <= maxFiles)
				return;
			Arrays.sort(files);
			for (int i = 0; i < files.length - maxFiles; i++)
				files[i].delete();
		}

		@Override
		public final void onReset() {}

		@Override
		public final synchronized void close() {
			if (writer != null) {
				try {
					writer.close();
				} catch (final IOException e) {
				}
				writer = null;
				day = null;
			}
		}
	}
}
