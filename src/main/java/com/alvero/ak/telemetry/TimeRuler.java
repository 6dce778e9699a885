/*
 * Draws a horizontal time ruler over an Axis, with minor ticks every 10 pixels and a labeled major
 * tick every 100 pixels. Label text comes from an optional LabelFormatter, which receives each
 * major tick's time and tick counter. Two optional SelectionModels are drawn on top, and both
 * share one repaint handler that is moved between models as they are replaced. Axis changes
 * trigger revalidate and repaint, because the preferred width follows the axis size.
 */
package com.alvero.ak.telemetry;

import com.alvero.ak.ad.model.Axis;
import com.alvero.ak.ad.model.SelectionModel;
import com.alvero.ui.KeyBindings;
import com.alvero.ui.laf.theme.Theme;

import java.awt.Dimension;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Rectangle;

import javax.swing.JComponent;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Axis relative to {@link Axis time scale} where time intervals are labeled and dimensioned.
 * 
 *
 */
public class TimeRuler extends JComponent {
    /**
     * Vertical gap used in the minor tick height, the label baseline and the preferred height, so
     * these three stay consistent.
     */
    private final static int ROW_PADDING = 2;

    private final @NotNull Axis timeScale;
    /**
     * When null, major ticks are drawn without labels.
     */
    private @Nullable LabelFormatter labelFormatter;
    private @Nullable SelectionModel primaryData;
    private @Nullable SelectionModel secondaryData;
    /**
     * One handler serves both selection models, so the setters must remove it from an old model
     * before attaching it to a new one.
     */
    private final @NotNull ComponentRepaintHandler repaintListener;

    public TimeRuler(@NotNull Axis timeScale) {
        super();
        if (timeScale == null) throw new IllegalArgumentException("Parameter 1 must not be null");

        this.timeScale = timeScale;
        repaintListener = new ComponentRepaintHandler(this, this);

        // revalidate is needed as well as repaint, because getPreferredSize reads
        // timeScale.getSize() and a layout pass must pick up the new width.
        timeScale.addListener(new Axis.Listener() {
            @Override public void changed(@NotNull Axis scale) {
                if (scale == null) throw new IllegalArgumentException("Parameter 1 must not be null");
                revalidate();
                repaint();
            }

            @Override
            public void rangeChanged(int startX, int endX) {
                revalidate();
                repaint();
            }
        });

        // Declaring the component opaque lets paintComponent fill the clip with the theme
        // background, so no stale pixels remain.
        setOpaque(true);
        KeyBindings.install(this);
    }

    public final @NotNull Axis getTimeScale() {
        Axis axis = this.timeScale;
        if (axis == null) {
            throw new IllegalStateException("Method must not return null");
        }
        return axis;
    }

    public final @Nullable LabelFormatter getLabelFormatter() {
        return labelFormatter;
    }

    public final void setLabelFormatter(@Nullable LabelFormatter labelFormatter) {
        this.labelFormatter = labelFormatter;
        repaint();
    }

    /**
     * Detaching from the previous model first means a replaced model no longer triggers repaints
     * of this ruler. Passing null simply clears the overlay.
     */
    public final void setPrimaryData(@Nullable SelectionModel data) {
        if (primaryData != null) primaryData.removeListener(repaintListener);
        primaryData = data;
        if (primaryData != null) primaryData.addListener(repaintListener);
        repaint();
    }

    /**
     * The parameter is named primaryData, but it sets the secondary model, following the same
     * detach-then-attach order as setPrimaryData.
     */
    public final void setSecondaryData(@Nullable SelectionModel primaryData) {
        if (secondaryData != null) secondaryData.removeListener(repaintListener);
        secondaryData = primaryData;
        if (secondaryData != null) secondaryData.addListener(repaintListener);
        repaint();
    }

    private void paintPrimary(@NotNull Graphics2D g) {
        if (g == null) throw new IllegalArgumentException("Parameter 1 must not be null");
        if (primaryData != null) {
            // An expandable selection draws only its start marker, while any other selection is
            // painted as a full range over the ruler height.
            if (primaryData.hasExpandableSelection()) {
                RangePainter.drawRangeStart(g, this, this, primaryData,
                        0, getHeight());
            } else {
                RangePainter.paintRange(g, primaryData,
                        timeScale, 0, 0, getHeight());
            }
        }
    }

    private void paintSecondary(@NotNull Graphics g) {
        if (g == null) throw new IllegalArgumentException("Parameter 1 must not be null");
        if (secondaryData != null) {
            RangePainter.fillRangeBackground(g, this, this,
                    secondaryData, 0, getHeight());
        }
    }

    @Override protected void paintComponent(Graphics graphics) {
        Graphics2D g = (Graphics2D)graphics;
        Theme.RulerStyle theme = Theme.ruler;

        // Draws background of the displayed area.
        Rectangle r = g.getClipBounds();
        // Only the clip rectangle is filled, so partial repaints cost only the damaged area.
        if (isOpaque()) {
            g.setColor(theme.getBackground());
            g.fillRect(r.x, r.y, r.width, r.height);
        }

        g.setColor(theme.lineColor);

        Font labelFont = theme.labelFont;
        FontMetrics metrics = getFontMetrics(labelFont);
        g.setFont(labelFont);

        // The baseline runs along the top edge across the clip, and the ticks hang down from it.
        g.drawLine(r.x, 0, r.x + r.width, 0);

        // ticks every 10 px, a labelled 5 px tick every 10th
        int minSectionStep = Math.max(0, (r.x - 100) / 10 - 2);
        int maxSectionStep = (r.x + r.width + 100) / 10;

        // The loop spans the clip widened by 100 px on each side, so labels centered on ticks just
        // outside the clip still draw their visible part. Example: clip x=500, width=300 gives i
        // from max(0, 400/10 - 2)=38 to 900/10=90 (exclusive), which is x=380..890, with labeled
        // ticks at i=40,50,...,80.
        for (int i = minSectionStep; i < maxSectionStep; i++) {
            int x = i * 10;
            boolean bigLine = i % 10 == 0;
            if (bigLine) {
                g.setColor(theme.tickColor);
                g.drawLine(x, 1, x, 5);
                // The tick's pixel is converted back to a time on the axis, and that time is what
                // the formatter receives as value.
                long position = timeScale.xToTime(x);
                String label = labelFormatter != null ? labelFormatter.format(position, i) : null;
                if (label != null) {
                    g.setColor(theme.getLabelColor());
                    int stringWidth = metrics.stringWidth(label);
                    // The label is centered on the tick, with its baseline below the major tick
                    // plus padding and one label height.
                    KeyBindings.drawString(this, g, label, -1, x - stringWidth / 2, 5 + ROW_PADDING
                            + theme.getLabelHeight());
                }
            } else {
                g.setColor(theme.tickColor);
                // Minor ticks run from y=1 to y=1+ROW_PADDING-1, which is 2 px high with the
                // current padding, against 1..5 for major ticks.
                g.drawLine(x, 1, x, 1 + ROW_PADDING - 1);
            }
        }

        // Primary is painted first, so the secondary range background is drawn over it.
        paintPrimary(g);
        paintSecondary(g);
    }

    @Override
    public final Dimension getPreferredSize() {
        Theme.RulerStyle theme = Theme.ruler;
        // Width follows the axis, and height stacks the 5 px tick, the padding, one label height
        // and a 3 px bottom margin.
        return new Dimension(timeScale.getSize(), 5 + ROW_PADDING + theme.getLabelHeight() + 3);
    }

    /**
     * Formatter for labels attached to {@link TimeRuler ruler} points.
     * 
     *
     */
    public interface LabelFormatter {
        /**
         *
         * @param value decoded position on {@link Axis time scale} linked to ruler
         * @param valueIndex sequence number of possible label in value coordinate
         *
         * @return formatted label for specified point or {@code null} if {@code valueIndex} should be ignored
         */
        @Nullable String format(long value, int valueIndex);
    }
}
