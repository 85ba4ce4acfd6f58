/*
 * Transparent tab header: a TabTitleLabel that reads its title and icon from the given pane,
 * followed by a TabCloseButton. The pane is kept in tabs, where the close button uses it to find
 * and remove this header's tab.
 */
package gui;

import java.awt.FlowLayout;

import javax.swing.BorderFactory;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTabbedPane;

final class TabHeader extends JPanel {
		final javax.swing.JTabbedPane tabs;
final AirMonitor monitor;
// ==========================================================================
		public TabHeader(AirMonitor monitor, JTabbedPane pane) {
			super(new FlowLayout(FlowLayout.LEFT, 0, 0));
			this.monitor = monitor;
			// A null pane is rejected here, before any child component is built.
			if (pane == null) throw new NullPointerException("TabbedPane is null");
			tabs = pane;
			setOpaque(false);
			final JLabel label = new TabTitleLabel(this, pane);
			add(label);
			label.setBorder(BorderFactory.createEmptyBorder(0, 0, 0, 5));
			add(new TabCloseButton(this));
			setBorder(BorderFactory.createEmptyBorder(2, 0, 0, 0));
		}
}
