package gui;

import javax.swing.Icon;
import javax.swing.JLabel;
import javax.swing.JTabbedPane;

class TabTitleLabel extends JLabel {
// ==========================================================================
		private final JTabbedPane pane;
		final TabHeader header;
// ==========================================================================
		TabTitleLabel(TabHeader header, JTabbedPane pane) {
			super();
			this.header = header;
			this.pane = pane;
		}
		@Override
		public String getText() {
			// Title and icon are read live from the pane, so later tab changes show without
			// updating the label. Both are null while this header is not installed as a tab
			// component, or while the JLabel constructor runs, before pane is set.
			int i = pane == null ? -1 : pane.indexOfTabComponent(header);
			if (i < 0) return null;
			return pane.getTitleAt(i);
		}
		@Override
		public Icon getIcon() {
			int i = pane == null ? -1 : pane.indexOfTabComponent(header);
			if (i < 0) return null;
			return pane.getIconAt(i);
		}
// ==========================================================================
}
