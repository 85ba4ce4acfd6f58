/*
 * Modal dialog that edits a FlacEncoder's compression level on a 0 to 8 slider. The constructor
 * reads the current level, builds the slider and a read-only field that echoes it, then blocks in
 * setVisible(true) until the dialog closes. Any button press closes the dialog, but only Apply
 * writes the slider value back through setCompressionLevel.
 */
package gui;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JSlider;
import javax.swing.JTextField;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

import audio.encoder.FlacEncoder;

final class CompressionDialog extends JDialog implements ActionListener, ChangeListener {
	private final FlacEncoder encoder;
	
	private final JSlider levelSlider;
	
	private final JTextField levelText;
	
	private final JButton applyButton = new JButton(Messages.getString("LblApply"));
	private final JButton cancelButton = new JButton(Messages.getString("LblCancel"));
	
	CompressionDialog(FlacEncoder encoder, String name) {
		setTitle(name);
		setDefaultCloseOperation(JDialog.DISPOSE_ON_CLOSE);
		setModal(true);
		
		this.encoder = encoder;
		
		final int level = encoder.getCompressionLevel();
		// getCompressionLevel() must be within 0 to 8 or the JSlider constructor throws
		// IllegalArgumentException.
		levelSlider = new JSlider(JSlider.HORIZONTAL, 0, 8, level);
		levelSlider.setMajorTickSpacing(1);
		levelSlider.setMinorTickSpacing(1);
		levelSlider.setPaintTicks(true);
		levelSlider.setPaintLabels(true);
		
		levelSlider.setValueIsAdjusting(false);
		levelSlider.addChangeListener(this);

		// No column count is given, so the field's preferred width comes from this padded text
		// when pack() runs.
		levelText = new JTextField(String.format(" %d ", level));
		levelText.setEditable(false);
		
		final JPanel mainPanel = new JPanel();
		mainPanel.setLayout(new BoxLayout(mainPanel, BoxLayout.PAGE_AXIS));
		
		final JPanel levelPanel = new JPanel();
		final JLabel label = new JLabel(Messages.getString("LblCompession"), JLabel.RIGHT);
		label.setLabelFor(levelSlider);
		levelPanel.add(label);
		levelPanel.add(levelSlider);
		levelPanel.add(levelText);
		mainPanel.add(levelPanel);

		applyButton.addActionListener(this);
		cancelButton.addActionListener(this);

		final JPanel buttonPanel = new JPanel();
		buttonPanel.add(Box.createGlue());
		buttonPanel.add(applyButton);
		buttonPanel.add(cancelButton);
		mainPanel.add(buttonPanel);

		add(mainPanel);
		pack();
		setLocationRelativeTo(null);
		setResizable(false);
		setVisible(true);
	}
	
	@Override
	public final void stateChanged(ChangeEvent event) {
		// Updates only on the final value, not during a drag.
		if (!levelSlider.getValueIsAdjusting()) {
			int level = levelSlider.getValue();
			levelText.setText(String.format(" %d ", level));
		}
	}
	
	@Override
	public final void actionPerformed(ActionEvent e) {
		// Only the two buttons send action events here, so anything other than Apply acts as
		// Cancel.
		if (e.getSource() == applyButton) {
			encoder.setCompressionLevel(levelSlider.getValue());
		}
		
		setVisible(false);
		dispose();
	}
}
