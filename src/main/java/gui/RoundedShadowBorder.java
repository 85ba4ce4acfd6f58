/*
 * Swing border that paints a rounded frame: a translucent dark outline, a lighter outline offset
 * by one pixel, and a filled band between the outer rounded rectangle and the padded content area.
 * The insets come from fixed padding of 3 at the top and left and 4 at the bottom and right. The
 * three shapes are cached per instance and rebuilt only when the painted size changes, so one
 * instance shared by components of different sizes rebuilds them on each change of size.
 */
package gui;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Component;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Insets;
import java.awt.RenderingHints;
import java.awt.Shape;
import java.awt.Stroke;
import java.awt.geom.AffineTransform;
import java.awt.geom.Area;
import java.awt.geom.Rectangle2D;
import java.awt.geom.RoundRectangle2D;

import javax.swing.border.AbstractBorder;

final class RoundedShadowBorder extends AbstractBorder {
	private final Insets padding = new Insets(3, 3, 4, 4);
	
	private static final Color shadowColor = new Color(0, 0, 0, 0x88);
	private static final Color highlightColor = new Color(255, 255, 255, 0xd8);
	private static final Stroke thinStroke = new BasicStroke(1f);
	private static final Stroke thickStroke = new BasicStroke(2f);
	
	private Color fillColor = Color.black;
	private Shape fillShape;
	private Shape highlightShape;
	private Shape shadowShape;
	
	private int cachedWidth = -1, cachedHeight = -1;
	
	@Override
	public final Insets getBorderInsets(Component c) {
		// Returns a new object, so callers cannot change the shared padding.
		return new Insets(padding.top, padding.left, padding.bottom, padding.right);
	}
	
	@Override
	public final Insets getBorderInsets(Component c, Insets insets) {
		// Fills the caller's object instead of creating a new one.
		insets.top = padding.top;
		insets.left = padding.left;
		insets.bottom = padding.bottom;
		insets.right = padding.right;
		return insets;
	}
	
	@Override
	public final void paintBorder(Component c, Graphics g, int x, int y, int width, int height) {
	 	Graphics2D g2 = (Graphics2D) g;
	 	AffineTransform oldTransform = g2.getTransform();
	 	// Shapes are built at the origin, so the cache stays valid for any x and y.
	 	g2.translate(x, y);
	 	
	 	// Shapes are rebuilt only when the size changes.
	 	if (width != cachedWidth || height != cachedHeight) {
		 	RoundRectangle2D.Float outerFrame = new RoundRectangle2D.Float(1, .5f, width - 2, height - 1.5f, 4, 4);
		 	RoundRectangle2D.Float path = new RoundRectangle2D.Float(.5f, 0, width - 1.5f, height - 1, 4, 4);
		
		 	Area area = new Area(outerFrame);
		 	// Cuts out the content area; for example at 100 by 40 the hole is 3,3 with size 93 by
		 	// 33, which leaves a 3 to 4 px band to fill.
		 	area.subtract(new Area(new Rectangle2D.Float(padding.left, padding.top,
		 		width - padding.left - padding.right, height - padding.top - padding.bottom)));
			
		 	shadowShape = thinStroke.createStrokedShape(path);
		 	highlightShape = thickStroke.createStrokedShape(path);
		 	fillShape = area;
		 	
		 	cachedWidth = width;
		 	cachedHeight = height;
	 	}
	 	
	 	g2.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
		g2.setPaint(shadowColor);
	 	g2.fill(shadowShape);
	 	// The lighter 2 px outline is drawn one pixel down and right of the dark 1 px outline.
	 	g2.translate(1, 1);
	 	g2.setPaint(highlightColor);
	 	g2.fill(highlightShape);
		g2.translate(-1, -1);
	 	g2.setPaint(fillColor);
		g2.fill(fillShape);
	 	
	 	// Restores the caller's transform, because the translations above would otherwise affect
	 	// later painting.
	 	g2.setTransform(oldTransform);
	}
}
