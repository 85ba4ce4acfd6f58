/*
 * Modal dialog that edits an Mp3Encoder's mode, bitrate index and quality. The constructor reads
 * the encoder's current values into the controls, registers itself as listener and then blocks in
 * setVisible(true) until the dialog is disposed, because it is modal. Changing the mode switches
 * which controls are enabled, and moving the slider updates a read-only text field. Apply writes
 * all three values back in one setOptions call, while Cancel or closing the window leaves the
 * encoder unchanged.
 */
package gui;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JSlider;
import javax.swing.JTextField;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

import audio.encoder.Mp3Encoder;

final class BitrateDialog extends JDialog implements ActionListener, ChangeListener {
	private final Mp3Encoder encoder;
	
	private final JComboBox bitrateCombo;
	private final JComboBox modeCombo;
	private final JSlider qualitySlider;
	private final JTextField qualityText;
	
	private final JButton applyButton = new JButton(Messages.getString("LblApply"));
	private final JButton cancelButton = new JButton(Messages.getString("LblCancel"));
	
	BitrateDialog(Mp3Encoder encoder, String name) {
		super();
		
		setTitle(name);
		setDefaultCloseOperation(JDialog.DISPOSE_ON_CLOSE);
		setModal(true);
		
		this.encoder = encoder;
		
		final JPanel mainPanel = new JPanel();
		mainPanel.setLayout(new BoxLayout(mainPanel, BoxLayout.PAGE_AXIS));

		// Combo positions are the mode numbers; getMode() must return an index inside
		// Mp3Encoder.MODES or setSelectedIndex throws IllegalArgumentException.
		modeCombo = new JComboBox(Mp3Encoder.MODES);
		modeCombo.setSelectedIndex(encoder.getMode());
		modeCombo.addActionListener(this);
		mainPanel.add(modeCombo);
		
		final JPanel bitratePanel = new JPanel();
		final JLabel bitrateLabel = new JLabel(Messages.getString("LblBitrate"), JLabel.RIGHT);
		bitratePanel.add(bitrateLabel);
		
		final String suffix = " " + Messages.getString("kbps");
		final String[] bitrates = new String[Mp3Encoder.BITRATES.length];
		// Labels keep the order of BITRATES, so the combo index is the bitrate index handed back
		// to setOptions; for example, a value of 128 becomes "128" plus the localized kbps suffix.
		for (int n = 0; n < bitrates.length; n++) {
			bitrates[n] = Short.toString(Mp3Encoder.BITRATES[n]) + suffix;
		}
		bitrateCombo = new JComboBox(bitrates);
		bitrateLabel.setLabelFor(bitrateCombo);
		bitrateCombo.setSelectedIndex(encoder.getBitrateIndex());
		bitratePanel.add(bitrateCombo);
		mainPanel.add(bitratePanel);
		
		final int quality = encoder.getQuality();
		final JPanel qualityPanel = new JPanel();
	    final JLabel qualityLabel = new JLabel(Messages.getString("LblQuality"), JLabel.RIGHT);
	    qualityPanel.add(qualityLabel);
		// getQuality() must lie in 0 to 10 or the JSlider constructor throws
		// IllegalArgumentException; a major spacing of 10 puts labels only at 0 and 10.
		qualitySlider = new JSlider(JSlider.HORIZONTAL, 0, 10, quality);
		qualitySlider.setMajorTickSpacing(10);
		qualitySlider.setMinorTickSpacing(1);
		qualitySlider.setPaintTicks(true);
		qualitySlider.setPaintLabels(true);
		qualityLabel.setLabelFor(qualitySlider);
		
		qualitySlider.setValueIsAdjusting(false);
		qualitySlider.addChangeListener(this);
		qualityPanel.add(qualitySlider);

		// Starts with the same quality value so the field matches the slider before any change
		// event arrives.
		qualityText = new JTextField(Integer.toString(quality), 2); 
		qualityText.setEditable(false);
		qualityPanel.add(qualityText);
		mainPanel.add(qualityPanel);

		applyButton.addActionListener(this);
		cancelButton.addActionListener(this);

		final JPanel buttonPanel = new JPanel();
		buttonPanel.add(Box.createGlue());
		buttonPanel.add(applyButton);
		buttonPanel.add(cancelButton);
		mainPanel.add(buttonPanel);

		add(mainPanel);
		// Runs only after all three controls exist, because it enables or disables each of them.
		setModeControls(modeCombo.getSelectedIndex() == 0);
		pack();
		setLocationRelativeTo(null);
		setResizable(false);
		setVisible(true);
	}
	
	// Mode 0 uses the quality slider, the other modes use the bitrate list.
	private final void setModeControls(boolean quality) {
		bitrateCombo.setEnabled(!quality);
		qualitySlider.setEnabled(quality);
		qualityText.setEnabled(quality);
	}
	
	@Override
	public final void actionPerformed(ActionEvent e) {
		Object obj = e.getSource();
		
		if (obj == applyButton) {
			// Indices are sent, not kbps values, and the bitrate index is sent even when mode 0
			// uses quality instead.
			encoder.setOptions(modeCombo.getSelectedIndex(),
				bitrateCombo.getSelectedIndex(), qualitySlider.getValue());
		
			setVisible(false);
			dispose();
		} else if (obj == cancelButton) {
			setVisible(false);
			dispose();
		} else if (obj == modeCombo) {
			setModeControls(modeCombo.getSelectedIndex() == 0);
		}
	}
	
	@Override
	public final void stateChanged(ChangeEvent event) {
		// Intermediate drag values are skipped; the field updates once the final value arrives
		// with adjusting false.
		if (!qualitySlider.getValueIsAdjusting()) {
			int amount = qualitySlider.getValue();
			qualityText.setText(Integer.toString(amount));
		}
	}
}
