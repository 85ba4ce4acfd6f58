/*
 * Holds one axis label: a tick or grid line from (x1, y1) to (x2, y2) plus text drawn at baseline
 * (textX, textY); setPosition makes the line horizontal, setCenteredPosition vertical.
 */
package gui;

final class TextLabel {
	int y1, y2, x1, x2;
	String text;
	int textX, textY;
	
	final void setPosition(final int x1, final int x2, final int y1,
			final String text, final int textX, final int textY) {
		this.x1 = x1;
		this.y1 = y1;
		this.x2 = x2;
		this.y2 = y1;
		this.text = text;
		this.textX = textX;
		this.textY = textY;
	}
	
	final void setCenteredPosition(final int x1, final int y1, final int y2,
			final String text, final int textX, final int textY) {
		this.x1 = x1;
		this.y1 = y1;
		this.x2 = x1;
		this.y2 = y2;
		this.text = text;
		this.textX = textX;
		this.textY = textY;
	}
}
