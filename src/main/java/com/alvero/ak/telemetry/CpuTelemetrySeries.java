/*
 * Builds the chart series for the CPU telemetry graph and the thread-count graph from a snapshot
 * database. The process CPU series is wrapped once and shared: the system series reads it to keep
 * its own value at or above it, and the same instance is added last to the list. The system and
 * kernel lines are added only when their telemetry names resolve to a positive string index, while
 * the GC time series is always included, giving the order system, GC, kernel, process.
 */
package com.alvero.ak.telemetry;

import com.alvero.ak.ad.graph.ChartSeries;
import com.alvero.ui.telemetry.graph.DerivedSeries;
import com.alvero.ak.ad.graph.GraphStyle;
import com.alvero.ak.ad.graph.ScaledSeries;
import com.alvero.snapshot2.SnapshotDatabase;
import com.alvero.snapshot2.ThreadSnapshot;
import com.alvero.ui.laf.theme.Theme;

import java.awt.BasicStroke;
import java.util.ArrayList;
import java.util.List;

import org.jetbrains.annotations.NotNull;

public final class CpuTelemetrySeries {
  @NotNull
  private static final String PROCESS_USER_KERNEL_LABEL = "Process (user + kernel)";
  @NotNull
  private static final String PROCESS_KERNEL_LABEL = "Process (kernel)";
  @NotNull
  private static final String SYSTEM_LABEL = "System";

  @NotNull
  public static List<? extends ChartSeries<ThreadSnapshot>> createCpuSeries(@NotNull SnapshotDatabase db) {
    List<ChartSeries<ThreadSnapshot>> result = new ArrayList<ChartSeries<ThreadSnapshot>>();
    ScaledSeries cpuTimeSeries = new ScaledSeries(db, GraphStyle.DOMINATING_LINE, Theme.PROCESS_CPU_COLOR, PROCESS_USER_KERNEL_LABEL, 10, 1);
    // Declared final because the anonymous system series below captures it, so both read values
    // from this same wrapped process series.
    final DerivedSeries cpuTime = new DerivedSeries(cpuTimeSeries);

    int systemCpuNameIndex = db.getStringIndex("tele.cpu_time_system_ms", false);
    // A non-positive index means the name is not in the database, so the system line is left out
    // entirely.
    if (systemCpuNameIndex > 0) {


      ScaledSeries systemCpu = new ScaledSeries(db, GraphStyle.ABSOLUTE_LINE, Theme.SYSTEM_CPU_COLOR, SYSTEM_LABEL, -systemCpuNameIndex, 1);
      // A 2-on, 2-off dash pattern at the series' own width draws the system line dashed.
      systemCpu.setStroke(new BasicStroke(systemCpu.getStrokeWidth(), BasicStroke.CAP_BUTT, BasicStroke.JOIN_MITER,
                                          10.0f, new float[]{2.0f, 2.0f}, 0f));

      // the system line never goes below the process line
      result.add(new DerivedSeries(systemCpu) {
        @Override
        public long valueAt(int eventId) {
          // Example: system 30 and process 45 at one event plots 45 for the system line, since
          // max(30, 45) = 45.
          return Math.max(super.valueAt(eventId), cpuTime.valueAt(eventId));
        }
      });
    }

    result.add(GcCharts.gcTimeSeries(db, GraphStyle.ADDITIVE_LINE));

    int kernelCpuNameIndex = db.getStringIndex("tele.cpu_time_kernel_ms", false);
    if (kernelCpuNameIndex > 0) {
      // The kernel series is wrapped in a plain DerivedSeries with no clamping, unlike the system
      // series.
      ScaledSeries systemCpu = new ScaledSeries(db, GraphStyle.ABSOLUTE_LINE, Theme.PROCESS_KERNEL_CPU_COLOR, PROCESS_KERNEL_LABEL, -kernelCpuNameIndex, 1);
      result.add(new DerivedSeries(systemCpu));
    }

    result.add(cpuTime);
    return result;
  }

  @NotNull
  public static List<? extends ChartSeries<ThreadSnapshot>> createThreadSeries(@NotNull SnapshotDatabase db) {
    List<ChartSeries<ThreadSnapshot>> result = new ArrayList<ChartSeries<ThreadSnapshot>>();
    // The thread graph has just this one series, with no optional lines.
    result.add(new ScaledSeries(db, GraphStyle.DOMINATING_LINE, Theme.THREAD_COUNT_COLOR, "All threads", 5, 1));
    return result;
  }
}
