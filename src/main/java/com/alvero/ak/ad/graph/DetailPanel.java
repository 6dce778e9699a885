/*
 * Shows a chart's series values as one row of labels, rebuilt each time the chart refreshes, the
 * given viewport scrolls or the controller's hover model changes. Each update picks one record,
 * asks every label renderer of the chart to draw into a new PanelBuilder, and swaps that builder
 * in as the panel's only child. The hover listener is attached only while the panel is
 * displayable.
 */
package com.alvero.ak.ad.graph;

import com.alvero.ak.ad.b.labels.LabelRenderer;
import com.alvero.ak.ad.model.RecordColumn;
import com.alvero.ak.ad.model.SelectionModel;
import com.alvero.ui.PanelBuilder;

import java.awt.BorderLayout;
import java.awt.Rectangle;

import javax.swing.JPanel;
import javax.swing.JViewport;

import org.jetbrains.annotations.NotNull;

/**
 * The line under a chart's graph that tells the values of its series: at the hovered record in
 * full, otherwise at the last record in view, in short.
 */
public final class DetailPanel extends JPanel {
  @NotNull
  private final JViewport viewport;
  @NotNull
  private final Chart<?> chart;
  @NotNull
  private final SelectionModel.SelectionListener hoverListener = new SelectionModel.SelectionListener() {
    @Override
    public void selectionChanged(@NotNull SelectionModel.SelectionEvent event) {
      update();
    }
  };

  public DetailPanel(@NotNull JViewport viewport, @NotNull Chart<?> chart) {
    super(new BorderLayout());
    setOpaque(false);
    this.viewport = viewport;
    this.chart = chart;
    chart.addListener(new Chart.Listener() {
      @Override
      public void onChanged(@NotNull Chart changed) {
        update();
      }
    });
    viewport.addChangeListener(e -> update());
  }

  @SuppressWarnings({"unchecked", "rawtypes"})
  private void update() {
    RecordColumn<?> column = chart.getColumn();
    RegionTracker tracker = chart.getRegionTracker();
    // The index is checked against the column's size as well as against -1, so only a position
    // inside the column reaches getTimestamp.
    boolean hovered = tracker != null && tracker.selectedIndex >= 0 && tracker.selectedIndex < column.size();
    int index;
    if (hovered) {
      index = tracker.selectedIndex;
    } else {
      Rectangle visible = viewport.getViewRect();
      // Without a hover, the record nearest the time at the right edge of the visible area is
      // used: for a view rect at x 200 with width 300, the time at x 500.
      index = chart.indexOfTime(chart.getAxis().xToTime(visible.x + visible.width));
    }
    PanelBuilder builder = new PanelBuilder();
    // With no records indexOfTime gives -1, the builder stays empty and the panel is cleared.
    if (index >= 0) {
      long time = column.getTimestamp(index);
      for (LabelRenderer renderer : chart.getLabelRenderers()) {
        // The chart's record type is a wildcard here, so the renderer and chart are passed as raw
        // types.
        renderer.draw((Chart) chart, index, time, hovered, builder);
      }
    }
    // Removing first keeps exactly one builder in the panel; revalidate is needed since the new
    // row's size can differ.
    removeAll();
    add(builder, BorderLayout.CENTER);
    revalidate();
    repaint();
  }

  @Override
  public void addNotify() {
    super.addNotify();
    chart.getHighlightModel().addListener(hoverListener);
    // Updating on display shows current values at once instead of waiting for the next event.
    update();
  }

  @Override
  public void removeNotify() {
    chart.getHighlightModel().removeListener(hoverListener);
    super.removeNotify();
  }
}
