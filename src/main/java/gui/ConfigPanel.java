/*
 * Panel that edits an AudioRecorder's settings: destination folder, output encoder and its
 * options, minimum free space, and a table with one row per hour. User actions go straight to the
 * recorder, and a recorder notification with code 5 reloads the spinner. Combo indices are used as
 * indices into recorder.getWriters(), so the combo must be filled in the same order as that array.
 * setControlsEnabled starts or stops recording and locks the folder and encoder controls while
 * recording.
 */
package gui;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.ComponentEvent;
import java.awt.event.ComponentListener;
import java.io.File;
import java.util.Calendar;

import javax.swing.Box;
import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JFileChooser;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JSpinner;
import javax.swing.JTable;
import javax.swing.JToolBar;
import javax.swing.SpinnerNumberModel;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;
import javax.swing.table.TableCellRenderer;
import javax.swing.table.TableColumn;

import app.audio.AudioRecorder;
import app.audio.Observer;
import audio.encoder.AudioEncoder;
import audio.encoder.FlacEncoder;
import audio.encoder.Mp3Encoder;
import audio.encoder.OggVorbisEncoder;
import audio.encoder.WavWriter;

final class ConfigPanel extends JPanel implements Observer, ActionListener, ComponentListener, ChangeListener {
	static final String[] hours = new String[] {
		"0", "1", "2", "3", "4", "5", "6", "7", "8", "9", "10", "11",
		"12", "13", "14", "15", "16", "17", "18", "19", "20", "21", "22", "23"
	};
	
	static final Calendar now = Calendar.getInstance();
	
	static final Color grayColor = new Color(0xc0, 0xc0, 0xc0);
	static final Color whiteColor = new Color(0xff, 0xff, 0xff);
	static final Color greenColor = new Color(0, 0x80, 0);
	static final Color orangeColor = new Color(0xff, 0x80, 0);

    /** Destination folder button. */
	private final JButton directoryButton = new JButton(Messages.getString("LblDir"));
	
	/** Encoder selection. */
	private final JComboBox formatCombo = new JComboBox();
	
	/** Encoder settings button. */
    	private final JButton settingsButton = new JButton(Messages.getString("LblSettings"));

    /** Minimum free space, in MiB. */
	private final JSpinner freeSpaceSpinner;
	
	/** Table with one row per hour. */
	private final JTable table;
	
	private final AudioRecorder recorder;
	
	ConfigPanel(AudioRecorder recorder) {
		super(new BorderLayout());
		
		// The same recorder receives every setting change and also notifies this panel through
		// onCommand.
		this.recorder = recorder;
		// recorder.getMinFreeSpace() must lie between 100 and 100000 MiB. Otherwise the spinner
		// model constructor throws IllegalArgumentException.
		table = new JTable(new HourTableModel());

		// The controller works in bytes, the spinner in MiB.
		freeSpaceSpinner = new JSpinner(new SpinnerNumberModel(
			(int) (recorder.getMinFreeSpace() >> 20), 100, 100000, 100));

		// Listen to user actions...
		directoryButton.addActionListener(this);
		settingsButton.addActionListener(this);
		freeSpaceSpinner.addChangeListener(this);

		// Fill the format combo box.
		AudioEncoder[] encoders = recorder.getWriters();
		// Names are added in writer order, so combo index i always refers to getWriters()[i].
		int i = 0; while (i < encoders.length) {
			formatCombo.addItem(encoders[i].getName());
			i++;
		}
		// Selection is matched by name; if no writer has that name, the first item filled in stays
		// selected.
		formatCombo.setSelectedItem(recorder.getCurrentName());

		// Top toolbar...
		JToolBar toolBar = new JToolBar(JToolBar.HORIZONTAL);

		toolBar.setFloatable(false);
		toolBar.add(directoryButton);
		toolBar.addSeparator();
		toolBar.add(formatCombo);
		toolBar.add(settingsButton);
		toolBar.addSeparator();
        toolBar.add(new JLabel(Messages.getString("LblFreeSpace"), JLabel.RIGHT));
		toolBar.add(freeSpaceSpinner);
		toolBar.add(Box.createGlue());

		add(toolBar, BorderLayout.PAGE_START);

		// Hour table...
		table.setDefaultRenderer(TimeOfDayRenderer.class, new TimeOfDayRenderer());
		
		TableCellRenderer headerRenderer = table.getTableHeader().getDefaultRenderer();
		// Only column 0 is fixed; its width is set to the preferred width of its header so it does
		// not stretch with the table.
		for (i = 0; i < 1; i++) {
			TableColumn column = table.getColumnModel().getColumn(i);
			int size = headerRenderer.getTableCellRendererComponent(
				null, column.getHeaderValue(), false, false, 0, i).getPreferredSize().width;
			column.setMaxWidth(size);
			column.setMinWidth(size);
		}

		add(table, BorderLayout.CENTER);
		addComponentListener(this);
		recorder.addObserver(this);
		// Registered last, so filling the combo and setting its first selection do not trigger
		// selectWriter.
		formatCombo.addActionListener(this);
	}

	final void refresh() {
		table.repaint();
	}

	/**
	 * true means recording: the encoder controls are disabled while recording. The writer is
	 * chosen from the combo just before recording starts, so the latest choice is used.
	 */
	final void setControlsEnabled(boolean val) {
		directoryButton.setEnabled(!val);
		formatCombo.setEnabled(!val);
		settingsButton.setEnabled(!val);
		
		if (val) {
			recorder.selectWriter(formatCombo.getSelectedIndex());
		}
		
		recorder.setRecording(val);
	}

	@Override
	public final void actionPerformed(ActionEvent event) {
		Object object = event.getSource();
		
		if (object == directoryButton) {
			JFileChooser chooser = new JFileChooser();
			
			chooser.setMultiSelectionEnabled(false);
			chooser.setFileSelectionMode(JFileChooser.DIRECTORIES_ONLY); 
			chooser.setCurrentDirectory(new File(recorder.getFolder()));
			
			if (chooser.showOpenDialog(this) == JFileChooser.APPROVE_OPTION) {
				recorder.setFolder(chooser.getSelectedFile().getPath());
			}
		} else if (object == settingsButton) {
			// Each encoder type opens its own modal dialog, which returns only after it is closed.
			AudioEncoder encoder = recorder.getWriters()[formatCombo.getSelectedIndex()];
			
			if (encoder instanceof WavWriter) {
				// The rate is shown in whole kbps through integer division, for example 1411200
				// bits per second becomes 1411.
				JOptionPane.showMessageDialog(this,
					new JLabel(Integer.toString(
						((WavWriter) encoder).getBitsPerSecond() / 1000) + " " + Messages.getString("kbps"), JLabel.CENTER),
					encoder.getName(), JOptionPane.PLAIN_MESSAGE);
			} // if
			
			if (encoder instanceof OggVorbisEncoder) {
				new VorbisDialog((OggVorbisEncoder) encoder, encoder.getName());
			} // if
			
			if (encoder instanceof FlacEncoder) {
				new CompressionDialog((FlacEncoder) encoder, encoder.getName());
			} // if
			
			if (encoder instanceof Mp3Encoder) {
				new BitrateDialog((Mp3Encoder) encoder, encoder.getName());
			}
		} else if (object == formatCombo) {
			recorder.selectWriter(formatCombo.getSelectedIndex());
		}
	}

	@Override
	public final void stateChanged(ChangeEvent event) {
		if (event.getSource() == freeSpaceSpinner) {
			// MiB becomes bytes through a shift by 20, for example 500 becomes 524288000. The cast
			// to long comes before the shift because 100000 << 20 would overflow an int.
			int value = ((Integer) freeSpaceSpinner.getValue()).intValue();
			recorder.setMinFreeSpace((long) value << 20);
		}
	}

	@Override
	public final void onCommand(Object who, int evt) {
		if (who instanceof AudioRecorder) {
			switch (evt) {
				case 5:
					// The listener is removed while the value is set, so the update does not fire
					// stateChanged and write the same value back to the recorder.
					freeSpaceSpinner.removeChangeListener(this);
					freeSpaceSpinner.setValue(new Integer((int) (recorder.getMinFreeSpace() >> 20)));
					freeSpaceSpinner.addChangeListener(this);
					break;
				default:
					break;
			}
		}
	}

	@Override
	public final void componentHidden(ComponentEvent e) {
	}

	@Override
	public final void componentMoved(ComponentEvent e) {
	} 

	@Override
	public final void componentResized(ComponentEvent e) {
		// Splits the table height into 24 rows with integer division; for example a height of 490
		// gives 20 px rows, and the 10 px left over stays empty.
		table.setRowHeight(table.getHeight() / 24);
	}

	@Override
	public final void componentShown(ComponentEvent e) {
	} 
}
