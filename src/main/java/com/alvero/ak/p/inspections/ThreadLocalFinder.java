/*
 * Finds the values held through java.lang.ThreadLocal map entries in a heap snapshot and groups
 * them under the ThreadLocal object that each entry refers to. The constructor does all the work.
 * It resolves the entry and Reference classes and their field indexes, then scans every reachable
 * object for entries. It unwraps values that are themselves References and filters them by
 * weak/soft kind and by the root node's set. Each group then becomes one result carrying the
 * combined size of its values. If the snapshot reports isPhd, or a class or field is missing, the
 * results are the shared empty array.
 */
package com.alvero.ak.p.inspections;

import com.alvero.collections.primitive.IntKeyedMap;
import com.alvero.heap.stats.DominatorMarks;
import com.alvero.heap.stats.HeapSnapshot;
import com.alvero.heap.stats.ObjectNode;
import com.alvero.heap.stats.ReachabilityLevel;
import com.alvero.heap.stats.SizeCalculator;
import com.alvero.ui.Icons;
import com.alvero.ui.ProgressMonitor;
import com.alvero.collections.primitive.IntGroupMap;

import org.jetbrains.annotations.NotNull;

final class ThreadLocalFinder implements ResultProvider {
  /**
   * Caches, per class id, whether that class is dominated by Reference, so each value class is
   * checked only once during the scan.
   */
  private final IntKeyedMap<Boolean> weakSoftByClass = new IntKeyedMap<Boolean>();
  private final HeapInspection.InspectionResult[] entries;
  /**
   * Index of the referent field declared in Reference. It is reused both for the entry's
   * ThreadLocal key and for unwrapping Reference values, so it must be set before unwrapReferent
   * is called.
   */
  private int referentOffset;

  /**
   * @return ThreadLocal entry class
   */
  static int findThreadLocalEntryClass(@NotNull final HeapSnapshot memPart) {
    return memPart.findClassId("java.lang.ThreadLocal$ThreadLocalMap$Entry");
  }

  public ThreadLocalFinder(final ObjectNode rootNode, final boolean ignoreWeakSofts, @NotNull final Icons icons) {
    final HeapSnapshot memPart = rootNode.getMemPart();
    if (memPart.getDatabase().isPhd()) {
      entries = HeapInspection.InspectionResult.EMPTY3;
      return;
    }

    final int tlClassId = findThreadLocalEntryClass(memPart);
    final int refClassId = memPart.findClassId("java.lang.ref.Reference");
    if (tlClassId == 0 || refClassId == 0) {
      entries = HeapInspection.InspectionResult.EMPTY3;
      return;
    }

    int valueOffset = memPart.getClassInfo(tlClassId).indexOfInstanceField("value");
    // Entries inherit the referent field from Reference, which is why the referent index is looked
    // up in that class rather than in the entry class.
    referentOffset = memPart.getClassInfo(refClassId).indexOfInstanceField("referent");
    if (valueOffset == -1 || referentOffset == -1) {
      entries = HeapInspection.InspectionResult.EMPTY3;
      return;
    }

    final IntGroupMap tlObjects = new IntGroupMap();
    final ProgressMonitor pm = ProgressMonitor.getInstance();
    pm.setRange(0, 10);
    try {
      final ProgressMonitor.NodeIterator it = pm.iterate(memPart.getReachableSetAll());
      while (it.hasNext()) {
        int tlInstance = it.next();
        if (memPart.getClassId(tlInstance) != tlClassId) {
          continue;
        }
        // The referent is the ThreadLocal key and the value is the stored variable. An entry
        // missing either one is skipped.
        int referent = memPart.referenceAt(tlInstance, 1 + referentOffset);
        int value = memPart.referenceAt(tlInstance, 1 + valueOffset);
        if (referent == 0 || value == 0) {
          continue;
        }
        value = unwrapReferent(memPart, refClassId, value);
        if (value == 0) {
          continue;
        }
        if (ignoreWeakSofts && memPart.getReferenceKind(value) == ReachabilityLevel.WEAK_OR_SOFT) {
          continue;
        }
        // An entry is kept when at least one of the ThreadLocal and its value passes
        // rootNode.isSetSafe.
        if (!rootNode.isSetSafe(referent) && !rootNode.isSetSafe(value)) {
          continue;
        }
        tlObjects.add(referent, value);
      }
    } finally {
      pm.finish();
    }
    final int[] tlObjectsArr = tlObjects.keys();
    // The scan reports progress from 0 to 10, and building the results reports progress from 10 to
    // 99, one step per distinct ThreadLocal.
    final ProgressMonitor.Counter rpm = pm.startSteps(10, 99, tlObjectsArr.length);
    try {
      entries = new HeapInspection.InspectionResult[tlObjectsArr.length];
      final SizeCalculator sc = memPart.getSizeCalculator();
      for (int i = 0; i < tlObjectsArr.length; i++) {
        final int threadLocal = tlObjectsArr[i];
        rpm.step();
        final int[] values = tlObjects.get(threadLocal).toArray();
        entries[i] = new ThreadLocalInspection.ThreadLocalValue(memPart, threadLocal, values, sc.sizeOfIds(values), icons);
      }
    } finally {
      pm.finish();
    }
  }

  // a value that is itself a java.lang.ref.Reference is replaced by its referent
  private int unwrapReferent(@NotNull final HeapSnapshot memPart, final int refClassId, final int value) {
    final int type = memPart.getClassId(value);
    Boolean weak = weakSoftByClass.get(type);
    if (weak == null) {
      weak = DominatorMarks.isDominatedBy(memPart, type, refClassId);
      weakSoftByClass.put(type, weak);
    }
    // If the Reference's own referent is 0, this returns 0, and the caller then skips the entry.
    return weak ? memPart.referenceAt(value, 1 + referentOffset) : value;
  }

  @Override
  public HeapInspection.InspectionResult[] getResults() {
    return entries;
  }
}
