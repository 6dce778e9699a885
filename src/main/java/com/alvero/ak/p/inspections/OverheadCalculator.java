/*
 * Builds the collection-overhead results for a selection in a single pass inside the constructor.
 * Each selected object whose class has a flow analysis is counted for elements, which are marked
 * in a scratch set. measureStorage then sums the size of the object's own internal structure,
 * leaving out the marked elements. Objects are filtered by the minimum size and by a ratio of at
 * least 4 bytes per element. The rest are kept in a bounded top list per normalized class name.
 * Finally each list becomes an OverheadGroup, and the candidates map is filled for the UI to look
 * up by node id.
 */
package com.alvero.ak.p.inspections;

import com.alvero.ui.Icons;
import com.alvero.ui.ProgressMonitor;
import com.alvero.ak.dominator.BoundedTopList;
import com.alvero.heap.stats.ClassInfo;
import com.alvero.heap.stats.ClassNames;
import com.alvero.heap.stats.DominatorMarks;
import com.alvero.heap.stats.HeapSnapshot;
import com.alvero.heap.stats.ObjectNode;
import com.alvero.heap.stats.collections.KeyValueIterator;
import com.alvero.i.b.a.FlowAnalysis;
import com.alvero.heap.stats.collections.PackedLong;
import com.alvero.heap.stats.collections.KeyedRecordList;
import com.alvero.heap.stats.collections.IntMarkSet;
import com.alvero.heap.stats.collections.KeyValueEntryList;
import com.alvero.obfuscator.ClassRef;
import com.alvero.collections.primitive.IntKeyedMap;
import com.alvero.collections.primitive.IntArray;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.jetbrains.annotations.NotNull;

final class OverheadCalculator implements ResultProvider {
    /**
     * Fixed at construction; getResults returns this same array.
     */
    private final HeapInspection.InspectionResult[] groups;
    final IntKeyedMap<Candidate> candidates = new IntKeyedMap<>();

    public OverheadCalculator(ObjectNode selection, int maxCollectionCount, int minCollectionSize, @NotNull Icons icons) {
        super();
        HeapSnapshot mem = selection.getMemPart();
        // Portable Heap Dumps yield no groups, and candidates stays empty.
        if (mem.getDatabase().isPhd()) {
            groups = HeapInspection.InspectionResult.EMPTY3;
            return;
        }
        ProgressMonitor progress = ProgressMonitor.getInstance();
        // Keyed by normalized class name, so every collection of one class competes for the same
        // maxCollectionCount slots.
        Map<String, BoundedTopList<Candidate>> map = new HashMap<>();
        progress.setRange(0, 99);
        // All three markers are released when the scan ends or throws, and the finally block
        // always closes the progress monitor.
        try (ObjectNode scratch = mem.acquireMarker(); ObjectNode seen = mem.acquireMarker(); ObjectNode classSeen = mem.acquireMarker()) {
            ProgressMonitor.NodeIterator iter = progress.iterate(selection);
            while (iter.hasNext()) {
                int id = iter.next();
                int classId = mem.getClassId(id);
                if (classSeen.isSetSafe(classId)) {
                    continue;
                }
                ClassInfo cls = mem.getClassInfo(classId);
                FlowAnalysis fa = cls.getFlowAnalysis();
                // Objects without a flow analysis, and those whose analysis is a
                // KeyValueEntryList, are not treated as collections here.
                if (fa == null || (fa instanceof KeyValueEntryList)) {
                    continue;
                }
                long count;
                if (fa instanceof KeyedRecordList) {
                    count = countDelegateElements(id, mem, (KeyedRecordList) fa, scratch);
                } else {
                    count = countElements(id, mem, fa, scratch);
                }
                // Empty collections are skipped before any storage walk, which also keeps the
                // division below from dividing by zero.
                if (count <= 0) {
                    continue;
                }

                long estimatedBytes = measureStorage(id, fa, mem, scratch, seen);

                // Both markers are reused for the next object, so they must be emptied after every
                // measured collection. Otherwise elements or visited nodes of one collection would
                // be excluded from the next.
                seen.clear();
                scratch.clear();

                if (minCollectionSize > estimatedBytes) {
                    continue;
                }

                // Example: 4096 estimated bytes over 256 elements gives 16.0 bytes per element;
                // below 4.0 the collection is dropped.
                double maxBytesPerElement = (double)estimatedBytes / count;

                if (maxBytesPerElement < 4) {
                    continue;
                }
                String className = ClassNames.normalize(cls.getSignature());
                // The priority is the ratio times ten, truncated to a long, so 16.37 ranks as 163,
                // and ratios within the same tenth tie.
                map.computeIfAbsent(className, k -> new BoundedTopList<>(maxCollectionCount)).offer(new Candidate(id, maxBytesPerElement, estimatedBytes), (long)(maxBytesPerElement*10L));
            }
        } finally {
            progress.finish();
        }

        List<HeapInspection.InspectionResult> arr = new ArrayList<>();
        map.forEach((s, l) -> {
            int[] nodeIds = new int[l.size()];
            int i = 0;
            for (Candidate candidate : l) {
                int nodeId = candidate.nodeId;
                nodeIds[i++] = nodeId;
                // Fills the shared candidates map before OverheadGroup is built, because its
                // constructor reads every listed id from that map.
                candidates.put(nodeId, candidate);
            }
            arr.add(new CollectionOverheadInspection.OverheadGroup(new ClassRef(null, s), nodeIds, candidates, icons));
        });
        groups = HeapInspection.InspectionResult.toArray(arr);
    }

    private static void markRoot(HeapSnapshot mem, ObjectNode root, String name) {
        int id = mem.findClassId(name);
        if (id != 0) {
            try (ObjectNode rootSet = DominatorMarks.collectDominatedBy(mem, id)) {
                root.union(rootSet);
            }
        }
    }

    /**
     * PackedLong storage is sized directly and marks nothing. Otherwise every record counts, but
     * only non-zero ids are marked as elements, so null slots add to the count and not to the
     * element set.
     */
    private static long countElements(int id, @NotNull HeapSnapshot mem, @NotNull FlowAnalysis fa, @NotNull ObjectNode added) {
        if (fa instanceof PackedLong) {
            return fa.sizeOf(mem, id);
        }
        long count = 0;
        IntMarkSet iter = fa.records(mem, id);
        while (iter.moveNext()) {
            count++;
            int refId = iter.currentId();
            if (refId != 0) {
                added.mark(refId);
            }
        }
        return count;
    }

    /**
     * When the list has keys, each entry counts once, and its non-zero key and value are both
     * marked as elements. Without keys, the size comes from sizeOf and nothing is marked.
     */
    private static long countDelegateElements(int id, @NotNull HeapSnapshot mem, @NotNull KeyedRecordList fa, @NotNull ObjectNode added) {
        if (fa.hasKeys()) {
            long count = 0;
            KeyValueIterator iter = fa.entries(mem, id);
            while (iter.moveNext()) {
                count++;
                int key = iter.getKey();
                if (key != 0) {
                    added.mark(key);
                }
                int value = iter.getValue();
                if (value != 0) {
                    added.mark(value);
                }
            }
            return count;
        }
        return fa.sizeOf(mem, id);
    }

    /**
     * Depth-first walk over the objects the collection dominates. Elements marked in added are
     * never entered, and a referent is followed only when its dominator has already been visited.
     * Objects shared with structures outside the walk are therefore not charged to this
     * collection.
     */
    private static long measureStorage(int id, @NotNull FlowAnalysis fa, @NotNull HeapSnapshot mem,
                                       @NotNull ObjectNode added, @NotNull ObjectNode visited) {
        // These two cases take the retained size directly, matching the counting paths that mark
        // no elements.
        if (fa instanceof PackedLong) {
            return mem.getRetainedSizeRaw(id);
        }
        if (fa instanceof KeyedRecordList) {
            KeyedRecordList fa2 = (KeyedRecordList) fa;
            if (!fa2.hasKeys()) {
                return mem.getRetainedSizeRaw(id);
            }
        }

        long estimatedBytes = 0;

        // Sum shallow sizes of the collection's internal objects: everything reachable from it
        // that is not an element and whose dominator is already part of the walked structure.
        int newStackTop = 0;
        IntArray stack = new IntArray(100);
        stack.set(newStackTop++, id);
        while (newStackTop > 0)   {
            // An object can be pushed more than once before it is popped, so the visited check
            // here keeps its shallow size from being added twice.
            int p = stack.get(--newStackTop);
            if (visited.isSetSafe(p)) {
                continue;
            }
            visited.mark(p);
            estimatedBytes += mem.getShallowSizeRaw(p);
            int refCount = mem.getRefCount(p);
            // The loop starts at index 1, so the reference at index 0 is never followed.
            for (int i = 1; i < refCount; i++) {
                int refEn = mem.referenceAt(p, i);
                if (refEn != 0 && !visited.isSetSafe(refEn) && !added.isSetSafe(refEn)) {
                    int dom = mem.getDominator(refEn);
                    // Example: collection A dominates its array B, and B refers to elements E1 and
                    // E2 marked in added. The walk sums shallow(A) + shallow(B) and stops at the
                    // elements.
                    if (visited.isSetSafe(dom)) {
                        stack.set(newStackTop++, refEn);
                    }
                }
            }
        }

        return estimatedBytes;
    }

    @Override
    public HeapInspection.InspectionResult[] getResults() {
        return groups;
    }

    /**
     * One measured collection: its node id, estimated bytes per element, and total estimated
     * storage bytes.
     */
    static class Candidate {
        final int nodeId;
        final double overheadRatio;
        final long totalBytes;

        public Candidate(int nodeId, double overheadRatio, long totalBytes) {
            this.nodeId = nodeId;
            this.overheadRatio = overheadRatio;
            this.totalBytes = totalBytes;
        }
    }
}
