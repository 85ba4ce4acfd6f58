/*
 * Lays out a horizontal row of LevelMeter components with an optional MeterScale placed among
 * them, and passes audio levels from a PeakTracker to the meters. Each setter compares against its
 * stored flag and returns early when nothing changes. Changes that alter which components exist
 * call rebuild, which discards and recreates every meter. Border and visibility changes call
 * refreshMeters, which only reassigns borders and sizes on the existing meters. Meter borders take
 * their top and bottom insets from the scale's label metrics, so the bars line up with the scale's
 * tick axis.
 */
package gui;

import java.awt.Color;
import java.awt.Graphics;
import java.awt.Insets;

import javax.swing.BorderFactory;
import javax.swing.BoxLayout;
import javax.swing.JPanel;
import javax.swing.SwingConstants;
import javax.swing.border.Border;

import app.audio.LevelListener;
import app.audio.PeakTracker;

/**
 * A panel of level meters with an optional scale.
 */
final class MeterPanel extends JPanel implements LevelListener, SwingConstants {

    protected LevelMeter meters[];
    protected MeterScale scale;
    private int mode;
    private int align;
    private boolean scale_vis;
    private boolean show_labels;
    private int meters_cnt;
    private boolean bordered;
    private boolean stereo;
    private boolean hold;

    /**
     * setMeterCount runs first so that meters exists before setPeakHold and setStereo loop over
     * it. The label, visibility and mode flags are set while scale is still null, so
     * setScaleEnabled then creates a scale that already uses them. mode starts at 0, which equals
     * CENTER, so setLayoutMode(CENTER) returns early and align keeps its initial CENTER value.
     */
    MeterPanel(int num, PeakTracker peakTracker) {
        setLayout(new BoxLayout(this, BoxLayout.X_AXIS));
        setMeterCount(num);
        setShowLabels(true);
        setScaleVisible(true);
        setLayoutMode(CENTER);
        setScaleEnabled(true);
        setBordered(false);
        setPeakHold(true);
        setStereo(true);

        peakTracker.setListener(this);
    }

    final void setBordered(boolean on) {
        if (bordered == on) {
            return;
        }
        bordered = on;
        setBorder(on ? new RoundedShadowBorder() : null);
        refreshMeters();
    }

    final void setScaleEnabled(boolean on) {
        if (on == (scale != null)) {
            return;
        }
        // A new scale copies the stored flags, so settings made while no scale existed still apply
        // to it.
        if (on) {
            scale = new MeterScale();
            scale.setFont(getFont());
            scale.setVisible(scale_vis);
            scale.setOrientation(align);
            scale.setShowLabels(show_labels);
        } else {
            scale = null;
        }
        rebuild();
    }

    /**
     * Sets where the scale is placed: {@code CENTER}, {@code LEFT} or {@code RIGHT}.
     */
    final void setLayoutMode(int mode) {
        if (this.mode == mode) {
            return;
        }
        // The scale's orientation mirrors its placement: a scale placed LEFT gets RIGHT
        // orientation so its ticks face the meters beside it, and the reverse. An unknown mode
        // throws before any field changes.
        int align = 0;
        switch (mode) {
            case CENTER:
                align = CENTER;
                break;
            case LEFT:
                align = RIGHT;
                break;
            case RIGHT:
                align = LEFT;
                break;
            default:
                throw new IllegalArgumentException(Integer.toString(mode));
        }
        this.mode = mode;
        this.align = align;
        if (scale != null) {
            scale.setOrientation(align);
            rebuild();
        }
    }

    final void setShowLabels(boolean on) {
        if (show_labels != on) {
            show_labels = on;
            if (scale != null) {
                scale.setShowLabels(show_labels);
            }
        }
    }

    final void setScaleVisible(boolean on) {
        if (scale_vis != on) {
            scale_vis = on;
            if (scale != null) {
                scale.setVisible(scale_vis);
                refreshMeters();
            }

        }
    }

    private final void setMeterCount(int num) {
        if (num != meters_cnt) {
            meters_cnt = num;
            rebuild();
        }

    }

    final void setStereo(boolean on) {
        if (stereo == on) {
            return;
        }
        stereo = on;
        for (int i = 0; i < meters.length; i++) {
            meters[i].setStereo(on);
        }
    }

    final void setPeakHold(boolean on) {
        if (hold == on) {
            return;
        }
        hold = on;
        for (int i = 0; i < meters.length; i++) {
            meters[i].setPeakHoldEnabled(on);
        }
    }

    @Override
    public final void paintComponent(Graphics graphics) {
        super.paintComponent(graphics);
        Insets i = getInsets();
        graphics.setColor(Color.BLACK);
        graphics.fillRect(i.left, i.top, getWidth() - (i.left + i.right),
                getHeight() - (i.top + i.bottom));
    }

    private final void rebuild() {
        removeAll();

        // With a scale, the top and bottom insets of each meter equal the scale's label baseline
        // and label height, matching the margins MeterScale leaves above its top tick and below
        // its bottom tick. The tail border has no right inset, so neighbouring meters are one
        // pixel column apart.
        final Border header = scale == null ? BorderFactory.createEmptyBorder(1, 1, 1, 1)
                : BorderFactory.createEmptyBorder(scale.labelBaseline(), 1, scale.labelHeight(), 1);
        final Border tail = scale == null ? BorderFactory.createEmptyBorder(1, 1, 1, 0)
                : BorderFactory.createEmptyBorder(scale.labelBaseline(), 1, scale.labelHeight(), 0);
        // Indices of the meters that get the header border, or -1.
        final int border_head_idx = (bordered && (!scale_vis || mode != RIGHT)) ? -1 : meters_cnt - 1;
        // In CENTER mode the scale is inserted at getComponentCount() >> 1, which equals
        // meters_cnt >> 1, so this is the meter just after the scale. For example, with 2 meters
        // the order is meter 0, scale, meter 1, and meter 1 gets the header border.
        final int border_scale_idx = scale_vis && (mode == CENTER) ? meters_cnt >> 1 : -1;
        LevelMeter meters[] = new LevelMeter[meters_cnt];
        for (int m = 0; m < meters_cnt; m += 1) {
            meters[m] = new LevelMeter();
            meters[m].setStereo(stereo);
            meters[m].setPeakHoldEnabled(hold);
            if (m == border_head_idx || m == border_scale_idx) {
                if (header != null) {
                    meters[m].setBorder(header);
                }
            } else {
                meters[m].setBorder(tail);
            }
            // LevelMeter doubles this value, so each meter prefers a height of 202 pixels plus its
            // border insets.
            meters[m].updateSize(101);
            add(meters[m]);
        }

        if (scale != null) {
            switch (mode) {
                case CENTER:
                    add(scale, getComponentCount() >> 1);
                    break;
                case LEFT:
                    add(scale, 0);
                    break;
                case RIGHT:
                    add(scale);
                    break;
                default:
                    assert false : mode;
            }
        }
        this.meters = meters;

        revalidate();
        repaint();
    }

    private final void refreshMeters() {
        final Border header = scale == null ? BorderFactory.createEmptyBorder(1, 1, 1, 1)
                : BorderFactory.createEmptyBorder(scale.labelBaseline(), 1, scale.labelHeight(), 1);
        final Border tail = scale == null ? BorderFactory.createEmptyBorder(1, 1, 1, 0)
                : BorderFactory.createEmptyBorder(scale.labelBaseline(), 1, scale.labelHeight(), 0);
        // Indices of the meters that get the header border, or -1.
        final int border_head_idx = (bordered && (!scale_vis || mode != RIGHT)) ? -1 : meters_cnt - 1;
        final int border_scale_idx = scale_vis && (mode == CENTER) ? meters_cnt >> 1 : -1;
        for (int i = 0; i < meters_cnt; i += 1) {
            final LevelMeter meter = meters[i];
            // Uses the same border rules as rebuild, but keeps the existing meters and their level
            // state.
            meter.setBorder(i == border_head_idx || i == border_scale_idx ? header : tail);
            meter.updateSize(101);
        }
    }

    @Override
    public final void onLevels(final int primary0, final int primary1, final int secondary0, final int secondary1) {
        // Samples are divided by 32768, so 32768 becomes 1.0, which LevelMeter shows as 0 dBFS.
        // Meter 0 takes the two index-0 values as its left and right channels, and meter 1 takes
        // the index-1 values, so at least two meters must exist.
        meters[0].setLevels(primary0 / 32768f, secondary0 / 32768f);
        meters[1].setLevels(primary1 / 32768f, secondary1 / 32768f);
    }
}
