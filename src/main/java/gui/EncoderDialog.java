/*
 * Lets the user pick a mode, a bitrate and a quality for an Mp3Encoder in a modal window that the
 * constructor builds, shows and waits on. Each control starts from the encoder's current values.
 * The mode box decides, through setVbrMode, whether the bitrate box or the quality controls are
 * enabled. Nothing reaches the encoder until Apply, which passes all three values to setOptions in
 * one call; Cancel and the close button just dispose the dialog.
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

/**
 * Configuration dialog for encoding options.
 */
final class EncoderDialog extends JDialog 
implements ActionListener, ChangeListener
{
    /**
     * Read in the constructor to fill the controls and written only by the Apply branch of
     * actionPerformed.
     */
    private final Mp3Encoder	settings;
    private final JComboBox		bitrateBox;
    private final JComboBox		modeBox;
    private final JSlider		qualitySlider;
    private final JTextField	qualityText;
    private final JButton		applyButton = new JButton(Messages.getString("LblApply")),
    							cancelButton = new JButton(Messages.getString("LblCancel"));

    /**
     * Modal dialog that edits Mp3Encoder. Values are only written on Apply, and the constructor
     * returns only after the dialog closes.
     */
    EncoderDialog(final Mp3Encoder settings, String title)
    {
        super();
        this.setTitle(title);
        this.setDefaultCloseOperation(JDialog.DISPOSE_ON_CLOSE);
        this.setModal(true);

        this.settings = settings;
        JPanel panel = new JPanel();
        panel.setLayout(new BoxLayout(panel, BoxLayout.PAGE_AXIS));
        
        // The combo index is used as the mode value itself, so a mode past the end of MODES makes
        // setSelectedIndex throw.
        modeBox = new JComboBox(Mp3Encoder.MODES);
        modeBox.setSelectedIndex(settings.getMode());
        modeBox.addActionListener(this);
        panel.add(modeBox);
        
        JPanel p = new JPanel();
        JLabel lbl = new JLabel(Messages.getString("LblBitrate"), JLabel.RIGHT);
        p.add(lbl);

        String kbps = " " + Messages.getString("kbps");
        // One label per BITRATES entry in the same order, so the combo index and the encoder's
        // bitrate index address the same entry; an entry of 128 becomes "128", a space and the
        // localized kbps text.
        String[] bitrates = new String[Mp3Encoder.BITRATES.length];
        for(int i = 0; i < bitrates.length; i++)
        	bitrates[i] = Short.toString(Mp3Encoder.BITRATES[i]) + kbps;
        bitrateBox = new JComboBox(bitrates);

        lbl.setLabelFor(bitrateBox);
        bitrateBox.setSelectedIndex(settings.getBitrateIndex());
        p.add(bitrateBox);
        panel.add(p);

        final int initialQuality = settings.getQuality();
        p = new JPanel();
        JLabel lbl2 = new JLabel(Messages.getString("LblQuality"), JLabel.RIGHT);
        p.add(lbl2);

        // JSlider throws IllegalArgumentException for a starting value outside 0 to 10, so
        // getQuality must stay in that range.
        qualitySlider = new JSlider(JSlider.HORIZONTAL, 0, 10, initialQuality);
        // With a major spacing of 10 on a 0 to 10 range, painted labels appear only at the two
        // ends.
        qualitySlider.setMajorTickSpacing(10);
        qualitySlider.setMinorTickSpacing(1);
        qualitySlider.setPaintTicks(true);
        qualitySlider.setPaintLabels(true);
        lbl2.setLabelFor(qualitySlider);
        // stateChanged updates the text only for events with adjusting false, so during a mouse
        // drag the field keeps its old number until release.
        qualitySlider.setValueIsAdjusting(false);
        qualitySlider.addChangeListener(this);
        p.add(qualitySlider);
        qualityText = new JTextField(Integer.toString(initialQuality), 2);
        qualityText.setEditable(false);
        p.add(qualityText);
        panel.add(p);

        applyButton.addActionListener(this);
        cancelButton.addActionListener(this);
        p = new JPanel();
        p.add(Box.createGlue());
        p.add(applyButton);
        p.add(cancelButton);
        panel.add(p);
        this.add(panel);

        // the first mode uses the quality setting instead of a bitrate
        setVbrMode(modeBox.getSelectedIndex() == 0);
        this.pack();
        this.setLocationRelativeTo(null); // center dialog
        this.setResizable(false);
        // Must stay last: the dialog is modal, so this call blocks until Apply, Cancel or the
        // close button disposes it.
        this.setVisible(true);
    }
    
    private final void setVbrMode(boolean vbr)
    {
    	bitrateBox.setEnabled(!vbr);
        qualitySlider.setEnabled(vbr);
        qualityText.setEnabled(vbr);
    }

	public final void actionPerformed(ActionEvent event)
	{
		final Object src = event.getSource();
		
		if(src == applyButton) {
			// All three values go out even when some controls are disabled, since a disabled box
			// or slider still holds its last selection.
			settings.setOptions(modeBox.getSelectedIndex(), bitrateBox.getSelectedIndex(), qualitySlider.getValue());
			this.setVisible(false);
			this.dispose();
		}
		else if(src == cancelButton) {
			this.setVisible(false);
			this.dispose();
		}
		else if(src == modeBox) {
			setVbrMode(modeBox.getSelectedIndex() == 0);
		}
	}

	public final void stateChanged(ChangeEvent event)
	{
        if(!qualitySlider.getValueIsAdjusting()) {
            final int val = qualitySlider.getValue();
            qualityText.setText(Integer.toString(val));
        }
	}
}
