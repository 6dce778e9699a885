/*
 * Measures the legend label for a single-series CPU chart. It takes the series value at the given
 * index and divides it by the database's processor count. It then formats the result as a
 * percentage after the series name and reserves that text's pixel width on the panel builder in
 * the series color.
 */
package com.alvero.cpu.graph;

import com.alvero.ak.ad.graph.ChartSeries;
import com.alvero.ak.ad.graph.Chart;
import com.alvero.ak.ad.b.labels.LabelRenderer;
import com.alvero.ak.ad.model.ChartScale;
import com.alvero.ak.telemetry.ValueFormatter;
import com.alvero.snapshot2.SnapshotDatabase;
import com.alvero.snapshot2.ThreadSnapshot;
import com.alvero.ui.ColorProvider;
import com.alvero.ui.SwingUtils;
import com.alvero.ui.PanelBuilder;
import com.alvero.ui.Spacing;
import com.alvero.util.Checks;

import java.awt.FontMetrics;
import java.util.List;

import org.jetbrains.annotations.NotNull;

public final class CpuUsageLabelRenderer implements LabelRenderer<ThreadSnapshot> {
    @NotNull private final SnapshotDatabase myDb;

    public CpuUsageLabelRenderer(@NotNull final SnapshotDatabase db) {
        myDb = db;
    }

    @Override
    public void draw(@NotNull final Chart<ThreadSnapshot> chart, final int index,
            final long x, final boolean useFixedPrecision, @NotNull final PanelBuilder out) {
        final List<ChartSeries<ThreadSnapshot>> series = chart.getSeries();
        // The chart must hold exactly one series; any other count triggers Checks.fail().
        if (series.size() != 1) Checks.fail();
        final ChartSeries<ThreadSnapshot> timeSeries = series.get(0);
        out.setColor(new ColorProvider(timeSeries.color));
        final long processorCount = myDb.getProcessorCount();
        final ChartScale scale = ChartScale.PERCENT;
        // The value is split across processors with long division, which truncates: a value of 90
        // on 4 processors becomes 22.
        final long value = timeSeries.valueAt(index) / processorCount;
        final String text = ' ' + timeSeries.name + ": " + ValueFormatter.formatValue(value, scale);
        final FontMetrics metrics = out.getFontMetrics(out.getFont());
        // The width comes from the builder's current font metrics, with Spacing.scale(50.0) passed
        // into the measurement.
        final int width = SwingUtils.textWidth(text, Spacing.scale(50.0), metrics);
        out.reserveWidth(width);
    }
}
