/*
 * Finds primitive arrays in a heap subset whose percent from getZeroPercent reaches a threshold,
 * groups them by class and makes one result row per class. It works like NullSparseResults: one
 * walk collects candidates per class id, then a visit of the map fills a result array sized by the
 * class count. For a PHD database it stops at once with the shared empty result.
 * SparsePrimitiveArraysInspection uses the static helpers for its table columns and reports the
 * inspection as unavailable for PHD.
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

final class PrimitiveSparseResults implements ResultProvider {
  private final HeapInspection.InspectionResult[] results;

  public PrimitiveSparseResults(final HeapSnapshot heap, ObjectNode sub, int minSparseRatio, int minSize, @NotNull final Icons icons) {
    // This test comes before the ratio asserts, so a PHD dump returns the empty result whatever
    // options were given.
    if (heap.getDatabase().isPhd()) {
      results = HeapInspection.InspectionResult.EMPTY3;
      return;
    }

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


    results = new HeapInspection.InspectionResult[map.size()];

    map.forEachEntry(new IntObjectProcedure() {
      int nextIndex;

      public boolean process(final int classId, final IntList list) {
        final int[] nodes = list.toArray();
        long total = 0;
        // Long sums over every array of the class. The percent is taken over the summed counts,
        // e.g. a count of 600 over 1000 elements gives 60.
        long totalZeros = 0;
        long totalWasted = 0;
        for (int node : nodes) {
          total += getElementCount(heap, node);
          totalZeros += getZeroCount(heap, node);
          totalWasted += getWastedBytes(heap, node);
        }

        results[nextIndex++] = new SparsePrimitiveArraysInspection.PrimitiveSparseArrayResult(heap.getClassInfo(classId).getClassKey().getClassFile(), nodes,
                                                              percent(total, totalZeros), // 0..100
                                                              totalWasted,
                                                              icons);
        return true;
      }

      @Override
      public boolean execute(int classId, Object list) {
        return process(classId, (IntList) list);
      }
    });
  }

  private static boolean isCandidate(HeapSnapshot heap, int node, int minSparseRatio, int minSize) {
    return heap.isPrimitiveArray(node)
           && getElementCount(heap, node) >= minSize
           && getZeroPercent(heap, node) >= minSparseRatio;
  }

  private static long getElementCount(HeapSnapshot heap, int node) {
    // Unlike reference arrays, there is no slot to skip, so the heap's element count is used as
    // is.
    return heap.getElementCount(node);
  }

  /** @return 0..100 */
  public static int getZeroPercent(HeapSnapshot heap, int node) {
    return percent(getElementCount(heap, node), getZeroCount(heap, node));
  }


  private static int percent(final long total, final long count) {
    if (total <= 0) return 0;
    return (int)((100L * count) / total);
  }

  /**
   * Bytes are the getZeroCount result times the size of the array's element type, e.g. 50 with a
   * 4-byte type give 200. The product is a long because getZeroCount returns long.
   */
  static long getWastedBytes(@NotNull HeapSnapshot heap, int node) {
    char typeId = heap.getClassInfoOf(node).getElementType();
    int elementSize = heap.getTypeSignatures().getTypeSizeOf(typeId);
    return getZeroCount(heap, node) * elementSize;
  }

  private static long getZeroCount(@NotNull HeapSnapshot heap, int node) {
    return heap.getRetainedSizeCalculator().getRetainedSize(node);
  }

  @Override
  public HeapInspection.InspectionResult[] getResults() {
    return results;
  }
}
