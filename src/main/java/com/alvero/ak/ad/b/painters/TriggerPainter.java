/*
 * Draws a full-height vertical line at the time of each row of an event table in the snapshot
 * database, colored by the row's category: the palette's trigger color for the category "Trigger",
 * the default color otherwise. The table and the category column are looked up lazily and kept in
 * the model field.
 */
package com.alvero.ak.ad.b.painters;

import com.alvero.snapshot2.EventTable;
import com.alvero.snapshot2.IndexCursor;
import com.alvero.snapshot2.SnapshotDatabase;
import com.alvero.snapshot2.StringColumn;
import com.alvero.snapshot2.ThreadSnapshot;
import com.alvero.ui.laf.theme.Theme;
import com.alvero.ak.telemetry.MessageLookup;
import com.alvero.ak.ad.graph.Chart;
import com.alvero.ak.ad.graph.TimelineView;
import com.alvero.ak.ad.model.Axis;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.Rectangle;

import javax.swing.Painter;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Paints Trigger markers
 */
public final class TriggerPainter implements Painter {
    @NotNull private final SnapshotDatabase myDb;
    @Nullable private MessageLookup.MessageInfo model;

    public TriggerPainter(@NotNull SnapshotDatabase db) {
        myDb = db;
    }

    public void drawTriggers(@NotNull final Graphics2D g, @NotNull TimelineView<ThreadSnapshot> view, int w, int h) {
        ensureModel();
        // If the lookup found nothing, nothing is drawn, and the lookup is tried again on the next
        // paint.
        if (model == null)
            return;
        Color oldColor  = g.getColor();
        Rectangle bb = g.getClipBounds();
        Theme.Palette p = Theme.palette;
        Chart chart = view.getItem();
        Axis axis = chart.getAxis();
        EventTable info = model.info;
        StringColumn event = model.categoryField;
        IndexCursor iterator = myDb.getRowIterator(info);
        while (iterator.hasNext()) {
            int i = iterator.next();
            // Start times are divided by 1,000,000 before conversion, the inverse of the factor
            // EstimatePanel applies to selected ranges.
            int x = axis.toX(info.getStartTime(i) / 1000000L);
            // Lines outside the clip's horizontal span are skipped; both clip edges count as
            // inside.
            if (x < bb.x || x > bb.x + bb.width)
                continue;
            String what = event.getStringValue(i);
            g.setColor("Trigger".equals(what) ? p.triggerColor : p.defaultColor);
            g.drawLine(x,  bb.y, x, bb.y + bb.height);
        }
        g.setColor(oldColor);
    }

    private void ensureModel() {
        if (model == null)
            model = MessageLookup.findMessageAndCategory(myDb);
    }

    @Override
    public void paint(@NotNull Graphics2D g, @NotNull Object o, int w, int h) {
        drawTriggers(g, (TimelineView<ThreadSnapshot>)o, w, h);
    }
}
