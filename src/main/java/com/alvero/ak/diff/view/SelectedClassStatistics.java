/*
 * Tallies how many objects, and how many shallow bytes, fall into each class among the objects
 * whose reachability level matches one of the given levels, keeping both grand totals and
 * per-class totals in the maps inherited from StatisticsBase.
 */
package com.alvero.ak.diff.view;

import com.alvero.heap.stats.ClassKey;
import com.alvero.heap.stats.HeapSnapshot;
import com.alvero.heap.stats.ReachabilityLevel;
import com.alvero.obfuscator.ClassRef;
import com.alvero.util.Checks;

import org.jetbrains.annotations.NotNull;

public class SelectedClassStatistics extends StatisticsBase {

    public SelectedClassStatistics(@NotNull HeapSnapshot snapshot, @NotNull ReachabilityLevel[] levels) {
        super();
        assert snapshot != null;
        assert levels != null;

        // The levels array is checked element by element before use.
        Checks.checkElements(levels);

        int capacity = snapshot.getObjectsSet().getCapacity();
        // The loop covers indices 1 up to capacity - 1, so index 0 is never examined.
        for (int objectIndex = 1; objectIndex < capacity; objectIndex++) {
            ReachabilityLevel type = snapshot.getReferenceKind(objectIndex);
            boolean hasType = false;
            for (ReachabilityLevel state : levels) {
                if (type == state) {
                    hasType = true;
                    break;
                }
            }
            if (hasType) {
                String className = snapshot.getClassInfoOf(objectIndex).getSignature();

                // Each matching object adds exactly one to the counts and its raw shallow size to
                // the byte totals.
                int count = 1;
                long size = snapshot.getShallowSizeRaw(objectIndex);

                objectCount += count;
                totalSize += size;

                // Per-class entries are keyed by a ClassKey built from the signature, and the
                // entry is created the first time a class is seen.
                ClassKey classKey = ClassKey.forClass(new ClassRef(snapshot.getDatabase(), className));
                StatEntry info = statsByClass.computeIfAbsent(classKey, k -> new StatEntry());
                info.count += count;
                info.size += size;
            }
        }
    }
}
