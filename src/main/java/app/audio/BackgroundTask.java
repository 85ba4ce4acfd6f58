package app.audio;

import java.util.Arrays;

import log.Output;
import logging.EventLogger;

/** Base of the processing tasks: a name, its own logger and outputs, state flags and observers. */
public abstract class BackgroundTask {
	protected final String name;
	protected final EventLogger logger = new EventLogger();
	protected volatile boolean enabled = false, running = false, recording = false;
	private Observer[] observers = new Observer[0];

	protected BackgroundTask(final String name) {
		this.name = name;
	}

	public String getLabel() { return name; }

	public final boolean isEnabled() { return enabled; }

	/** True while no stop was asked. */
	public final boolean isRunning() { return running; }

	/** Asks the task to stop. */
	public void cancel() { running = false; }

	public void setRecording(final boolean recording) { this.recording = recording; }

	public final synchronized void addObserver(final Observer observer) {
		observers = Arrays.copyOf(observers, observers.length + 1);
		observers[observers.length - 1] = observer;
	}

	public final void addOutput(final Output output) { logger.addOutput(output); }

	/** Tells each observer the command code. */
	protected final void notifyEvent(final int code) {
		final Observer[] list;
		synchronized (this) { list = observers; }
		for (final Observer o : list)
			o.onCommand(this, code);
	}
}
