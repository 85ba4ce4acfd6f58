/*
 * Builds a toolbar of four combo boxes above a SpectrumView and turns each selection into a setter
 * call on that view. windowIndex and channelIndex map the localized window and channel names back
 * to the numeric ids SpectrumView expects, so they depend on the same strings the combo boxes
 * list. The constructor pushes the initial choices (2048 points, Hanning, Mix, -100 to 0 dB) to
 * the view, where linear scale is already the view's own default. actionPerformed then forwards
 * each later change.
 */
package gui;

import java.awt.BorderLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.JComboBox;
import javax.swing.JPanel;
import javax.swing.JToolBar;

import app.audio.RingBuffer;

final class SettingsPanel extends JPanel implements ActionListener {
	private static final String RECTANGULAR = Messages.getString("Rectangular");
	private static final String BARTLETT = Messages.getString("Bartlett");
	private static final String HANNING = Messages.getString("Hanning");
	private static final String HAMMING = Messages.getString("Hamming");
	private static final String BLACKMAN = Messages.getString("Blackman");
	private static final String BLACKMAN_HARRIS =
			Messages.getString("Blackman-Harris");
	private static final String BLACKMAN_NUTTALL =
			Messages.getString("Blackman-Nuttal");
	private static final String NUTTALL = Messages.getString("Nuttal");
	private static final String MIX = Messages.getString("Mix");
	private static final String BOTH = Messages.getString("Both");
	private static final String LEFT = Messages.getString("Left");
	private static final String RIGHT = Messages.getString("Right");
	private static final String LINEAR = Messages.getString("Linear");
	private static final String LOGARITHMIC =
			Messages.getString("Logarithmic");
	
	/**
	 * FFT sizes offered; every one is a power of two from 512 to 65536, which setFftSize requires.
	 */
	private final JComboBox sizeCombo = new JComboBox(new Integer[] {
		new Integer(512), new Integer(1024), new Integer(2048), new Integer(4096),
		new Integer(8192), new Integer(16384), new Integer(32768), new Integer(65536)
	});
	private final JComboBox windowCombo;
	private final JComboBox channelCombo;
	private final JComboBox scaleCombo;
	private final SpectrumView spectrum;
	
	/**
	 * Returns a window name's position in windowCombo, e.g. Bartlett gives 1 and Nuttall 7; a name
	 * that matches none, Rectangular included, gives 0.
	 */
	private static final int windowIndex(final String win) {
		int winId = 0;
		if (win.compareTo(BARTLETT) == 0) winId = 1;
		else if (win.compareTo(HANNING) == 0) winId = 2;
		else if (win.compareTo(HAMMING) == 0) winId = 3;
		else if (win.compareTo(BLACKMAN) == 0) winId = 4;
		else if (win.compareTo(BLACKMAN_HARRIS) == 0) winId = 5;
		else if (win.compareTo(BLACKMAN_NUTTALL) == 0) winId = 6;
		else if (win.compareTo(NUTTALL) == 0) winId = 7;
		return winId;
	}
	
	/**
	 * Left gives 0, Right 1, Both 3, and Mix or any unmatched name 2, matching the modes
	 * SpectrumView.setMode accepts and the titles it draws.
	 */
	private static final int channelIndex(final String channel) {
		int channelId = 2;
		if (channel.compareTo(BOTH) == 0) channelId = 3;
		else if (channel.compareTo(LEFT) == 0) channelId = 0;
		else if (channel.compareTo(RIGHT) == 0) channelId = 1;
		return channelId;
	}
	
	SettingsPanel(final RingBuffer updateSource, final int sampleRate) {
		super(new BorderLayout());
		// Each selection is made before its listener is attached, so no event reaches
		// actionPerformed while spectrum is still null.
		sizeCombo.setSelectedIndex(2);
		sizeCombo.addActionListener(this);
		windowCombo = new JComboBox(new String[] {
			RECTANGULAR, BARTLETT, HANNING, HAMMING, BLACKMAN,
			BLACKMAN_HARRIS, BLACKMAN_NUTTALL, NUTTALL
		});
		windowCombo.setSelectedIndex(2);
		windowCombo.addActionListener(this);
		channelCombo = new JComboBox(new String[] {
			MIX, BOTH, LEFT, RIGHT
		});
		channelCombo.setSelectedIndex(0);
		channelCombo.addActionListener(this);
		scaleCombo = new JComboBox(new String[] {
			LINEAR, LOGARITHMIC
		});
		scaleCombo.setSelectedIndex(0);
		scaleCombo.addActionListener(this);
		final JToolBar toolbar = new JToolBar(JToolBar.HORIZONTAL);
		toolbar.setFloatable(false);
		toolbar.setRollover(true);
		toolbar.add(sizeCombo);
		toolbar.add(windowCombo);
		toolbar.add(channelCombo);
		toolbar.add(scaleCombo);
		add(toolbar, BorderLayout.PAGE_START);
		spectrum = new SpectrumView(updateSource, sampleRate);
		add(spectrum, BorderLayout.CENTER);
		// SpectrumView's constructor already sets 2048, so this call changes nothing unless the
		// default index changes.
		spectrum.setFftSize((Integer) sizeCombo.getSelectedItem());
		spectrum.setWindow(windowIndex((String) windowCombo.
				getSelectedItem()));
		spectrum.setDbRange(-100, 0);
		// Replaces the Both mode (3) set by SpectrumView's constructor with Mix (2).
		spectrum.setMode(channelIndex((String) channelCombo.getSelectedItem()));
	}
	
	@Override
	public final void actionPerformed(final ActionEvent e) {
		Object source = e.getSource();
		if (source == sizeCombo) {
			spectrum.setFftSize((Integer) sizeCombo.getSelectedItem());
		} else if (source == windowCombo) {
			final int winId = windowIndex((String) windowCombo.getSelectedItem());
			spectrum.setWindow(winId);
		} else if (source == channelCombo) {
			spectrum.setMode(channelIndex((String)
					channelCombo.getSelectedItem()));
		} else if (source == scaleCombo) {
			// Index 0 is Linear; any higher index switches to the logarithmic frequency axis.
			spectrum.setLogScale(scaleCombo.getSelectedIndex() > 0);
		}
	}
}
