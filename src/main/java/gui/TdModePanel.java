/*
 * Binds a Detector to a toolbar with a mode checkbox and a threshold spinner, shown above a log of
 * the detector's output. User edits go straight to the detector. The detector's notifications come
 * back through onCommand and update the controls, with the spinner's listener detached during that
 * update so the value is not written back. setRunning, called from ControlPanel's toolbar, turns
 * detection on or off and locks the checkbox while detection runs.
 */
package gui;

import java.awt.BorderLayout;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;

import javax.swing.Box;
import javax.swing.JCheckBox;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JSpinner;
import javax.swing.JToolBar;
import javax.swing.SpinnerNumberModel;
import javax.swing.SwingConstants;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

import app.audio.Detector;
import app.audio.Observer;
import log.EventFormatter;
import app.util.FileUtils;

final class TdModePanel extends JPanel implements Observer, ItemListener, ChangeListener {

    final private Detector detector;

    private final JCheckBox tdModeBox;
    private final JSpinner thresholdSpinner;



    void setRunning(boolean running) {
        this.tdModeBox.setEnabled(!running);
        this.detector.setEnabled(running);
    }

    TdModePanel(Detector detector) {
        super(new BorderLayout());

        this.detector = detector;

        // SpinnerNumberModel throws IllegalArgumentException unless the rounded threshold lies
        // between 0.0 and 1.0, so the detector has to start within that range.
        double value = FileUtils.roundToPrecision(detector.getThreshold(), 100.0F);
        this.thresholdSpinner = new JSpinner(new SpinnerNumberModel(value, 0.0, 1.0, 0.01));
        this.thresholdSpinner.addChangeListener(this);

        tdModeBox = new JCheckBox(Messages.getString("LblTdMode"), detector.isTdMode());
        tdModeBox.addItemListener(this);
        JToolBar toolBar = new JToolBar(SwingConstants.HORIZONTAL);
        toolBar.setFloatable(false);
        toolBar.add(tdModeBox);
        toolBar.addSeparator();
        toolBar.add(new JLabel(Messages.getString("LblThreshold"), SwingConstants.RIGHT));
        toolBar.add(this.thresholdSpinner);
        toolBar.add(Box.createGlue());

        add(toolBar, BorderLayout.PAGE_START);
        LogPanel logView = new LogPanel();
        // The formatter gets the shared Messages bundle for its text.
        logView.setFormatter(new EventFormatter(Messages.bundle));
        detector.addOutput(logView);
        add(logView.getView(), BorderLayout.CENTER);

        // The observer is registered last, once both controls exist, because onCommand touches
        // them.
        detector.addObserver(this);
    }

    public void stateChanged(ChangeEvent e) {
        if (e.getSource() == this.thresholdSpinner) {
            // The model was built from Double values, so getNumber returns a Double, which is
            // narrowed to float for the detector.
            float value = ((Double) ((SpinnerNumberModel) this.thresholdSpinner.getModel()).getNumber()).floatValue();
            detector.setThreshold(value);
        }
    }

    public void itemStateChanged(ItemEvent event) {
        if (event.getItemSelectable() == this.tdModeBox) {
            detector.setTdMode(this.tdModeBox.isSelected());
        }
    }

    @Override
    public void onCommand(Object src, int code) {
        // Codes 0 and 1 unlock and lock the checkbox; codes other than 0, 1, 4 and 5 are ignored.
        switch (code) {
            case 0:
                this.tdModeBox.setEnabled(true);
                break;
            case 1:
                this.tdModeBox.setEnabled(false);
                break;
            case 4: {
                // Detaching the listener keeps setValue from calling setThreshold with the very
                // value just read from the detector.
                this.thresholdSpinner.removeChangeListener(this);
                double value = FileUtils.roundToPrecision(this.detector.getThreshold(), 100.0F);
                this.thresholdSpinner.setValue(new Double(value));
                this.thresholdSpinner.addChangeListener(this);
                break;
            }
            case 5: {
                // The item listener stays attached here, so a changed selection calls setTdMode
                // with the detector's own value.
                this.tdModeBox.setSelected(this.detector.isTdMode());
                break;
            }
            default:
                break;
        }
    }
}
