/*
 * Builds a reverse call tree over the selected points of a snapshot database and serves it to a
 * tree table. rebuild keeps the selected points that have a nonzero value in at least one metric
 * column, groups them into root nodes by top frame and slot, then walks each point's caller chain
 * and adds the point's column values to every node on the way. getRootRows and getChildRows wrap
 * those nodes in new TreeNode objects, and getRootNodes also refills columnTotals, which
 * ColumnNode divides when it shows a total. collectMarked repeats the same caller walk without
 * adding values, so it depends on the nodes built by the latest rebuild.
 */
package com.alvero.calltree;

import com.alvero.collections.primitive.GroupedMap;
import com.alvero.collections.primitive.IndexMap;
import com.alvero.component.SessionComponent;
import com.alvero.snapshot2.BitMarkerIterator;
import com.alvero.snapshot2.ByteUtils;
import com.alvero.snapshot2.GraphUtils;
import com.alvero.snapshot2.MethodInfo;
import com.alvero.snapshot2.Metric;
import com.alvero.snapshot2.ObjectKey;
import com.alvero.snapshot2.SnapshotDatabase;
import com.alvero.ui.AnnotatedLabel;
import com.alvero.ui.FrameNavigator;
import com.alvero.ui.TracingMode;
import com.alvero.ui.SampleKind;
import com.alvero.ak.table.ColumnDefinition;
import com.alvero.util.Checks;

import java.util.ArrayList;
import java.util.Arrays;

import org.jetbrains.annotations.NotNull;

/**
 * Subclasses supply columnValue, the per-point number for each metric, and getOptions, which
 * decides whether caller walks use the source's included marks.
 */
abstract class CallTreeBase2 extends TreeModelBase {

  @NotNull
  private final SnapshotDatabase myDb;
  private ObjectKey selection;
  /**
   * Position i here matches slot i of every node's totals, and table column i + 1, because column
   * 0 is the tree column.
   */
  private final Metric[] dataColumns;
  /**
   * Root nodes keyed by ByteUtils.composeLong(method index, slot); the map's size at insertion
   * becomes the root's myIndex.
   */
  private GroupedMap<CallNodeData> nodesByKey;
  /**
   * Sum of the root totals per column, recomputed on every getRootNodes call.
   */
  private final long[] columnTotals;
  /**
   * Resolved and pruned set of kept points; rebuild only lets a point add to an existing root when
   * it is in this set, and collectMarked walks only these points.
   */
  private ObjectKey expandedSet;

  public CallTreeBase2(@NotNull SessionComponent session, @NotNull SnapshotDatabase db, ObjectKey selection,
      @NotNull Metric[] columns, boolean filter, @NotNull SampleKind sampleKind) {
    // With filter off the model gets no row filter.
    super(filter ? new RowFilter(columns) : null);
    myDb = (db);
    columnTotals = new long[columns.length];
    Checks.checkNotEmpty(columns);
    dataColumns = columns;

    TracingMode ctx = TracingMode.of(sampleKind);

    addColumn(new ColumnDefinition<TreeNode>("Reverse Call Tree", new AllocationComparator(db),
        new CallTreeRenderer(session, db, CallTreeRenderer.CallMode.BACK_CALL, ctx)));

    for (int i = 0; i < columns.length; i++) {
      Metric column = columns[i];
      // ColumnNode checks that dataColumns[i] is this metric, which holds because dataColumns is
      // assigned above before this loop runs.
      addColumn(new ColumnDefinition<TreeNode>(column, new SlotComparator(i), new ColumnNode(column, i, ctx)));
    }

    // Index 0 is the tree column, so the first metric column is the initial sort column.
    setSortColumn(getColumnModel().getColumn(1));

    // Runs rebuild, which calls the abstract columnValue and getOptions while the subclass is
    // still under construction, so their overrides must not need subclass fields set later.
    setSelection(selection);
  }

  /**
   * Requires a non-empty selection and rebuilds synchronously; a view showing this model still has
   * to drop its cached rows afterwards.
   */
  void setSelection(@NotNull ObjectKey selection) {
    selection.assertNotEmpty();
    this.selection = selection;
    rebuild();
  }

  void rebuild() {
    // A fresh map drops every node of the previous tree.
    nodesByKey = new GroupedMap<>();

    SnapshotDatabase db = myDb;

    // Scratch buffer reused for each point, refilled before being added along that point's chain.
    long[] values = new long[dataColumns.length];

    // keep only the selected points that contribute to at least one column
    ObjectKey points = db.getCursor();
    for (BitMarkerIterator it = selection.iterator(); it.advance();) {
      int idx = it.getMyValue();

      for (Metric mp : dataColumns) {
        if (columnValue(mp, idx) != 0) {
          // The break after the first nonzero column means a point is marked once, however many
          // columns it feeds.
          points.mark(idx);
          break;
        }
      }
    }

    this.expandedSet = points.resolve(db);

    {
      ObjectKey expanded = this.expandedSet;
      GraphUtils.pruneMarkedAncestors(db, expanded);
    }

    for (BitMarkerIterator it = points.iterator(); it.advance();) {
      int idx = it.getMyValue();

      // The parent chain maps each method of this point's stack to the slot used in node keys.
      IndexMap indexMap = db.getParentChain(idx);

      int method = db.getFrameTop(idx);
      MethodInfo first = db.getMethodChecked(method);

      int slot = indexMap.get(method);
      // Method index and slot together form the key, so the same top method in two slots gives two
      // separate roots.
      long stateKey = ByteUtils.composeLong(first.getIndex(), slot);
      CallNodeData info = nodesByKey.get(stateKey);

      if (info == null) {
        // The first point seen for a key always creates the root and contributes, even when it is
        // not in the expanded set; roots are numbered 0, 1, 2 in creation order.
        info = new CallNodeData(first, slot, new long[dataColumns.length], null, nodesByKey.size());
        nodesByKey.put(stateKey, info);
      }
      else {
        // a repeated top frame outside the expanded set only marks the value as a lower bound
        if (!expandedSet.isSet(idx)) {
          // The point adds nothing at all, not even to the root; the flag makes ColumnNode show
          // the root's value as a lower bound.
          info.lowerBound = true;
          continue;
        }
      }

      CallNodeData top = info;
      for (int i = 0; i < dataColumns.length; i++) {
        Metric mp = dataColumns[i];
        values[i] = columnValue(mp, idx);
      }

      for (int i = 0; i < dataColumns.length; i++) {
        top.totals[i] += values[i];
      }

      // Looked up per point; null when collapsing is off, and FrameNavigator.next receives
      // whichever value applies.
      ObjectKey roots = getOptions().shouldCollapse() ? db.getSource().getIncludedMarks(db) : null;

      // walk towards the callers, adding the values to each node on the way
      method = FrameNavigator.next(method, roots, db);
      while (method != 0) {
        ArrayList<CallNodeData> list = top.getOrCreateChildren();

        slot = indexMap.get(method);

        MethodInfo methodInfo = db.getMethodOrNull(method);
        CallNodeData found = null;

        // Children are matched by method identity and slot with a linear scan, so one caller
        // method appears once per parent and slot.
        for (CallNodeData cn : list) {
          if (cn.method == methodInfo && cn.slot == slot) {
            found = cn;
            break;
          }
        }

        if (found == null) {
          // Each new child carries its root and the root's index, while parent links it to the
          // node one step closer to the root.
          found = new CallNodeData(db.getMethodChecked(method), slot, new long[dataColumns.length], info, info.myIndex);
          list.add(found);
          found.parent = top;
        }

        for (int i = 0; i < dataColumns.length; i++) {
          found.totals[i] += values[i];
        }

        top = found;

        // The walk ends when FrameNavigator.next returns 0.
        method = FrameNavigator.next(method, roots, db);
      }
    }
  }

  protected abstract long columnValue(Metric mp, int idx);

  /**
   * Marks in {@code out} every point of the expanded set whose caller chain passes through {@code target}.
   */
  void collectMarked(@NotNull CallNodeData target, @NotNull ObjectKey out) {
    SnapshotDatabase db = myDb;

    // Points kept by rebuild but missing from the expanded set are never marked here.
    for (BitMarkerIterator it = expandedSet.iterator(); it.advance();) {
      int idx = it.getMyValue();

      IndexMap indexMap = db.getParentChain(idx);

      int method = db.getFrameTop(idx);
      MethodInfo first = db.getMethodChecked(method);

      int slot = indexMap.get(method);
      long stateKey = ByteUtils.composeLong(first.getIndex(), slot);
      CallNodeData info = nodesByKey.get(stateKey);

      // Points under another root can never reach the target, so they are skipped before any walk.
      if (info != target.getRoot()) {
        continue;
      }

      // A root target matches every point of its root without walking.
      if (info == target) {
        out.mark(idx);
        continue;
      }

      CallNodeData top = info;
      // Same choice of included marks as rebuild, so the walk follows the frames that built the
      // tree.
      ObjectKey roots = getOptions().shouldCollapse() ? myDb.getSource().getIncludedMarks(myDb) : null;

      method = FrameNavigator.next(method, roots, db);
      while (method != 0) {
        ArrayList<CallNodeData> list = top.getOrCreateChildren();

        slot = indexMap.get(method);

        MethodInfo methodInfo = db.getMethodOrNull(method);
        CallNodeData found = null;

        for (CallNodeData cn : list) {
          if (cn.method == methodInfo && cn.slot == slot) {
            found = cn;
            break;
          }
        }

        if (found == null) {
          // No matching child means this chain leaves the target's branch, so the point is not
          // marked.
          break;
        }

        if (found == target) {
          // Stopping at the first match marks each point at most once; e.g. for target B under
          // root A, the point A←B←C is marked when B is reached.
          out.mark(idx);
          break;
        }

        top = found;

        method = FrameNavigator.next(method, roots, db);
      }
    }
  }

  @NotNull
  protected abstract TargetActions getOptions();

  @NotNull
  protected TreeNode[] getRootNodes() {
    TreeNode[] nodes;

    nodes = new TreeNode[nodesByKey.size()];
    Arrays.fill(columnTotals, 0);

    int index = 0;

    for (Object arg : nodesByKey.valuesArray()) {
      CallNodeData info = (CallNodeData) arg;
      TreeNode tn = new TreeNode(info);
      nodes[index++] = tn;

      for (int i = 0; i < columnTotals.length; i++) {
        columnTotals[i] += info.totals[i];
      }
    }

    return nodes;
  }

  @NotNull
  protected TreeNode[] getNodeChildren(@NotNull TreeNode node) {
    ArrayList<CallNodeData> list = ((CallNodeData) node.userObject).getChildren();
    TreeNode[] nodes;

    // A missing or empty child list both yield the shared empty array.
    if (list == null || list.isEmpty()) {
      nodes = TreeNode.EMPTY;
    }
    else {
      nodes = new TreeNode[list.size()];

      for (int i = 0; i < nodes.length; i++) {
        CallNodeData cn = list.get(i);
        TreeNode tn = new TreeNode(cn);
        nodes[i] = tn;
      }
    }
    return nodes;
  }

  @NotNull
  public Object getNodePath(@NotNull TreeNode node) {
    Object payload = node.userObject;
    Object object;

    if (payload instanceof CallNodeData) {
      ArrayList<MethodInfo> list = new ArrayList<>();
      CallNodeData item = (CallNodeData) payload;

      while (item != null) {
        list.add(item.method);
        item = item.parent;
      }

      object = list;
    }
    else {
      object = super.getRowKey(node);
    }

    return object;
  }

  @Override
  @NotNull
  public Object getRowKey(@NotNull Object node) {
    return getNodePath((TreeNode) node);
  }

  @Override
  @NotNull
  protected Object[] getChildRows(@NotNull Object node) {
    return getNodeChildren((TreeNode) node);
  }

  @Override
  @NotNull
  protected Object[] getRootRows() {
    return getRootNodes();
  }

  /**
   * Renders metric column index for a tree row.
   */
  private final class ColumnNode extends AnnotatedLabel {

    @NotNull
    private final Metric metric;

    private final int index;

    public ColumnNode(@NotNull Metric metric, int index, @NotNull TracingMode ctx) {
      super(metric, ctx);
      if (dataColumns[index] != metric) {
        Checks.fail();
      }
      this.metric = metric;
      this.index = index;
    }

    @Override
    protected void handleTrace(@NotNull TreeNode entry) {
      boolean gt = ((CallNodeData) entry.userObject).isLowerBound();
      // A value is shown only for lower-bound nodes or nodes whose parent has more than one child.
      if (gt || hasMultipleChildren(entry)) {
        long mt = metric.getRatio();
        long value = entry.values[index];

        setValue(value, mt);
        appendText(entry, myDb, "\u2265 ");

        if (metric.isStatic()) {
          long ft = columnTotals[index];
          // Example: a column total of 1000 with ratio 10 gives a total of 100; getRatio must be
          // nonzero here, since long division by zero throws ArithmeticException.
          long quotient = ft / mt;

          setTotal(quotient);
        }
      }
    }

    private boolean hasMultipleChildren(@NotNull TreeNode treeNode) {
      boolean result;
      try {
        // Counts the siblings of treeNode, itself included, by asking the outer model for its
        // parent's children.
        Object[] nodes = CallTreeBase2.this.getChildren(CallTreeBase2.this.getParent(treeNode));
        if (nodes.length > 1) {
          result = true;
        }
        else {
          result = false;
        }
      }
      catch (Exception e) {
        // Any failure, such as a row with no parent, counts as a single child.
        result = false;
      }

      return result;
    }
  }
}
