/*
 * Swing panel that hosts a merged call tree. It builds the MergedCallTree model, wraps it in a
 * sortable, auto-expanding tree table that keeps its settings, and puts the table in a scroll
 * pane. It wires the selection context menu through an anonymous ContextMenuTreeBase that
 * delegates path lookup to the model, binds a help topic and fills the popup with expand actions.
 * A filter-manager listener that clears the table model is registered only between addNotify and
 * removeNotify.
 */
package com.alvero.calltree;

import com.alvero.ui.FilterManager;
import com.alvero.ui.PopupMenus;
import com.alvero.ui.SampleKind;
import com.alvero.ui.TopicEntry;
import com.alvero.ak.context.ContextUtil;
import com.alvero.ak.table.FilterOptions;
import com.alvero.ak.table.TreeScrollPane;
import com.alvero.ak.table.TreeTableBuilder;
import com.alvero.actions.ExpandNodeAction;
import com.alvero.ak.actions.ActionGroup;
import com.alvero.component.SessionComponent;
import com.alvero.export.ReportName;
import com.alvero.heap.stats.ObjectNode;
import com.alvero.snapshot2.MethodInfo;
import com.alvero.snapshot2.Metric;
import com.alvero.snapshot2.ObjectKey;
import com.alvero.snapshot2.SnapshotDatabase;
import com.alvero.statistics.UsageStatistics;
import com.alvero.util.Assertions;
import com.alvero.util.EventThreadGuard;

import java.awt.BorderLayout;
import java.util.ArrayList;

import javax.swing.JPanel;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public final class MergedCallTreePanel extends JPanel {
  private final FilterManager.FilterListener refreshListener;
  @NotNull private final SessionComponent context;

  @SuppressWarnings("LeakingThisInConstructor")
  public MergedCallTreePanel(@NotNull SessionComponent context,
      @NotNull SnapshotDatabase db,
      @NotNull MethodInfo[] rootMethods,
      @NotNull Metric[] costs,
      @NotNull String settingsKey,
      @NotNull ReportName name,
      ActionGroup group,
      @NotNull TopicEntry topicKey,
      @Nullable ObjectNode origin,
      @Nullable ObjectKey filteredObjects,
      @NotNull SampleKind sampleKind) {
    super(new BorderLayout());

    this.context = context;

    UsageStatistics.registerComponent(this);

    // Construction must run off the event thread, because building the model computes every root's
    // totals eagerly.
    EventThreadGuard.checkOffEventThread();

    Assertions.assertNoNullElements(rootMethods);
    Assertions.assertNoNullElements(costs);

    MergedCallTree tree = new MergedCallTree(context, db, rootMethods, costs, filteredObjects, sampleKind);

    var treeTable = new TreeTableBuilder<>().withProvider(tree)
        .withSortMode(name)
        .withAutoExpand()
        .withSettings(context.getSettingsRegistry(), settingsKey)
        .build();
    // Filters that only narrow the current result are applied to the rows the table already has.
    treeTable.addEventListener(FilterOptions.EXISTING_NARROWED);

    TreeScrollPane scroll = new TreeScrollPane(treeTable);
    add(scroll, BorderLayout.CENTER);

    // Kept in a field so that removeNotify can remove the same listener instance that addNotify
    // registered.
    refreshListener = treeTable::clearModel;

    // The instance is not stored. Its pathFor closes over this panel's model, so context actions
    // resolve paths through it.
    new ContextMenuTreeBase(treeTable, origin) {
      @Override
      protected ObjectKey pathFor(@NotNull TreeNode n, @NotNull ArrayList<MethodInfo> path) {
        return tree.pathTo(n, path);
      }
    };

    ContextUtil.attachBinding(treeTable, topicKey);

    // The popup menu holds the given group's actions plus an action that expands the selected
    // rows.
    PopupMenus.setActionGroup(treeTable, ExpandNodeAction
        .fillMenu(group, ExpandNodeAction.ExpandMode.EXPAND_SELECTED));
  }

  @Override
  public void addNotify() {
    super.addNotify();
    context.getFilterManager().addListener(refreshListener);
  }

  @Override
  public void removeNotify() {
    // Removed before the superclass detaches the panel, so a panel that has left the hierarchy no
    // longer clears its model on filter changes.
    context.getFilterManager().removeListener(refreshListener);
    super.removeNotify();
  }
}
