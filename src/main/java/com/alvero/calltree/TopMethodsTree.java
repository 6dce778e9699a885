/*
 * Builds the top-methods rows. It collects flat per-method rows, sorts them by the first metric in
 * descending order, and cuts off the tail. The RowFilter passed to the superclass hides rows whose
 * metrics are all zero.
 */
package com.alvero.calltree;

import com.alvero.ui.SampleKind;
import com.alvero.component.SessionComponent;
import com.alvero.snapshot2.Metric;
import com.alvero.snapshot2.SnapshotDatabase;
import com.alvero.util.MathUtil;

import java.util.ArrayList;
import java.util.Arrays;

import org.jetbrains.annotations.NotNull;

final class TopMethodsTree extends CallTreeBase {
  public TopMethodsTree(@NotNull SessionComponent session, @NotNull SnapshotDatabase db, @NotNull final SampleKind sampleKind, @NotNull Metric[] descriptors) {
    super(session, db, sampleKind, descriptors, null, null, false, new RowFilter(descriptors));
  }

  @Override
  protected CallNodeData[] buildTopRows() {
    final CallNodeData[] rows = collectRows(myDb, descriptors, null, true, timeMode);
    if (rows.length == 0) {
      return rows;
    }

    // Sorts by the first metric's total, largest first.
    Arrays.sort(rows, (first, second) -> -MathUtil.compare(first.totals[0], second.totals[0]));

    // The threshold is one twentieth of the largest total, using integer division. With totals
    // 1000, 900, 40, 30, 20, 10, 5 the threshold is 50. Rows below it are still added until the
    // list has six, so the loop breaks at 5 and keeps six rows.
    final long minResTime = rows[0].totals[0]/20;
    final ArrayList<CallNodeData> topList = new ArrayList<>();
    for (CallNodeData row : rows) {
      if (row.totals[0] < minResTime && topList.size() > 5) {
        break;
      }
      topList.add(row);
    }

    return topList.toArray(new CallNodeData[0]);
  }
}
