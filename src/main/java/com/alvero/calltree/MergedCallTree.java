/*
 * Table model for a merged call tree, with one root row per requested root method, a label column
 * and then one cost column per metric, sorted by the first metric. Rows come lazily from a
 * TreeBuilder. buildRootNodes stores each root's totals in rootCosts, and for static metrics the
 * cost columns scale that value by the metric's ratio and pass it as the row total. A child that
 * returns to its own root method is shown as a text row rather than an expandable node. pathTo
 * turns a selected node back into its root-first method list and a starting frame set for the
 * context menu.
 */
package com.alvero.calltree;

import com.alvero.ui.AnnotatedLabel;
import com.alvero.ui.TracingMode;
import com.alvero.ui.SampleKind;
import com.alvero.ak.table.AbstractTreeModel;
import com.alvero.ak.table.ColumnDefinition;
import com.alvero.component.SessionComponent;
import com.alvero.snapshot2.GraphUtils;
import com.alvero.snapshot2.MethodInfo;
import com.alvero.snapshot2.Metric;
import com.alvero.snapshot2.ObjectKey;
import com.alvero.snapshot2.SnapshotDatabase;
import com.alvero.util.Assertions;
import com.alvero.util.UnexpectedTypeException;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

final class MergedCallTree extends AbstractTreeModel {
  @NotNull final private SnapshotDatabase myDb;
  @NotNull private final MethodInfo[] rootMethods;
  /**
   * Indexed by root, then by metric slot; buildRootNodes replaces each row with that root's
   * totals.
   */
  @NotNull final private long[][] rootCosts;
  @NotNull private final Metric[] costs;
  @NotNull private final TreeBuilder merger;

  public MergedCallTree(@NotNull SessionComponent context,
      @NotNull SnapshotDatabase db,
      @NotNull MethodInfo[] rootMethods,
      @NotNull Metric[] costs,
      @Nullable ObjectKey filteredObjects,
      @NotNull SampleKind sampleKind) {
    super(TreeValue.DEFAULT_TYPE, new RowFilter(costs));

    Assertions.assertNoNullElements(rootMethods);
    Assertions.assertNoNullElements(costs);

    myDb = db;
    this.rootMethods = rootMethods;
    this.costs = costs;
    this.rootCosts = new long[rootMethods.length][];
    // Preallocated zero rows, so a cost column drawn before the roots are built reads zeros
    // instead of a null row.
    Arrays.setAll(rootCosts, i -> new long[costs.length]);

    TracingMode ctx = TracingMode.of(sampleKind);

    addColumn(new ColumnDefinition<>("Merged Call Tree",
        new AllocationComparator(myDb),
        new CallTreeRenderer(context, myDb, CallTreeRenderer.CallMode.DIRECT_CALL, ctx)));

    for (int i = 0; i < costs.length; i++) {
      Metric cost = costs[i];
      addColumn(new ColumnDefinition<>(cost,
          new SlotComparator(i),
          new CostColumn(cost, i, ctx)));
    }

    // Column 0 is the tree label, so index 1 is the first metric column added in the loop above.
    setSortColumn(getColumnModel().getColumn(1));

    // TreeBuilder computes every root's totals in its constructor, so this is the expensive step
    // of construction.
    merger = new TreeBuilder(myDb, this.costs, filteredObjects, this.rootMethods);
  }

  @NotNull
  protected TreeValue[] buildRootNodes() {
    TreeNode[] result = new TreeNode[rootMethods.length];

    for (int i = 0; i < rootMethods.length; i++) {
      CallNodeData data = merger.rootNode(i);
      TreeNode tree = new TreeNode(data);
      result[i] = tree;
      // Aliases the builder's totals array rather than copying it, so the cost columns and the
      // root node read the same values.
      rootCosts[i] = data.totals;
    }

    return result;
  }

  @NotNull
  protected TreeValue[] childNodesOf(@NotNull TreeValue from) {
    if (from instanceof TreeNode) {
      Object userObject = ((TreeNode) from).userObject;

      if (!(userObject instanceof CallNodeData)) {
        throw new UnexpectedTypeException(userObject);
      }

      // A null list from the builder is shown as a leaf.
      ArrayList<CallNodeData> children = merger.childrenOf((CallNodeData)userObject);

      if (children == null) {
        return TreeNode.NO_CHILDREN;
      }

      TreeValue[] result = new TreeValue[children.size()];
      for (int i = 0; i < result.length; i++) {
        CallNodeData data = children.get(i);

        // The builder still creates a child node for the root method itself, with no costs and no
        // frames to expand. Here it becomes a text row built from the class display name, a dot,
        // the method name and the descriptor.
        if (data.method == rootMethods[data.myIndex]) {
          result[i] = new StringValue("<Recursive call(s) of " +
              data.method.getClassRef().getDisplayName() +
              "." +
              data.method.getName() +
              data.method.getSignatureRef().getDescriptor() +
              ">");
        } else {
          result[i] = new TreeNode(data);
        }
      }

      return result;
    }

    return TreeNode.NO_CHILDREN;
  }

  /**
   * Walks parent links from n to the top, adding each method, then reverses the list so the path
   * runs root first. Every ancestor is cast to a TreeNode with call data.
   */
  public ObjectKey pathTo(@NotNull TreeNode n, @NotNull ArrayList<MethodInfo> path) {
    MethodInfo leaf = null;
    TreeValue it = n;
    while (it != null) {
      CallNodeData data = (CallNodeData)((TreeNode) it).userObject;
      path.add(data.method);
      leaf = data.method;
      it = (TreeValue) getParent(it);
    }

    Collections.reverse(path);

    // After the walk, leaf holds the topmost method, which is the root row's method. The returned
    // cursor therefore marks that method's frames, which markPaths uses as its start set and
    // matches against path[0].
    ObjectKey mark = myDb.getCursor();
    GraphUtils.markMethodNodes(myDb, leaf, mark);

    return mark;
  }

  /**
   * Formats one metric per row, reading the row's value from slot costIndex.
   */
  private final class CostColumn extends AnnotatedLabel {
    @NotNull private final Metric cost;
    private final int costIndex;

    public CostColumn(@NotNull Metric cost, int costIndex, @NotNull TracingMode ctx) {
      super(cost, ctx);
      // Fails if the index and the metric disagree, because the cell reads values[costIndex] while
      // formatting it with cost.
      if (MergedCallTree.this.costs[costIndex] != cost) {
        Assertions.fail();
      }

      this.cost = cost;
      this.costIndex = costIndex;
    }

    @Override
    protected void handleTrace(@NotNull TreeNode n) {
      long bestValue = cost.getRatio();
      setValue(n.values[costIndex], bestValue);
      appendSymbol(n, myDb, cost);

      if (cost.isStatic()) {
        // For static metrics the row also shows its root's total, scaled by the same ratio; for
        // example, a root total of 5000 with a ratio of 1000 gives 5.
        setTotal(rootCosts[((CallNodeData) n.userObject).myIndex][costIndex] / bestValue);
      }
    }
  }

  @Override
  @NotNull
  protected Object[] childrenOf(@NotNull Object n) {
    // Bridges the generic tree API to the TreeValue methods. getElements builds new root node
    // objects on every call, but they wrap the builder's same root data.
    return childNodesOf((TreeValue) n);
  }

  @Override
  @NotNull
  protected Object[] getElements() {
    return buildRootNodes();
  }
}
