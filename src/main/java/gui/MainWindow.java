/*
 * Single main window for fingerprint generation. Start locks the path fields and launches a
 * FingerprintWorker, which reads those fields, reports progress back through onCommand and clears
 * the worker field when done. onCommand passes each event to a ProgressUpdater on the event
 * thread, and CompletionHandler then resets the bar and unlocks the fields. Both close() and
 * Cancel stop the worker and wait for its thread to end.
 */
package gui;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.Image;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.BoxLayout;
import javax.swing.JButton;
import javax.swing.JFileChooser;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JProgressBar;
import javax.swing.JTextField;
import javax.swing.JToolBar;
import javax.swing.SwingUtilities;

import app.audio.Observer;
import log.EventFormatter;
import app.util.FileUtils;

final class MainWindow extends JFrame implements Observer, ActionListener {
	/**
	 * Created by show() and cleared by close(); after close() the next show() builds a new window.
	 */
	private static MainWindow instance = null;
	final int sampleRate;

	final JTextField sourcePathField = new JTextField(System.getProperty("user.home"));
	
	/**
	 * The first fingerprint path is derived from the home-folder source path with the same rule
	 * the source Browse button uses.
	 */
	final JTextField fingerprintPathField = new JTextField(toFingerprintPath(sourcePathField.getText()));
	
	private final JButton browseSourceButton = new JButton(Messages.getString("LblBrowse"));
	private final JButton browseFingerprintButton = new JButton(Messages.getString("LblBrowse"));
	private final JButton startButton = new JButton(Messages.getString("LblStart"));
	private final JButton cancelButton = new JButton(Messages.getString("LblCancel"));
	final JProgressBar progressBar = new JProgressBar();
	/**
	 * Volatile because the worker thread sets it to null while the event thread reads it.
	 */
	volatile FingerprintWorker worker = null;
	
	final LogPanel logView = new LogPanel();
	
	private static String toFingerprintPath(String path) {
		return FileUtils.joinPath(path, ".aufp");
	}

	private MainWindow(String title, Image icon, int sampleRate) {
		super(title);
		
		this.sampleRate = sampleRate;
		
		setIconImage(icon);
		setDefaultCloseOperation(JFrame.DISPOSE_ON_CLOSE);
		// Closing runs through close(), so a running worker is stopped before the frame is
		// disposed.
		addWindowListener(new WindowCloseListener(this));
		
		JPanel samplePathPanel = new JPanel(new BorderLayout());
		samplePathPanel.add(sourcePathField, BorderLayout.CENTER);
		browseSourceButton.addActionListener(this);
		samplePathPanel.add(browseSourceButton, BorderLayout.LINE_END);
		
		JPanel fpPathPanel = new JPanel(new BorderLayout());
		fpPathPanel.add(fingerprintPathField, BorderLayout.CENTER);
		browseFingerprintButton.addActionListener(this);
		fpPathPanel.add(browseFingerprintButton, BorderLayout.LINE_END);
		
		JPanel topPanel = new JPanel();
		topPanel.setLayout(new BoxLayout(topPanel, BoxLayout.Y_AXIS));
		topPanel.add(new JLabel(Messages.getString("LblSamplePath"), JLabel.LEFT));
		topPanel.add(samplePathPanel);
		topPanel.add(new JLabel(Messages.getString("LblFpPath"), JLabel.LEFT));
		topPanel.add(fpPathPanel);
		
		logView.setFormatter(new EventFormatter(Messages.bundle));
		
		startButton.addActionListener(this);
		cancelButton.addActionListener(this);
		
		JToolBar mainToolBar = new JToolBar(JToolBar.HORIZONTAL);
		mainToolBar.setFloatable(false);
		mainToolBar.add(startButton);
		mainToolBar.add(cancelButton);
		// Painted, so the name ProgressUpdater sets shows in the bar.
		progressBar.setStringPainted(true);
		mainToolBar.add(progressBar);
		
		add(topPanel, BorderLayout.PAGE_START);
		add(logView.getView(), BorderLayout.CENTER);
		add(mainToolBar, BorderLayout.PAGE_END);
		
		setPreferredSize(new Dimension(640, 320));
		// The minimum size equals the preferred 640 by 320, so the window can grow but cannot
		// shrink below its starting size.
		setMinimumSize(getPreferredSize());
		setLocationRelativeTo(null);
		setResizable(true);
		pack();
		setVisible(true);
	}
	
	static final void show(String title, Image icon, int sampleRate) {
		if (instance == null) {
			instance = new MainWindow(title, icon, sampleRate);
		} else {
			// A repeat call only restores the existing window from its minimized state. The new
			// title, icon and sample rate are ignored.
			instance.setExtendedState(JFrame.NORMAL);
		}
	}
	
	static final void close() {
		// The worker is stopped and joined first, then the instance is cleared so a later show()
		// creates a fresh window.
		if (instance != null) {
			instance.stopWorker();
			instance.setVisible(false);
			instance.dispose();
			instance = null;
		}
	}
	
	final void setInputsEditable(boolean val) {
		sourcePathField.setEditable(val);
		fingerprintPathField.setEditable(val);
	}
	
	private final void stopWorker() {
		// Copied to a local because the worker thread may set the field to null at any moment.
		FingerprintWorker thread = worker;
		if (thread != null) {
			thread.cancel();
			
			while (thread.isAlive()) {
				try {
					thread.join();
				} catch (InterruptedException ie) {
					// Keep waiting until the worker has finished.
				} // try
			} // while
		} // if
	}
	
	@Override
	public final void actionPerformed(ActionEvent ae) {
		Object object = ae.getSource();
		
		if (object == browseSourceButton) {
			JFileChooser chooser = new JFileChooser(sourcePathField.getText());
			
			chooser.setMultiSelectionEnabled(false);
			chooser.setFileSelectionMode(JFileChooser.DIRECTORIES_ONLY);
		
			if (chooser.showOpenDialog(this) == JFileChooser.APPROVE_OPTION) {
				sourcePathField.setText(chooser.getSelectedFile().getPath());
				// Choosing a source always resets the fingerprint path to the derived folder,
				// replacing any folder picked before.
				fingerprintPathField.setText(toFingerprintPath(sourcePathField.getText()));
			}
		} else if (object == browseFingerprintButton) {
			JFileChooser chooser = new JFileChooser(fingerprintPathField.getText());
			
			chooser.setMultiSelectionEnabled(false);
			chooser.setFileSelectionMode(JFileChooser.DIRECTORIES_ONLY);
		
			if (chooser.showOpenDialog(this) == JFileChooser.APPROVE_OPTION) {
				fingerprintPathField.setText(chooser.getSelectedFile().getPath());
			}
		} else if (object == startButton && worker == null) {
			// Starts nothing while the worker field is set. The path fields stay locked until
			// CompletionHandler unlocks them on the event thread.
			setInputsEditable(false);
			worker = new FingerprintWorker(this, "FpMaker", this);
			worker.start();
		} else if (object == cancelButton) {
			stopWorker();
		}
	}
	
	@Override
	public final void onCommand(Object o, int n) {
		// Events arrive on the worker thread; the ProgressUpdater reads the source's data right
		// away and applies it on the event thread.
		SwingUtilities.invokeLater(new ProgressUpdater(this, o, n));
	}
}
