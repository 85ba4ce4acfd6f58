/*
 * Builds the main control view: a toolbar of toggle buttons, a device selector and a CPU load
 * label above tabs of settings panels, with a level meter on the right, all wired to one
 * SoundPipeline. Each button press flips that button's selected state and switches the matching
 * panel's feature on or off. The device selector is locked while any feature is on, and otherwise
 * reopens the pipeline on the chosen format. updateCpu is meant to be called repeatedly to refresh
 * the load figure and the schedule panel, and stopAll closes the pipeline and unregisters it.
 */
package gui;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTabbedPane;
import javax.swing.JToolBar;
import javax.swing.SwingConstants;

import app.audio.AudioFormat2;
import app.audio.SoundPipeline;

final class ControlPanel extends JPanel implements ActionListener {

    private final JButton recButton = new JButton(Messages.getString("BtnRec"),
            AirMonitor.loadIcon("rec"));
    private final JButton lookButton = new JButton(Messages.getString("LblLook"),
            AirMonitor.loadIcon("lookup"));
    private final JButton silenceButton = new JButton(Messages.getString("LblSilDet"),
            AirMonitor.loadIcon("silence"));
    private final JButton cmpButton = new JButton(Messages.getString("LblCmp"),
            AirMonitor.loadIcon("cmp"));
    private final JButton dtmfButton = new JButton(Messages.getString("LblDtmf"),
            AirMonitor.loadIcon("dtmf"));

    /**
     * Holds one DeviceItem per offered format, so the text shown for each entry is that item's
     * label.
     */
    private final JComboBox deviceCombo = new JComboBox();

    private final JLabel cpuLabel = new JLabel("100%", SwingConstants.RIGHT);

    private final SoundPipeline session;

    private final ConfigPanel schedulePanel;
    private final SilencePanel silencePanel;
    private final SettingsPanel2 cmpPanel;
    private final ToggleThresholdPanel togglePanel;
    private final TdModePanel dtmfPanel;
    private final ViewPanel viewPanel;

    /**
     * formats lists the selectable devices, and the entry matching the pipeline's current format
     * is preselected.
     */
    ControlPanel(SoundPipeline session, AudioFormat2[] formats) {
        super(new BorderLayout());
        this.session = session;

        recButton.addActionListener(this);
        lookButton.addActionListener(this);
        silenceButton.addActionListener(this);
        cmpButton.addActionListener(this);
        dtmfButton.addActionListener(this);

        AudioFormat2 currentFormat = session.getFormat();
        // If several formats match, the last match stays selected; if none match, the combo keeps
        // the first item it selected on its own when that item was added.
        for (int i = 0; i < formats.length; i++) {
            AudioFormat2 device = formats[i];
            this.deviceCombo.addItem(new DeviceItem(this, device));
            if (device.matches(currentFormat)) {
                this.deviceCombo.setSelectedIndex(i);
            }
        }
        // Registered only after the combo is filled, because setSelectedIndex fires an action
        // event and would otherwise make actionPerformed reopen the pipeline during construction.
        this.deviceCombo.addActionListener(this);

        // Freezes the width measured for the widest expected text, 100%, so shorter readings such
        // as 7% do not shift the toolbar.
        this.cpuLabel.setPreferredSize(this.cpuLabel.getPreferredSize());

        JToolBar toolBar = new JToolBar(SwingConstants.HORIZONTAL);
        toolBar.setFloatable(false);
        toolBar.add(recButton);
        toolBar.add(lookButton);
        toolBar.add(silenceButton);
        toolBar.add(cmpButton);
        toolBar.add(dtmfButton);
        toolBar.add(deviceCombo);
        toolBar.addSeparator();
        toolBar.add(new JLabel(Messages.getString("LblCpuLoad") + ": "));
        toolBar.add(cpuLabel);
        add(toolBar, BorderLayout.PAGE_START);

        this.schedulePanel = new ConfigPanel(session.recorder);
        this.togglePanel = new ToggleThresholdPanel(session.lookup);
        this.silencePanel = new SilencePanel(session.silenceDetector);
        this.cmpPanel = new SettingsPanel2(session.encoder);
        this.dtmfPanel = new TdModePanel(session.dtmfDetector);
        viewPanel = new ViewPanel(session.ringBuffer, session.getSampleRate(), session.correlator);

        JTabbedPane tabbedPane = new JTabbedPane();
        tabbedPane.addTab(Messages.getString("LblSched"), AirMonitor.loadIcon("schedule"), this.schedulePanel);
        // Feature tabs reuse their button's text and icon, so each tab reads the same as its
        // button.
        tabbedPane.addTab(this.lookButton.getText(), this.lookButton.getIcon(), this.togglePanel);
        tabbedPane.addTab(this.silenceButton.getText(), this.silenceButton.getIcon(), this.silencePanel);
        tabbedPane.addTab(this.cmpButton.getText(), this.cmpButton.getIcon(), this.cmpPanel);
        tabbedPane.addTab(this.dtmfButton.getText(), this.dtmfButton.getIcon(), this.dtmfPanel);
        tabbedPane.addTab(Messages.getString("LblAnalyzer"), AirMonitor.loadIcon("view"), viewPanel);

        add(tabbedPane, BorderLayout.CENTER);
        add(new MeterPanel(2, session.peakTracker), BorderLayout.EAST);
    }

    void reset() {
    }

    /**
     * Closes the pipeline first, then removes it from AirMonitor's registry.
     */
    void stopAll() {
        this.session.close();
        AirMonitor.unregisterMonitor(this.session);
    }

    /**
     * Refreshes the load label and lets the schedule panel update itself; the caller decides how
     * often this runs.
     */
    void updateCpu() {
        // getLoad is shown as a percentage.
        cpuLabel.setText(Integer.toString(session.getLoad()) + "%");
        schedulePanel.refresh();
    }

    public void actionPerformed(ActionEvent e) {
        Object src = e.getSource();

        // Buttons act as toggles: each press flips the selection, and the background turns orange
        // while on, with null restoring the look-and-feel default.
        if (src instanceof JButton) {
            ((JButton) src).setSelected(!((JButton) src).isSelected());
            ((JButton) src).setBackground(((JButton) src).isSelected() ? Color.ORANGE : null);
        }

        // Computed after the toggle above, so it already reflects this press; the combo is enabled
        // only when all five features are off.
        boolean active = recButton.isSelected() | silenceButton.isSelected() | lookButton.isSelected()
                | cmpButton.isSelected() | dtmfButton.isSelected();

        deviceCombo.setEnabled(!active);

        // Only the panel for the pressed control is told its new state, and the others keep
        // theirs.
        if (src == recButton) {
            schedulePanel.setControlsEnabled(recButton.isSelected());
        } else if (src == silenceButton) {
            silencePanel.setActive(silenceButton.isSelected());
        } else if (src == lookButton) {
            togglePanel.setActive(lookButton.isSelected());
        } else if (src == cmpButton) {
            cmpPanel.setActive(cmpButton.isSelected());
        } else if (src == dtmfButton) {
            dtmfPanel.setRunning(dtmfButton.isSelected());
        } else if (src == deviceCombo) {
            // A failed open marks the combo gray, and a successful one resets the color to default
            // with null.
            Color bkgColor = null;
            DeviceItem item = (DeviceItem) deviceCombo.getSelectedItem();
            if (!(this.session.open(item.getDevice()))) {
                bkgColor = Color.GRAY;
            }
            deviceCombo.setBackground(bkgColor);
        }
    }
}
