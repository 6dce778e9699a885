/*
 * Finds reference arrays in a heap subset whose share of null elements reaches a threshold, groups
 * them by class and makes one result row per class. The constructor walks the subset once and
 * keeps nodes that pass isCandidate in a list per class id. It then sizes the result array by the
 * class count and fills it while visiting the map. The static helpers count elements and nulls per
 * node, and SparseArraysInspection also calls them to fill and sort its table rows.
 */
package com.alvero.ak.p.inspections;

import com.alvero.collections.primitive.IntKeyedMap;
import com.alvero.collections.primitive.IntList;
import com.alvero.collections.primitive.IntObjectProcedure;
import com.alvero.heap.stats.HeapSnapshot;
import com.alvero.heap.stats.ObjectNode;
import com.alvero.ui.Icons;
import com.alvero.ui.ProgressMonitor;
import com.alvero.util.Assertions;

import org.jetbrains.annotations.NotNull;

final class NullSparseResults implements ResultProvider {
  private final HeapInspection.InspectionResult[] results;

  public NullSparseResults(final HeapSnapshot heap, ObjectNode sub, int minSparseRatio, int minSize, @NotNull final Icons icons) {
    // The ratio is a percent and must lie in 1..100; a value outside that range reaches
    // Assertions.fail before the walk starts.
    if (minSparseRatio <= 0) Assertions.fail();
    if (minSparseRatio > 100) Assertions.fail();
    final IntKeyedMap<IntList> map = new IntKeyedMap<IntList>(1000, 1.0f);

    final ProgressMonitor.NodeIterator it = ProgressMonitor.getInstance().iterate(sub);
    while (it.hasNext()) {
      final int node = it.next();
      if (!isCandidate(heap, node, minSparseRatio, minSize)) continue;

      final int classId = heap.getClassId(node);
      IntList list = map.get(classId);
      if (list == null) {
        list = new IntList(2);
        map.put(classId, list);
      }
      list.add(node);
    }

    // One slot per distinct class; the visitor below writes the slots in map order through
    // nextIndex, one slot per class it visits.
    results = new HeapInspection.InspectionResult[map.size()];

    map.forEachEntry(new IntObjectProcedure() {
      int nextIndex;

      public boolean process(final int classId, final IntList list) {
        final int[] nodes = list.toArray();
        // The totals are long so that summing over many arrays of one class cannot overflow int.
        // The percent is taken over the summed counts, not averaged per array.
        long total = 0;
        long totalNulls = 0;
        for (int node : nodes) {
          total += getElementCount(heap, node);
          totalNulls += getNullCount(heap, node);
        }

        // Waste is nulls times pointer size, e.g. 30 nulls with 8-byte pointers give 240 bytes.
        results[nextIndex++] = new SparseArraysInspection.SparseArrayResult(heap.getClassInfo(classId).getClassKey().getClassFile(), nodes, percent(total, totalNulls),
                                                                            totalNulls * heap.getPointerSize(), icons);
        return true;
      }

      @Override
      public boolean execute(int classId, Object list) {
        return process(classId, (IntList) list);
      }
    });
  }

  private static boolean isCandidate(HeapSnapshot heap, int node, int minSparseRatio, int minSize) {
    return heap.isArrayLike(node)
           && !heap.isPrimitiveArray(node)
           && getElementCount(heap, node) >= minSize
           && getNullPercent(heap, node) >= minSparseRatio;
  }

  private static int getElementCount(HeapSnapshot heap, int node) {
    // reference 0 is not an array element
    return heap.getRefCount(node) - 1;
  }

  /** @return 0..100 */
  public static int getNullPercent(HeapSnapshot heap, int node) {
    return percent(getElementCount(heap, node), getNullCount(heap, node));
  }

  /**
   * Integer percent that truncates and gives 0 when there are no elements: 30 nulls of 40 give
   * 3000/40 = 75, and 199 of 200 give 99, not a rounded 100.
   */
  private static int percent(final long total, final long nullCount) {
    if (total <= 0) return 0;
    return (int) ((100L * nullCount) / total);
  }

  static int getWaste(HeapSnapshot heap, int node) {
    return getNullCount(heap, node) * heap.getPointerSize();
  }

  private static int getNullCount(HeapSnapshot heap, int node) {
    int refCount = heap.getRefCount(node);
    if (refCount > 0 && heap.isWeakFlagged(node)) {
      // only the first element decides for weak arrays
      return heap.referenceAt(node, 1) == 0 ? refCount - 1 : 0;
    }

    int nullCount = 0;
    // Starts at 1 because slot 0 of the reference list is not an element, which matches
    // getElementCount.
    for (int i = 1; i < refCount; i++) {
      if (heap.referenceAt(node, i) == 0) nullCount++;
    }
    return nullCount;
  }

  @Override
  public HeapInspection.InspectionResult[] getResults() {
    return results;
  }
}
