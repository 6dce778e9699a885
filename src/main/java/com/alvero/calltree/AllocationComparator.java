/*
 * Orders call-tree rows, first by row kind and then by a rule for each kind. typeRank puts threads
 * first, then call frames, CPU intervals, allocation markers, call-node data, string rows and
 * method rows. compareRows only compares contents when both rows have the same rank. Frames need
 * the snapshot database to turn a frame index into a method before comparing names.
 */
package com.alvero.calltree;

import com.alvero.i.callstats.CpuInterval;
import com.alvero.snapshot2.CallFrame;
import com.alvero.snapshot2.MethodInfo;
import com.alvero.snapshot2.ProfiledThread;
import com.alvero.snapshot2.SnapshotDatabase;
import com.alvero.ak.objects.AllocationMarker;
import com.alvero.util.MathUtil;
import com.alvero.util.UnexpectedTypeException;

import java.util.Comparator;

import org.jetbrains.annotations.NotNull;

final class AllocationComparator implements Comparator {
  @NotNull private final SnapshotDatabase myDb;

  public AllocationComparator(@NotNull SnapshotDatabase db) {
    myDb = db;
  }

  /**
   * Rows that are neither StringValue nor MethodInfo are cast to TreeNode, and their userObject
   * decides the rank.
   */
  private static int typeRank(TreeValue row) {
    if (row instanceof StringValue) return 5;
    if (row instanceof MethodInfo) return 6;
    Object obj = ((TreeNode) row).userObject;
    if (obj instanceof ProfiledThread) return 0;
    else if (obj instanceof CallFrame) return 1;
    else if (obj instanceof CpuInterval) return 2;
    else if (obj instanceof AllocationMarker) return 3;
    else if (obj instanceof CallNodeData) return 4;
    // A TreeNode whose userObject matches none of the known kinds makes sorting fail here.
    throw new UnexpectedTypeException(obj);
  }

  public int compareRows(TreeValue row, TreeValue row2) {
    int rowType = typeRank(row);
    int row2Type = typeRank(row2);
    // Different kinds never compare by content, e.g. a thread row (0) always sorts before a frame
    // row (1).
    if (rowType != row2Type) return MathUtil.compare(rowType, row2Type);
    // String rows all compare equal, so their relative order depends on the sort algorithm.
    if (row instanceof StringValue) return 0;
    if (row instanceof MethodInfo) {
      return ((MethodInfo) row).compareNames((MethodInfo) row2);
    }
    Object obj = ((TreeNode) row).userObject;
    Object obj2 = ((TreeNode) row2).userObject;
    if (rowType == 0) {
      ProfiledThread t = (ProfiledThread) obj;
      ProfiledThread t1 = (ProfiledThread) obj2;
      return t.compareByName(t1);
    } else if (rowType == 1) {
      int frameIndex = ((CallFrame) obj).getIndex();
      int frame2Index = ((CallFrame) obj2).getIndex();
      // Frame rows store only an index, so both methods are looked up with getMethodChecked and
      // ordered by name.
      return myDb.getMethodChecked(frameIndex).compareNames(myDb.getMethodChecked(frame2Index));
    } else if (rowType == 2) {
      CpuInterval n1 = (CpuInterval) obj;
      CpuInterval n2 = (CpuInterval) obj2;
      return n1.name.compareTo(n2.name);
    } else if (rowType == 3) {
      // All allocation marker rows compare equal to each other.
      return 0;
    } else if (rowType == 4) {
      return ((CallNodeData) obj).compareNodes((CallNodeData) obj2);
    }
    throw new UnexpectedTypeException(rowType);
  }

  /**
   * Raw Comparator entry point; a row that is not a TreeValue fails with ClassCastException.
   */
  @Override public int compare(Object row, Object row2) {
    return compareRows((TreeValue) row, (TreeValue) row2);
  }
}
