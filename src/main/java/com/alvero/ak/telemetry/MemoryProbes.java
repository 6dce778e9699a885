/*
 * Builds the process memory telemetry view from telemetry columns 2 (memory usage) and 3 (virtual
 * memory), whose stored values are multiplied by 1024 to give bytes. The stats panel and the chart
 * series read the same columns. Both methods assert they run on the UI thread.
 */
package com.alvero.ak.telemetry;

import com.alvero.ak.ad.graph.Chart;
import com.alvero.ak.ad.graph.ChartSeries;
import com.alvero.ak.ad.graph.GraphStyle;
import com.alvero.ak.ad.graph.ScaledSeries;
import com.alvero.ak.ad.graph.TimelineController;
import com.alvero.ak.ad.model.ChartScale;
import com.alvero.component.SessionComponent;
import com.alvero.snapshot2.SnapshotDatabase;
import com.alvero.snapshot2.ThreadSnapshot;
import com.alvero.ui.laf.theme.Theme;
import com.alvero.util.Assertions;
import com.alvero.util.Pair;

import java.util.Arrays;
import java.util.List;

import javax.swing.JComponent;

import org.jetbrains.annotations.NotNull;

public final class MemoryProbes {
  private static final long BYTES_PER_KB = 1024L;

  @NotNull
  public static Pair<Chart<ThreadSnapshot>, JComponent> createProcessMemoryPanel(
      @NotNull SessionComponent session, @NotNull SnapshotDatabase db, @NotNull TimelineController<ThreadSnapshot> controller) {
    Assertions.assertUiThread();
    // Each stat reads the column at the hovered or selected index, converts it to bytes and
    // formats it as memory.
    StatsPanelBuilder<ThreadSnapshot> builder = new StatsPanelBuilder<>(db)
        .addTitle("Process Memory")
        .addStat("Memory usage:", index -> BYTES_PER_KB * db.getTelemetryValue(index, 2),
                 ValueFormatter::formatMemory)
        .addStat("Virtual  memory:", index -> BYTES_PER_KB * db.getTelemetryValue(index, 3),
                 ValueFormatter::formatMemory);
    Chart<ThreadSnapshot> chart = TimelineUtil.createThreadView(
        session, db, controller, ChartScale.BYTE,
        BYTES_PER_KB * 500, "Process memory");
    chart.setSeries(memorySeries(db));
    // Chart first, stats panel second.
    return new Pair<>(chart, builder.build());
  }

  @NotNull
  public static List<? extends ChartSeries<ThreadSnapshot>> memorySeries(@NotNull SnapshotDatabase db) {
    Assertions.assertUiThread();
    // Virtual memory comes first, then usage; each scales its column by 1024, so a stored 2048
    // plots as 2,097,152 bytes.
    return Arrays.asList(
        new ScaledSeries(db, GraphStyle.ABSOLUTE_LINE, Theme.VIRTUAL_MEMORY_COLOR, "Virtual memory",
                           3, BYTES_PER_KB),
        new ScaledSeries(db, GraphStyle.ABSOLUTE_LINE, Theme.MEMORY_USAGE_COLOR, "Memory usage",
                           2, BYTES_PER_KB));
  }
}
