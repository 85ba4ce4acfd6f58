/*
 * Builds a SilencePanel around a SilenceDetector on the Swing thread, moves its two sliders and
 * checks that switching the panel on writes both values into the detector. It checks this once
 * with both levels moved below the starting -25/-30 and once with both above them.
 */
package gui;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.awt.Component;
import java.awt.Container;
import java.util.ArrayList;
import java.util.List;

import javax.swing.JSlider;
import javax.swing.SwingUtilities;

import org.junit.jupiter.api.Test;

import app.audio.SilenceDetector;

class SilencePanelTest {
	/**
	 * Collects each JSlider depth-first in component order; the test relies on the alarm slider
	 * coming first and the norm slider second.
	 */
	static void sliders(final Container c, final List<JSlider> found) {
		for (final Component x : c.getComponents()) {
			if (x instanceof JSlider) found.add((JSlider) x);
			else if (x instanceof Container) sliders((Container) x, found);
		}
	}

	/** Switching on commits both slider levels, whether both were lowered or both raised. */
	@Test
	void switchingOnKeepsBothSliderLevels() throws Exception {
		final SilenceDetector sd = new SilenceDetector("t", 1000); // norm -25, alarm -30
		SwingUtilities.invokeAndWait(() -> {
			final SilencePanel panel = new SilencePanel(sd);
			final List<JSlider> s = new ArrayList<>(); // alarm, norm
			sliders(panel, s);
			// Norm is set before alarm, and -40/-50 keeps the norm above the alarm, as at the
			// start.
			s.get(1).setValue(-40);
			s.get(0).setValue(-50);
			panel.setActive(true);
			assertEquals(List.of(-40, -50), List.of(sd.getNormLevel(), sd.getAlarmLevel()));
			panel.setActive(false);
			// Raised to -10/-15, both above the starting levels, again with the norm above the
			// alarm.
			s.get(1).setValue(-10);
			s.get(0).setValue(-15);
			panel.setActive(true);
			assertEquals(List.of(-10, -15), List.of(sd.getNormLevel(), sd.getAlarmLevel()));
		});
	}
}
