/*
 * Shows a snapshot's call tree in a tree table and keeps it in step with session filters and
 * metric changes. The constructor must run off the event dispatch thread. It builds a
 * CallTreeModel and wraps it in a TreeTable. It then registers the model's sorter in
 * ChainRegistry, and an undo entry in UndoAction's registry, both keyed by the table. The
 * constructor also wires the popup menu, an optional search field and a row-data helper. A filter
 * listener is attached only while the panel is displayed, and it clears the table model whenever
 * filters change. refresh rebuilds the current model, while setDescriptors replaces it but carries
 * the old sorter over. selectDeepestNode selects the visible node that lies closest to a given
 * stack frame.
 */
package com.alvero.calltree;

import com.alvero.actions.ExpandNodeAction;
import com.alvero.actions.UndoAction;
import com.alvero.ui.SwingUtils;
import com.alvero.ui.FilterField;
import com.alvero.ui.FilterManager;
import com.alvero.ui.HelpTopics;
import com.alvero.ui.PopupMenus;
import com.alvero.ui.SampleKind;
import com.alvero.ui.TopicEntry;
import com.alvero.ak.actions.ActionGroup;
import com.alvero.ak.context.ContextUtil;
import com.alvero.ak.detailtabs.ComponentSource;
import com.alvero.export.ReportName;
import com.alvero.ak.objects.AllocationsView;
import com.alvero.ak.table.ColumnDefinition;
import com.alvero.ak.table.NodeVisitor;
import com.alvero.ak.table.TreeScrollPane;
import com.alvero.ak.table.TreeTable;
import com.alvero.ak.table.TreeTableBuilder;
import com.alvero.component.SessionComponent;
import com.alvero.heap.stats.ObjectNode;
import com.alvero.i.callstats.CountMetric;
import com.alvero.collections.primitive.IndexMap;
import com.alvero.snapshot2.CallFrame;
import com.alvero.snapshot2.Metric;
import com.alvero.snapshot2.SnapshotDatabase;
import com.alvero.util.Checks;
import com.alvero.util.ChunkStats;
import com.alvero.util.EventThreadGuard;
import com.alvero.util.Holder;

import java.awt.BorderLayout;

import javax.swing.JComponent;
import javax.swing.JPanel;
import javax.swing.border.EmptyBorder;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class CallTreePanel2 extends JPanel implements ComponentSource<TreeNode> {
  /**
   * Each constant pairs a help topic with a title; allThreadsMerged and byThread share the same
   * topic.
   */
  @NotNull
  public static final TopicEntry allThreadsMerged =
      new TopicEntry(HelpTopics.CPU_CALL_TREE_MERGED, "Call tree - All threads merged threads");

  @NotNull
  public static final TopicEntry byThread =
      new TopicEntry(HelpTopics.CPU_CALL_TREE_MERGED, "Call tree - By thread");

  @NotNull
  public final static TopicEntry objectCreationTree =
      new TopicEntry(HelpTopics.OBJECTS_VIEW_ALLOC, "Call tree: methods where objects were created");

  @NotNull
  public final static TopicEntry collectedObjectCreationTree =
      new TopicEntry(HelpTopics.GARBAGE_COLLECTION, "Call tree: methods where collected objects were created");

  @NotNull
  private final SessionComponent session;
  @NotNull
  private final SnapshotDatabase myDb;
  /**
   * mergeThreads, keepExpanded, heapIndex, showToolbar and sampleKind are stored so that
   * setDescriptors can build a replacement model with identical options.
   */
  private final boolean mergeThreads;
  @NotNull
  private final TreeTable<TreeNode> treeTable;
  @NotNull
  private final SampleKind sampleKind;
  /**
   * Not final because setDescriptors swaps it. The search lambda and undo entry read this field
   * when they run, so they always see the current model.
   */
  @NotNull
  private CallTreeModel model;
  @NotNull
  private final FilterManager.FilterListener refreshListener;
  private final boolean keepExpanded;
  @Nullable
  private final ObjectNode heapIndex;
  private final boolean showToolbar;

  public CallTreePanel2(@NotNull SessionComponent session,
                        @NotNull SnapshotDatabase db, boolean mergeThreads,
                        boolean keepExpanded, @NotNull Metric[] descriptors, @Nullable ObjectNode heapIndex,
                        @NotNull final String settingsKey,
                        @NotNull ReportName reportName,
                        @NotNull ActionGroup actionGroup,
                        @Nullable TopicEntry helpTopic,
                        @NotNull String name,
                        boolean showToolbar,
                        @NotNull SampleKind sampleKind)
  {
    super(new BorderLayout());
    this.session = session;
    this.mergeThreads = mergeThreads;
    this.sampleKind = sampleKind;
    EventThreadGuard.checkOffEventThread();
    Checks.checkNoNulls(descriptors);
    myDb = db;
    this.showToolbar = showToolbar;
    this.keepExpanded = keepExpanded;
    this.heapIndex = heapIndex;

    model = new CallTreeModel(session, myDb, mergeThreads, keepExpanded, descriptors, heapIndex, showToolbar, sampleKind);

    // The table's filter hook delegates to expandSelected.
    treeTable = new TreeTableBuilder<TreeNode>()
        .withProvider(model)
        .withName(name)
        .withSortMode(reportName)
        .withFilter(table -> expandSelected())
        .withAutoExpand()
        .withSettings(session.getSettingsRegistry(), settingsKey)
        .build();

    final ChainRegistry sorter = model.getSorter();
    // The sorter is keyed by the table so that code holding only the table can reach it.
    // setDescriptors re-registers the same sorter after swapping models.
    ChainRegistry.registry.put(treeTable, sorter);

    final TreeScrollPane scrollPane;

    if (showToolbar) {
      final FilterField searchField = new FilterField();
      // A row passes the search only if at least one measure is non-zero and its first value
      // matches the field's text.
      searchField.addActionListener(e -> treeTable.applyUpdate(treeNode -> {
        if (!RowFilter.hasNonZeroValue(treeNode, model.measures)) {
          return false;
        }

        return searchField.matches(treeNode.values[0]);
      }));
      searchField.setBorder(new EmptyBorder(5, 10, 5, 10));
      add(searchField, BorderLayout.NORTH);
    }

    scrollPane = new TreeScrollPane(treeTable);
    add(scrollPane, BorderLayout.CENTER);

    // Which helper attaches to the table depends on whether a heap index was supplied. Neither
    // instance is kept in a field.
    if (heapIndex != null) {
      new AllocationsView(treeTable, myDb, heapIndex);
    } else {
      new CallNodeAccessor(treeTable);
    }

    ContextUtil.attachBinding(treeTable, helpTopic);

    // Both inserts use position 2. The undo action lands at 2 first; the separator then takes 2
    // and pushes undo to 3, so the separator sits just above it.
    final ActionGroup menu = ExpandNodeAction.fillMenu(actionGroup, ExpandNodeAction.ExpandMode.EXPAND_SELECTED);
    final UndoAction undoAction = new UndoAction();
    undoAction.setText2("Undo \"Expand Filtered Calls\"");
    menu.insert(undoAction, 2);
    menu.insert(new ActionGroup.Separator(null), 2);
    // Undo is available while the sorter has pending entries. Undoing pops one entry and clears
    // the table model so the rows are rebuilt without it.
    UndoAction.undoRegistry.put(treeTable, new UndoAction.Undoable() {
          @Override
          public boolean canUndo() {
            return model.getSorter().hasPending();
          }

          @Override
          public void undo() {
            model.getSorter().popPending();
            treeTable.clearModel();
          }
        });

    PopupMenus.setActionGroup(treeTable, menu);

    // Created here but registered only in addNotify.
    refreshListener = new FilterManager.FilterListener() {
      public void filtersChanged() {
        treeTable.clearModel();
      }
    };

    refreshRowFlags();
  }

  /**
   * Returns true only when a row is selected and ReferenceChains reports a strong ref for it; in
   * that case it first adds the ref through the table.
   */
  private boolean expandSelected() {
    final TreeNode selectedNode = treeTable.getSelectedObject();
    if (selectedNode == null) {
      return false;
    }

    if (ReferenceChains.hasStrongRef(model, selectedNode)) {
      ReferenceChains.addRef(model, selectedNode, treeTable);
      return true;
    }

    return false;
  }

  private void refreshRowFlags() {
    updateRowFlag(model.measures, treeTable, myDb);
  }

  /**
   * Finds the first CountMetric among the descriptors and sets its column's visibility from
   * whether the CPU profiling mode has invocation counts. The table column is the metric index
   * plus one; for example, descriptors [time, count] give metric index 1 and column 2. If there is
   * no CountMetric, nothing changes. The definition's flag is always written, but setColumnVisible
   * runs only when the visibility actually flips.
   */
  public static void updateRowFlag(final Metric[] descriptors, final TreeTable<?> treeTable, final SnapshotDatabase db) {
    int index = -1;
    for (int i = 0; i < descriptors.length; i++) {
      if (descriptors[i] instanceof CountMetric) {
        index = i;
        break;
      }
    }
    if (index == -1) {
      return;
    }
      
    final boolean vis = db.getCpuProfilingMode().hasInvocationCounts();
    final ColumnDefinition column = treeTable.getColumnByModel(index+1);
    final boolean currentVisibility = column.visible;
    column.visible = vis;

    if (currentVisibility != vis) {
      treeTable.setColumnVisible(index+1, vis);
    }
  }

  /**
   * Roots are rebuilt before the table model is cleared, so the table reloads from the new roots.
   * Column visibility is then rechecked against the profiling mode.
   */
  public final void refresh() {
    model.buildRoots();
    treeTable.clearModel();

    refreshRowFlags();
  }

  /**
   * Counts only the rows the table currently holds.
   */
  public boolean isEmpty() {
    return treeTable.getRowCount() == 0;
  }

  /**
   * Taking the sorter before replacing the model lets pending expansions survive the metric
   * change. The table then gets the new model and columns, and opens its first two levels.
   */
  public void setDescriptors(@NotNull Metric[] descriptors) {
    final ChainRegistry sorter = model.getSorter();
    model = new CallTreeModel(session, myDb,
        mergeThreads, keepExpanded, descriptors, heapIndex, showToolbar, sampleKind);
    model.setSorter(sorter);

    ChainRegistry.registry.put(treeTable, sorter);
    treeTable.setModels(model, model.getColumnModel());

    refreshRowFlags();
    treeTable.expandTwoLevels();
  }

  @Override
  @NotNull
  public JComponent getComponent() {
    return this;
  }

  @Override
  @NotNull
  public TreeTable<TreeNode> getTreeTable() {
    return treeTable;
  }

  /**
   * The listener lives only while the panel is in a displayed hierarchy, so a detached panel does
   * not react to filter changes.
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

  /**
   * Maps every frame on methodIndex's stack to a negative depth. For example, if the parent of 7
   * is 3, the parent of 3 is 0, and the parent of 0 is negative, the map is 7→-1, 3→-2, 0→-3. The
   * walk stops at the first negative parent.
   */
  public void selectDeepestNode(int methodIndex) {
    final IndexMap stackIndexes = new IndexMap();
    int base = 0;
    for (int stack = methodIndex; stack >= 0; stack = myDb.getFrameParent(stack)) {
      stackIndexes.put(stack, --base);
    }

    final Holder<TreeNode> bestNodeHolder = new Holder<>();
    // Used as a mutable int that holds the best depth found so far. It starts at the minimum value
    // so that any stack frame beats it.
    final ChunkStats bestIndexHolder = new ChunkStats(Integer.MIN_VALUE);
    new NodeVisitor(treeTable.getTreeModel()) {
      protected boolean visitNode(@NotNull TreeNode node) {
        final Object o = node.userObject;
        if (o instanceof CallFrame) {
          final int stack = ((CallFrame) o).getIndex();
          final int index = stackIndexes.get(stack);
          // Every stored value is at most -1, so 0 never appears in the map and the code treats it
          // as off the stack. A larger value means a frame closer to methodIndex. -1 is the method
          // itself, where returning false ends the visit.
          if (index != 0 && index > bestIndexHolder.getValue()) {
            bestNodeHolder.set(node);
            bestIndexHolder.setValue(index);
            if (index == -1) {
              Checks.assertEquals(methodIndex, stack);
              return false;
            }
          }
        }
        return true;
      }

      @Override
      protected boolean accept(@NotNull Object o) {
        return visitNode((TreeNode) o);
      }
    }.visit();

    // If no node lies on the stack, the selection is left unchanged.
    final TreeNode bestNode = bestNodeHolder.get();
    if (bestNode == null) {
      return;
    }

    treeTable.selectObject(bestNode);
    SwingUtils.scrollToSelection(treeTable);
  }
}
