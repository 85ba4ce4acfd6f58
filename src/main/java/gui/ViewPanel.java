/*
 * Vertical panel stacking an AngleMeter, bound to the given CorrelationMeter, over a SettingsPanel
 * fed with the ring buffer and sample rate.
 */
package gui;

import javax.swing.BoxLayout;
import javax.swing.JPanel;

import app.audio.CorrelationMeter;
import app.audio.RingBuffer;

final class ViewPanel extends JPanel {
		private final SettingsPanel settingsPanel;
		private final AngleMeter angleMeter;
// ==========================================================================
		ViewPanel(RingBuffer buffer, int sampleRate, CorrelationMeter model) {
			super();
			setLayout(new BoxLayout(this, BoxLayout.Y_AXIS));
			angleMeter = new AngleMeter(model);
			// BoxLayout ignores the constraints argument, so passing this does not affect
			// placement.
			this.add(angleMeter, this);
			settingsPanel = new SettingsPanel(buffer, sampleRate);
			this.add(settingsPanel, this);
		}
}
