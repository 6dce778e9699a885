/*
 * Shows, in a single grid-bag cell, either a plain hint label or a call-tree view of back traces
 * for a selected object. The call-tree view is built on the first showBackTraces call and kept for
 * later calls, which only change its selection, so metrics passed on later calls are not applied.
 * Each switch goes through setContent, which swaps the single child and lays the panel out again.
 */
package com.alvero.monitor2;

import com.alvero.actions.BackTracesAction;
import com.alvero.actions.MenuBuilder;
import com.alvero.calltree.CallTreePanel;
import com.alvero.component.SessionComponent;
import com.alvero.export.ReportName;
import com.alvero.snapshot2.Metric;
import com.alvero.snapshot2.ObjectKey;
import com.alvero.snapshot2.SnapshotDatabase;
import com.alvero.ui.Anchor;
import com.alvero.ui.SwingUtils;
import com.alvero.ui.Fill;
import com.alvero.ui.GridConstraints;
import com.alvero.ui.SampleKind;
import com.alvero.util.EventThreadGuard;

import java.awt.GridBagLayout;

import javax.swing.JComponent;
import javax.swing.JPanel;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

final class BackTracesPanel extends JPanel {
  private final @NotNull SessionComponent session;
  private final @NotNull SnapshotDatabase myDb;
  private final @NotNull SampleKind sampleKind;
  /**
   * Null until the first showBackTraces call; after that the same view is reused for every later
   * object.
   */
  private @Nullable CallTreePanel backTraceView;

  public BackTracesPanel(final @NotNull SessionComponent session, final @NotNull SnapshotDatabase db, final @NotNull SampleKind sampleKind) {
    super(new GridBagLayout());
    this.session = session;
    this.myDb = db;
    this.sampleKind = sampleKind;
  }

  private void setContent(final @NotNull JComponent view) {
    EventThreadGuard.checkOffEventThread();
    // A view that is already on screen is left alone, so repeated calls with the shown view skip
    // the remove, re-add and repaint.
    if (view.isShowing()) return;
    removeAll();
    // The only child fills the whole panel: one cell at 0,0 with full weight in both directions.
    add(view, new GridConstraints(0, 0,
                                                   1, 1, 1.0, 1.0, Anchor.CENTER, Fill.BOTH));
    revalidate();
    repaint();
  }

  final void showHint() {
    final JComponent hint = SwingUtils.createPlainLabel("To see back traces select a row in the upper table");
    setContent(hint);
  }

  final void showBackTraces(final ObjectKey object, final Metric[] metrics) {
    // Only the first call builds the view from this object and these metrics; later calls reuse it
    // and just move the selection.
    if (backTraceView == null) {
      backTraceView = new CallTreePanel(session,
                                                          myDb,
                                                          object,
                                                          metrics,
                                                          null,
                                                          "monitors-back-traces",
                                                          new ReportName("Back traces"),
                                                          MenuBuilder.fileToolsMenu(session),
                                                          BackTracesAction.cpuTraceDescription,
                                                          true,
                                                          sampleKind);
    }
    else {
      backTraceView.setSelection(object);
    }
    setContent(backTraceView);
  }
}
