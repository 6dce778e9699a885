/*
 * Paints the chart's selected range over the full height by handing the chart's selection model
 * and axis to RangePainter; paint casts its argument to a TimelineView first.
 */
package com.alvero.ak.ad.b.painters;

import com.alvero.ak.telemetry.RangePainter;
import com.alvero.ak.ad.graph.Chart;
import com.alvero.ak.ad.graph.TimelineView;

import java.awt.Graphics2D;

import javax.swing.Painter;

import org.jetbrains.annotations.NotNull;

public final class RowsPainter<RecordType> implements Painter {
    public RowsPainter() {
    }

    public void drawRows(@NotNull final Graphics2D g, @NotNull TimelineView<RecordType> view, int w, int h) {
        Chart chart = view.getItem();
        RangePainter.paintRange(g, chart.getSelectionModel(), chart.getAxis(), 0, 0, h);
    }

    @Override
    public void paint(@NotNull Graphics2D g, @NotNull Object o, int w, int h) {
        // An argument that is not a TimelineView fails this cast with a ClassCastException.
        drawRows(g, (TimelineView<RecordType>)o, w, h);
    }
}
