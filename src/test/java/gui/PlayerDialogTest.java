/*
 * Drives PlayerDialog through its Start button on the Swing thread, with the stubs.playback
 * property naming a WAV file, and checks the button states while playing and after it stops. One
 * test plays a generated WAV and expects the same PCM back from out.wav. The other gives a missing
 * path and a text file named .mp3 and expects exactly one level-4 event for each.
 */
package gui;

import static org.junit.jupiter.api.Assertions.*;

import java.awt.Component;
import java.awt.Container;
import java.io.ByteArrayInputStream;
import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.Random;
import java.util.concurrent.CopyOnWriteArrayList;
import javax.sound.sampled.AudioFileFormat;
import javax.sound.sampled.AudioFormat;
import javax.sound.sampled.AudioInputStream;
import javax.sound.sampled.AudioSystem;
import javax.swing.JButton;
import javax.swing.SwingUtilities;
import log.Event;
import log.Output;
import logging.EventLogger;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** The player on the stand-in playback line (-Dstubs.playback). */
class PlayerDialogTest {
	/**
	 * Fresh folder for each test, holding the input files and out.wav.
	 */
	@TempDir Path dir;
	PlayerDialog dialog;
	JButton start, stop;

	/**
	 * Depth-first search of the component tree for the first JButton with exactly this text; gives
	 * null when there is none.
	 */
	static JButton button(Container c, String text) {
		for (Component x : c.getComponents()) {
			if (x instanceof JButton && ((JButton) x).getText().equals(text)) return (JButton) x;
			JButton b = x instanceof Container ? button((Container) x, text) : null;
			if (b != null) return b;
		}
		return null;
	}

	/** Clicks Start on the path and waits until Start is back. */
	void play(String path) throws Exception {
		// Names the WAV file that playback writes to; playsFile reads the samples back from there.
		System.setProperty("stubs.playback", dir.resolve("out.wav").toString());
		SwingUtilities.invokeAndWait(() -> {
			dialog = new PlayerDialog(null, "Player", null);
			start = button(dialog, Messages.getString("LblStart"));
			stop = button(dialog, Messages.getString("LblStop"));
			dialog.pathField.setText(path);
			start.doClick();
		});
		// Right after the click, Start is disabled and Stop enabled, so playing has begun.
		assertFalse(start.isEnabled());
		assertTrue(stop.isEnabled());
		// Polls up to 100 × 100 ms = 10 s for playback to end and Start to come back.
		for (int i = 0; i < 100 && !start.isEnabled(); i++) Thread.sleep(100);
		assertTrue(start.isEnabled());
		assertFalse(stop.isEnabled());
		SwingUtilities.invokeAndWait(dialog::dispose);
		System.clearProperty("stubs.playback");
	}

	@Test void playsFile() throws Exception {
		// One second of random stereo 16-bit PCM: 44100 frames × 4 bytes. Seed 1 makes the bytes
		// the same on every run.
		byte[] pcm = new byte[44100 * 4];
		new Random(1).nextBytes(pcm);
		File wav = dir.resolve("in.wav").toFile();
		// Frame length 44100 is the byte count divided by the 4-byte frame.
		AudioSystem.write(new AudioInputStream(new ByteArrayInputStream(pcm), new AudioFormat(44100, 16, 2, true, false), 44100), AudioFileFormat.Type.WAVE, wav);
		play(wav.getPath());
		// Playback must pass every sample through unchanged.
		assertArrayEquals(pcm, AudioSystem.getAudioInputStream(dir.resolve("out.wav").toFile()).readAllBytes());
	}

	@Test void missingOrUnknownFileLogsOneError() throws Exception {
		// A CopyOnWriteArrayList, since events may arrive from whichever thread logs them while
		// the test thread reads the list.
		List<Event> errors = new CopyOnWriteArrayList<>();
		EventLogger.getInstance().addOutput(new Output() {
			// Only level-4 events are counted as errors here.
			@Override public void append(Event e) { if (e.level == 4) errors.add(e); }
			@Override public void onReset() {}
		});
		Path text = Files.writeString(dir.resolve("text.mp3"), "not audio, just text\n");
		for (String path : new String[] {dir.resolve("missing.mp3").toString(), text.toString()}) {
			// Cleared for each path, so the count covers only that path.
			errors.clear();
			play(path);
			assertEquals(1, errors.size(), path);
		}
	}
}
