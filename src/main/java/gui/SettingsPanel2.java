package gui;

import java.awt.BorderLayout;

import javax.swing.SpinnerNumberModel;
import javax.swing.SwingConstants;
import javax.swing.event.ChangeEvent;

import app.audio.ChannelEncoder;
import app.audio.Observer;
import log.EventFormatter;
import app.util.FileUtils;

// настройка воспроизведения каналов
	final class SettingsPanel2 extends javax.swing.JPanel implements Observer, javax.swing.event.ChangeListener {
		private final ChannelEncoder comparator;

		private final javax.swing.JSpinner centerSpinner, deltaSpinner;
		private final javax.swing.JSpinner thresholdSpinner;
		private final WaveformPanel meter;
// ==========================================================================
		SettingsPanel2(ChannelEncoder comparator) {
			super(new BorderLayout());
			javax.swing.JToolBar toolBar = new javax.swing.JToolBar(SwingConstants.HORIZONTAL);
			toolBar.setFloatable(false);
			toolBar.setRollover(false);

			final javax.swing.JPanel p1 = new javax.swing.JPanel();
			p1.setLayout(new javax.swing.BoxLayout(p1, javax.swing.BoxLayout.Y_AXIS));
			// название  //
			p1.add(new javax.swing.JLabel(Messages.getString("LblCenter"), SwingConstants.RIGHT));
			// Center ranges from -30000 to 30000 in steps of 1000. Delta ranges from 500 to 30000.
			centerSpinner = new javax.swing.JSpinner(new SpinnerNumberModel(comparator.getCenter(), -30000, 30000, 1000));
			centerSpinner.addChangeListener(this);
			p1.add(centerSpinner);
			toolBar.add(p1);

			final javax.swing.JPanel p2 = new javax.swing.JPanel();
			p2.setLayout(new javax.swing.BoxLayout(p2, javax.swing.BoxLayout.Y_AXIS));
			// название  //
			p2.add(new javax.swing.JLabel(Messages.getString("LblDelta"), SwingConstants.RIGHT));
			deltaSpinner = new javax.swing.JSpinner(new SpinnerNumberModel(comparator.getDelta(), 500, 30000, 1000));
			deltaSpinner.addChangeListener(this);
			p2.add(deltaSpinner);
			toolBar.add(p2);
			// порог разбора аудио //
			final javax.swing.JPanel p3 = new javax.swing.JPanel();
			p3.setLayout(new javax.swing.BoxLayout(p3, javax.swing.BoxLayout.Y_AXIS));
			// название  //
			p3.add(new javax.swing.JLabel(Messages.getString("LblThreshold"), SwingConstants.RIGHT));
			// Rounded to two decimals to match the 0.01 step and the "#.##" editor.
			double val = FileUtils.roundToPrecision(comparator.getThreshold(), 100f);
			thresholdSpinner = new javax.swing.JSpinner(new SpinnerNumberModel(val, 0.0d, 1.0d, 1.0d/100));
			thresholdSpinner.setEditor(new javax.swing.JSpinner.NumberEditor(thresholdSpinner, "#.##"));
			thresholdSpinner.addChangeListener(this);
			p3.add(thresholdSpinner);
			toolBar.add(p3);
			meter = new WaveformPanel();
			meter.setRange(0, 100);
			toolBar.add(meter);
			add(toolBar, BorderLayout.PAGE_START);
			final LogPanel logPanel = new LogPanel();
			logPanel.setFormatter(new EventFormatter(Messages.bundle));
			comparator.addOutput(logPanel);
			comparator.addObserver(this);
			comparator.addObserver(0, meter);
			// компаратор
			this.comparator = comparator;
			// The meter's range is 0 to 100, so the threshold is scaled by 100: 0.35 becomes 35.
			meter.setThreshold((int) ((double) thresholdSpinner.getValue()*100f));
			add(logPanel.getView(), BorderLayout.CENTER);
		}

		/**
		 * Center, delta and threshold are pushed to the comparator only when it is enabled. The
		 * meter is cleared when it is disabled.
		 */
		final void setActive(boolean value) {
			// подготовка ползунков
			if (value) {
				final int c = (int) ((SpinnerNumberModel) centerSpinner.getModel()).getNumber();
				final int d = (int) ((SpinnerNumberModel) deltaSpinner.getModel()).getNumber();
				int range = 1000;
				while (range > d<<1) range >>= 1;
				comparator.configure(range, 1000, c, d);
				final float th = (float) ((double) ((SpinnerNumberModel) thresholdSpinner.getModel()).getNumber());
				comparator.setThreshold(th);
				meter.setThreshold((int) (th*100f));
			}
			comparator.setEnabled(value);
			if (!value) meter.clear();
		}

		/**
		 * Only threshold changes apply immediately. Center and delta take effect on the next
		 * setActive(true).
		 */
		@Override public final void stateChanged(final ChangeEvent e) {
			if (e.getSource() == thresholdSpinner) {
				float th = (float) ((double) thresholdSpinner.getValue());
				comparator.setThreshold(th);
				meter.setThreshold((int) (th*100f));
			}
		}

		/**
		 * Id 0 unlocks the center and delta spinners and id 1 locks them. Ids 4 and 5 reload
		 * values from the comparator.
		 */
		@Override public final void onCommand(final Object object, final int id) {
			switch (id) {
				case 0 :
					centerSpinner.setEnabled(true);
					deltaSpinner.setEnabled(true);
					break;
				case 1 :
					centerSpinner.setEnabled(false);
					deltaSpinner.setEnabled(false);
					break;
				case 4 :
					// Listeners are detached while values come from the comparator, so the update is
					// not handled as a user change.
					centerSpinner.removeChangeListener(this);
					deltaSpinner.removeChangeListener(this);
					centerSpinner.setValue(new Integer(comparator.getCenter()));
					deltaSpinner.setValue(new Integer(comparator.getDelta()));
					centerSpinner.addChangeListener(this);
					deltaSpinner.addChangeListener(this);
					break;
				case 5 : // произошло изменение порогового значения
					// Detached so the rounded value is not written back to the comparator as a new
					// threshold.
					thresholdSpinner.removeChangeListener(this);
					double val = FileUtils.roundToPrecision(comparator.getThreshold(), 100f);
					thresholdSpinner.setValue(new Double(val));
					meter.setThreshold((int) (val*100d));
					thresholdSpinner.addChangeListener(this);
					break;
			}
		}
	}
