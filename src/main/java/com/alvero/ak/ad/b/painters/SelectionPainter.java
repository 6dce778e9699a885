/*
 * Reads the chart's expandable selection and, when there is one, draws a single vertical line at
 * the x of the selection's start, from the top row to the last row of the painted height, in the
 * palette's selection color and stroke.
 */
package com.alvero.ak.ad.b.painters;

import com.alvero.ui.laf.paint.PainterGraphics;
import com.alvero.ui.laf.theme.Theme;
import com.alvero.ak.ad.graph.Chart;
import com.alvero.ak.ad.graph.TimelineView;
import com.alvero.ak.ad.model.HoverResult;

import java.awt.Graphics2D;

import javax.swing.Painter;

import org.jetbrains.annotations.NotNull;

/**
 *  Paints a vertical line at the start of the current selection, if any
 */
public final class SelectionPainter<RecordType> implements Painter {
    public SelectionPainter() {
    }

    public void drawSelection(@NotNull final Graphics2D g, @NotNull TimelineView<?> view, int w, int h) {
        Chart chart = view.getItem();
        HoverResult range = chart.getSelectionModel().getExpandableSelection();
        // No selection means no line, and the graphics are not touched.
        if (range == null)
            return;
        PainterGraphics g2 = new PainterGraphics(g);
        try {
            g2.setColor(Theme.palette.selectionColor);
            g2.setStroke(Theme.palette.selectionStroke);
            int x1 = chart.getAxis().toX(range.start);
            g2.drawLine(x1, 0, x1, h - 1);
        } finally {
            // Runs even if toX or the drawing throws, so the color and stroke set above are handed
            // back before later painters run.
            g2.restore();
        }
    }

    @Override
    public void paint(@NotNull Graphics2D g, @NotNull Object o, int w, int h) {
        drawSelection(g, (TimelineView<?>) o, w, h);
    }
}
