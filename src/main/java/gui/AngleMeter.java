/*
 * Draws a horizontal scale for a correlation reading, labelled -1 to 1 along the top and 180 to 0
 * degrees along the bottom, with an orange marker at the latest value. The constructor registers
 * this component as the CorrelationMeter's listener, which pushes readings through onProgress to
 * be stored and repainted. A ShowingListener turns the model on only while the meter is showing.
 */
package gui;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.Graphics;

import app.audio.CorrelationMeter;
import app.audio.ProgressListener;

final class AngleMeter extends javax.swing.JComponent implements ProgressListener {
	final CorrelationMeter model;
// ==========================================================================
	AngleMeter(CorrelationMeter model) {
		super();
		this.setPreferredSize(new Dimension(360, 48));
		this.model = model;
		model.setListener(this);
		addHierarchyListener(new ShowingListener(this));
	}
// ==========================================================================
	private int value = 0;
// ==========================================================================
	@Override public final void paintComponent(final Graphics g) {
		// Shifts bind looser than subtraction, so xw2 is (w-40)/8, the width of one of eight
		// divisions. For w=360: xw2=40, xwidth=320, left=20. For h=48, m=5 and a 12-point font:
		// sliderHeight=48-2*22=4 and top=22.
		final int w = getWidth(), h = getHeight(), centerX = w>>1, d = 3, m = 5,
			xw2 = w-40>>3, xwidth = xw2<<3, fontHeight = getFont().getSize(),
			descent = g.getFontMetrics().getDescent(),
			left = centerX-(xwidth>>1),
			sliderHeight = h-(((m<<1)+fontHeight)<<1),
			top = h-sliderHeight>>1, y1 = top-d, y2 = m+fontHeight-descent, y3 = h-m-descent;
		g.setColor(Color.BLACK);
		int x1 = left;
		// Nine ticks, i=0..8, one xw2 apart. The top label runs -1.0 to 1.0 in steps of 0.25 and
		// the bottom label 180 to 0 in steps of 22.5, so 0 lines up with 90.
		for (int i=0; i<9; i++) {
			g.fillRect(x1, y1, 1, sliderHeight+(d<<1));
			final String txt = Float.toString(-1f+(i*.25f));
			g.drawString(txt, x1-(g.getFontMetrics().stringWidth(txt)>>1), y2);
			final String txt2 = Float.toString(180f-i*22.5f);
			g.drawString(txt2, x1-(g.getFontMetrics().stringWidth(txt2)>>1), y3);
			x1 += xw2;
		}
		g.setColor(Color.BLACK);
		g.fillRect(centerX-(xwidth>>1), top, xwidth, sliderHeight);
		g.setColor(Color.ORANGE);
		// The value is fixed point with 65536 as full scale, and the multiply happens before the
		// shift. With xwidth=320 and value 32768, 160*32768>>16 = 80, so the 10-pixel marker is
		// centred 80 pixels right of centre. A value of 65536 lands on the rightmost tick.
		g.fillRect(centerX+((xwidth>>1)*value>>16)-5, top, 10, sliderHeight);
	}
// ==========================================================================
	@Override public final void onProgress(final int value) {
		this.value = value;
		repaint();
	}
// ==========================================================================
}
