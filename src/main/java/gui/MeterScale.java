/*
 * Paints a vertical decibel scale beside the LevelMeter bars, running from 0 at the top to 60 at
 * the bottom, as short tick lines with optional numeric labels. updateLayout measures the label
 * strings in the current font to size the component and to set the label baseline and height that
 * MeterPanel reads for its meter borders. paintComponent recomputes the cached TickLine and
 * ScaleLabel positions only when the component size differs from the cached width and height.
 * setOrientation and setShowLabels set height to -1 to force that recomputation on the next paint.
 */
package gui;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.Graphics;
import java.awt.GraphicsConfiguration;
import java.awt.GraphicsEnvironment;
import java.awt.Insets;
import java.awt.Window;
import java.awt.font.FontRenderContext;
import java.awt.font.GlyphVector;
import java.awt.geom.Rectangle2D;

import javax.swing.JComponent;
import javax.swing.SwingConstants;
import javax.swing.SwingUtilities;

final class MeterScale extends JComponent implements SwingConstants {

    /**
     * Each entry is a fraction of the tick-axis height, measured downward, for the matching label.
     * It equals LevelMeter.levelToFraction of the negated label value; for example, 35 gives 3/200
     * * 35 + 0.25 = 0.775, so each tick lines up with the bar edge at that level.
     */
    private static final float[] tick_positions = {
        1.0f, .95f, .85f, 0.775f, .7f, .6f, .5f, .375f, .25f, 0.125f, 0.0f
    };
    private static final String[] scale_labels = {
            "60", "50", "40", "35", "30", "25", "20", "15", "10", "5", "0"
    };
    private ScaleLabel labels[] = null;
    private TickLine ticks[] = null;

    private int align = RIGHT;
    private boolean layout_labels = false;
    /**
     * Size used for the last tick computation; -1 forces the next paint to recompute.
     */
    private int width = -1;
    private int height = -1;
    private int scale_font_baseline;
    private int scale_label_height;
    private int scale_max_label_width;
    private int meter_size = 0;

    MeterScale() {
        setPreferredSize(new Dimension(20, 20));
        setOpaque(true);
        updateLayout();
    }

    final int labelBaseline() {
        return scale_font_baseline;
    }

    final int labelHeight() {
        return scale_label_height;
    }

    private final void updateLayout() {
        scale_max_label_width = 0;
        scale_font_baseline = 0;
        scale_label_height = 0;
        // Without labels all three label metrics stay 0, so the cell holds only ticks and
        // MeterPanel pads the meters by 0 at top and bottom.
        if (layout_labels) {
            Window       w    = SwingUtilities.getWindowAncestor(this);

            // A window's graphics configuration is used when there is one, so measurements use its
            // normalizing transform; otherwise the default screen's configuration is used.
            GraphicsConfiguration gc = null;
            if (w != null) {
                gc = w.getGraphicsConfiguration();
            } else {
                // find some graphics configuration that is used, e.g. the default screen
                gc = (GraphicsEnvironment.getLocalGraphicsEnvironment().
                        getDefaultScreenDevice().getDefaultConfiguration());
            }

            FontRenderContext frc  = new FontRenderContext(gc.getNormalizingTransform(), false, false);
            scale_max_label_width  = 0;

            int  h = 0;
            Font f = getFont();

            for (int i = 0; i < scale_labels.length; i += 1) {
                GlyphVector gv = f.createGlyphVector(frc, scale_labels[i]);
                Rectangle2D bb = gv.getLogicalBounds();
                scale_max_label_width = Math.max(
                        scale_max_label_width, (int) (bb.getWidth() + 0.5));
                h                     = Math.max(
                        h, (int) (bb.getHeight() + 0.5));
            }

            scale_max_label_width += 2;

            // Half the tallest label's height goes above the top tick and half below the bottom
            // tick, so labels centred on the end ticks have room.
            scale_font_baseline    = (h >> 1);
            scale_label_height     = scale_font_baseline;
        }
        final Insets insets   = getInsets();
        // The cell is 4 px for one tick column, 4 more for the second column in CENTER, plus the
        // padded label width. For example, 10 px labels give 12, so a CENTER cell is 4 + 4 + 12 =
        // 20.
        final int    cellSize = 4 + (align == CENTER ? 4 : 0) + scale_max_label_width;
        // A non-positive meter_size keeps the current preferred height; otherwise the height is 2
        // * meter_size - 1 plus the insets.
        Dimension    size     = new Dimension(
            insets.left + cellSize + insets.right,
            (meter_size <= 0 ?
                getPreferredSize().height :
                (meter_size << 1) - 1 + insets.top + insets.bottom));
        setPreferredSize(size);
        setMinimumSize(new Dimension(size.width, insets.top + insets.bottom + 2));
        // The width is pinned to the preferred width and the maximum height is left unchanged, so
        // a horizontal BoxLayout can stretch the scale only vertically.
        setMaximumSize(new Dimension(size.width, getMaximumSize().height));
    }

    final void setOrientation(final int alignment) {
        if (align == alignment) {
            return;
        }
        switch (alignment) {
            case CENTER:
            case LEFT:
            case RIGHT:
                break;
            default:
                throw new IllegalArgumentException(Integer.toString(alignment));
        }
        align  = alignment;
        height = -1;
        updateLayout();
        repaint();
    }

    final void setShowLabels(final boolean on) {
        if (layout_labels != on) {
            layout_labels = on;
            if (on) {
                // The label array is created only when labels are switched on. When they are
                // switched off the old array remains, but paint skips it.
                labels = new ScaleLabel[scale_labels.length];
                for (int i = 0; i < scale_labels.length; i += 1) {
                    labels[i] = new ScaleLabel(scale_labels[i]);
                }
            }
            height = -1;
            updateLayout();
            repaint();
        }
    }

    @Override
    public final void paintComponent(final Graphics g) {
        g.setColor(Color.BLACK);

        final int new_width = getWidth();
        final int new_height = getHeight();
        g.fillRect(0, 0, new_width, new_height);

        g.setColor(Color.WHITE);
        if (new_width != width || new_height != height) {
            width  = new_width;
            height = new_height;

            int align_val  = 0;
            int width_mult = 0;

            // For CENTER and LEFT the tick column sits at the left inset and the labels start 4 px
            // further in. For RIGHT the ticks sit at the right edge and the labels start at the
            // left inset.
            switch (align) {
                case CENTER:
                case LEFT:
                    align_val  = 4;
                    width_mult = 0;
                    break;
                case RIGHT:
                    align_val  = 0;
                    width_mult = 1;
                    break;
                default:
                    assert false : align;
            }

            // Compute tick positions
            ticks = new TickLine[align != CENTER ?
                (tick_positions.length + 20 - 4) :
                2 * (tick_positions.length + 20 - 4)];
            int ticks_off = 0;

            final Insets insets = getInsets();
            final int  meter_w    =
                width - (insets.left + insets.right);
            // Leave room for half a label above the top and below the bottom tick.
            final int  meter_h    = height - (insets.top + insets.bottom +
                    scale_font_baseline + scale_label_height + 1);
            // Spacing of the minor ticks.
            final float step = 1 / 40.0f * meter_h;

            // Track X coordinate of left tick row.
            final int l_x = (meter_w - 3) * width_mult + insets.left;
            // Take the baseline as axis of Y's.
            final int base_y = insets.top + scale_font_baseline;

            // Major ticks are 3 px long. For example, with meter_h 200 the 35 tick lies 0.775 *
            // 200 = 155 px below base_y.
            for (int i = 0, len = tick_positions.length; i < len; i += 1) {
                int y    = base_y + (int) (tick_positions[i] * meter_h);
                TickLine tickLine = new TickLine();
                tickLine.startX = l_x;
                tickLine.startY = y;
                tickLine.endX = l_x + 3;
                tickLine.endY = y;
                ticks[ticks_off++] = tickLine;
            }

            // Add in-between ticks on the left.
            for (int i = 0; i < 20; i += 1) {
                // Minor ticks mark each dB from 1 to 19 at i / 40 of the height, the same linear
                // slope levelToFraction uses up to 20 dB. Multiples of 5 are skipped because major
                // ticks already mark them.
                if ((i % 5) != 0) {
                    TickLine tickLine = new TickLine();
                    tickLine.startX = l_x;
                    tickLine.startY = base_y + (int) (i * step);
                    tickLine.endX = l_x + 2;
                    tickLine.endY = tickLine.startY;
                    ticks[ticks_off++] = tickLine;
                }
            }

            // The second column mirrors the first at the right edge, with its ticks extending
            // leftward to end at r_x.
            if (align == CENTER) {
                // Add right hand side ticks.
                final int r_x = l_x + meter_w - 1;

                // Add tick lines on right.
                for (int i = 0, len = tick_positions.length; i < len; i += 1) {
                    int y    = base_y + (int) (tick_positions[i] * meter_h);
                    TickLine tickLine = new TickLine();
                    tickLine.startX = r_x - 3;
                    tickLine.startY = y;
                    tickLine.endX = r_x;
                    tickLine.endY = y;
                    ticks[ticks_off++] = tickLine;
                }

                // Add in-between ticks on the right
                for (int i = 0; i < 20; i += 1) {
                    if ((i % 5) != 0) {
                        TickLine tickLine = new TickLine();
                        tickLine.startX = r_x - 2;
                        tickLine.startY = base_y + (int) (i * step);
                        tickLine.endX = r_x;
                        tickLine.endY = tickLine.startY;
                        ticks[ticks_off++] = tickLine;
                    }
                }

            }

            if (layout_labels) {
                // Center each label horizontally in the label column.
                int x = insets.left + align_val;
                int y = insets.top + scale_font_baseline;
                final FontMetrics fm = g.getFontMetrics();

                // Half the font size is added to each tick's y, so each label's text baseline sits
                // that far below its tick.
                int font_h2  = getFont().getSize() >> 1;
                for (int i = 0, len = scale_labels.length; i < len; i += 1) {
                    ScaleLabel label = labels[i];
                    label.x = x + ((scale_max_label_width - fm.stringWidth(scale_labels[i])) >> 1);
                    label.y = y + (int) (meter_h *
                        tick_positions[i] + font_h2);
                }
            }
        }
        // The cached tick lines are drawn on every paint, whether or not they were just
        // recomputed.
        final TickLine tick_lines[] = ticks;
        final int tick_count = tick_lines.length;
        for (int i = 0; i < tick_count; i++) {
            TickLine tick = tick_lines[i];
            g.drawLine(tick.startX, tick.startY, tick.endX, tick.endY);
        }

        if (layout_labels) {
            final ScaleLabel label_list[] = labels;
            final int label_count = label_list.length;
            for (int i = 0; i < label_count; i++) {
                ScaleLabel label = label_list[i];
                g.drawString(label.text, label.x, label.y);
            }

        }
    }
}
