/*
 * Builds the GC pause chart and a matching stats panel from the session's basic telemetry, or
 * returns null when that telemetry has no gcPause probe. The chart comes from the probe's
 * createSeries; the stats panel reads the chart's record column directly and recomputes its three
 * values whenever that column changes. Every value covers the whole column and is -1 while the
 * column is empty.
 */
package com.alvero.charts;

import com.alvero.component.SessionComponent;
import com.alvero.snapshot2.SnapshotDatabase;
import com.alvero.snapshot2.ThreadSnapshot;
import com.alvero.ak.telemetry.StatsPanelBuilder;
import com.alvero.ak.telemetry.TimeUnit2;
import com.alvero.ak.telemetry.ValueFormatter;
import com.alvero.ak.ad.graph.Chart;
import com.alvero.ak.ad.graph.TimelineController;
import com.alvero.ak.ad.model.RecordColumn;
import com.alvero.util.MathUtil;
import com.alvero.util.Pair;

import javax.swing.JComponent;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class GcPauseSection {
    @Nullable
    public static Pair<Chart<ThreadSnapshot>, JComponent> build(@NotNull final SessionComponent sessionComponent, @NotNull final SnapshotDatabase profileDb, @NotNull final TimelineController<ThreadSnapshot> timelineController) {
        if (sessionComponent == null) {
            throw new IllegalArgumentException("Parameter 1 must not be null");
        }
        if (profileDb == null) {
            throw new IllegalArgumentException("Parameter 2 must not be null");
        }
        if (timelineController == null) {
            throw new IllegalArgumentException("Parameter 3 must not be null");
        }
        // A null gcPause gives the caller null instead of a chart and panel pair.
        final CallProbe gcPause = BasicTelemetryCounter.load(sessionComponent, profileDb).gcPause;
        if (gcPause == null) {
            return null;
        }
        final ChartSection series = gcPause.createSeries(gcPause, timelineController, "GC Pauses", 0);
        final StatsPanelBuilder<ThreadSnapshot> statsPanelBuilder = new StatsPanelBuilder<ThreadSnapshot>(profileDb).addTitle(series.getTitle());
        final RecordColumn column = series.chart.getColumn();
        // Refreshes on every column change so the figures track the column's current contents.
        column.addListener(new RecordColumn.Listener<ThreadSnapshot>() {
            @Override
            public void onChanged(@NotNull final RecordColumn<ThreadSnapshot> recordColumn, final int n) {
                if (recordColumn == null) {
                    throw new IllegalArgumentException("Parameter 1 must not be null");
                }
                statsPanelBuilder.refreshValues();
            }
        });
        // Pause count: the count delta from index 0 to the end of the column.
        statsPanelBuilder.addStat("Pauses:", n -> {
            final int size = column.size();
            long pauses;
            if (size > 0) {
                pauses = gcPause.count.rangeDelta(column, 0, size);
            }
            else {
                pauses = -1L;
            }
            return pauses;
        }, ValueFormatter::formatNonNegative);
        // Mean pause length: duration sum divided by pause count, rounded. It returns -1 before
        // dividing when the count is zero; 300 over 12 pauses gives 25, formatted as milliseconds.
        statsPanelBuilder.addStat("Average:", n -> {
            final int size = column.size();
            if (size == 0) {
                return -1L;
            }
            final long pauses = gcPause.count.rangeDelta(column, 0, size);
            if (pauses == 0L) {
                return -1L;
            }
            return MathUtil.round(gcPause.durationSum.rangeDelta(column, 0, size) / (double)pauses);
        }, n -> ValueFormatter.formatDurationFull(n, TimeUnit2.MILLIS));
        // Longest pause: the durationMax raw value at the index where it peaks across the whole
        // column.
        statsPanelBuilder.addStat("Max:", n -> {
            final int size = column.size();
            if (size == 0) {
                return -1L;
            }
            return gcPause.durationMax.rawValue(gcPause.durationMax.indexOfMax(column, 0, size));
        }, n -> ValueFormatter.formatDurationFull(n, TimeUnit2.MILLIS));
        return new Pair<Chart<ThreadSnapshot>, JComponent>(series.chart, statsPanelBuilder.build());
    }
}
