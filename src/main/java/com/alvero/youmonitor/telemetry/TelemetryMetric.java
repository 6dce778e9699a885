package com.alvero.youmonitor.telemetry;

import com.alvero.ak.ad.graph.GraphBuilder;
import com.alvero.ui.SwingUtils;

import javax.swing.JComponent;

import org.jetbrains.annotations.NotNull;

/**
 * One metric of telemetry data and its column in the records.
 */
public final class TelemetryMetric {
  /**
   * The guid of CPU time, the one metric that is a running total.
   */
  @NotNull
  public static final String CPU_TIME = "cpu";

  @NotNull
  public final String name;
  @NotNull
  public final String guid;
  public final int column;
  public final long ratio;

  public TelemetryMetric(@NotNull String name, @NotNull String guid, int column, long ratio) {
    this.name = name;
    this.guid = guid;
    this.column = column;
    this.ratio = ratio;
  }

  /**
   * A running total, shown as its rate of change.
   */
  public boolean isCumulative() {
    return CPU_TIME.equals(guid);
  }

  @NotNull
  public GraphBuilder.Factory2<JComponent, TelemetryRecord> createHeaderFactory() {
    return chart -> SwingUtils.createPlainLabel(name);
  }
}
