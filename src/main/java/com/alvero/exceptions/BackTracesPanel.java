/*
 * Shows the back traces for the exceptions selected in an ExceptionsPanel, or a hint message when
 * nothing is selected. Its one call tree is built on the first non-empty show and reused after
 * that. Later calls only change the tree's selection. Each column value is worked out from the
 * exceptions panel's current thread, method and caught-hidden state at the moment the cell is
 * asked for.
 */
package com.alvero.exceptions;

import com.alvero.actions.BackTracesAction;
import com.alvero.actions.MenuBuilder;
import com.alvero.component.SessionComponent;
import com.alvero.snapshot2.Metric;
import com.alvero.snapshot2.ObjectKey;
import com.alvero.snapshot2.SnapshotDatabase;
import com.alvero.ui.Anchor;
import com.alvero.ui.Fill;
import com.alvero.ui.GridConstraints;
import com.alvero.ui.SampleKind;
import com.alvero.ui.SwingUtils;
import com.alvero.calltree.CallTreePanel;
import com.alvero.calltree.TreeNode;
import com.alvero.export.ReportName;
import com.alvero.util.EventThreadGuard;

import java.awt.GridBagLayout;

import javax.swing.JComponent;
import javax.swing.JPanel;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

final class BackTracesPanel extends JPanel {
  @NotNull
  private final SessionComponent session;
  @NotNull
  private final SnapshotDatabase myDb;
  @NotNull
  private final ExceptionsPanel exceptions;

  /**
   * Stays null until the first show with a non-empty key. After that the same instance is reused,
   * so the roots passed on later calls are ignored.
   */
  private @Nullable CallTreePanel table;

  public BackTracesPanel(@NotNull SessionComponent session, @NotNull SnapshotDatabase db,
                         @NotNull ExceptionsPanel exceptionsPanel) {
    super(new GridBagLayout());
    this.session = session;
    this.myDb = db;
    this.exceptions = exceptionsPanel;
  }

  /**
   * The panel always holds a single child that fills the whole grid cell. The early return skips
   * removing and re-adding a component that is already displayed. revalidate and repaint are
   * needed after removeAll and add, or the layout would not update.
   */
  private void showComponent(@NotNull JComponent jComponent) {
    EventThreadGuard.checkOffEventThread();

    if (jComponent.isShowing()) return;

    removeAll();
    add(jComponent, new GridConstraints(0, 0, 1, 1, 1.0, 1.0, Anchor.CENTER, Fill.BOTH));
    revalidate();
    repaint();
  }

  final void showHint() {
    showComponent(SwingUtils.createMessagePanel("To see back traces select a row in the upper table"));
  }

  final void show(ObjectKey index, ExceptionCountMetric[] roots) {
    // An empty key means nothing matched the selection, so the hint takes the place of the tree.
    if (index.isEmpty()) {
      showHint();
      return;
    }

    // the call tree is created once and then only gets a new selection
    if (table == null) {
      table = new CallTreePanel(session, myDb, index, roots, null, "exceptions-back-traces",
          new ReportName("Back traces"), MenuBuilder.fileToolsMenu(session),
          BackTracesAction.cpuTraceDescription, true, SampleKind.OTHER) {

        @Override
        protected long columnValue(Metric metric, int column) {
          // The selection is read from the exceptions panel on every call. Column values therefore
          // follow the upper table without rebuilding the tree.
          return ExceptionRow.computeValue((ExceptionCountMetric) metric,
              exceptions.getSelectedThread(), exceptions.getSelectedMethod(), column,
                exceptions.isCaughtHidden());
        }
      };
    }
    table.setSelection(index);
    // Two levels are opened only when there is exactly one root, which leaves trees with several
    // roots collapsed.
    if (((TreeNode[]) table.treeView.getTreeModel().getRoots()).length == 1) {
      table.treeView.expandTwoLevels();
    }
    showComponent(table);
  }
}
