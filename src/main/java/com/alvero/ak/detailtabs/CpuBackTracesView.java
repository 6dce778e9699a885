/*
 * Builds the back traces of a selected method for a snapshot comparison by passing the merged
 * database, its metrics and the method read from the context to
 * BackTracesAction.createDiffBackTraces. The sample kind is always CPU, and each call builds a new
 * component.
 */
package com.alvero.ak.detailtabs;

import com.alvero.actions.BackTracesAction;
import com.alvero.ak.context.DataAccessors;
import com.alvero.ak.context.DataContext;
import com.alvero.component.SessionComponent;
import com.alvero.snapshot2.Metric;
import com.alvero.snapshot2.SnapshotDatabase;
import com.alvero.ui.SampleKind;

import javax.swing.JComponent;

import org.jetbrains.annotations.NotNull;

/**
 * Back traces tab of a CPU snapshot comparison: the merged database and its difference metrics.
 */
public final class CpuBackTracesView extends SelectedMethodTab {
  @NotNull private final SessionComponent session;
  @NotNull private final SnapshotDatabase db;
  /**
   * Passed through as given, so their order decides the order BackTracesAction receives them in.
   */
  @NotNull private final Metric[] metrics;

  public CpuBackTracesView(@NotNull SessionComponent session, @NotNull SnapshotDatabase db, @NotNull Metric[] metrics) {
    super("Back Traces");
    this.session = session;
    this.db = db;
    this.metrics = metrics;
  }

  @Override
  @NotNull
  public String getDescription() {
    return "Back traces of method selected in the upper table";
  }

  @Override
  @NotNull
  public JComponent createComponent(@NotNull DataContext context) {
    // The sample kind is fixed here, so this tab can't show other kinds of back traces.
    return BackTracesAction.createDiffBackTraces(session, db, metrics, DataAccessors.requireValue(context), SampleKind.CPU);
  }
}
