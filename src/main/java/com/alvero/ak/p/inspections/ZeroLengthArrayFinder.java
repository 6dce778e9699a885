/*
 * Finds array objects with a zero-length dimension among the filtered nodes and groups them by
 * class. For each class it computes the bytes that would be saved by keeping one shared instance.
 * Only classes whose saving reaches the threshold become results.
 */
package com.alvero.ak.p.inspections;

import com.alvero.collections.primitive.IntKeyedMap;
import com.alvero.collections.primitive.IntList;
import com.alvero.collections.primitive.IntObjectProcedure;
import com.alvero.heap.stats.HeapSnapshot;
import com.alvero.heap.stats.ObjectNode;
import com.alvero.ui.Icons;
import com.alvero.ui.ProgressMonitor;
import com.alvero.util.CollectionUtils;

import java.util.ArrayList;
import java.util.List;

import org.jetbrains.annotations.NotNull;

final class ZeroLengthArrayFinder implements ResultProvider {
  private final HeapInspection.InspectionResult[] entries;

  public ZeroLengthArrayFinder(final HeapSnapshot memPart, final ObjectNode filtered, final int wasteThreshold, @NotNull final Icons icons) {
    final IntKeyedMap<IntList> arrayByClass = new IntKeyedMap<IntList>(1000, 1F);

    ProgressMonitor.NodeIterator it = ProgressMonitor.getInstance().iterate(filtered);
    while (it.hasNext()) {
      final int array = it.next();
      // Array-like objects are checked dimension by dimension; one zero-length dimension is enough
      // for the array to be grouped.
      if (memPart.isArrayLike(array) && hasZeroLengthDimension(memPart, array)) {
        CollectionUtils.getOrCreateValueAt(arrayByClass, memPart.getClassId(array), 2).add(array);
      }
    }

    final List<ZeroLengthArrayInspection.ZeroLengthArray> result = new ArrayList<ZeroLengthArrayInspection.ZeroLengthArray>();
    arrayByClass.forEachEntry((IntObjectProcedure<IntList>) (groupedClass, duplicates) -> {
      final int[] arrays = duplicates.toArray();
      // every instance but one could be replaced by a shared one
      long waste = memPart.getShallowSizeRaw(arrays[0]) * (arrays.length - 1);
      // Example: five arrays of one class, each 16 bytes shallow, give 16 × 4 = 64 bytes of waste,
      // so the class is dropped at a threshold of 100. A class with a single array has zero waste
      // and is kept only when the threshold is zero or less.
      if (waste >= wasteThreshold) {
        result.add(new ZeroLengthArrayInspection.ZeroLengthArray(memPart.getClassInfo(groupedClass).getClassKey().getClassFile(), arrays, waste, icons));
      }
      return true;
    });
    entries = HeapInspection.InspectionResult.toArray(result);
  }

  /**
   * Returns true at the first dimension whose length is 0, and false when the array has no
   * dimensions.
   */
  private static boolean hasZeroLengthDimension(final HeapSnapshot memPart, final int array) {
    final int length = memPart.getDimensions(array);
    for (int i = 0; i < length; i++) {
      if (memPart.getArrayLength(array, i) == 0) {
        return true;
      }
    }
    return false;
  }

  @Override
  public HeapInspection.InspectionResult[] getResults() {
    return entries;
  }
}
