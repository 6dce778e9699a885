/*
 * Selects collection objects whose entry counts reach a threshold and groups the highest-ranked
 * ones by class. For each object in the set whose class has a CollectionFlowAnalysis, it skips
 * those whose sizeOf is below countPerClass, computes statistics over the positive entry counts,
 * and offers objects whose maximum reaches minRefCount to a bounded top list ranked by that
 * maximum. The kept objects are then bucketed by class into DictionaryGroup rows, and their
 * statistics are stored by object id in candidatesByObject.
 */
package com.alvero.ak.p.inspections;

import com.alvero.collections.primitive.IntKeyedMap;
import com.alvero.collections.primitive.IntList;
import com.alvero.collections.primitive.IntObjectProcedure;
import com.alvero.collections.primitive.IntProcedure;
import com.alvero.heap.stats.ClassInfo;
import com.alvero.heap.stats.HeapSnapshot;
import com.alvero.heap.stats.ObjectNode;
import com.alvero.heap.stats.flow.CollectionFlowAnalysis;
import com.alvero.i.b.a.FlowAnalysis;
import com.alvero.ui.Icons;
import com.alvero.ui.ProgressMonitor;
import com.alvero.ak.dominator.BoundedTopList;
import com.alvero.util.Checks;
import com.alvero.util.CollectionUtils;

import org.jetbrains.annotations.NotNull;

final class ReferenceCountFinder implements ResultProvider {
  /**
   * Object id to statistics for the candidates the top list kept; filled only after the scan.
   */
  final IntKeyedMap<ReferenceStats> candidatesByObject;
  private final HeapInspection.InspectionResult[] groups;

  public ReferenceCountFinder(final HeapSnapshot snapshot, final ObjectNode set, final int count,
                              final int countPerClass, final int minRefCount, @NotNull final Icons icons) {
    if (icons == null) {
      throw new IllegalArgumentException("Parameter 6 must not be null");
    }
    // count and countPerClass are expected to be positive; other values go to
    // Checks.assertionFailed.
    if (count <= 0) {
      Checks.assertionFailed();
    }
    if (countPerClass <= 0) {
      Checks.assertionFailed();
    }
    this.candidatesByObject = new IntKeyedMap<ReferenceStats>();

    // Bounded by count; each candidate is offered with its maxRefs as the ranking value.
    final BoundedTopList<ReferenceCandidate> top = new BoundedTopList<ReferenceCandidate>(count);

    for (ProgressMonitor.NodeIterator p = ProgressMonitor.getInstance().iterate(set); p.hasNext();) {
      final int objectId = p.next();
      final ClassInfo cls = snapshot.getClassInfoOf(objectId);
      FlowAnalysis flow = cls.getFlowAnalysis();
      // Objects whose class has no CollectionFlowAnalysis are skipped without further work.
      if (!(flow instanceof CollectionFlowAnalysis)) {
        // nothing to analyze for this object
        continue;
      }
      CollectionFlowAnalysis flowAnalysis = (CollectionFlowAnalysis)flow;
      if (flowAnalysis.sizeOf(snapshot, objectId) < countPerClass) {
        // too small
        continue;
      }
      final ReferenceStats stats = computeStats(snapshot, flowAnalysis, objectId);
      if (stats == null) {
        // no references - not interesting
        continue;
      }
      // The threshold is inclusive: a maximum of 5 passes when minRefCount is 5.
      if (stats.maxRefs >= minRefCount) {
        final ReferenceCandidate candidate = new ReferenceCandidate(objectId, stats);
        top.offer(candidate, candidate.stats.maxRefs);
      }
    }

    // An empty top list gives the shared empty result and no class map is built.
    if (top.size() == 0) {
      this.groups = HeapInspection.InspectionResult.EMPTY3;
      return;
    }

    final IntKeyedMap<IntList> objectsByClass = new IntKeyedMap<IntList>(1000, 1f);
    // Iterates only the candidates the bounded list kept.
    for (ReferenceCandidate candidate : top) {
      final int objectId = candidate.objectId;
      final int clsId = snapshot.getClassId(objectId);
      CollectionUtils.getOrCreateValueAt(objectsByClass, clsId, 2).add(objectId);
      candidatesByObject.put(objectId, candidate.stats);
    }

    // Sized to the number of classes; the procedure below fills each slot once, in the map's
    // iteration order.
    this.groups = new HeapInspection.InspectionResult[objectsByClass.size()];

    objectsByClass.forEachEntry(new IntObjectProcedure<IntList>() {
        // Next free slot in groups, starting at 0 and advanced once per class.
        int nextIndex;

        @Override
        public boolean execute(final int clsId, final IntList objects) {
          return store(clsId, objects);
        }

        public boolean store(final int clsId, final IntList objects) {
          final int[] ids = objects.toArray();
          groups[nextIndex++] = new DictionaryHashCodeInspection.DictionaryGroup(
              snapshot.getClassInfo(clsId).getClassKey().getClassFile(), ids, icons);
          return true;
        }
      });
  }

  /**
   * Counts only positive entry values: how many there are, their sum and their maximum. For
   * example, counts 0, 2, 5 and 1 give three positive values summing to 8 with maximum 5, so the
   * average is 8 / 3, about 2.67, and the maximum is 5. A null or empty list, or one with no
   * positive value, returns null so the caller skips the object.
   */
  private static ReferenceStats computeStats(@NotNull final HeapSnapshot snapshot,
                                             @NotNull final CollectionFlowAnalysis flowAnalysis,
                                             final int objectId
  ) {
    if (snapshot == null) {
      throw new IllegalArgumentException("Parameter 1 must not be null");
    }
    if (flowAnalysis == null) {
      throw new IllegalArgumentException("Parameter 2 must not be null");
    }
    final IntList refCounts = flowAnalysis.getEntryCounts(snapshot, objectId);
    if (refCounts == null || refCounts.isEmpty()) {
      return null;
    }
    // An array holds the three totals because a lambda can only capture effectively final locals;
    // the slots are count, sum and maximum.
    final int[] result = new int[3];
    refCounts.forEach((IntProcedure) refCount -> {
      if (refCount > 0) {
        result[0]++;
        result[1] += refCount;
        result[2] = Math.max(result[2], refCount);
      }
      return true;
    });
    final int refCount = result[0];
    final int refCountSum = result[1];
    final int maxRefCount = result[2];
    if (refCount == 0) {
      return null;
    }
    final double average = (double)refCountSum / (double)refCount;
    return new ReferenceStats(average, maxRefCount);
  }

  @Override
  public HeapInspection.InspectionResult[] getResults() {
    return groups;
  }

  static final class ReferenceCandidate {
    public final int objectId;
    public final ReferenceStats stats;

    public ReferenceCandidate(final int objectId, @NotNull final ReferenceStats stats) {
      if (stats == null) {
        throw new IllegalArgumentException("Parameter 2 must not be null");
      }

      this.objectId = objectId;
      this.stats = stats;
    }
  }

  final static class ReferenceStats {
    public final double averageRefs;
    public final int maxRefs;

    ReferenceStats(final double averageRefs, final int maxRefs) {
      this.averageRefs = averageRefs;
      this.maxRefs = maxRefs;
    }
  }
}
