/*
 * A 17-pixel button drawn as an X that closes the tab its TabHeader belongs to. A click finds the
 * header's tab index, stops the ControlPanel in that tab, then removes the tab. Painting draws the
 * cross itself, shifted one pixel while pressed and magenta under the mouse.
 */
package gui;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.plaf.basic.BasicButtonUI;

// A Close Button class
	final class TabCloseButton extends JButton implements ActionListener {
		final TabHeader header;
// ==========================================================================
		public TabCloseButton(TabHeader header) {
			super();
			this.header = header;
			final int size = 17;
			setPreferredSize(new Dimension(size, size));
			setUI(new BasicButtonUI());
			setContentAreaFilled(false);
			setFocusable(false);
			setBorder(BorderFactory.createEtchedBorder());
			setBorderPainted(false);
			addMouseListener(AirMonitor.linkMouseListener);
			setRolloverEnabled(true);
			addActionListener(this);
		}

		@Override public final void actionPerformed(ActionEvent e) {
			int i = header.tabs.indexOfTabComponent(header);
			// The index is -1 once the header is no longer a tab component, for example after the
			// tab is removed, and then nothing happens.
			if (i >= 0) {
				final ControlPanel sp = (ControlPanel) header.tabs.getComponentAt(i);
				// The panel is stopped before its tab is removed.
				sp.stopAll();
				header.tabs.remove(i);
			}
		}

		// Keep the BasicButtonUI set in the constructor.
		@Override public final void updateUI() {
		}

		@Override protected final void paintComponent(Graphics g) {
			super.paintComponent(g);
			// Drawing goes on a copy so the translate and stroke don't carry into the caller's
			// Graphics; the copy is disposed at the end.
			final java.awt.Graphics2D g2 = (Graphics2D) g.create();
			if (getModel().isPressed()) {
				g2.translate(1, 1);
			}
			g2.setStroke(new BasicStroke(2));
			g2.setColor(Color.BLACK);
			if (getModel().isRollover()) {
				g2.setColor(Color.MAGENTA);
			}
			// The cross is inset 6 pixels; at 17 pixels its lines run from 6 to 10 on each axis.
			final int delta = 6;
			final int x2 = getWidth()-delta-1;
			final int y2 = getHeight()-delta-1;
			g2.drawLine(delta, delta, x2, y2);
			g2.drawLine(x2, delta, delta, y2);
			g2.dispose();
		}
	}
