/*
 * Draws a marker for every chart series at the sample selected by the chart's region tracker.
 * paint casts its argument to a TimelineView, and drawEvents asks the view for one y per series
 * and the x pixel of that sample, then draws a bar segment or a dot for each series.
 */
package com.alvero.ak.ad.b.painters;

import com.alvero.ui.laf.paint.PainterGraphics;
import com.alvero.ui.laf.theme.Theme;
import com.alvero.ak.ad.graph.Chart;
import com.alvero.ak.ad.graph.ChartSeries;
import com.alvero.ak.ad.graph.RegionTracker;
import com.alvero.ak.ad.graph.TimelineView;
import com.alvero.util.MathUtil;

import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.util.List;

import javax.swing.Painter;

import org.jetbrains.annotations.NotNull;

/**
 * Paints event markers on the graph
 */
public final class EventPainter<RecordType> implements Painter {
    public EventPainter() {
    }

    public void drawEvents(@NotNull final Graphics2D g, @NotNull final TimelineView<?> view, int w, int h) {
        Chart chart = view.getItem();
        List<ChartSeries> series = chart.getSeries();
        int k = series.size();
        if (k == 0)
            return;
        RegionTracker tracker = chart.getRegionTracker();
        // Without a tracker, or with a negative selected index, nothing is drawn.
        int index = tracker != null ? tracker.selectedIndex : -1;
        if (index < 0)
            return;
        PainterGraphics g2 = new PainterGraphics(g);
        Object old = g2.getAntialiasHint();
        final int[] ys = new int[k];
        view.computePositions(index, ys);
        int x2 = view.getPixelOffset(index);
        Theme.Palette p = Theme.palette;
        for (int i = 0; i < ys.length; i++) {
            int y = ys[i];
            ChartSeries s = series.get(i);
            if (s.style.isFilled()) {
                // Index 0 has no previous sample to start a segment from.
                if (index > 0) {
                    int x1 = view.getPixelOffset(index - 1);
                    g2.setColor(p.getBackgroundColor());
                    // The background rectangle reaches one pixel past the colored one on every
                    // side; with x1=10, x2=20 and stroke 2 it spans x 9..21, and the color spans x
                    // 10..20.
                    g2.fillRect(x1 - 1, y - 2, x2 - x1 + 3, (int)s.getStrokeWidth() + 4);
                    g2.setColor(s.color);
                    g2.fillRect(x1, y - 1, x2 - x1 + 1, (int)s.getStrokeWidth() + 2);
                } else {
                    MathUtil.warnUnexpected();
                }
            } else {
                g2.setColor(p.getBackgroundColor());
                final int r = p.eventDiameter;
                // Dots are centred on (x2, y) with a one-pixel background ring; r=8 and x2=50 give
                // an outer oval at x 46 and an inner one at x 47 with diameter 6.
                int x = MathUtil.round(x2 - r / 2.0);
                int y2 = MathUtil.round(y - r / 2.0);
                g2.fillOval(x, y2, r, r);
                g2.setColor(s.color);
                g2.fillOval(x + 1, y2 + 1, r - 2, r - 2);
            }
        }
        g2.setRenderingHint(RenderingHints.KEY_ANTIALIASING, old);
    }

    @Override
    public void paint(@NotNull Graphics2D g, @NotNull Object o, int w, int h) {
        drawEvents(g, (TimelineView<?>)o, w, h);
    }
}
