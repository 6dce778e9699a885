/*
 * A Swing panel that shows a CallTreeBase model in a tree table, with an optional filter chooser
 * above it. Rows are filtered in two stages: the metric RowFilter runs first, then the chooser is
 * checked against the first key of each tree node's data. While the panel is in a displayed
 * hierarchy, a listener on the database source clears the table model whenever the source
 * notifies. The constructor must run off the event thread and needs a non-empty metrics array with
 * no null entries.
 */
package com.alvero.calltree;

import com.alvero.ui.Anchor;
import com.alvero.ui.FilterChooser;
import com.alvero.ui.Fill;
import com.alvero.ui.FilterManager.FilterListener;
import com.alvero.ui.GridConstraints;
import com.alvero.ui.HelpTopics;
import com.alvero.ui.PopupMenus;
import com.alvero.ui.SampleKind;
import com.alvero.ui.TopicEntry;
import com.alvero.ak.actions.ActionGroup;
import com.alvero.ak.context.ContextUtil;
import com.alvero.ak.detailtabs.ComponentSource;
import com.alvero.export.ReportName;
import com.alvero.ak.table.NodeFilter;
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

import java.awt.GridBagLayout;
import java.awt.Insets;
import java.util.ArrayList;

import javax.swing.JComponent;
import javax.swing.JPanel;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class AllocationPanel extends JPanel implements ComponentSource<TreeValue> {
  public static final TopicEntry DEFAULT_TITLE =
      new TopicEntry(HelpTopics.CPU_METHOD_LIST, "Method list");
  public static final TopicEntry CREATED_TITLE = new TopicEntry(HelpTopics.OBJECTS_VIEW_ALLOC,
      "Method list: methods where objects were created");
  public static final TopicEntry COLLECTED_TITLE = new TopicEntry(HelpTopics.GARBAGE_COLLECTION,
      "Method list: methods where collected objects were created");
  private final FilterListener refreshListener;
  private final FilterChooser selectionFilter;
  private final CallTreeBase model;
  private final TreeTable<TreeValue> table;
  private final SnapshotDatabase myDb;
  @NotNull private final AllocationRowFilter rowFilter;

  public AllocationPanel(@NotNull SessionComponent session, @NotNull SnapshotDatabase db,
      SampleKind samples, @NotNull Metric[] metrics, @Nullable ObjectNode heapRoot,
      @NotNull String settingsKey, @NotNull ReportName reportName, @NotNull ActionGroup actions,
      @NotNull TopicEntry topic, @NotNull String menuTitle, boolean showFilter) {
    // Convenience form that passes no reference chains.
    this(session, db, samples, metrics, null, heapRoot, settingsKey, reportName, actions, topic,
        menuTitle, showFilter);
  }

  public AllocationPanel(@NotNull SessionComponent session, @NotNull SnapshotDatabase db,
      SampleKind samples, @NotNull Metric[] metrics, @Nullable ReferenceChains ignored,
      @Nullable ObjectNode heapRoot, @NotNull String settingsKey, @NotNull ReportName reportName,
      @NotNull ActionGroup actions, @NotNull TopicEntry topic, @NotNull String menuTitle,
      boolean showFilter) {
    super(new GridBagLayout());
    EventThreadGuard.checkOffEventThread();
    Checks.checkNoNulls(metrics);
    // An empty metrics array is rejected, as are null entries on the previous line.
    if (metrics.length <= 0) Checks.fail();
    myDb = db;
    // The filter is created first because the model is built with it.
    this.rowFilter = new AllocationRowFilter(new RowFilter(metrics));
    // createModel is called during construction, so an override must not rely on subclass fields
    // that are not yet set.
    this.model = new CallTreeBase(session, db, samples, metrics, ignored, createModel(),
        showFilter, this.rowFilter);
    table = new TreeTableBuilder<TreeValue>().withProvider(model).withName(menuTitle).withSortMode(
        reportName)
        .setAutoSort(false)
        .withAutoExpand()
        .withSettings(session.getSettingsRegistry(), settingsKey)
        .build();
    if (showFilter) {
      selectionFilter = new FilterChooser();
      // Each change in the chooser re-runs the row filter on the table.
      selectionFilter.addActionListener(e -> applyFilter());
      add(selectionFilter,
          new GridConstraints(0, 0, 2, 1, 1.0, 0.0, Anchor.WEST, Fill.HORIZONTAL,
              new Insets(5, 10, 5, 10)));
    } else {
      // Without a chooser the row filter applies only the metric filter.
      selectionFilter = null;
    }
    add(new TreeScrollPane(table),
        new GridConstraints(0, 1, 3, 1, 1.0, 1.0, Anchor.CENTER, Fill.BOTH));
    // The listener clears the model, but unlike refresh it does not call updateStats.
    refreshListener = table::clearModel;
    // Created for its side effect on the table; it is not stored, and row paths are resolved by
    // the model.
    new ContextMenuTreeBase(table, heapRoot) {
      @Override protected ObjectKey pathFor(@NotNull TreeNode p,
          @NotNull ArrayList<MethodInfo> path) {
        return model.computePath(p, path);
      }
    };
    ContextUtil.attachBinding(this, topic);
    PopupMenus.setActionGroup(table, actions);
    updateStats();
  }

  /**
   * Default supplies no ObjectKey to the model; subclasses may override.
   */
  protected ObjectKey createModel() {
    return null;
  }

  private void applyFilter() {
    table.applyUpdate(rowFilter);
    int selected = table.getSelectedRow();
    // After filtering, the first row is selected if nothing was selected or the old index is past
    // the new row count.
    if (selected == -1 || selected >= table.getRowCount()) table.selectRow(0);
  }

  public final void refresh() {
    table.clearModel();
    updateStats();
  }

  private void updateStats() {
    CallTreePanel2.updateRowFlag(model.descriptors, table, myDb);
  }

  @Override @NotNull public JComponent getComponent() {
    return this;
  }

  @Override @NotNull public TreeTable<TreeValue> getTreeTable() {
    return table;
  }

  @Override public void addNotify() {
    super.addNotify();
    // The listener is registered only while the panel is displayed and is removed in removeNotify,
    // so a discarded panel leaves no listener on the source.
    myDb.getSource().addListener(refreshListener);
  }

  @Override public void removeNotify() {
    myDb.getSource().removeListener(refreshListener);
    super.removeNotify();
  }

  private final class AllocationRowFilter implements NodeFilter {
    private final NodeFilter<TreeValue> delegate;

    public AllocationRowFilter(NodeFilter<TreeValue> delegate) {
      this.delegate = delegate;
    }

    /**
     * The metric filter is checked first; a row it rejects is never passed to the chooser.
     */
    public boolean acceptRow(@NotNull TreeValue row) {
      if (!delegate.accept(row)) return false;
      if (row instanceof TreeNode) {
        // Assumes every TreeNode row reaching this filter carries CallNodeData; another userObject
        // type makes the cast fail.
        CallNodeData data = (CallNodeData) ((TreeNode) row).userObject;
        // With no chooser every row passing the metric filter is kept; otherwise the chooser
        // decides from the first key only.
        return selectionFilter == null || selectionFilter.accepts(data.keys[0]);
      } else return true;
    }

    @Override public boolean accept(@NotNull Object item) {
      return acceptRow((TreeValue) item);
    }
  }
}
