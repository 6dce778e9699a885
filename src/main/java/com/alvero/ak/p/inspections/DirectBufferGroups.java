/*
 * Collects direct byte buffers whose class has a CapacityAttribute and for which that attribute's
 * hasAttribute check is false. It groups them by class and sums each group's capacity into a
 * DirectBufferGroup. For a database where isPhd is true, it skips the scan and returns the shared
 * EMPTY3 array. nativeSize is also used by the NIO table to size single object rows.
 */
package com.alvero.ak.p.inspections;

import com.alvero.ui.Icons;
import com.alvero.ui.ProgressMonitor;
import com.alvero.heap.stats.BaseAttribute;
import com.alvero.heap.stats.HeapSnapshot;
import com.alvero.heap.stats.ObjectNode;
import com.alvero.i.b.column.CapacityAttribute;
import com.alvero.collections.primitive.IntKeyedMap;
import com.alvero.collections.primitive.IntList;
import com.alvero.collections.primitive.IntObjectProcedure;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

final class DirectBufferGroups implements ResultProvider {
  private final HeapInspection.InspectionResult[] groups;

  public DirectBufferGroups(HeapSnapshot heap, ObjectNode objects, @NotNull Icons icons) {
    if (icons == null) throw new IllegalArgumentException("Parameter 3 must not be null");
    // No objects are scanned in this case, and NioDirectBuffersInspection reports the inspection
    // as unavailable.
    if (heap.getDatabase().isPhd()) {
      groups = HeapInspection.InspectionResult.EMPTY3;
      return;
    }
    // Maps each class id to the indices of its matching objects. A list is created when the first
    // object of a class is found.
    IntKeyedMap<IntList> map = new IntKeyedMap<>(1000, 1);
    ProgressMonitor.NodeIterator iter = ProgressMonitor.getInstance().iterate(objects);
    while (iter.hasNext()) {
      int objectIndex = iter.next();
      if (!isOrphanDirectBuffer(heap, objectIndex)) continue;
      int classId = heap.getClassId(objectIndex);
      IntList list = map.get(classId);
      if (list == null) {
        list = new IntList(2);
        map.put(classId, list);
      }
      list.add(objectIndex);
    }
    // The array has one slot per class. nextIndex fills the slots in iteration order, so every
    // slot is written exactly once.
    groups = new HeapInspection.InspectionResult[map.size()];
    map.forEachEntry(new IntObjectProcedure<IntList>() {
      int nextIndex;

      @Override
      public boolean execute(int key, IntList value) {
        int[] array = value.toArray();
        long totalSize = 0;
        for (int i : array) {
          totalSize += nativeSize(heap, i);
        }
        groups[nextIndex++] = new NioDirectBuffersInspection.DirectBufferGroup(heap.getClassInfo(key).getClassKey().getClassFile(), array, totalSize, icons);
        // Returning true keeps forEachEntry going through all entries.
        return true;
      }
    });
  }

  private static boolean isOrphanDirectBuffer(@NotNull HeapSnapshot heap, int objectIndex) {
    if (heap == null) throw new IllegalArgumentException("Parameter 1 must not be null");
    CapacityAttribute ref = getNativeReference(heap, objectIndex);
    // The attribute must be non-null before the signature is checked. A prefix match also accepts
    // class names that only start with "java.nio.DirectByteBuffer".
    return ref != null && heap.getClassInfoOf(objectIndex).getSignature().startsWith("java.nio.DirectByteBuffer")
           && !ref.hasAttribute(heap, objectIndex);
  }

  @Nullable
  private static CapacityAttribute getNativeReference(@NotNull HeapSnapshot heap, int objectIndex) {
    if (heap == null) throw new IllegalArgumentException("Parameter 1 must not be null");
    BaseAttribute attr = heap.getClassInfoOf(objectIndex).getAttributes();
    if (attr instanceof CapacityAttribute) {
      return (CapacityAttribute)attr;
    } else {
      return null;
    }
  }

  /**
   * Returns 0 when the object's class has no CapacityAttribute, so it can be called on any object
   * row.
   */
  static long nativeSize(HeapSnapshot heap, int objectIndex) {
    CapacityAttribute ref = getNativeReference(heap, objectIndex);
    if (ref == null) return 0;
    return ref.readCapacity(heap, objectIndex);
  }

  @Override
  public HeapInspection.InspectionResult[] getResults() {
    return groups;
  }
}
