/*
 * Draws a live power spectrum of audio read from a RingBuffer. onCommand copies the newest samples
 * and marks the data dirty; paintComponent then runs the FFT once, converts each bin to decibels
 * in spectrum, lays out axis labels only after the size, mode or scale changed, and draws each
 * plot with drawSpectrum. In mode 3 there are two plots, Left on top and Right below, each drawn
 * from one half of a shared spectrum array; other modes draw one plot. setFrequencyRange,
 * setDbRange, setFftSize and setMode ignore values outside their ranges.
 */
package gui;

import java.awt.AlphaComposite;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.FontMetrics;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Rectangle;
import java.awt.RenderingHints;
import java.util.Arrays;

import javax.swing.JComponent;

import app.audio.FftProcessor;
import app.audio.Observer;
import app.audio.RingBuffer;

final class SpectrumView extends JComponent implements Observer {
	/**
	 * A natural log times INV_LN2 is a log base 2, the unit of the logarithmic frequency axis.
	 */
	private static final double INV_LN2 = 1/Math.log(2);
	/**
	 * Turns a natural log of power into decibels: 10*log10(p) = ln(p) * 10 / ln(10).
	 */
	private static final double DB_PER_LOG10 = 10/Math.log(10);
	/**
	 * Subtracting ln(2^30) puts 0 dB at a power of 2^30; a power of 2^20 comes out at about -30.1
	 * dB.
	 */
	private static final double LN_2_30 = Math.log(1 << 30);
	/**
	 * Serves as the log2 start of the axis when minFreq is below 1, a value near 0, i.e. 1 Hz.
	 */
	private static final double MIN_POWER = Math.pow(2, -50);
	
	private final FftProcessor fft = new FftProcessor();
	/**
	 * Tick and title labels from the last layout; only the first labelCount entries are valid, and
	 * the array grows by copying when layoutLabels needs room.
	 */
	private TextLabel[] labels = new TextLabel[32];
	private int labelCount = 0;
	private final Rectangle leftRect = new Rectangle();
	private final Rectangle rightRect = new Rectangle();
	/**
	 * -1 forces layoutLabels on the next paint; setMode and setLogScale reset these for that
	 * reason.
	 */
	private int lastWidth = -1;
	private int lastHeight = -1;
	private final Color background = Color.WHITE;
	private final Color fillColor = new Color(0xA0C0E8);
	private final Color lineColor = new Color(0x4080E8);
	private double minDb, maxDb;
	private int minFreq, maxFreq;
	private final int sampleRate;
	/**
	 * dB value per FFT bin, of length fftSize in mode 3 (left half, then right half) and fftSize /
	 * 2 otherwise.
	 */
	private double[] spectrum = null;
	private boolean logScale = false;
	/**
	 * Set by onCommand and cleared by paintComponent, so the FFT runs once per paint however many
	 * reads came before it.
	 */
	private boolean dataDirty = false;
	/**
	 * FFT working array of fftSize doubles; samples holds twice that many shorts, as read from the
	 * ring.
	 */
	private double[] buffer;
	private short[] samples;
	private int mode;
	/**
	 * Triangle vertices reused by drawSpectrum for each sloped segment.
	 */
	private final int[] polyX = new int[3];
	private final int[] polyY = new int[3];
	
	/**
	 * Rounds f up to 2, 5 or 10 times a power of ten. f is first scaled by m into [1, 10): 1 up to
	 * 2 becomes 2, 2 to 5 becomes 5, and above 5 becomes 10. Example: 2205 gives m = 0.001 and
	 * 2.205, so 5 / 0.001 = 5000; 0.07 gives m = 100 and 7, so 10 / 100 = 0.1.
	 */
	private static final float niceStep(float f) {
		int n;
		
		float m = 1;
		while (f >= 10) { m /= 10; f /= 10; }
		while (f < 1) { m *= 10; f *= 10; }
		
		if (f <= 5) {
			if ((n = (int) f + 1) >= 3) {
				return 5 / m;
			} else {
				return n / m;
			}
		} else {
			// f is under 10 here, so (int) (f + 5) lies between 10 and 14 and this always yields
			// 10 / m.
			return 10 * ((int) (f + 5) / 10) / m;
		}
	}
	
	/**
	 * Rounds a dB step up to 6, 12, 20 or 30, e.g. 8 becomes 12 and 25 becomes 30; steps of 3 or
	 * less pass unchanged.
	 */
	private static final int roundToStep(final int n) {
		if (n > 20) return 30;
		if (n > 12) return 20;
		if (n > 6) return 12;
		if (n > 3) return 6;
		return n;
	}
	
	SpectrumView(final RingBuffer ring, final int sampleRate) {
		this.sampleRate = sampleRate;
		this.setPreferredSize(new Dimension(360, 160));
		// Full range from 0 Hz to half the sample rate.
		this.setFrequencyRange(0, sampleRate >> 1);
		this.setFftSize(2048);
		this.setWindow(2);
		this.setMode(3);
		this.setDbRange(-100, 0);
		// 200*sampleRate/1000 is the number of samples in 200 ms, e.g. 8820 at 44100 Hz.
		ring.addListener(this, 200*sampleRate/1000);
	}
	
	final void setFrequencyRange(final int minFreq, final int maxFreq) {
		// Rejects the whole call unless 0 <= minFreq < maxFreq <= sampleRate / 2.
		if (minFreq < 0 || maxFreq <= 0 || maxFreq <= minFreq
				|| maxFreq > (sampleRate >> 1)) return;
		if (minFreq >= 0) this.minFreq = minFreq;
		if (maxFreq > 0) this.maxFreq = maxFreq;
	}
	
	final void setDbRange(final double minDb, final double maxDb) {
		// Both bounds must be non-positive and ordered, and then each is range-checked on its own,
		// so setDbRange(-200, 0) keeps the old minDb and sets only maxDb.
		if (minDb < 0 && maxDb <= 0 && maxDb > minDb) {
			if (minDb >= -150 && minDb <= -1) this.minDb = minDb;
			if (maxDb >= -149 && maxDb <= 0) this.maxDb = maxDb;
		}
	}
	
	final void setFftSize(final int fftSize) {
		// Accepts only powers of two above 1 that differ from the current size: 1000 & 999 is not
		// 0, so 1000 is rejected, while 1024 & 1023 is 0.
		if (fftSize > 1 && (fftSize & (fftSize - 1)) == 0
				&& fft.getSize() != fftSize) {
			fft.initTables(fftSize);
			buffer = new double[fftSize];
			samples = new short[fftSize << 1];
			// Reapplies the current window type and, through setMode, resizes spectrum to the new
			// size and forces a relayout.
			setWindow(fft.getWindowType());
			setMode(mode);
		}
	}
	
	final void setWindow(final int win) {
		fft.setWindowType(win);
	}
	
	final void setMode(final int mode) {
		if (mode == 0 || mode == 1 || mode == 3 || mode == 2) {
			this.mode = mode;
			lastWidth = lastHeight = -1;
			final int fftSize = fft.getSize();
			// E.g. with fftSize 2048, spectrum gets 2048 entries in mode 3 and 1024 otherwise.
			final int len = (mode == 3? fftSize: fftSize >> 1);
			spectrum = new double[len];
		}
	}
	
	final void setLogScale(final boolean yes) {
		logScale = yes;
		// Clearing lastWidth alone is enough to relabel the frequency axis on the next paint.
		lastWidth = -1;
	}
	
	private final void clearLabels() {
		labelCount = 0;
	}
	
	/**
	 * Computes the plot area inside (x, y, w, h), writes it into out and appends its labels in
	 * this order: dB ticks, maxDb and minDb labels, frequency ticks, edge frequencies, title. The
	 * left margin fits "-200", the right margin two gaps plus "Stereo" for the title, the top 5 px
	 * and the bottom 10 px plus one font height.
	 */
	private final Rectangle layoutLabels(final Graphics g, int x, int y, int w,
			int h, final String title, final Rectangle out) {
		final FontMetrics fm = g.getFontMetrics();
		final int fontSize = this.getFont().getSize();
		final int halfFontSize = fontSize >> 1;
		int lx, rx, ty, by, tx = 3, ap = 4;
		w -= (x + 5+fm.stringWidth("-200") + 2*5+fm.stringWidth("Stereo"));
		h -= (5 + 2*5+fontSize);
		lx = x + 5+fm.stringWidth("-200");
		ty = y + 5;
		out.x = lx;
		out.y = ty;
		out.width = w;
		out.height = h;
		rx = lx + w;
		by = ty + h;
		// dB ticks on the vertical axis
		int dbStep = roundToStep((int) ((maxDb - minDb)/(h/20)));
		final float pxPerDb = (float) (h / (maxDb - minDb));
		final int stepHeight = (int) (dbStep * pxPerDb);
		final int lastY = by - stepHeight;
		int vert = -dbStep;
		// Ticks start at -dbStep; when maxDb is less than one step above that tick, e.g. -5 dB
		// with 20 dB steps, the first tick would crowd the top label and moves to -40.
		if (((int) ((float) (maxDb + dbStep) * pxPerDb)) < stepHeight) {
			vert -= dbStep;
		}
		// Ticks fall on multiples of dbStep; the loop stops one step above the minDb label at the
		// bottom. A plot too low for a step of a pixel gets none.
		for (int offY; stepHeight > 0 && (offY = ty + ((int) ((float) (maxDb - vert) * pxPerDb)))
				<= lastY; vert -= dbStep) {
			// Grows the array to four slots past labelCount whenever it is full.
			if (labelCount >= labels.length) {
				labels = Arrays.copyOf(labels, labelCount + ap);
			}
			final String power = Integer.toString(vert);
			TextLabel newLabel = new TextLabel();
			// A horizontal grid line from just left of the plot to its right edge, with the text
			// right-aligned against it and its baseline half a font height below the line.
			newLabel.setPosition(lx - 3, rx, offY, power,
					lx - 3 - fm.stringWidth(power), offY + halfFontSize);
			labels[labelCount++] = newLabel;
		}
		// Makes room for the two labels added next: afterwards the length exceeds labelCount + 2.
		if (labelCount + 2 >= labels.length) {
			labels = Arrays.copyOf(labels, labelCount + ap);
		}
		String power = Integer.toString((int) maxDb);
		TextLabel newLabel = new TextLabel();
		newLabel.setPosition(lx - 3, rx, ty, power,
				lx - 3 - fm.stringWidth(power), ty + halfFontSize);
		labels[labelCount++] = newLabel;
		power = Integer.toString((int) minDb);
		newLabel = new TextLabel();
		newLabel.setPosition(lx - 3, rx, by, power,
				lx - 3 - fm.stringWidth(power), by + halfFontSize);
		labels[labelCount++] = newLabel;
		by += tx;
		// by has moved 3 px (the old tx) below the plot so frequency ticks stick out beneath it;
		// tx now becomes the baseline of the frequency text.
		tx = 5 + by + halfFontSize;
		// frequency ticks on the horizontal axis
		if (logScale) {
			// One slot per 50 px. For each slot from the right, the frequency at its log2 position
			// is rounded up by niceStep and drawn at its own log2 position, so ticks land on round
			// values; a tick within 50 px of the last placed tick or of the left edge is skipped.
			final int vertNum = w/50;
			double freqL = MIN_POWER;
			if (minFreq >= 1) {
				freqL = Math.log(minFreq) * INV_LN2;
			}
			final double delta =
					(Math.log(maxFreq) * INV_LN2 - freqL) / vertNum;
			final double xStep = (double) w / vertNum;
			int nextX = w + 50;
			for (int i = vertNum; --i > 0;) {
				final int freq = (int)
						niceStep((float)
								Math.pow(2, freqL + i*delta));
				final int offX = lx + ((int)
						(((Math.log(freq)*INV_LN2 - freqL)/delta)*xStep));
				if (nextX - offX < 50) continue;
				if (offX - lx < 50) continue;
				if (labelCount >= labels.length) {
					labels = Arrays.copyOf(labels, labelCount + ap);
				}
				nextX = offX;
				String freqText = Integer.toString(freq);
				newLabel = new TextLabel();
				newLabel.setCenteredPosition(offX, ty, by, freqText,
						offX - (fm.stringWidth(freqText) >> 1), tx);
				labels[labelCount++] = newLabel;
			}
			// Room for both edge labels and the title: afterwards the length exceeds labelCount +
			// 3.
			if (labelCount + 3 >= labels.length) {
				labels = Arrays.copyOf(labels, labelCount + ap);
			}
			String freqText = Integer.toString(minFreq);
			newLabel = new TextLabel();
			newLabel.setCenteredPosition(lx, ty, by, freqText,
					lx - (fm.stringWidth(freqText) >> 1), tx);
			labels[labelCount++] = newLabel;
			freqText = Integer.toString(maxFreq);
			newLabel = new TextLabel();
			newLabel.setCenteredPosition(rx, ty, by, freqText,
					rx - (fm.stringWidth(freqText) >> 1), tx);
			labels[labelCount++] = newLabel;
		} else {
			final int vertNum = w/50;
			// dbStep holds a step in Hz here. For 0 to 22050 Hz over w = 500: 10 slots, 2205
			// rounded to 5000 Hz, 113 px per step; ticks fall at 5000, 10000 and 15000, while
			// 20000 at 453 px lies past lastX at 387.
			dbStep = (int) niceStep((float) ((maxFreq - minFreq) / Math.max(vertNum, 1)));
			final double freqDelta = (double) w / (maxFreq - minFreq);
			final int stepWidth = (int) (dbStep * freqDelta);
			final int lastX = rx - stepWidth;
			vert = dbStep;
			// Ticks count from 0 Hz. A tick too close to the left-edge label is skipped, and the
			// loop ends one step before the right edge. A plot narrower than 50 px gets none.
			if (((int) ((dbStep - minFreq) * freqDelta)) < stepWidth) vert += dbStep;
			for (int offX; stepWidth > 0 && (offX = lx + ((int) ((vert - minFreq) * freqDelta)))
					<= lastX; vert += dbStep) {
				if (labelCount >= labels.length) {
					labels = Arrays.copyOf(labels, labelCount + ap);
				}
				String freqText = Integer.toString(vert);
				newLabel = new TextLabel();
				newLabel.setCenteredPosition(offX, ty, by, freqText,
						offX - (fm.stringWidth(freqText) >> 1), tx);
				labels[labelCount++] = newLabel;
			}
			// Same room check as on the log axis: two edge labels plus the title.
			if (labelCount + 3 >= labels.length) {
				labels = Arrays.copyOf(labels, labelCount + ap);
			}
			String freqText = Integer.toString(minFreq);
			newLabel = new TextLabel();
			newLabel.setCenteredPosition(lx, ty, by, freqText,
					lx - (fm.stringWidth(freqText) >> 1), tx);
			labels[labelCount++] = newLabel;
			freqText = Integer.toString(maxFreq);
			newLabel = new TextLabel();
			newLabel.setCenteredPosition(rx, ty, by, freqText,
					rx - (fm.stringWidth(freqText) >> 1), tx);
			labels[labelCount++] = newLabel;
		}
		// The title sits right of the plot at its top, underlined for its own width, in the slot
		// the room check left free.
		newLabel = new TextLabel();
		newLabel.text = title;
		newLabel.textX = lx + w + 5;
		newLabel.textY = ty + fontSize;
		newLabel.x1 = newLabel.textX;
		newLabel.y1 = newLabel.textY + halfFontSize;
		newLabel.x2 = newLabel.textX + fm.stringWidth(title);
		newLabel.y2 = newLabel.y1;
		labels[labelCount++] = newLabel;
		return out;
	}
	
	/**
	 * Draws the values from spec[offset] as a filled area with an outline inside (x, y, w, h). Bin
	 * j sits at j * sampleRate / fftSize Hz, about 21.5 Hz per bin at 44100 Hz and 2048 points,
	 * mapped linearly or by log2 between minFreq and maxFreq; a value of maxDb meets the top edge
	 * and each dB lower moves dbDelta px down.
	 */
	private final void drawSpectrum(final Graphics g, final int x, final int y,
			final int w, final int h, final int offset) {
		// Clipping keeps points outside the frequency or dB range from drawing over the labels or
		// the other plot.
		g.setClip(x, y, w, h);
		Graphics2D g2 = (Graphics2D) g;
		g2.setComposite(AlphaComposite.getInstance(AlphaComposite.SRC_OVER,
				0.7f));
		g2.setRenderingHint(RenderingHints.KEY_ANTIALIASING,
				RenderingHints.VALUE_ANTIALIAS_ON);
		final double freqDelta = (double) sampleRate/buffer.length;
		final double dbDelta = h/Math.abs(maxDb - minDb);
		final double xDelta = w;
		double curX, delta;
		if (logScale) {
			curX = MIN_POWER;
			if (minFreq >= 1) curX = Math.log(minFreq) * INV_LN2;
			delta = xDelta/(Math.log(maxFreq) * INV_LN2 - curX);
		} else {
			delta = xDelta/(maxFreq - minFreq);
			curX = minFreq;
		}
		final int by = y + h;
		final int[] xs = this.polyX;
		this.polyY[0] = by;
		final int[] ys = this.polyY;
		final double[] spec = this.spectrum;
		// Bin 0 is 0 Hz, whose log2 is minus infinity, so in log mode it is placed at
		// log2(MIN_POWER) = -50, far left of the clip.
		final double startX = (logScale? Math.log(MIN_POWER)*INV_LN2: 0);
		int lx = x + (int) ((startX - curX)*delta);
		int ly = y - (int) ((spec[offset]-maxDb) * dbDelta);
		// sup and inf track the smallest and largest y of the bins that share the current pixel
		// column.
		int sup = ly, inf = ly;
		// Only fftSize / 2 bins are drawn; in mode 3 offset picks the half.
		final int len = buffer.length >> 1;
		for (int i = offset + 1, j = 1; j < len; ++j) {
			final double freq = j * freqDelta;
			final double pos = (logScale? Math.log(freq) * INV_LN2: freq);
			int tx = x + (int) ((pos - curX)*delta);
			int ty2 = y - (int) ((spec[i++] - maxDb) * dbDelta);
			// On reaching a new column: fill the area under the segment from the previous point
			// down to the bottom, draw the vertical extent of the bins collapsed into the previous
			// column, then draw the segment itself.
			if (tx != lx) {
				g.setColor(fillColor);
				if (tx - lx > 1) {
					// For a sloped segment wider than one pixel, a triangle covers the part
					// between the two points and a rectangle the part below the lower one (larger
					// y).
					if (ty2 == ly) {
						g.fillRect(lx, ty2, tx - lx, by - ty2);
					} else {
						xs[0] = lx; xs[1] = tx;
						ys[0] = ly; ys[1] = ty2;
						if (ty2 > ly) {
							xs[2] = lx; ys[2] = ty2;
							g.fillPolygon(xs, ys, 3);
							g.fillRect(lx, ty2, tx - lx, by - ty2);
						} else {
							xs[2] = tx; ys[2] = ly;
							g.fillPolygon(xs, ys, 3);
							g.fillRect(lx, ly, tx - lx, by - ly);
						}
					}
				} else {
					// A one-pixel step is filled with a single rectangle from the previous point.
					g.fillRect(lx, ly, tx - lx, by - ly);
				}
				g.setColor(lineColor);
				if (sup != inf) g.drawLine(lx, sup, lx, inf);
				g.drawLine(lx, ly, tx, ty2);
				inf = ty2;
				sup = ty2;
				ly = ty2;
				lx = tx;
			} else {
				// Several bins fall in this column, e.g. about two per pixel when 1024 bins span
				// 500 px; only their extremes are kept.
				if (inf < ty2) inf = ty2;
				if (sup > ty2) sup = ty2;
			}
		}
	}
	
	@Override
	public final void paintComponent(final Graphics g) {
		if (dataDirty) {
			// The loops read buffer[bl[k]] and buffer[bl[k] + 1] as a and b of pair k and take a*a
			// + b*b as its power.
			final int[] bl = fft.getBitReverse();
			final int len = buffer.length >> 1;
			int ns = 0, nf = 0;
			// applyWindow with 1 (Right in setMode) fills the upper half of spectrum first; then
			// applyWindow with 0 refills buffer for the shared loop below, which writes the lower
			// half. nf must return to 0, or that loop would run no iterations.
			if (mode == 3) {
				fft.applyWindow(samples, 1, buffer);
				for (int i = len, j; nf < len;) {
					j = bl[nf++];
					final double a = buffer[j++], b = buffer[j];
					spectrum[i++] = ((Math.log(a*a+b*b) - LN_2_30)
							* DB_PER_LOG10);
				}
				fft.applyWindow(samples, 0, buffer);
				ns = 0;
				nf = 0;
			}
			if (mode != 3) {
				// Modes 0 to 2 pass the mode itself to applyWindow and fill spectrum from index 0.
				fft.applyWindow(samples, mode, buffer);
			}
			for (int j; nf < len;) {
				j = bl[nf++];
				final double a = buffer[j++], b = buffer[j];
				spectrum[ns++] = ((Math.log(a*a+b*b) - LN_2_30)
						* DB_PER_LOG10);
			}
			dataDirty = false;
		}
		int width = getWidth(), height = getHeight();
		// Labels are rebuilt only when the size changed or a setter reset lastWidth or lastHeight.
		if (lastWidth != width || lastHeight != height) {
			clearLabels();
			// Mode 3 splits the height into two equal plots, each laying out its own axes into the
			// same label array.
			if (mode == 3) {
				String title;
				final int half = height >> 1;
				labelCount = 0;
				title = Messages.getString("Left");
				layoutLabels(g, 0, 0, width, half, title, leftRect);
				title = Messages.getString("Right");
				layoutLabels(g, 0, half, width, half, title, rightRect);
			} else {
				String title = "Mix";
				if (mode == 0) title = "Left";
				if (mode == 1) title = "Right";
				title = Messages.getString(title);
				labelCount = 0;
				layoutLabels(g, 0, 0, width, height, title, leftRect);
			}
			lastWidth = width;
			lastHeight = height;
		}
		// Plot backgrounds are painted first, then labels and grid lines over them, then the
		// translucent spectrum on top.
		g.setColor(background);
		if (mode == 3) {
			g.fillRect(leftRect.x, leftRect.y, leftRect.width, leftRect.height);
			g.fillRect(rightRect.x, rightRect.y, rightRect.width,
					rightRect.height);
			g.setColor(Color.BLACK);
			for (int i = 0; i < labelCount; ++i) {
				final TextLabel label = labels[i];
				g.drawLine(label.x1, label.y1, label.x2, label.y2);
				g.drawString(label.text, label.textX, label.textY);
			}
			drawSpectrum(g, leftRect.x, leftRect.y, leftRect.width,
					leftRect.height, 0);
			drawSpectrum(g, rightRect.x, rightRect.y, rightRect.width,
					rightRect.height, (fft.getSize() >> 1));
		} else {
			g.fillRect(leftRect.x, leftRect.y, leftRect.width, leftRect.height);
			g.setColor(Color.BLACK);
			for (int i = 0; i < labelCount; ++i) {
				final TextLabel label = labels[i];
				g.drawLine(label.x1, label.y1, label.x2, label.y2);
				g.drawString(label.text, label.textX, label.textY);
			}
			drawSpectrum(g, leftRect.x, leftRect.y, leftRect.width,
					leftRect.height, 0);
		}
	}
	
	@Override
	public final void onCommand(final Object source, int command) {
		// While the component is not on screen, the ring is neither read nor repainted.
		if (!isShowing()) return;
		switch (command) {
			// Only command 4 is handled: it reads samples.length values (twice fftSize) from the
			// ring into samples, marks the data dirty and requests a repaint.
			case 4:
				((RingBuffer) source).read(samples, samples.length);
				dataDirty = true;
				repaint();
				break;
		}
	}
}
