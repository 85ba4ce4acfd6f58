package gui;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Insets;
import java.awt.Paint;
import java.awt.Rectangle;
import java.awt.TexturePaint;
import java.awt.event.ComponentEvent;
import java.awt.event.ComponentListener;
import java.awt.geom.AffineTransform;
import java.awt.image.BufferedImage;

import javax.swing.JComponent;

/**
 * A stereo audio-level meter with peak hold.
 */
final class LevelMeter extends JComponent implements ComponentListener {

    /**
     * The time a peak is held above the level bar, in milliseconds.
     */
    private int peakHoldMillis = 2500;

    /**
     * The audio level on the left hand (primary) meter side.
     */
    private float level_l;

    /**
     * The audio level on the right hand (secondary) meter side.
     */
    private float level_r;

    /**
     * The peak level on the left hand (primary) meter side.
     */
    private float peak_l;

    /**
     * The meter height in pixels.
     * This is only set when this LevelMeter is resized.
     */
    private int meter_h = 0;

    /**
     * The meter width in pixels.
     * This is only set when this LevelMeter is resized.
     */
    private int meter_w = 0;

    /**
     * The time stamp of the most recent level update.
     */
    private long current_time = System.currentTimeMillis();

    /**
     * The time stamp until when a peak is held.
     *
     * @see #peakHoldMillis
     */
    private long hold_peak;

    /**
     * When show_peak is false, setLevelsAt stops tracking peak_l and no marker is drawn. When
     * stereo is false, level_r is no longer updated and paintComponent takes the single-surface
     * branch.
     */
    private boolean show_peak = true;
    private boolean stereo = true;

    /**
     * Two rows of 10 opaque ARGB pixels: a shaded row and an all-black row. gradientPaint tiles
     * them, resampled to the meter width, down the unlit part.
     */
    private static final int gradient_colors[] = {
        0xff000000, 0xff343434, 0xff484848, 0xff5c5c5c, 0xff5c5c5c,
        0xff5c5c5c, 0xff5c5c5c, 0xff5c5c5c, 0xff484848, 0xff343434,
        0xff000000, 0xff000000, 0xff000000, 0xff000000, 0xff000000,
        0xff000000, 0xff000000, 0xff000000, 0xff000000, 0xff000000,
    };

    /**
     * The bar tables are 10 RGB pixels wide with no alpha. buildBarColors adds full alpha and
     * blends each table toward its dim partner, from the top row to the last bar row.
     */
    private static final int background_colors[] = {
        0x006800, 0x55b937, 0x76e54e, 0x90e862, 0x8be863,
        0x83e868, 0x7ce860, 0x88eb76, 0x59b44c, 0x40633a,
    };

    private static final int background_dim_colors[] = {
        0x006800, 0x2fb64b, 0x43e267, 0x57e57f, 0x57e57a,
        0x58e674, 0x59e66f, 0x6bea7a, 0x48b151, 0x39623d,
    };

    private static final int lit_colors[] = {
        0x000000, 0xb72929, 0xff3c3c, 0xff6b6b, 0xff6b6b,
        0xff6b6b, 0xff6b6b, 0xffa7a7, 0xff3c3c, 0xb72929,
    };

    private static final int lit_dim_colors[] = {
        0x000000, 0x008e00, 0x00c800, 0x02ff02, 0x02ff02,
        0x02ff02, 0x02ff02, 0x68ff68, 0x00c800, 0x008e00,
    };

    private Paint gradientPaint;
    private BufferedImage gradientImage;
    private BufferedImage backgroundImage;
    private BufferedImage litImage;

    /**
     * Turns a natural log of an amplitude into decibels, 20 * log10(a); e.g. a = 0.5 gives about
     * -6.02 dB.
     */
    private static final double log_scale_l = 20.0 / Math.log(10.0);
    private static final double log_scale_r = 20.0 / Math.log(10.0);

    /**
     * Cached by updateSize. After a border change, updateSize must run again, or resizing and
     * painting keep using the old insets.
     */
    private Insets insets;

    LevelMeter() {
        setOpaque(true);
        addComponentListener(this);
        updateSize(0);
        reset();
    }

    /**
     * Preferred width is 10 pixels plus insets, the width of the color tables, so that width needs
     * no resampling. A positive height counts bar rows at two pixels each (a bar row and a black
     * row): 101 gives 202 pixels plus insets. Zero or less keeps the current preferred height.
     */
    final void updateSize(final int height) {
        insets = getInsets();
        setMinimumSize(new Dimension(4, 2 + insets.top + insets.bottom));
        setPreferredSize(new Dimension(
            10 + insets.left + insets.right,
            height <= 0 ?
                getPreferredSize().height :
                (height << 1) + insets.top + insets.bottom));
    }

    /**
     * -160 dBFS lies far below -60 dBFS, where levelToFraction already reaches 1, so no rows are
     * lit.
     */
    final void reset() {
        level_l = -160.0f;
        level_r = -160.0f;
        peak_l = -160.0f;
        hold_peak = System.currentTimeMillis();
        repaint();
    }

    final void setPeakHoldEnabled(final boolean on) {
        show_peak = on;
        if (!on) peak_l = -160.0f;
        repaint();
    }

    final void setStereo(final boolean on) {
        stereo = on;
        if (!on) level_r = -160.0f;
        repaint();
    }

    /**
     * Transforms the given level display value to a corresponding
     * meter fill height in the interval [0, 1].
     *
     * @param db_full_scale The level display value in dBFS.
     *        A typical value is {@code -160.0f}.
     * @return The height of the fill region. The interval is [0, 1].
     */
    private static final float levelToFraction(final float db_full_scale) {
        // Piecewise linear and continuous: 0 dB -> 0, -20 -> 0.5, -30 -> 0.7, -40 -> 0.85, -50 ->
        // 0.95, -60 and below -> 1; positive dB clamps to 0. The fraction grows as the level
        // falls. MeterScale's tick_positions use the same points.
        final float x = -db_full_scale;  // Inverted logarithmic level.
        return
            x <= 30.0f ?
                x <= 20.0f ?
                    Math.max(0.0f, 1 / 40.0f * x) :
                    1 / 50.0f * x + 0.1f :
                x <= 50.0f ?
                    x <= 40.0f ?
                        3 / 200.0f * x + 0.25f :
                        1 / 100.0f * x + 0.45f :
                    x <= 60.0f ?
                        1 / 200.0f * x + 0.70f :
                        1.0f;
    }

    /**
     * level is a linear amplitude with 1.0 at full scale. Zero gives negative infinity dB, which
     * lets the bar fall at its limited rate instead of dropping at once. time is in milliseconds.
     */
    final void setLevelsAt(final float level, final float level_right_channel, final long time) {
        // Compute logarithmic levels.
        // log_scale should be: 20.0 / log(10.0).
        final float log_level = (float) (Math.log(level) * log_scale_l);

        // Rise immediately, fall with a limited speed.
        if (log_level >= this.level_l) {
            this.level_l = log_level;
        } else {
            // Fall rate in dB per millisecond: 2/150 (about 13.3 dB/s) above -20 dB, 1/62.5 (16
            // dB/s) below. E.g. 150 ms between updates at -10 dB lowers the bar by 2 dB.
            final float speed = this.level_l > -20.0f ? 2.0f / 150.0f : 1 / 62.5f;
            this.level_l = Math.max(log_level, this.level_l - speed * (time - current_time));
        }
        if (stereo) {
            final float log_level_r = (float) (Math.log(level_right_channel) * log_scale_r);
            if (log_level_r > this.level_r) {
                this.level_r = log_level_r;
            } else {
                final float speed = this.level_r > -20.0f ? 2.0f / 150.0f : 1 / 62.5f;
                this.level_r = Math.max(log_level_r, this.level_r - speed * (time - current_time));
            }
        }

        if (show_peak) {
            if (this.level_l >= this.peak_l) {
                peak_l = this.level_l;
                // The peak follows only the left level. It is held for peakHoldMillis, so with
                // 2500 a peak set at t = 1000 starts falling after t = 3500.
                hold_peak = time + peakHoldMillis;
            } else if (time > hold_peak) {
                final float speed = this.peak_l > -20.0f ? 2.0f / 150.0f : 1 / 62.5f;
                // current_time still holds the previous update, so the difference is negative and
                // the peak falls at the bar rates.
                peak_l += speed * (current_time - time);
            }
        }
        // Must stay after all three rate computations, which measure elapsed time from the
        // previous update.
        current_time = time;
        repaint();
    }

    /**
     * Updates this level meter with the given audio levels.
     *
     * @param level_l The primary channel (source 0 or left hand side).
     * @param level_r The secondary channel (source 1 or right hand side).
     */
    final void setLevels(final float level_l, final float level_r) {
        setLevelsAt(level_l, level_r, System.currentTimeMillis());
    }

    @Override
    public final void paintComponent(final Graphics gr) {
        super.paintComponent(gr);

        final int meter_h = this.meter_h;
        final int meter_w = this.meter_w;

        gr.setColor(Color.BLACK);
        gr.fillRect(0, 0, getWidth(), getHeight());

        // Fill region height, in range [0, height].
        final int peak_h = (int) (levelToFraction(peak_l) * meter_h) & ~1;
        // Clearing the low bit puts every edge on an even row, a bar row rather than a black
        // separator row; e.g. 0.5 * 202 = 101 becomes 100.
        final int fill_l = (int) (levelToFraction(level_l) * meter_h) & ~1;
        // fill_r stays at least 4 rows below fill_l, capped at meter_h, so the lit band between
        // them is never empty or inverted, even when the right channel is louder; e.g. fill_l =
        // 100 and a right value of 90 give 104.
        final int fill_r =
            Math.max(
                (int) (levelToFraction(level_r) * meter_h) & ~1,
                Math.min(fill_l + 4, meter_h));

        final Graphics2D gr2 = (Graphics2D) gr;
        // Restored at the end so the insets translation does not stay on the Graphics.
        final AffineTransform tf = gr2.getTransform();
        gr2.translate(insets.left, insets.top);
        gr2.setPaint(gradientPaint);
        if (stereo) {
            // Draw gradient as primary surface.
            gr2.fillRect(0, 0, meter_w, fill_r + 1);

            // Draw peak marker.
            if (show_peak) gr2.drawImage(litImage,
                0, peak_h, meter_w, peak_h + 1,
                0, peak_h, meter_w, peak_h + 1, this);

            // Draw secondary surface (which may over-paint the peak marker)
            gr2.drawImage(litImage,
                0, fill_l, meter_w, Math.min(meter_h, fill_r),
                0, fill_l, meter_w, Math.min(meter_h, fill_r), this);

            gr2.drawImage(backgroundImage,
                 0, fill_r + 2, meter_w, meter_h,
                 0, fill_r + 2, meter_w, meter_h, this);
        } else {
            // Draw gradient as primary surface.
            gr2.fillRect(0, 0, meter_w, fill_l);

            // Draw peak marker.
            if (show_peak) gr2.drawImage(litImage,
                0, peak_h, meter_w, peak_h + 1,
                0, peak_h, meter_w, peak_h + 1, this);

            // Draw secondary surface (which may over-paint the peak marker)
            gr2.drawImage(litImage,
                0, fill_l, meter_w, meter_h,
                0, fill_l, meter_w, meter_h, this);
        }
        gr2.setTransform(tf);
    }

    /**
     * Widens or narrows rows of old_size colors to new_size. The first half stays at the left and
     * the rest at the right. Narrowing drops the middle; widening fills the gap with the color
     * after the first half. E.g. one row, 10 -> 14: columns 0-4 and 9-13 come from 0-4 and 5-9,
     * and 5-8 repeat color 5.
     */
    private static final int[] resampleColors(final int colors[], int old_size, final int new_size, final int rows) {

        // Take symmetric number of high and low intensity levels for central alignment.
        final int min_size = Math.min(old_size, new_size);
        // An odd width puts the extra color in the right half: 7 gives 3 left and 4 right.
        final int high_size = min_size >> 1;
        final int high_size_back = min_size - high_size;
        final int high_size_gap = new_size - old_size;
        final int resampled[] = new int[new_size * rows];

        // Copy the first half of each row to the left and its last half to the right.
        for (int h = 0, i = 0, k = old_size - high_size_back, x = 0, y = new_size - high_size_back;
            h < rows;
            ++h, i += old_size, k += old_size, x += new_size, y += new_size) {
            System.arraycopy(colors, i, resampled, x, high_size);
            System.arraycopy(colors, k, resampled, y, high_size_back);
        }

        /* When scaling up, fill the gap between both halves with the
         * color that follows the first half in the original row.
         */
        if (high_size_gap > 0) {
            for (int y0 = 0, i = high_size, y1 = high_size;
                y0 < rows;
                ++y0, i += old_size, y1 += old_size) {
                final int color = colors[i];
                final int l = y1 + high_size_gap;
                while (y1 < l) {
                    resampled[y1++] = color;
                }
            }
        }
        return resampled;
    }

    /**
     * Even rows blend from the first table at row 0 to the second at row meter_h - 2; odd rows are
     * opaque black. meter_h must be even, since each pass writes a row and the one below it.
     */
    private static final int[] buildBarColors(final int meter_w, final int meter_h, final int primary_colors[], final int secondary_colors[]) {
        // ARGB pixels, every second row black.
        final int meter[] = new int[meter_w * meter_h];
        final float[] hsb_begin = new float[3];
        final float[] hsb_end = new float[3];
        // Makes row meter_h - 2 the pure secondary color; e.g. meter_h = 202 gives a step of
        // 1/200, so row 100 is an even mix.
        final float grad_step = 1.0f / (meter_h - 2);

        // Resample the 10 pixel wide color rows to the meter width.
        int table_w = 10;
        int[] src_colors = primary_colors;
        int[] src_colors_secondary = secondary_colors;
        if (meter_w != table_w) {
            src_colors = resampleColors(
                primary_colors, table_w, meter_w, 1);
            src_colors_secondary = resampleColors(
                secondary_colors, table_w, meter_w, 1);
        }
        for (int x = 0; x < meter_w; ++x) {
            // Transform colors to HSB model and interpolate between them
            final int c0 = src_colors[x];
            Color.RGBtoHSB(c0 >> 16 & 0xff, c0 >> 8 & 0xff, c0 & 0xff, hsb_begin);
            final int c1 = src_colors_secondary[x];
            Color.RGBtoHSB(c1 >> 16 & 0xff, c1 >> 8 & 0xff, c1 & 0xff, hsb_end);
            for (int y = 0, idx = x; y < meter_h; y += 2, idx += meter_w << 1) {
                final float factor_a = 1.0f - y * grad_step;
                final float factor_b = y * grad_step;
                meter[idx] = 0xff000000 |
                    Color.HSBtoRGB(
                        hsb_begin[0] * factor_a + hsb_end[0] * factor_b,
                        hsb_begin[1] * factor_a + hsb_end[1] * factor_b,
                        hsb_begin[2] * factor_a + hsb_end[2] * factor_b
                    );
                meter[idx + meter_w] = 0xff000000;
            }
        }
        return meter;
    }

    private final void rebuildImages() {
        final int meter_h = this.meter_h;
        final int meter_w = this.meter_w;

        // Recompute gradient image if it's missing or outdated
        if (gradientImage == null || gradientImage.getWidth() != meter_w) {
            int[] gradient =
                meter_w == 10 ? gradient_colors :
                    resampleColors(
                        gradient_colors, 10, meter_w, 2);

            gradientImage = new BufferedImage(meter_w, 2, BufferedImage.TYPE_INT_ARGB);
            gradientImage.setRGB(0, 0, meter_w, 2, gradient, 0, meter_w);
            gradientPaint = new TexturePaint(gradientImage, new Rectangle(0, 0, meter_w, 2));
        }

        int[] meter = buildBarColors(meter_w, meter_h, background_colors, background_dim_colors);
        backgroundImage = new BufferedImage(meter_w, meter_h, BufferedImage.TYPE_INT_ARGB);
        backgroundImage.setRGB(0, 0, meter_w, meter_h, meter, 0, meter_w);

        meter = buildBarColors(meter_w, meter_h, lit_colors, lit_dim_colors);
        litImage = new BufferedImage(meter_w, meter_h, BufferedImage.TYPE_INT_ARGB);
        litImage.setRGB(0, 0, meter_w, meter_h, meter, 0, meter_w);
    }

    @Override
    public final void componentResized(ComponentEvent e) {
        // Rounds the inner height up to even, as buildBarColors requires; e.g. 203 becomes 204.
        this.meter_w = getWidth() - (insets.left + insets.right);
        this.meter_h = (getHeight() - (insets.top + insets.bottom) + 1) & ~1;

        rebuildImages();
    }

    /**
     * Ignored.
     */
    @Override
    public final void componentMoved(ComponentEvent e) {
    }

    /**
     * Ignored.
     */
    @Override
    public final void componentShown(ComponentEvent e) {
    }

    /**
     * Ignored.
     */
    @Override
    public final void componentHidden(ComponentEvent e) {
    }
}
