/*
 * Binds a LookupIndex to a toggle-count spinner and a threshold spinner, shown above a log of the
 * index's output. Threshold edits reach the model at once. The count is copied into the model only
 * when setActive switches the feature on, and the count spinner stays locked for as long as the
 * feature is on. Model notifications arrive through onCommand and refresh the spinners with their
 * listener detached, so the refresh is not written back.
 */
package gui;

import java.awt.BorderLayout;

import javax.swing.Box;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JSpinner;
import javax.swing.JToolBar;
import javax.swing.SpinnerNumberModel;
import javax.swing.SwingConstants;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

import app.audio.LookupIndex;
import app.audio.Observer;
import log.EventFormatter;
import app.util.FileUtils;

final class ToggleThresholdPanel extends JPanel implements Observer, ChangeListener {

    private final JSpinner countSpinner;
    private final JSpinner thresholdSpinner;
    private final LogPanel logPanel;
    private final LookupIndex model;

    private final void setCountEnabled(boolean b) {
        this.countSpinner.setEnabled(b);
    }

    void setActive(boolean active) {
        // Order matters: the count is locked and pushed into the model before the model is
        // enabled, so the model runs with the count the spinner shows.
        setCountEnabled(!active);
        if (active) {
            model.setToggleCount(((Integer) this.countSpinner.getValue()).intValue());
        }
        model.setEnabled(active);
    }

    ToggleThresholdPanel(LookupIndex model) {
        super(new BorderLayout());
        // Counts run from 0 to 8 in steps of 1, starting at 0 rather than at the model's current
        // count.
        this.countSpinner = new JSpinner(new SpinnerNumberModel(0, 0, 8, 1));
        this.model = model;
        this.model.addObserver(this);
        this.countSpinner.addChangeListener(this);
        // SpinnerNumberModel throws IllegalArgumentException unless the rounded threshold lies
        // between 0.0 and 1.0.
        double value = FileUtils.roundToPrecision(this.model.getThreshold(), 100.0F);
        this.thresholdSpinner = new JSpinner(new SpinnerNumberModel(value, 0.0, 1.0, 0.01));
        this.thresholdSpinner.addChangeListener(this);
        JToolBar toolBar = new JToolBar(SwingConstants.HORIZONTAL);
        toolBar.setFloatable(false);
        toolBar.addSeparator();
        toolBar.add(new JLabel(Messages.getString("LblToggle"), SwingConstants.RIGHT));
        toolBar.add(this.countSpinner);
        toolBar.addSeparator();
        toolBar.add(new JLabel(Messages.getString("LblThreshold"), SwingConstants.RIGHT));
        toolBar.add(this.thresholdSpinner);
        toolBar.add(Box.createGlue());
        add(toolBar, BorderLayout.PAGE_START);
        this.logPanel = new LogPanel();
        this.logPanel.setFormatter(new EventFormatter(Messages.bundle));
        this.add(logPanel.getView(), BorderLayout.CENTER);
        this.model.addOutput(this.logPanel);
    }

    @Override
    public void onCommand(Object src, int code) {
        // Notifications from any source that is not a LookupIndex are ignored.
        if (src instanceof LookupIndex) {
            switch (code) {
                case 4: {
                    // Detaching the listener keeps setValue from calling setThreshold with the
                    // value just read from the model.
                    this.thresholdSpinner.removeChangeListener(this);
                    double value = FileUtils.roundToPrecision(this.model.getThreshold(), 100.0F);
                    this.thresholdSpinner.setValue(new Double(value));
                    this.thresholdSpinner.addChangeListener(this);
                    break;
                }
                case 5: {
                    this.countSpinner.removeChangeListener(this);
                    // Pulls the model's count back into the spinner, again with the listener
                    // detached during the update.
                    this.countSpinner.setValue(new Integer(model.getToggleCount()));
                    this.countSpinner.addChangeListener(this);
                    break;
                }
                default:
                    break;
            }
        }
    }

    public void stateChanged(ChangeEvent e) {
        // Only the threshold spinner is handled here, so count changes reach the model solely
        // through setActive.
        if (e.getSource() == this.thresholdSpinner) {
            float value = ((Double) ((SpinnerNumberModel) (this.thresholdSpinner.getModel())).getNumber()).floatValue();
            model.setThreshold(value);
        }
    }
}
