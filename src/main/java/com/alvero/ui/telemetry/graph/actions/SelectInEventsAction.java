/*
 * Toolbar action that opens the events view at the start time of the chart's current selection.
 * prepare enables it only while a selection exists, and perform passes that start, with the
 * session, context and snapshot database, to AlarmViews.showEventAt.
 */
package com.alvero.ui.telemetry.graph.actions;

import com.alvero.ak.actions.ToolbarAction;
import com.alvero.ak.ad.graph.Chart;
import com.alvero.ak.ad.model.HoverResult;
import com.alvero.ak.alarms.AlarmViews;
import com.alvero.ak.context.DataContext;
import com.alvero.component.SessionComponent;
import com.alvero.snapshot2.SnapshotDatabase;

import org.jetbrains.annotations.NotNull;

/**
 * Shows in the events view the event at the start of the chart's selection.
 */
public final class SelectInEventsAction extends ToolbarAction {
  @NotNull
  private final SessionComponent session;
  @NotNull
  private final SnapshotDatabase myDb;
  @NotNull
  private final Chart<?> chart;

  public SelectInEventsAction(@NotNull SessionComponent session, @NotNull SnapshotDatabase db, @NotNull Chart<?> chart) {
    this.session = session;
    this.myDb = db;
    this.chart = chart;
    setText2("Event at Selection");
  }

  @Override
  public void prepare(@NotNull DataContext context) {
    setEnabled(chart.getSelection().getSelection() != null);
  }

  @Override
  public void perform(@NotNull DataContext context) {
    HoverResult selection = chart.getSelection().getSelection();
    // The selection is read again because it can change between prepare and perform; nothing
    // happens when it is gone.
    if (selection != null) {
      AlarmViews.showEventAt(session, context, myDb, selection.start);
    }
  }
}
