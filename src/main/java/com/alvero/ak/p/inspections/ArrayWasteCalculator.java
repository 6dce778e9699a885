/*
 * Scans the given objects and looks at each one whose class has a flow analysis and whose size
 * reaches minInstances. For each such object, computeStats works out the average and the largest
 * per-chunk count. Objects whose largest count reaches minMaxInstances compete in a BoundedTopList
 * ranked by that maximum, which keeps at most maxResults of them. The kept objects are grouped by
 * class id into one result node per class, and their stats are stored in groups, keyed by object
 * id. Phd heap databases yield no results.
 */
package com.alvero.ak.p.inspections;

import com.alvero.collections.primitive.IntKeyedMap;
import com.alvero.collections.primitive.IntList;
import com.alvero.collections.primitive.IntObjectProcedure;
import com.alvero.heap.stats.HeapSnapshot;
import com.alvero.heap.stats.ObjectNode;
import com.alvero.heap.stats.RetainedSizeCalculator;
import com.alvero.heap.stats.collections.IntMarkSet;
import com.alvero.heap.stats.flow.CollectionFlowAnalysis;
import com.alvero.i.b.a.FlowAnalysis;
import com.alvero.ui.Icons;
import com.alvero.ui.ProgressMonitor;
import com.alvero.ak.dominator.BoundedTopList;
import com.alvero.util.Checks;
import com.alvero.util.CollectionUtils;

import org.jetbrains.annotations.NotNull;

final class ArrayWasteCalculator implements ResultProvider {
  /**
   * One result per class that has at least one object in the top list. It is filled in the
   * constructor and returned as is by getResults.
   */
  private final HeapInspection.InspectionResult[] results;
  /**
   * Stats of each object kept in the top list, keyed by object id. It stays empty when the
   * database is Phd or when no object qualifies.
   */
  final IntKeyedMap<SizeStats> groups;

  public ArrayWasteCalculator(@NotNull final HeapSnapshot heap, ObjectNode nodes, int maxResults, int minInstances,
                              final int minMaxInstances, @NotNull final Icons icon) {
    if (maxResults <= 0) {
      Checks.assertionFailed();
    }
    if (minInstances <= 0) {
      Checks.assertionFailed();
    }

    groups = new IntKeyedMap<>();

    if (heap.getDatabase().isPhd()) {
      results = HeapInspection.InspectionResult.EMPTY3;
      return;
    }

    // Entries are ranked by stats.max, so the kept entries are the ones with the largest single
    // chunk, up to maxResults of them.
    BoundedTopList<ClassStatsEntry> top = new BoundedTopList<>(maxResults);

    for (ProgressMonitor.NodeIterator it = ProgressMonitor.getInstance().iterate(nodes); it.hasNext(); ) {
      int objectId = it.next();

      FlowAnalysis analyzer = heap.getClassInfoOf(objectId).getFlowAnalysis();
      if (analyzer == null) continue;

      // Two thresholds apply in order. The analyzer's size must reach minInstances before stats
      // are computed, and then the stats' max must reach minMaxInstances.
      if (analyzer.sizeOf(heap, objectId) >= minInstances) {
        SizeStats stats = computeStats(heap, objectId, analyzer);
        if (stats != null) {
          if (stats.max >= minMaxInstances) {
            ClassStatsEntry e = new ClassStatsEntry(objectId, stats);
            top.offer(e, e.stats.max);
          }
        }
      }
    }

    // Maps each class id to the ids of the top-list objects of that class. Each list is created on
    // first use with capacity 2.
    IntKeyedMap<IntList> map = new IntKeyedMap<>(1000, 1);
    for (ClassStatsEntry e : top) {
      // The entry's `objectId` holds the object id stored at construction.
      int arrayId = e.objectId;
      CollectionUtils.getOrCreateValueAt(map, heap.getClassId(arrayId), 2).add(arrayId);

      groups.put(arrayId, e.stats);
    }

    results = new HeapInspection.InspectionResult[map.size()];
    map.forEachEntry(new IntObjectProcedure<IntList>() {
      // Running slot in results: each visited map entry fills the next slot. Because results was
      // sized to map.size(), every slot is filled.
      int index;

      @Override
      public boolean execute(int key, IntList list) {
        int[] ids = list.toArray();
        ArrayWasteCalculator.this.results[index++] = new HashMapDistributionInspection.MapNode(heap.getClassInfo(key).getClassKey().getClassFile(),
            ids, icon);
        return true;
      }
    });
  }

  /**
   * Returns null when there is nothing to average. Example for the collection branch: counts [0,
   * 3, 1, 0, 2] skip the zeros, giving cnt 3, sum 6, average 2.0 and max 3.
   */
  private static SizeStats computeStats(@NotNull HeapSnapshot heap, int arrayId, @NotNull FlowAnalysis analyzer) {
    int max = 0;
    int sum = 0;
    int cnt = 0;

    // A chained hash table's chunks are its buckets: count the entries of each non-empty one.
    if (analyzer instanceof CollectionFlowAnalysis) {
      IntList counts = ((CollectionFlowAnalysis) analyzer).getEntryCounts(heap, arrayId);
      if (counts == null) return null;
      for (int i = 0; i < counts.size(); i++) {
        int count = counts.get(i);
        if (count == 0) continue;
        cnt++;
        sum += count;
        max = Math.max(max, count);
      }
      return cnt == 0 ? null : new SizeStats((double) sum / cnt, max);
    }

    // For other analyzers, the instance count of each record id is taken from the retained-size
    // calculator and averaged. Unlike the branch above, zero counts are included in cnt.
    RetainedSizeCalculator calc = heap.getRetainedSizeCalculator();

    IntMarkSet it = analyzer.records(heap, arrayId);
    for (; it.moveNext(); ) {
      int id = it.currentId();
      if (id == 0) Checks.assertionFailed();

      int count = calc.getInstanceCount(id);

      cnt++;
      sum += count;

      max = Math.max(max, count);
    }

    if (cnt == 0) return null;

    return new SizeStats((double) sum / cnt, max);
  }

  @Override
  public HeapInspection.InspectionResult[] getResults() {
    return results;
  }

  static final class SizeStats {
    public final double average;
    public final int max;

    public SizeStats(double average, int max) {
      this.average = average;
      this.max = max;
    }
  }

  static final class ClassStatsEntry {
    public final int objectId;
    public final SizeStats stats;

    public ClassStatsEntry(int objectId, @NotNull SizeStats stats) {
      this.objectId = objectId;
      this.stats = stats;
    }
  }
}
