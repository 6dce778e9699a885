/*
 * Runs a breadth-first walk over references, starting at the dominator roots and going one level
 * at a time. It offers each selected object it meets to a RetainedTopList, with its level as the
 * distance. Objects still unvisited at the depth limit are offered with the limit itself. The kept
 * entries are then grouped by distance and class into DeepestObjectsGroup results, flagged as
 * lower bounds when cut off by the limit. Progress is reported over the ranges 0-89, 90-95 and
 * 96-99.
 */
package com.alvero.ak.p.inspections;

import com.alvero.ui.Icons;
import com.alvero.ui.ProgressMonitor;
import com.alvero.ak.dominator.RetainedTopList;
import com.alvero.heap.stats.HeapSnapshot;
import com.alvero.heap.stats.ObjectNode;
import com.alvero.snapshot2.BitMarkerIterator;
import com.alvero.collections.primitive.IntList;
import com.alvero.util.CollectionUtils;
import com.alvero.util.MathUtil;

import java.util.HashMap;
import java.util.Map;

import org.jetbrains.annotations.NotNull;

final class DistanceGroups implements ResultProvider {
  private final HeapInspection.InspectionResult[] groups;

  public DistanceGroups(HeapSnapshot heap, ObjectNode objects, int maxObjectCount, int maxDepth, @NotNull Icons icons) {
    if (icons == null) throw new IllegalArgumentException("Parameter 5 must not be null");
    ProgressMonitor progress = ProgressMonitor.getInstance();
    // Keeps at most maxObjectCount objects. The size slot carries the distance, and the grouping
    // below reads it back as depth.
    RetainedTopList top = new RetainedTopList(maxObjectCount);
    progress.setRange(0, 89);
    try {
      // The selection's parent is intersected with the reachable set, and count becomes the number
      // of selected objects the walk tries to reach.
      ObjectNode set = objects.getParent();
      set.intersect(heap.getReachableSetAll());
      int count = set.getCount();
      int foundLength = 0;
      int processed = 0;
      // Marks every object once it is queued, so each object is expanded at most once even when
      // references form cycles.
      ObjectNode visited = heap.acquireMarker();
      IntList list = new IntList();
      IntList newList = new IntList();
      // Roots are the starting frontier, at distance 0.
      for (int value : heap.getDominatorRoots()) {
        list.add(value);
        visited.mark(value);
        processed++;
        if (set.isSet(value)) {
          top.offer(value, 0);
          foundLength++;
        }
      }

      // If every selected object is already a root, the walk is skipped.
      if (foundLength < count)
      myLoop:
      for (int length = 1; ; length++) {
        // Levels below the limit are expanded normally. With maxDepth 3, levels 1 and 2 are
        // walked, then at length 3 every selected object not yet visited is offered with distance
        // 3.
        if (length >= maxDepth) {
          // objects not reached within the depth limit are reported with the limit as their distance
          BitMarkerIterator iter = set.iterator();
          while (iter.advance()) {
            int objectIndex = iter.getMyValue();
            if (!visited.isSet(objectIndex)) {
              top.offer(objectIndex, length);
              processed++;
              progress.setProgress(processed, visited.getCapacity());
            }
          }
          break;
        }
        newList.clear();
        int size = list.size();
        for (int i = 0; i < size; i++) {
          int objectIndex = list.get(i);
          int refCount = heap.getRefCount(objectIndex);
          for (int j = 0; j < refCount; j++) {
            int value = heap.referenceAt(objectIndex, j);
            // A reference value of 0 is skipped as having no target.
            if (value != 0 && !visited.isSet(value)) {
              newList.add(value);
              visited.mark(value);
              processed++;
              progress.setProgress(processed, visited.getCapacity());
              if (set.isSet(value)) {
                top.offer(value, length);
                foundLength++;
                if (foundLength == 0) break myLoop;
              }
            }
          }
        }
        // An empty next frontier means no new object can be reached, so the walk ends.
        if (newList.isEmpty()) break;
        // Swaps the two lists so the old frontier's buffer is reused for the next level.
        IntList ints = list;
        list = newList;
        newList = ints;
      }
    } finally {
      progress.finish();
    }

    progress.setRange(90, 95);
    Map<DistanceKey, IntList> map = new HashMap<>();
    try {
      for (RetainedTopList.IndexedEntry entry : top.getEntries()) {
        int index = entry.index;
        // The size slot of each kept entry holds the distance. It fits in an int because it never
        // exceeds maxDepth.
        DistanceKey key = new DistanceKey((int) entry.retainedSize, heap.getClassId(index));
        CollectionUtils.getOrCreateValueDefault(map, key).add(index);
      }
    } finally {
      progress.finish();
    }
    progress.setRange(96, 99);
    try {
      groups = new HeapInspection.InspectionResult[map.size()];
      int idx = 0;
      // HashMap order decides the order of the result array, and the table sorts rows itself.
      for (Map.Entry<DistanceKey, IntList> e : map.entrySet())
      {
        progress.setProgress(idx, map.size());
        int[] objects1 = e.getValue().toArray();
        DistanceKey key = e.getKey();
        // depth >= maxDepth holds only for objects offered at the limit, because walked levels
        // stay below it.
        groups[idx++] = new DeepestObjectsInspection.DeepestObjectsGroup(heap.getClassInfo(key.classId).getClassKey().getClassFile(), objects1, key.depth, key.depth >= maxDepth, icons);
      }
    } finally {
      progress.finish();
    }
  }

  @Override
  public HeapInspection.InspectionResult[] getResults() {
    return groups;
  }

  /**
   * Two objects share a group only when both distance and class match. A String at distance 4 and
   * a String at distance 5 form separate groups.
   */
  private static final class DistanceKey {
    final int depth;
    final int classId;

    public DistanceKey(int depth, int classId) {
      this.depth = depth;
      this.classId = classId;
    }

    public boolean equals(Object o) {
      if (this == o) return true;
      if (!(o instanceof DistanceKey)) return false;
      DistanceKey key = (DistanceKey)o;
      return classId == key.classId && depth == key.depth;
    }

    public int hashCode() {
      return MathUtil.hashPair(depth, classId);
    }
  }
}
