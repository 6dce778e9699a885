/*
 * Shows a flat list of top methods from TopMethodsTree in a tree table. The constructor must run
 * off the event dispatch thread and needs at least one metric. Context-menu actions get a node's
 * method path from topTree.computePath. A filter listener, attached only while the panel is
 * displayed, clears the table model when filters change. The count column's visibility comes from
 * CallTreePanel2.updateRowFlag.
 */
package com.alvero.calltree;

import com.alvero.ui.SampleKind;
import com.alvero.ui.TopicEntry;
import com.alvero.ui.PopupMenus;
import com.alvero.ui.FilterManager;
import com.alvero.ak.actions.ActionGroup;
import com.alvero.ak.context.ContextUtil;
import com.alvero.ak.detailtabs.ComponentSource;
import com.alvero.export.ReportName;
import com.alvero.ak.table.TreeScrollPane;
import com.alvero.ak.table.TreeTable;
import com.alvero.ak.table.TreeTableBuilder;
import com.alvero.component.SessionComponent;
import com.alvero.heap.stats.ObjectNode;
import com.alvero.snapshot2.MethodInfo;
import com.alvero.snapshot2.Metric;
import com.alvero.snapshot2.ObjectKey;
import com.alvero.snapshot2.SnapshotDatabase;
import com.alvero.util.Checks;
import com.alvero.util.EventThreadGuard;

import java.awt.BorderLayout;
import java.util.ArrayList;

import javax.swing.JComponent;
import javax.swing.JPanel;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public final class TopMethodsPanel extends JPanel implements ComponentSource<TreeValue> {
  @NotNull
  private final SessionComponent session;
  @NotNull
  private final FilterManager.FilterListener refreshListener;
  @NotNull
  private final TreeTable<TreeValue> treeTable;
  @NotNull
  private final TopMethodsTree topTree;

  public TopMethodsPanel(@NotNull SessionComponent session, @NotNull SnapshotDatabase myDb,
                         final SampleKind context,
                         @NotNull Metric[] metricDescriptors, @Nullable ObjectNode index,
                         @NotNull String savedDataKey, @NotNull ReportName reportName,
                         final ActionGroup actionGroup, @NotNull TopicEntry pageNode,
                         @NotNull String name)
  {
    super(new BorderLayout());
    this.session = session;
    EventThreadGuard.checkOffEventThread();
    Checks.checkNoNulls(metricDescriptors);
    // TopMethodsTree ranks rows by the first metric, so an empty array is rejected.
    if (metricDescriptors.length <= 0) {
      Checks.fail();
    }

    topTree = new TopMethodsTree(session, myDb, context, metricDescriptors);

    // Unlike CallTreePanel2's builder, auto-sort is turned off here; buildTopRows already delivers
    // rows in descending order of the first metric.
    treeTable = new TreeTableBuilder<TreeValue>()
        .withProvider(topTree)
        .withName(name)
        .withSortMode(reportName)
        .setAutoSort(false)
        .withAutoExpand()
        .withSettings(session.getSettingsRegistry(), savedDataKey)
        .build();

    add(new TreeScrollPane(treeTable), BorderLayout.CENTER);

    refreshListener = new FilterManager.FilterListener() {
      public void filtersChanged() {
        treeTable.clearModel();
      }
    };

    // The anonymous subclass supplies only the path lookup, which it delegates to topTree.
    new ContextMenuTreeBase(treeTable, index) {
      @Override
      protected ObjectKey pathFor(@NotNull TreeNode node, @NotNull ArrayList<MethodInfo> path) {
        return TopMethodsPanel.this.topTree.computePath(node, path);
      }
    };

    ContextUtil.attachBinding(treeTable, pageNode);

    PopupMenus.setActionGroup(treeTable, actionGroup);

    refreshRowFlags();
  }

  /**
   * Uses the tree's own descriptors and database, since this panel keeps neither itself.
   */
  private void refreshRowFlags() {
    CallTreePanel2.updateRowFlag(topTree.descriptors, treeTable, topTree.myDb);
  }

  @Override
  @NotNull
  public JComponent getComponent() {
    return this;
  }

  @Override
  @NotNull
  public TreeTable<TreeValue> getTreeTable() {
    return treeTable;
  }

  /**
   * The listener is added on attach and removed before detach, matching CallTreePanel2.
   */
  @Override
  public void addNotify() {
    super.addNotify();
    session.getFilterManager().addListener(refreshListener);
  }

  @Override
  public void removeNotify() {
    session.getFilterManager().removeListener(refreshListener);
    super.removeNotify();
  }
}
