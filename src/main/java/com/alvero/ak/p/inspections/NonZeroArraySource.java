/*
 * Scans every object under a node once, in the constructor, and keeps the arrays for which some
 * dimension reports a non-zero value from getZeroLength. Matching ids are bucketed by class id,
 * and each bucket becomes one NonZeroArrayGroup. getResults returns the array built here without
 * rescanning.
 */
package com.alvero.ak.p.inspections;

import com.alvero.heap.stats.HeapSnapshot;
import com.alvero.heap.stats.ObjectNode;
import com.alvero.collections.primitive.IntKeyedMap;
import com.alvero.collections.primitive.IntList;
import com.alvero.collections.primitive.IntObjectProcedure;
import com.alvero.ui.Icons;
import com.alvero.ui.ProgressMonitor;
import com.alvero.util.CollectionUtils;

import org.jetbrains.annotations.NotNull;

final class NonZeroArraySource implements ResultProvider {
  private final HeapInspection.InspectionResult[] groups;

  public NonZeroArraySource(HeapSnapshot snapshot, ObjectNode node, @NotNull Icons icons) {
    // Maps a class id to the ids of matching arrays of that class.
    IntKeyedMap<IntList> classGroups = new IntKeyedMap<>(100, 1.0F);
    ProgressMonitor.NodeIterator i = ProgressMonitor.getInstance().iterate(node);
    while (i.hasNext()) {
      int id = i.next();

      if (isNonZeroBased(snapshot, id)) {
        // The class's list is created the first time one of its arrays matches, so classes with no
        // matches never get a group.
        CollectionUtils.getOrCreateValueAt(classGroups, snapshot.getClassId(id), 2).add(id);
      }
    }

    // Sized to the number of classes, then filled in the map's iteration order through the
    // visitor's own running index.
    groups = new HeapInspection.InspectionResult[classGroups.size()];
    classGroups.forEachEntry(new IntObjectProcedure() {
      int index;

      @Override
      public boolean execute(int classId, Object array) {
        return visitEntry(classId, (IntList) array);
      }

      public boolean visitEntry(int classId, IntList idList) {
        int[] ids = idList.toArray();
        groups[index++] = new NonZeroArrayInspection.NonZeroArrayGroup(snapshot.getClassInfo(classId).getClassKey().getClassFile(), ids, icons);
        // Returning true keeps forEachEntry going, so every class gets its group.
        return true;
      }
    });
  }

  /**
   * An array with a lower bound other than 0 in some dimension.
   */
  private static boolean isNonZeroBased(HeapSnapshot snapshot, int id) {
    if (!snapshot.isArrayLike(id)) {
      return false;
    }
    // Scans dimensions from last to first and stops at the first one with a non-zero value; a
    // zero-dimension array never enters the loop and is reported as zero-based.
    for (int k = snapshot.getDimensions(id) - 1; k >= 0; k--) {
      if (snapshot.getZeroLength(id, k) != 0) {
        return true;
      }
    }
    return false;
  }

  @Override
  public HeapInspection.InspectionResult[] getResults() {
    return groups;
  }
}
