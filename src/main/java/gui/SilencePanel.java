/*
 * Shows the settings of a SilenceDetector as two delay spinners and two level sliders beside a log
 * view of the detector's output, and keeps both sides in step. User edits reach the detector
 * through stateChanged only while it is enabled; otherwise they wait in the controls until
 * setActive(true) commits them. Changes from the detector come back through onCommand, which sets
 * the matching control with this panel's listener removed so the update is not sent back. The
 * slider handling keeps the norm level at or above the alarm level.
 */
package gui;

import java.awt.BorderLayout;
import java.awt.Color;

import javax.swing.BoxLayout;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JSlider;
import javax.swing.JSpinner;
import javax.swing.JToolBar;
import javax.swing.SpinnerNumberModel;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

import app.audio.Observer;
import app.audio.SilenceDetector;
import log.EventFormatter;

final class SilencePanel 
extends JPanel
implements Observer, ChangeListener
{
    private final SilenceDetector				detector;

    private final JSlider						alarmLevelSlider,
    											normLevelSlider;
    private final JSpinner						alarmDelaySpinner,
												normDelaySpinner;
    /**
     * Normal text background, taken before any highlight so setActive and onCommand can restore
     * it; null when the spinner editor is not a DefaultEditor, in which case setEditorBackground
     * changes nothing anyway.
     */
    private final Color							textBackground;

    SilencePanel(final SilenceDetector detector)
    {
    	super(new BorderLayout());
    	this.detector = detector;

        JPanel		p = new JPanel();
        p.setLayout(new BoxLayout(p, BoxLayout.PAGE_AXIS));

        p.add(new JLabel(Messages.getString("LblAlarmDelay"), JLabel.LEFT));
        // SpinnerNumberModel throws when the starting value lies outside 1 to 60, so the
        // detector's delays must stay in that range.
        alarmDelaySpinner = new JSpinner(new SpinnerNumberModel(detector.getAlarmDelay(), 1, 60, 1));
        alarmDelaySpinner.addChangeListener(this);
        textBackground = getEditorBackground(alarmDelaySpinner);
        p.add(alarmDelaySpinner);

        p.add(new JLabel(Messages.getString("LblAlarmLevel"), JLabel.LEFT));

        // Levels run from -60 to 0; a detector level outside that range makes the JSlider
        // constructor throw.
        alarmLevelSlider = new JSlider(JSlider.VERTICAL, -60, 0, detector.getAlarmLevel());
        alarmLevelSlider.addChangeListener(this);
        alarmLevelSlider.setMajorTickSpacing(10);
        alarmLevelSlider.setMinorTickSpacing(1);
        alarmLevelSlider.setPaintTicks(true);
        alarmLevelSlider.setPaintLabels(true);
        p.add(alarmLevelSlider);

        final JToolBar silenceToolbar = new JToolBar(JToolBar.HORIZONTAL);
        silenceToolbar.setFloatable(false);

        silenceToolbar.add(p);

        p = new JPanel();
        p.setLayout(new BoxLayout(p, BoxLayout.PAGE_AXIS));

        p.add(new JLabel(Messages.getString("LblNormDelay"), JLabel.LEFT));
        normDelaySpinner = new JSpinner(new SpinnerNumberModel(detector.getNormDelay(), 1, 60, 1));
        normDelaySpinner.addChangeListener(this);
        p.add(normDelaySpinner);

        p.add(new JLabel(Messages.getString("LblNormLevel"), JLabel.LEFT));

        normLevelSlider = new JSlider(JSlider.VERTICAL, -60, 0, detector.getNormLevel());
        normLevelSlider.addChangeListener(this);
        normLevelSlider.setMajorTickSpacing(10);
        normLevelSlider.setMinorTickSpacing(1);
        normLevelSlider.setPaintTicks(true);
        normLevelSlider.setPaintLabels(true);
        p.add(normLevelSlider);

        silenceToolbar.add(p);

        this.add(silenceToolbar, BorderLayout.LINE_END);

        // Registered as an output of the detector; what it receives is formatted by EventFormatter
        // over the same message bundle as the labels.
        final LogPanel logPanel = new LogPanel();
        logPanel.setFormatter(new EventFormatter(Messages.bundle));
        detector.addOutput(logPanel);
        this.add(logPanel.getView(), BorderLayout.CENTER);

        detector.addObserver(this);
    }

    /**
     * Reaches the text field only through JSpinner.DefaultEditor; any other editor type yields
     * null.
     */
    private final static Color getEditorBackground(final JSpinner spinner)
    {
		final JComponent t = spinner.getEditor();

		return (t instanceof JSpinner.DefaultEditor) ?
			((JSpinner.DefaultEditor)t).getTextField().getBackground() : null;
    }

    private final static void setEditorBackground(final JSpinner spinner, final Color color)
    {
		final JComponent t = spinner.getEditor();

		if(t instanceof JSpinner.DefaultEditor)
			((JSpinner.DefaultEditor)t).getTextField().setBackground(color);
    }

    /**
     * Enabling first copies every control into the detector, because stateChanged forwards nothing
     * while it is disabled; disabling only switches it off. Either way both delay highlights are
     * cleared.
     */
    final void setActive(final boolean enable)
    {
		if(enable) {
	        // Commit the spinner value
	        int t = (Integer)((SpinnerNumberModel)alarmDelaySpinner.getModel()).getNumber();
	        detector.setAlarmDelay(t);

	        t = (Integer)((SpinnerNumberModel)normDelaySpinner.getModel()).getNumber();
	        detector.setNormDelay(t);
	
	        // Each level is clamped to the other one the detector holds: a lowered norm level
	        // needs the alarm level set first, a raised alarm level needs the norm level first.
	        final boolean lower = normLevelSlider.getValue() < detector.getAlarmLevel();
	        // For example, with the detector's alarm at -30 and the sliders at norm -50 and alarm
	        // -55, lower is true and alarm goes to -55 before norm goes to -50; with sliders at
	        // norm -10 and alarm -20, norm is set first.
	        if (lower) detector.setAlarmLevel(alarmLevelSlider.getValue(), false);
	        detector.setNormLevel(normLevelSlider.getValue(), false);
	        if (!lower) detector.setAlarmLevel(alarmLevelSlider.getValue(), false);
		}
        detector.setEnabled(enable);

        // Reset the background, remove the green/orange insignia
        setEditorBackground(alarmDelaySpinner, this.textBackground);
        setEditorBackground(normDelaySpinner, this.textBackground);
    }

    public final void stateChanged(ChangeEvent event)
    {
    	final Object src = event.getSource();
    	
    	// Moving one slider past the other drags the other along: with alarm at -30, releasing
    	// norm at -40 pulls alarm to -40, and releasing alarm at -20 with norm at -30 lifts norm
    	// to -20.
    	if(src == normLevelSlider || src == alarmLevelSlider) {
    		final JSlider slider = (JSlider)src;
	   	 	if(!slider.getValueIsAdjusting()) { 							// act only once the slider is released
	       	 	final int normValue = normLevelSlider.getValue();
	       		int alarmValue = alarmLevelSlider.getValue();
	       		if(src == normLevelSlider) {
	       			if(normValue < alarmValue) {
	       				alarmValue = normValue; 							// the alarm level may not exceed the norm level
	       				alarmLevelSlider.removeChangeListener(this); 		// prevent a stack loop
	       				alarmLevelSlider.setValue(alarmValue);
	       				alarmLevelSlider.addChangeListener(this);
		                // The dragged slider fires no event of its own while its listener is
		                // detached, so its new value is forwarded here.
		                if(detector.isEnabled()) detector.setAlarmLevel(alarmValue, false);
	       			}
			        // Always set that
	                if(detector.isEnabled()) detector.setNormLevel(normValue, false);
	       		}
	               
	       		if(src == alarmLevelSlider) {
	       			// the norm level may not fall below the alarm level
	       			if(normValue < alarmValue) {
		                normLevelSlider.removeChangeListener(this); 		// prevent a stack loop
		                normLevelSlider.setValue(alarmValue);
		                normLevelSlider.addChangeListener(this);
		                if(detector.isEnabled()) detector.setNormLevel(alarmValue, false);
	       			}
	                if(detector.isEnabled()) detector.setAlarmLevel(alarmValue, false);
	       		}
	   	 	}
    	}
    	else if(src == alarmDelaySpinner) {
	        // While the detector is disabled the new delay stays only in the spinner until
	        // setActive(true) reads it.
	        if(detector.isEnabled()) {
	        	final int t = (Integer)((SpinnerNumberModel)alarmDelaySpinner.getModel()).getNumber();
	        	detector.setAlarmDelay(t);
	        }
    	}
    	else if(src == normDelaySpinner) {
	        if(detector.isEnabled()) {
	        	final int t = (Integer)((SpinnerNumberModel)normDelaySpinner.getModel()).getNumber();
	        	detector.setNormDelay(t);
	        }
    	}
    }

    /**
     * Cases that read a value cast the sender to SilenceDetector and copy one value into its
     * control with the listener detached, so stateChanged does not echo it back; other command
     * values are ignored.
     */
    public final void onCommand(final Object sender, final int command)
    {
		switch(command) {
		case 4:
	        alarmDelaySpinner.removeChangeListener(this);
	        alarmDelaySpinner.setValue(new Integer(((SilenceDetector)sender).getAlarmDelay()));
	        alarmDelaySpinner.addChangeListener(this);
			break;
		case 5:
	        normDelaySpinner.removeChangeListener(this);
	        normDelaySpinner.setValue(new Integer(((SilenceDetector)sender).getNormDelay()));
	        normDelaySpinner.addChangeListener(this);
			break;
		case 6:
			// alarm level changed
			alarmLevelSlider.removeChangeListener(this);
			alarmLevelSlider.setValue(((SilenceDetector)sender).getAlarmLevel());
			alarmLevelSlider.addChangeListener(this);
			break;
		case 7:
			// norm level changed
			normLevelSlider.removeChangeListener(this);
			normLevelSlider.setValue(((SilenceDetector)sender).getNormLevel());
			normLevelSlider.addChangeListener(this);
			break;
		case 8:
			// highlight the norm delay
	        setEditorBackground(normDelaySpinner, Color.GREEN);
	        setEditorBackground(alarmDelaySpinner, this.textBackground);
			break;
		case 9:
			// highlight the alarm delay
	        setEditorBackground(alarmDelaySpinner, Color.ORANGE);
	        setEditorBackground(normDelaySpinner, this.textBackground);
			break;
		}
    }
}
