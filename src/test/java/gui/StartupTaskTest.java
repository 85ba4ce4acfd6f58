/*
 * Runs the application start-up on the Swing thread with no stubbed audio lines, then checks
 * today's log file and the window's message. It also checks that a failing About link is logged
 * rather than thrown. After each test the logger is shut down and every frame disposed, so the
 * next test starts without them.
 */
package gui;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.awt.Frame;
import java.nio.file.Files;
import java.nio.file.Path;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import javax.swing.JLabel;
import javax.swing.SwingUtilities;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

import log.Event;
import log.Output;
import logging.EventLogger;

class StartupTaskTest {

	@AfterEach
	void closeWindows() throws Exception {
		EventLogger.shutdown();
		SwingUtilities.invokeAndWait(() -> {
			for (final Frame f : Frame.getFrames()) f.dispose();
		});
	}

	/** Start without a capture line: startup lines in today's log, the window shows the "no audio lines" text. */
	@Test
	void startLogsAndShowsNoAudioLines() throws Exception {
		// With both properties cleared there is no stubbed capture or playback line, which gives
		// the no-audio-lines window.
		System.clearProperty("stubs.capture");
		System.clearProperty("stubs.playback");
		SwingUtilities.invokeAndWait(new StartupTask());
		// The log file is named by today's date inside the "log" folder under the working
		// directory, not a temporary folder.
		final Path log = Path.of("log", new SimpleDateFormat("yyyy-MM-dd").format(new Date()) + ".log");
		final String text = Files.readString(log);
		assertTrue(text.contains("AirMonitor.main: Air Monitor Demo, v.5.2"), text);
		assertTrue(text.contains("Часовой пояс"), text);
		// A one-element array lets the lambda on the event thread hand the content pane back.
		final Object[] content = new Object[1];
		SwingUtilities.invokeAndWait(() -> {
			for (final Frame f : Frame.getFrames())
				if (f instanceof AirMonitor) content[0] = ((AirMonitor) f).getContentPane();
		});
		// With no lines the content pane is a single label whose text puts the wanted format into
		// MsgNoAudioLines1.
		assertEquals(Messages.format("MsgNoAudioLines1", new String[] {"44100 Hz, 16 bit, Stereo"}), ((JLabel) content[0]).getText());
		// The messages resolve to the Russian texts.
		assertEquals("Файл", Messages.getString("LblFile"));
	}

	/** Help > About link: with no browser the failure is logged and nothing is thrown. */
	@Test
	void aboutLinkFailureIsLogged() throws Exception {
		final List<Event> events = new ArrayList<>();
		EventLogger.getInstance().addOutput(new Output() {
			@Override public void append(final Event e) { events.add(e); }
			@Override public void onReset() {}
		});
		// Built with null and clicked with a null event, the listener must log MsgCantBrowse1 as
		// the first event instead of throwing.
		new LinkClickListener(null).mouseClicked(null);
		assertEquals("MsgCantBrowse1", events.get(0).message);
	}
}
