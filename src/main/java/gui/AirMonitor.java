/*
 * Main window of the audio monitor. main hands startup to StartupTask on the Swing event thread.
 * The constructor builds the menu bar, a memory readout and a tabbed pane, then shows the frame
 * and starts a one-second Timer. addViews passes a 16-bit stereo format at the configured sample
 * rate to AudioFormat2.fromFormat and stores the result in audioLines, then opens a monitor tab on
 * the first line or shows an error label when there is none. addMonitor pairs a SoundPipeline with
 * a ControlPanel tab and records it in monitors; exit stops each tab's panel, closes the helper
 * windows, shuts down EventLogger and ends the JVM.
 */
package gui;

import java.awt.Color;
import java.awt.Cursor;
import java.awt.Dimension;
import java.awt.GridLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.MouseListener;
import java.awt.image.BufferedImage;
import java.io.IOException;
import java.net.URL;
import java.util.ArrayList;

import javax.imageio.ImageIO;
import javax.sound.sampled.AudioFormat;
import javax.swing.Box;
import javax.swing.Icon;
import javax.swing.ImageIcon;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JMenu;
import javax.swing.JMenuBar;
import javax.swing.JMenuItem;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JTabbedPane;
import javax.swing.JTextField;
import javax.swing.SwingConstants;
import javax.swing.SwingUtilities;
import javax.swing.Timer;

import app.audio.AudioFormat2;
import app.audio.SoundPipeline;
import logging.EventLogger;
import app.util.Config;

public final class AirMonitor extends JFrame implements ActionListener {

	/**
	 * Holds pipelines that opened successfully or had no input to open; addMonitor adds them and
	 * unregisterMonitor removes them, and being static the list is shared by every frame.
	 */
	private static ArrayList monitors = new ArrayList(1);

	/**
	 * addViews sets this array and addMonitor hands it to each ControlPanel, so addViews must run
	 * before addMonitor.
	 */
	public static AudioFormat2[] audioLines = null; // available audio lines

	public static void unregisterMonitor(final SoundPipeline mon) {
		// Removal matches by equals; a pipeline not in the list leaves it unchanged.
		monitors.remove(mon);
	}

	static final MouseListener linkMouseListener = new LinkCursorListener();

	public static final BufferedImage loadBufferedImage(final String name) {
		try {
			// Names map to classpath resources under /img, e.g. "ico" becomes /img/ico.png; the
			// leading slash resolves from the classpath root, not from the gui package.
			final String path = new StringBuilder("/img/").append(name)
					.append(".png").toString();
			return ImageIO.read(AirMonitor.class
					.getResource(path));
		} catch (IllegalArgumentException | IOException e) {
			return null;
		}
	}

	public static final Icon loadIcon(final String name) {
		final String path = new StringBuilder("/img/").append(name)
				.append(".png").toString();
		final URL url = AirMonitor.class.getResource(path);
		// Uses the same path rule as loadBufferedImage, but here only a missing resource yields
		// null, and ImageIcon does the loading.
		if (url != null) {
			return new ImageIcon(url);
		}
		return null;
	}

	AirMonitor() {
		super();
		setName("Air Monitor Demo");
		setTitle("Air Monitor Demo");
		setIconImage(loadBufferedImage("ico"));
		setDefaultCloseOperation(JFrame.EXIT_ON_CLOSE);
		addWindowListener(new MonitorCloseListener(this));
		// The menu items are field initializers, which Java runs right after super() and before
		// this body, so they already exist here although declared further down.
		this.newMonitorItem.addActionListener(this);
		this.saveItem.addActionListener(this);
		this.exitItem.addActionListener(this);
		this.settingsItem.addActionListener(this);
		this.createFpItem.addActionListener(this);
		this.addRemoveItem.addActionListener(this);
		this.aboutItem.addActionListener(this);
		final JMenuBar menuBar = new JMenuBar();
		JMenu menu = new JMenu(Messages.getString("LblFile"));
		menu.add(this.newMonitorItem);
		this.playerItem.addActionListener(this);
		menu.add(this.playerItem);
		menu.add(this.saveItem);
		menu.addSeparator();
		menu.add(this.exitItem);
		menuBar.add(menu);
		menu = new JMenu(Messages.getString("LblSettings"));
		menu.add(this.settingsItem);
		menuBar.add(menu);
		menu = new JMenu(Messages.getString("LblAdb"));
		menu.add(this.createFpItem);
		menu.add(this.addRemoveItem);
		menuBar.add(menu);
		menu = new JMenu(Messages.getString("LblHelp"));
		menu.add(this.aboutItem);
		menuBar.add(menu);
		// The glue takes the spare width, pushing the memory label to the right end of the menu
		// bar.
		menuBar.add(Box.createGlue());
		// The orange only shows while updateMemoryLabel makes the label opaque, which happens when
		// memory runs low.
		this.memoryLabel.setBackground(Color.ORANGE);
		AirMonitor.updateMemoryLabel(this.memoryLabel);
		menuBar.add(this.memoryLabel);
		setJMenuBar(menuBar);
		add(this.tabs);
		setPreferredSize(new Dimension(800, 480));
		// The 800x480 preferred size also becomes the minimum, so resizing can only enlarge the
		// window.
		setMinimumSize(getPreferredSize());
		pack();
		setLocationRelativeTo(null);
		setResizable(true);
		setVisible(true);

		// Fires every 1000 ms on the event thread with a listener bound to this frame.
		new Timer(1000, new MonitorActionListener(this)).start();
	}

	private final JMenuItem newMonitorItem = new JMenuItem(Messages
			.getString("LblNewMonitor"), AirMonitor.loadIcon("monitor")), //
			playerItem = new JMenuItem(Messages.getString("LblPlayer"),
					AirMonitor.loadIcon("player")), //
			saveItem = new JMenuItem(Messages.getString("LblSaveSets"),
					AirMonitor.loadIcon("save")), //
			exitItem = new JMenuItem(Messages.getString("LblExit"), AirMonitor
					.loadIcon("exit")), //
			settingsItem = new JMenuItem(Messages.getString("LblGeneral"),
					AirMonitor.loadIcon("set")),
			createFpItem = new JMenuItem(Messages.getString("LblCreateFp"),
					AirMonitor.loadIcon("fp")), //
			addRemoveItem = new JMenuItem(Messages.getString("LblAddRemove"),
					AirMonitor.loadIcon("sync")), //
			aboutItem = new JMenuItem(Messages.getString("LblAbout"),
					AirMonitor.loadIcon("about")); //

	private final JLabel memoryLabel = new JLabel();

	private static final void updateMemoryLabel(final JLabel label) {
		final Runtime runTime = Runtime.getRuntime();
		// Used heap is total minus free, shifted right 20 bits into whole MiB with truncation;
		// available is the headroom up to the max heap. Example: total 256 MiB, free 100 MiB and
		// max 1024 MiB give used 156 and available 868.
		final int memUsed = (int) ((runTime.totalMemory() - runTime
				.freeMemory()) >> 20); // Mb
		final int memAvail = (int) (runTime.maxMemory() >> 20) - memUsed; // Mb
		// Opaque only below 10 MiB available, so the orange background acts as a low-memory
		// warning.
		label.setOpaque(memAvail < 10); // Mb
		label.setText(Messages.format("MsgMem2", //
				new String[] { Integer.toString(memAvail),
						Integer.toString(memUsed) }));
	}

	final void refreshViews() {
		AirMonitor.updateMemoryLabel(this.memoryLabel);
		this.memoryLabel.repaint();

		// Every tab is cast to ControlPanel, which holds because addMonitor adds only ControlPanel
		// tabs; only panels on screen get updateCpu, so hidden tabs skip the work.
		final int maxCount = this.tabs.getTabCount();
		for (int i = 0; i < maxCount; i++) {
			final ControlPanel cpi = (ControlPanel) this.tabs.getComponentAt(i);
			if (cpi.isShowing())
				cpi.updateCpu();
		}
	}

	private final JTabbedPane tabs = new JTabbedPane();

	private final void addMonitor(final String tag, final AudioFormat2 input) {

		// Buffer settings are read from the general config on each call, with the same keys and
		// bounds used elsewhere in this class.
		final Config cfg = Config.load("general");
		final int sampleRate = cfg.getInt("SampleRate", // property
				8000, 96000, 44100);

		final int bufferSize = cfg.getInt("BufferSize", // property
				2048, 65536, 8192);

		final int bufferCount = cfg.getInt("BufferCount", // property
				8, 64, 32);

		final SoundPipeline processor = new SoundPipeline(tag, sampleRate, bufferSize,
				bufferCount);
		// The pipeline starts before open; with a null input the || short-circuits past open and
		// the monitor is still added without a source.
		processor.start();
		if (input == null || processor.open(input)) {
			AirMonitor.monitors.add(processor);

			EventLogger.getInstance().log(1, "main",
					"addMonitorView", "MsgAddProc1",
					tag);

			final ControlPanel view = new ControlPanel(processor, audioLines);
			this.tabs.addTab(
					new StringBuilder(Messages.getString("LblMonitor"))
							.append("-").append(tag).toString(),//
					AirMonitor.loadIcon("monitor"), view);
			// Replaces the plain header of the tab just added, so it must follow addTab; the last
			// index is that tab because addTab appends.
			this.tabs.setTabComponentAt(this.tabs.getTabCount() - 1,
					new TabHeader(this, this.tabs));
			view.reset();
		} else {
			// A pipeline whose open failed is closed and never enters monitors or the tabs.
			processor.close();
		}
	}

	private final int showSettingsDialog(final String title) {
		final Config cfg = Config.load("general");
		final int sampleRate = cfg.getInt("SampleRate", // property
				8000, 96000, 44100);
		cfg.getInt("BufferSize", 2048, 65536, 8192);
		cfg.getInt("BufferCount", 8, 64, 32);
		final JPanel panel = new JPanel(
				new GridLayout(0, 2/* rows, cols */, 10/* hgap */, 5/* vgap */));
		panel.add(new JLabel(Messages.getString("LblSampleRate"),
				SwingConstants.RIGHT));
		final JTextField value = new JTextField(Integer.toString(sampleRate));
		// The sample rate is only displayed; the field cannot be edited.
		value.setEditable(false);
		panel.add(value);

		return JOptionPane.showConfirmDialog(this, panel, title,
				JOptionPane.OK_CANCEL_OPTION, JOptionPane.PLAIN_MESSAGE);
	}

	@Override
	public final void actionPerformed(final ActionEvent e) {
		final Object source = e.getSource();
		// Sources are compared by identity with the menu items; the player item is tested in a
		// separate if after the chain, and each item matches at most one branch.
		if (source == this.exitItem) {
			exit();
		} else if (source == this.newMonitorItem || source == this.saveItem) {
		} else if (source == this.settingsItem) {
			showSettingsDialog(this.settingsItem.getText());
		} else if (source == this.createFpItem) {
			// The sample rate is read fresh from the config on each click before the window opens.
			final Config cfg = Config.load("general");
			final int sampleRate = cfg.getInt("SampleRate", // property
					8000, 96000, 44100);
			MainWindow.show(this.createFpItem.getText(), AirMonitor
					.loadBufferedImage("icofp"), sampleRate);
		} else if (source == this.addRemoveItem) {
			final Config cfg = Config.load("general");
			final int sampleRate = cfg.getInt("SampleRate", // property
					8000, 96000, 44100);
			MainFrame.show(this.addRemoveItem.getText(), AirMonitor
					.loadBufferedImage("icosync"), sampleRate);
		} else if (source == this.aboutItem) {
			final JLabel linkLabel = new JLabel(
					"<html><a href=\"http://home.example\">http://home.example</a></html>",
					SwingConstants.CENTER);
			linkLabel.setCursor(new Cursor(Cursor.HAND_CURSOR));
			// The hand cursor marks the link as clickable, and clicks go to a LinkClickListener
			// bound to this frame.
			linkLabel.addMouseListener(new LinkClickListener(this));
			JOptionPane.showMessageDialog(this, new JLabel[] {
					new JLabel("Air Monitor Demo, v.5.2",
							SwingConstants.CENTER),
					new JLabel(Messages.getString("LblCopyright"),
							SwingConstants.CENTER), linkLabel },
					this.aboutItem.getText(), JOptionPane.PLAIN_MESSAGE);
		}

		if (source == this.playerItem) {
			new PlayerDialog(this, this.playerItem.getText(), AirMonitor
					.loadBufferedImage("player"));
		}
	}

	final void addViews(final Config cfg) {

		final int sampleRate = cfg.getInt("SampleRate", // property
				8000, 96000, 44100);
		// Signed little-endian stereo at 16 bits: with the default 44100 Hz that is 4 bytes per
		// frame, 176400 bytes per second.
		final AudioFormat audioSet = new AudioFormat(sampleRate,
				16/* bits */, 2/* channels */, true/* signed */,
				false/* bigEndian */);

		// List devices
		AirMonitor.audioLines = AudioFormat2.fromFormat(audioSet);
		// With no lines the whole content pane is replaced by the message, so the tabbed pane is
		// not shown and no monitor is added.
		if (AirMonitor.audioLines.length == 0) {
			final String[] msg = new String[] { new StringBuilder(
					Integer.toString(sampleRate)).append(" Hz, 16 bit, Stereo")
					.toString() };
			EventLogger.getInstance().log(
					4, "AirMonitor",
					"addViews", "MsgNoAudioLines1",
					msg);
			// The same array first goes to the log with the raw rate text, then its slot is
			// overwritten with the localized message for the console and the label.
			msg[0] = Messages.format("MsgNoAudioLines1", msg);

			System.out.println(msg[0]);
			final JLabel errorLabel = new JLabel(msg[0], SwingConstants.CENTER);
			setContentPane(errorLabel);

		} else {
			addMonitor("1", AirMonitor.audioLines[0]);
		}
	}

	final void exit() {
		try {
			// Every panel is stopped before the helper windows close and the frame is disposed.
			final int count = this.tabs.getTabCount();
			for (int i = 0; i < count; i++) {
				((ControlPanel) this.tabs.getComponentAt(i)).stopAll();
			}

			MainWindow.close();
			MainFrame.close();

			setVisible(false);
			dispose();
		} catch (final Exception ex) {
			ex.printStackTrace();
			EventLogger.getInstance().log(
					1, "AirMonitor",
					"exit", ex.getMessage(), ex);
		}
		EventLogger.getInstance().log(
				1, "AirMonitor",
				"exit", "MsgExit");
		EventLogger.shutdown();
		System.exit(0);
	}

	public static final void main(final String[] args) {
		// Startup is queued on the Swing event thread, where Swing components are meant to be
		// built.
		SwingUtilities.invokeLater(new StartupTask());
	}

}
