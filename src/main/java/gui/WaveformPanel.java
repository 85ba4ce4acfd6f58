package gui;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.Graphics;

import javax.swing.JComponent;

import app.audio.SampleSink;

/**
 * Component that draws a waveform of samples together with a
 * threshold line and a marker for a highlighted sample position.
 */
final class WaveformPanel 
extends JComponent 
implements SampleSink
{
	private int		minValue 	= 0,		// sample range values
					maxValue 	= 0;
	private int		threshold	= 0;		// threshold line value
	private int		sampleCount;

	private int []	samples;			// samples to draw
	private int		highlightIndex; 	// marked sample position, -1 for none

	private final Color background		= Color.BLACK,
						waveColor		= Color.YELLOW,
						thresholdColor	= Color.RED,
						highlightColor	= Color.ORANGE;

	WaveformPanel()
	{
		super();
		this.setPreferredSize(new Dimension(360, 32));
		clear();
	}

	final void clear()
	{
		// The starting capacity is 8192 samples. writeSamples only ever grows the buffer.
		samples = new int[8 * 1024];
		sampleCount = 0;
		highlightIndex = -1;
		repaint();
	}
	
	final void setRange(final int minValue, final int maxValue)
	{
		this.minValue = minValue;
		this.maxValue = maxValue;
	}

	final void setThreshold(final int aThreshold)
	{
		this.threshold = aThreshold;
		repaint();
	}

	/**
	 * Draws the waveform, the threshold line and the position marker.
	 */
	public final void paintComponent(Graphics g)
	{
		final int w = this.getWidth(), h = this.getHeight();

		g.setColor(background);
		g.fillRect(0, 0, w, h);

		// Set the origin
		final double scale = (double)(h - 2) / (this.maxValue - this.minValue);
		// This is the y position of value 0. For a range of -100 to 100 and h = 34, the scale is
		// 0.16, the origin is 18 and the value 100 lands at y 2.
		final int origin = (int)(this.minValue * scale) + h;

		// Plot the waveform
		g.setColor(waveColor);

		final int n = this.sampleCount;
		int prevY = origin - (int)(this.samples[0] * scale), y1 = prevY, y2 = prevY;

		// Sample i sits at x = i * w / (n - 1), built up as a running sum in d2. With fewer than
		// two samples, no lines are drawn.
		for(int i = 1, d = n - 1, d2 = w, prevX = 0; i <= d; i++, d2 += w) {
			final int x = d2 / d;					    // get screen pixel
			final int y = origin - (int)(this.samples[i] * scale);	 // screen y of the sample

			// Samples that share a column are collapsed into one vertical span, so dense data
			// still shows its peaks.
			if(x != prevX) {
				// Draw the vertical span of the samples that fell on the previous column
				if(y1 != y2)
					g.fillRect(prevX, y1, 1, y2 - y1);	

				// Connect to the new point
				g.drawLine(prevX, prevY, x, y);	

				prevX = x;
				y1 = y;
				y2 = y;
				prevY = y;
			}
			else {
				// Track the span within the column
				if(y2 < y) y2 = y;
				
				if(y1 > y) y1 = y;
			}
		}

		// Draw the threshold line
		g.setColor(thresholdColor);
		g.fillRect(0, origin - (int)(this.threshold * scale), w, 1);
		
		// Mark the highlighted sample position
		if(this.highlightIndex >= 0) {
			g.setColor(highlightColor);
			g.fillRect(w * this.highlightIndex / Math.max(n - 1, 1), 0, 1, 2);
		}
	}
	
	/**
	 * Copies the samples to draw and the index of the sample to mark.
	 * @param wave
	 * @param nSamples
	 * @param selIndex
	 */
	public final void writeSamples(final int [] wave, final int nSamples, final int selIndex)
	{
		// Grow the buffer if necessary
		if(this.samples.length < nSamples)
			this.samples = new int [nSamples];

		// wave must hold at least nSamples values.
		System.arraycopy(wave, 0, this.samples, 0, nSamples);
		this.sampleCount = nSamples;

		this.highlightIndex = selIndex;
		repaint();
	}
}
