/*
 * Shows one status window at a time and runs background loading from it. show builds the frame on
 * its first call and afterwards only restores it, while close cancels and joins any running
 * LoaderThread, disposes the frame and clears the static instance, so a later show builds a fresh
 * one. The search-path table is filled from LookupIndex at construction and written back by
 * saveSearchPaths before each sync or unload starts a worker. Notifications reach onCommand and
 * are replayed on the Swing event thread by a StatusUpdater.
 */
package gui;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.Image;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.JButton;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JProgressBar;
import javax.swing.JScrollPane;
import javax.swing.JToolBar;
import javax.swing.ScrollPaneConstants;
import javax.swing.SwingUtilities;

import app.audio.LookupIndex;
import app.audio.Observer;
import app.audio.SearchPath;
import log.EventFormatter;

/**
 * Single status window: a search-path table, a log, and a toolbar that runs sync or unload on a
 * LoaderThread.
 */
final class MainFrame extends JFrame implements Observer, ActionListener {
	/**
	 * The single frame shared by show and close; null whenever no window is open.
	 */
	private static volatile MainFrame instance = null;
	
	final int sampleRate;
	private final ResultTable resultTable = new ResultTable();
	final LogPanel logView = new LogPanel();
	private final JLabel statusLabel = new JLabel();
	private final JButton syncButton =
			new JButton(Messages.getString("LblSync"));
	private final JButton unloadButton =
			new JButton(Messages.getString("LblUnload"));
	private final JButton cancelButton =
			new JButton(Messages.getString("LblCancel"));
	final JProgressBar progressBar = new JProgressBar();
	/**
	 * The running LoaderThread or null; startSync starts nothing while it is set, and stopWorker
	 * reads it without clearing it.
	 */
	volatile LoaderThread worker = null;
	
	private MainFrame(final String title, final Image icon,
			final int sampleRate) {
		super(title);
		this.sampleRate = sampleRate;
		setIconImage(icon);
		setDefaultCloseOperation(JFrame.DISPOSE_ON_CLOSE);
		addWindowListener(new ExitOnCloseListener(this));
		
		final SearchPath[] files = LookupIndex.getSearchPaths();
		// In row i, column 0 holds the localOnly flag and column 1 the path; saveSearchPaths reads
		// the same columns.
		for (int i = 0; i < files.length; ++i) {
			resultTable.setValueAt(new Boolean(files[i].localOnly), i, 0);
			resultTable.setValueAt(files[i].path, i, 1);
		}
		final JScrollPane scrollPane = new JScrollPane(resultTable);
		scrollPane.setHorizontalScrollBarPolicy(
				ScrollPaneConstants.HORIZONTAL_SCROLLBAR_NEVER);
		logView.setFormatter(new EventFormatter(Messages.bundle));
		syncButton.addActionListener(this);
		unloadButton.addActionListener(this);
		cancelButton.addActionListener(this);
		final JToolBar toolbar = new JToolBar(JToolBar.HORIZONTAL);
		toolbar.setFloatable(false);
		updateStatus();
		toolbar.add(statusLabel);
		toolbar.addSeparator();
		toolbar.add(syncButton);
		toolbar.add(unloadButton);
		toolbar.add(cancelButton);
		progressBar.setStringPainted(true);
		toolbar.add(progressBar);
		add(scrollPane, BorderLayout.PAGE_START);
		add(logView.getView(), BorderLayout.CENTER);
		add(toolbar, BorderLayout.PAGE_END);
		setPreferredSize(new Dimension(640, 400));
		setMinimumSize(getPreferredSize());
		setLocationRelativeTo(null);
		setResizable(true);
		pack();
		setVisible(true);
	}

	/**
	 * Shows the LookupIndex entry count against the fixed total 32768, e.g. the LblLoaded text
	 * followed by "120/32768"; the constructor calls it once before the label is placed.
	 */
	final void updateStatus() {
		statusLabel.setText(Messages.getString("LblLoaded") + " "
				+ LookupIndex.getEntryCount() + "/"
				+ 32768);
	}
	
	static final void show(final String title, final Image icon,
			final int sampleRate) {
		if (instance == null) {
			instance = new MainFrame(title, icon, sampleRate);
		} else {
			// An existing frame is only returned to its normal state; the new title, icon and
			// sample rate are ignored.
			instance.setExtendedState(JFrame.NORMAL);
		}
	}
	
	static final void close() {
		if (instance != null) {
			// The worker is stopped and joined first, so it has finished before the window is
			// disposed.
			instance.stopWorker();
			instance.setVisible(false);
			instance.dispose();
			instance = null;
		}
	}

	/**
	 * The flag is the enabled state: setControlsEnabled(false) disables the table, sync and
	 * unload, while cancel stays usable.
	 */
	final void setControlsEnabled(final boolean enabled) {
		resultTable.setEnabled(enabled);
		syncButton.setEnabled(enabled);
		unloadButton.setEnabled(enabled);
	}
	
	/**
	 * Asks the worker to cancel, then waits until its thread has ended; an interrupt during join
	 * is swallowed and the wait resumes, so the caller blocks until the worker's run returns.
	 */
	private final void stopWorker() {
		final LoaderThread oldWorker = worker;
		if (oldWorker != null) {
			oldWorker.cancelWork();
			while (oldWorker.isAlive()) {
				try {
					oldWorker.join();
				} catch (final InterruptedException e) { }
			}
		}
	}
	
	final void saveSearchPaths() {
		// The last table row is not saved, so a table with n rows yields n - 1 search paths.
		final SearchPath[] s = new SearchPath[resultTable.getRowCount() - 1];
		for (int i = 0; i < s.length; ++i) {
			s[i] = new SearchPath(
					(Boolean) resultTable.getValueAt(i, 0),
					(String) resultTable.getValueAt(i, 1));
		}
		LookupIndex.setSearchPaths(s);
	}
	
	final void startSync() {
		// Ignored while a worker is set, so repeated clicks start at most one sync.
		if (worker == null) {
			// Controls are locked and the edited paths saved before the worker starts, so it runs
			// on the paths shown in the table.
			setControlsEnabled(false);
			saveSearchPaths();
			worker = new LoaderThread(this, "FpSynchronize", this, 1);
			worker.start();
		}
	}
	
	@Override
	public final void actionPerformed(final ActionEvent e) {
		// Only the three toolbar buttons register this listener, so the cast holds.
		final JButton clicked = (JButton) e.getSource();
		if (clicked == cancelButton) {
			// Blocks the event thread until the worker has ended.
			stopWorker();
			
		} else if (clicked == syncButton) {
			startSync();
			
		} else if (clicked == unloadButton) {
			// Same sequence as startSync, but with command code 2 and without its worker check.
			setControlsEnabled(false);
			saveSearchPaths();
			worker = new LoaderThread(this, "FpUnload", this, 2);
			worker.start();
		}
	}
	
	@Override
	public final void onCommand(final Object source, final int command) {
		// Swing components must be touched on the event thread, so the notification is queued
		// there instead of being handled on the caller's thread.
		SwingUtilities.invokeLater(new StatusUpdater(this, source, command));
	}
}
