/*
 * Edits an OggVorbisEncoder in a modal window that the constructor builds, shows and waits on. It
 * holds a bitrate box, a VBR check box and a quality slider, all started from the encoder. The
 * check box decides which of the bitrate box and the quality controls are enabled, and only Apply
 * hands all three values to setEncodingOptions at once. The slider works in integer hundredths, so
 * quality is multiplied by 100 on the way in and divided by 100 on the way out.
 */
package gui;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.Hashtable;

import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JSlider;
import javax.swing.JTextField;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

import audio.encoder.OggVorbisEncoder;

final class VorbisDialog extends JDialog 
implements ActionListener, ChangeListener
{
    /**
     * Read to fill the controls and written only in the Apply branch of actionPerformed.
     */
    private final OggVorbisEncoder encoder;
    private final JComboBox bitrateBox;
    private final JCheckBox vbrBox;
    private final JSlider qualitySlider;
    private final JTextField qualityText;
    private final JButton applyButton = new JButton(Messages.getString("LblApply"));
    private final JButton cancelButton = new JButton(Messages.getString("LblCancel"));

    VorbisDialog(OggVorbisEncoder encoder, String title)
    {
        super();
        this.setTitle(title);
        this.setDefaultCloseOperation(JDialog.DISPOSE_ON_CLOSE);
        this.setModal(true);

        this.encoder = encoder;
        JPanel panel = new JPanel();
        panel.setLayout(new BoxLayout(panel, BoxLayout.PAGE_AXIS));
        
        JPanel p = new JPanel();
        JLabel lbl = new JLabel(Messages.getString("LblBitrate"), JLabel.RIGHT);
        p.add(lbl);

        String kbps = " " + Messages.getString("kbps");
        // Labels follow BITRATES in order, so the combo index and getBitrateIndex address the same
        // entry.
        String[] bitrates = new String[OggVorbisEncoder.BITRATES.length];
        for(int i = 0; i < bitrates.length; i++)
        	bitrates[i] = Short.toString(OggVorbisEncoder.BITRATES[i]) + kbps;
        bitrateBox = new JComboBox(bitrates);

        lbl.setLabelFor(bitrateBox);
        bitrateBox.setSelectedIndex(encoder.getBitrateIndex());
        p.add(bitrateBox);
        panel.add(p);

        vbrBox = new JCheckBox(Messages.getString("VBR"), encoder.isVbr());
        vbrBox.addActionListener(this);
        panel.add(vbrBox);

        final float initialQuality = encoder.getVbrQuality();
        p = new JPanel();
        JLabel lbl2 = new JLabel(Messages.getString("LblQuality"), JLabel.RIGHT);
        p.add(lbl2);

        // The int cast truncates toward zero, so a quality of 0.456 starts the slider at 45 and
        // Apply would then send 0.45; a quality outside -0.1 to 1.0 makes the constructor throw.
        qualitySlider = new JSlider(
            JSlider.HORIZONTAL,
            // The slider shows the quality scaled by 100
            -10, 100,
            (int)(initialQuality * 100)
            );
        qualitySlider.setMajorTickSpacing(10);
        qualitySlider.setPaintTicks(true);
        // Only three positions get labels, the two ends and 50, each drawn as the unscaled
        // quality.
        Hashtable labelTable = new Hashtable();
    	labelTable.put(new Integer(-10), new JLabel(Float.toString(-0.1f)));
    	labelTable.put(new Integer(50), new JLabel(Float.toString(0.5f)));
    	labelTable.put(new Integer(100), new JLabel(Float.toString(1.0f)));
    	qualitySlider.setLabelTable(labelTable);
        qualitySlider.setPaintLabels(true);
        lbl2.setLabelFor(qualitySlider);
        // The text field only follows changes that arrive with adjusting false, which is at once
        // for keys and on release for the mouse. The initial text is set from the encoder below
        // instead.
        qualitySlider.setValueIsAdjusting(false);
        qualitySlider.addChangeListener(this);
        p.add(qualitySlider);
        // The format pads the value with a space on each side and uses two decimals in the default
        // locale, so 0.45 shows as " 0.45 ".
        qualityText = new JTextField(String.format(" %1.2f ", new Float(initialQuality)), 4);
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

        setVbrMode(vbrBox.isSelected());
        this.pack();
        this.setLocationRelativeTo(null); // center dialog
        this.setResizable(false);
        this.setVisible(true);
    }
    
    private final void setVbrMode(boolean vbr)
    {
    	this.bitrateBox.setEnabled(!vbr);
        this.qualitySlider.setEnabled(vbr);
        this.qualityText.setEnabled(vbr);
    }

	public final void actionPerformed(ActionEvent event)
	{
		final Object src = event.getSource();
		
		if(src == applyButton) {
			// Dividing by 100.0f undoes the slider scaling, so position 45 becomes 0.45; the
			// bitrate index is sent even when VBR is on.
			this.encoder.setEncodingOptions(this.vbrBox.isSelected(),
					this.bitrateBox.getSelectedIndex(),
					this.qualitySlider.getValue() / 100.0f);
			this.setVisible(false);
			this.dispose();
		}
		else if(src == cancelButton) {
			this.setVisible(false);
			this.dispose();
		}
		else if(src == this.vbrBox) {
			setVbrMode(this.vbrBox.isSelected());
		}
	}

	/*
	 * Displays the quality value that the slider position stands for.
	 */
	public final void stateChanged(ChangeEvent event)
	{
        if(!qualitySlider.getValueIsAdjusting()) {
            final int val = qualitySlider.getValue();
            // Uses the same format as the initial text, so a slider released at -10 shows " -0.10
            // ".
            qualityText.setText(String.format(" %1.2f ", new Float(val / 100.0f)));
        }
	}
}
