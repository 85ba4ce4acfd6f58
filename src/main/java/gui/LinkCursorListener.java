package gui;

import java.awt.Component;
import java.awt.Cursor;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;

import javax.swing.AbstractButton;

/** Shows the hand cursor, and a button's border, while the mouse is over the component. */
final class LinkCursorListener extends MouseAdapter {
		@Override public final void mouseEntered(final MouseEvent e) {
			final Component c = e.getComponent();
			c.setCursor(Cursor.getPredefinedCursor(Cursor.HAND_CURSOR));
			if (c instanceof AbstractButton) ((AbstractButton) c).setBorderPainted(true);
		}

		@Override public final void mouseExited(final MouseEvent e) {
			final Component c = e.getComponent();
			c.setCursor(Cursor.getDefaultCursor());
			if (c instanceof AbstractButton) ((AbstractButton) c).setBorderPainted(false);
		}
}
