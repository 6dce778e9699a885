package com.alvero.ui.telemetry.graph.actions;

import com.alvero.ak.actions.ToolbarAction;
import com.alvero.ak.ad.b.painters.GridPainter;
import com.alvero.ak.ad.graph.Chart;
import com.alvero.ak.context.DataContext;

import javax.swing.Painter;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Shows or hides the frame lines at the top and bottom of the graphs, which the grid painter
 * leaves out by default. The grid painter is shared, so the choice holds for all graphs.
 */
public final class ConfigureGraphsAction extends ToolbarAction {
  @NotNull
  private final Chart<?> chart;

  public ConfigureGraphsAction(@NotNull Chart<?> chart) {
    super(ActionType.CHECK);
    this.chart = chart;
    setText2("Show Frame Lines");
  }

  @Nullable
  private GridPainter<?> findGridPainter() {
    for (Painter<?> painter : chart.getPainters()) {
      if (painter instanceof GridPainter) {
        return (GridPainter<?>) painter;
      }
    }
    return null;
  }

  @Override
  public void prepare(@NotNull DataContext context) {
    GridPainter<?> painter = findGridPainter();
    setEnabled(painter != null);
    setChecked(painter != null && painter.isHideLines());
  }

  @Override
  public void perform(@NotNull DataContext context) {
    GridPainter<?> painter = findGridPainter();
    if (painter != null) {
      painter.setHideLines(!painter.isHideLines());
      chart.repaint();
    }
  }
}
