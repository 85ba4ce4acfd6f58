/*
 * Non-resizable dialog for playing one audio file or http stream: a path field with Browse, plus
 * Start and Stop buttons. Start creates a PlaybackWorker that reads the path field; Stop or
 * closing the window cancels it, and the worker's done method re-enables Start. onMessage replaces
 * the title during playback and baseTitle restores it. The last chosen file is static, so every
 * dialog's browser opens where the previous choice was made.
 */
package gui;

import java.awt.BorderLayout;
import java.awt.Image;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.File;

import javax.swing.Box;
import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JFileChooser;
import javax.swing.JFrame;
import javax.swing.JPanel;
import javax.swing.JTextField;
import javax.swing.filechooser.FileNameExtensionFilter;

// audio player dialog
	final class PlayerDialog extends JDialog implements MessageListener, ActionListener {
final String baseTitle;
		final JTextField pathField = new JTextField(48);
		private final JButton
				browseButton = new JButton(Messages.getString("LblBrowse")),
				startButton = new JButton(Messages.getString("LblStart")),
				stopButton = new JButton(Messages.getString("LblStop"));
/**
 * Null until Start is pressed and again after Stop; it stays set when playback ends on its own.
 */
javax.swing.SwingWorker worker = null;
		private static File lastFile = null;
// ==========================================================================
		PlayerDialog(JFrame parent, String title, Image iconImage) {
			super(parent, title);
			baseTitle = title;
			setIconImage(iconImage);
			setDefaultCloseOperation(JDialog.DISPOSE_ON_CLOSE);
			

			addWindowListener(new PlayerCloseListener(this));

			browseButton.addActionListener(this);
			startButton.addActionListener(this);
			stopButton.setEnabled(false);
			stopButton.addActionListener(this);

			add(pathField, BorderLayout.CENTER);
			add(browseButton, BorderLayout.LINE_END);
			final JPanel subPanel = new JPanel();
			subPanel.add(Box.createGlue());
			subPanel.add(startButton);
			subPanel.add(stopButton);
			add(subPanel, BorderLayout.PAGE_END);
			setResizable(false);
			pack();
			setLocationRelativeTo(parent);
			// The constructor shows the dialog itself, so creating one is enough to open it.
			setVisible(true);
		}
// ==========================================================================
		void setControlsEnabled(boolean value) {
			stopButton.setEnabled(value);
			startButton.setEnabled(!value);
		}

		@Override public void onMessage(String message) {
			setTitle(message);
		}

		@Override
		public final void actionPerformed(final ActionEvent ev) {
			// The cast holds because this listener is added only to the three buttons.
			final JButton source = (JButton) ev.getSource();
			if (source == browseButton) { // выбор файла
				JFileChooser fc = new JFileChooser(pathField.getText());
				fc.setMultiSelectionEnabled(false);
				fc.setFileSelectionMode(JFileChooser.FILES_ONLY);
				FileNameExtensionFilter filter = new FileNameExtensionFilter(
					Messages.getString("MsgAllAudio")+" (*.wav, *.mp3, *mp2, *mp1, *mpg, *.ogg, *.flac, *.opus)", 
					"wav", "mp3", "mp2", "mp1", "mpg", "ogg", "flac", "opus");
				fc.addChoosableFileFilter(filter);
				fc.setFileFilter(filter);
				// A file rather than a folder is passed here; JFileChooser then opens its parent
				// folder, and null opens the default folder.
				fc.setCurrentDirectory(lastFile);
				int rv = fc.showOpenDialog(PlayerDialog.this);
				if (rv == JFileChooser.APPROVE_OPTION) {
					pathField.setText(fc.getSelectedFile().getPath());
					lastFile = fc.getSelectedFile();
				}
			} else if (source == startButton) { // воспроизведение
				// The buttons switch before the worker starts, so a second Start cannot launch
				// another worker during playback.
				setControlsEnabled(true);
				worker = new PlaybackWorker(this);
				worker.execute();
			} else if (source == stopButton) { // стоп
				// The title is reset at once; the cancelled worker's done still runs and
				// re-enables Start.
				if (worker != null) worker.cancel(true);
				worker = null;
				setTitle(baseTitle);
			}
		}
	}
