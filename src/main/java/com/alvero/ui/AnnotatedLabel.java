/*
 * Adds a short text prefix to call-tree cells whose method is adaptively skipped, but only when
 * the tracing mode is MARK_ADAPTIVE_TRACING. calculate casts each value to TreeValue, and dispatch
 * hands only TreeNode instances to the subclass's handleTrace. Subclasses then call appendSymbol
 * or appendText, which look up the node's method in the snapshot database before calling
 * addPrefix.
 */
package com.alvero.ui;

import com.alvero.snapshot2.CallFrame;
import com.alvero.snapshot2.Metric;
import com.alvero.snapshot2.OwnWeightNode;
import com.alvero.snapshot2.SnapshotDatabase;
import com.alvero.i.callstats.AvgTimeMetric;
import com.alvero.calltree.CallNodeData;
import com.alvero.calltree.TreeValue;
import com.alvero.calltree.TreeNode;
import com.alvero.ak.detailtabs.CalleeListView;

import org.jetbrains.annotations.NotNull;

public abstract class AnnotatedLabel extends ColumnCalculator {
  @NotNull private final TracingMode mode;

  protected AnnotatedLabel(@NotNull Metric metric, @NotNull TracingMode mode) {
    super(metric.isTotalOnly(), metric.getValueMode());
    this.mode = mode;
  }

  /**
   * Values that are not TreeNode are dropped, so handleTrace never sees other TreeValue kinds.
   */
  protected final void dispatch(@NotNull TreeValue node) {
    if (node instanceof TreeNode) {
      handleTrace((TreeNode)node);
    }
  }

  protected abstract void handleTrace(@NotNull TreeNode treeNode);

  protected final void appendSymbol(@NotNull TreeNode node,
                                    @NotNull SnapshotDatabase db,
                                    @NotNull Metric metric) {
    // The first prefix is used for OwnWeightNode metrics, for callee-list entries whose delegate
    // is an OwnWeightNode, and for AvgTimeMetric; any other metric gets the second prefix.
    String symbol;
    if (metric instanceof OwnWeightNode ||
        metric instanceof CalleeListView.CalleeEntry && ((CalleeListView.CalleeEntry)metric).delegate instanceof OwnWeightNode ||
        metric instanceof AvgTimeMetric) {
      symbol = "\u2248 ";
    }
    else {
      symbol = "\u2265 ";
    }

    appendText(node, db, symbol);
  }

  protected final void appendText(@NotNull TreeNode node, @NotNull SnapshotDatabase db, @NotNull String text) {
    if (matchesTarget(db, node) && mode == TracingMode.MARK_ADAPTIVE_TRACING) {
      addPrefix(text);
    }
  }

  private boolean matchesTarget(@NotNull SnapshotDatabase db, @NotNull TreeNode node) {
    Object metric = node.userObject;
    if (metric instanceof CallFrame) {
      int methodId = ((CallFrame)metric).getIndex();
      // Indices of zero or below are rejected before the database lookup, so they never match.
      if (methodId <= 0) return false;

      return db.getMethodChecked(methodId).isAdaptivelySkipped(db);

    } else if (metric instanceof CallNodeData) {
      return ((CallNodeData)metric).method.isAdaptivelySkipped(db);

    } else {
      return false;
    }
  }

  @Override
  protected void calculate(@NotNull Object o) {
    dispatch((TreeValue)o);
  }
}
