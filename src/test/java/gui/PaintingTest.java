package gui;

import static org.junit.jupiter.api.Assertions.assertTimeoutPreemptively;

import java.awt.Font;
import java.awt.image.BufferedImage;
import java.time.Duration;

import javax.swing.JComponent;

import org.junit.jupiter.api.Test;

import app.audio.RingBuffer;

class PaintingTest {
	static void paint(final JComponent c, final int width, final int height) {
		c.setSize(width, height);
		c.paint(new BufferedImage(width, height, BufferedImage.TYPE_INT_RGB).createGraphics());
	}

	/** A spectrum whose plot is narrower than 50 px, or 0 px high, still paints. */
	@Test
	void smallSpectrumPaints() {
		final SpectrumView view = new SpectrumView(new RingBuffer(), 44100);
		view.setFont(new Font(Font.DIALOG, Font.PLAIN, 12)); // margins 15 + 12 px high
		view.setMode(2);
		assertTimeoutPreemptively(Duration.ofSeconds(10), () -> {
			paint(view, 100, 160);
			paint(view, 360, 27);
		});
	}

	/** A waveform of one sample, marked, paints. */
	@Test
	void oneSampleWaveformPaints() {
		final WaveformPanel panel = new WaveformPanel();
		panel.setRange(0, 100);
		panel.writeSamples(new int[] {40}, 1, 0);
		paint(panel, 360, 32);
	}
}
