package com.alvero.ui.telemetry.graph.actions;

import com.alvero.ak.actions.ToolbarAction;
import com.alvero.ak.ad.graph.Chart;
import com.alvero.ak.context.DataContext;

import org.jetbrains.annotations.NotNull;

/**
 * Scrolls the charts of a timeline back to the newest records, which they then keep in view.
 */
public final class ChartContextAction extends ToolbarAction {
  @NotNull
  private final Chart<?> chart;

  public ChartContextAction(@NotNull Chart<?> chart) {
    this.chart = chart;
    setText2("Scroll to End");
  }

  @Override
  public void prepare(@NotNull DataContext context) {
    setEnabled(!chart.isFollowingEnd());
  }

  @Override
  public void perform(@NotNull DataContext context) {
    chart.getController().scrollTo(Long.MAX_VALUE);
  }
}
