/*
 * Builds a flat method table from a snapshot: one row per method, with metric values summed over
 * the method's frames. The constructor adds a method column followed by one column per metric.
 * Each rebuild calls getElements, which takes rows from buildTopRows (by default collectRows over
 * the optional frame set), wraps them as TreeNode rows and records the largest row value of each
 * metric column in columnTotals. TotalColumn renderers read those maxima when drawing static
 * metrics, so what they show follows the last rebuild.
 */
package com.alvero.calltree;

import com.alvero.ak.table.AbstractTreeModel;
import com.alvero.ak.table.ColumnDefinition;
import com.alvero.ak.table.NodeFilter;
import com.alvero.component.SessionComponent;
import com.alvero.snapshot2.GraphUtils;
import com.alvero.snapshot2.MethodInfo;
import com.alvero.snapshot2.Metric;
import com.alvero.snapshot2.ObjectKey;
import com.alvero.snapshot2.SnapshotDatabase;
import com.alvero.ui.AnnotatedLabel;
import com.alvero.ui.TracingMode;
import com.alvero.ui.SampleKind;

import java.util.ArrayList;
import java.util.LinkedHashMap;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * A method list: one row per method with the metric values summed over its frames. A frame below
 * another frame of the same method is not counted again, so recursion adds nothing.
 */
public class CallTreeBase extends AbstractTreeModel<TreeValue> {
  @NotNull
  final SnapshotDatabase myDb;
  @NotNull
  final Metric[] descriptors;
  @NotNull
  final SampleKind timeMode;
  @Nullable
  private final ObjectKey frames;
  /**
   * Per metric column, the largest value of any row from the last getElements call; sized to the
   * metric count.
   */
  @NotNull
  private final long[] columnTotals;

  @SuppressWarnings("unchecked")
  public CallTreeBase(@NotNull SessionComponent session, @NotNull SnapshotDatabase db, @NotNull SampleKind timeMode,
                      @NotNull Metric[] descriptors, @Nullable ReferenceChains chains, @Nullable ObjectKey frames,
                      boolean showFilter, @Nullable NodeFilter filter) {
    super(TreeValue.DEFAULT_TYPE, filter);
    this.myDb = db;
    this.descriptors = descriptors;
    this.timeMode = timeMode;
    this.frames = frames;
    this.columnTotals = new long[descriptors.length];

    TracingMode tracingMode = TracingMode.of(timeMode);
    addColumn(new ColumnDefinition<>("Method", new AllocationComparator(db),
        new CallTreeRenderer(session, db, CallTreeRenderer.CallMode.DIRECT_CALL, tracingMode)));
    for (int i = 0; i < descriptors.length; i++) {
      addColumn(new ColumnDefinition<>(descriptors[i], new SlotComparator(i), new TotalColumn(descriptors[i], i, tracingMode)));
    }
    // Column 0 is the method column, so column 1 is the first metric column and the initial sort.
    setSortColumn(getColumnModel().getColumn(1));
  }

  /**
   * The rows of the list, by default every method of the frames (all frames when null).
   */
  protected CallNodeData[] buildTopRows() {
    return collectRows(myDb, descriptors, frames, false, timeMode);
  }

  /**
   * Sums the metrics per method. With own, each frame adds its own part (its value less its child
   * frames' values) instead.
   */
  @NotNull
  public static CallNodeData[] collectRows(@NotNull SnapshotDatabase db, @NotNull Metric[] descriptors,
                                           @Nullable ObjectKey frames, boolean own, @NotNull SampleKind timeMode) {
    // Keeps methods in the order their first counted frame appears; that order also gives each row
    // its index.
    LinkedHashMap<MethodInfo, CallNodeData> rows = new LinkedHashMap<>();
    int frameCount = db.getFrameCount();
    // Frames are visited by index from 1 upward; with a frame set, frames outside it add nothing.
    for (int frame = 1; frame < frameCount; frame++) {
      if (frames != null && !frames.isSetSafe(frame)) continue;
      MethodInfo method = db.getMethodOrNull(frame);
      if (method == null) continue;
      // Outside own mode a frame with an ancestor running the same method is skipped, since that
      // ancestor's value already includes it: in a→b→a only the outer a counts.
      if (!own && hasAncestorOf(db, frame, method)) continue;
      CallNodeData row = rows.get(method);
      if (row == null) {
        row = new CallNodeData(method, 0, new long[descriptors.length], null, rows.size());
        rows.put(method, row);
      }
      for (int i = 0; i < descriptors.length; i++) {
        long value = descriptors[i].getCount(frame);
        // Own part example: a frame of 100 with children of 30 and 50 adds 20; children summing
        // above the frame's value clamp it to 0 rather than going negative.
        if (own) {
          for (int child = db.getFrameFirstChild(frame); child != -1; child = db.getFrameNextSibling(child)) {
            value -= descriptors[i].getCount(child);
          }
          value = Math.max(value, 0);
        }
        row.totals[i] += value;
      }
    }
    // Rows whose totals are all 0 are dropped; with no metrics every row is, since there are no
    // totals to test.
    ArrayList<CallNodeData> result = new ArrayList<>();
    for (CallNodeData row : rows.values()) {
      for (long total : row.totals) {
        if (total != 0) {
          result.add(row);
          break;
        }
      }
    }
    return result.toArray(new CallNodeData[0]);
  }

  private static boolean hasAncestorOf(@NotNull SnapshotDatabase db, int frame, @NotNull MethodInfo method) {
    // Walks parents while the index is positive; a parent with no method never matches.
    for (int parent = db.getFrameParent(frame); parent > 0; parent = db.getFrameParent(parent)) {
      if (method.equals(db.getMethodOrNull(parent))) return true;
    }
    return false;
  }

  /**
   * Puts the row's method into path and returns the frames of the method.
   */
  @NotNull
  public ObjectKey computePath(@NotNull TreeNode node, @NotNull ArrayList<MethodInfo> path) {
    // The row must hold CallNodeData, as getElements builds it; any other user object fails the
    // cast.
    MethodInfo method = ((CallNodeData) node.userObject).method;
    path.add(method);
    return GraphUtils.collectMethodNodes(myDb, method);
  }

  @NotNull
  @Override
  protected TreeValue[] getElements() {
    CallNodeData[] rows = buildTopRows();
    TreeValue[] result = new TreeValue[rows.length];
    // Reset first so maxima from an earlier rebuild don't carry over.
    java.util.Arrays.fill(columnTotals, 0);
    for (int i = 0; i < rows.length; i++) {
      result[i] = new TreeNode(rows[i]);
      // Bounded by both lengths, so a row with fewer totals than columns leaves the remaining
      // maxima untouched.
      for (int j = 0; j < columnTotals.length && j < rows[i].totals.length; j++) {
        columnTotals[j] = Math.max(columnTotals[j], rows[i].totals[j]);
      }
    }
    return result;
  }

  private final class TotalColumn extends AnnotatedLabel {
    @NotNull
    private final Metric metric;
    private final int index;

    TotalColumn(@NotNull Metric metric, int index, @NotNull TracingMode tracingMode) {
      super(metric, tracingMode);
      this.metric = metric;
      this.index = index;
    }

    @Override
    protected void handleTrace(@NotNull TreeNode node) {
      long ratio = metric.getRatio();
      setValue(node.values[index], ratio);
      appendSymbol(node, myDb, metric);
      // Static metrics also show a total: the column's largest row value divided by the ratio, so
      // 5000 with a ratio of 1000 gives 5.
      if (metric.isStatic()) {
        setTotal(columnTotals[index] / ratio);
      }
    }
  }
}
