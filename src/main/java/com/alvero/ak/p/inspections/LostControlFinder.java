/*
 * Finds Control instances in scope that are not held in any Display's control table, leaves out
 * Shells, and groups the rest by class. First it marks as alive every non-null element of each
 * Display's controlTable or widgetTable array. Then it scans the scope under the progress monitor
 * and keeps Controls that are not marked alive. Finally it builds one LostControlGroup per class.
 * All the work happens in the constructor, and portable heap dumps yield an empty result.
 */
package com.alvero.ak.p.inspections;

import com.alvero.collections.primitive.IntKeyedMap;
import com.alvero.collections.primitive.IntObjectProcedure;
import com.alvero.collections.primitive.IntList;
import com.alvero.snapshot2.BitMarkerIterator;
import com.alvero.heap.stats.HeapSnapshot;
import com.alvero.heap.stats.ObjectNode;
import com.alvero.i.b.query.RecursiveRegexFilter;
import com.alvero.ui.Icons;
import com.alvero.ui.ProgressMonitor;
import com.alvero.util.CollectionUtils;

import org.jetbrains.annotations.NotNull;

final class LostControlFinder implements ResultProvider {
    private final HeapInspection.InspectionResult[] groups;

    public LostControlFinder(final @NotNull HeapSnapshot heap, final ObjectNode scope, @NotNull Icons icons) {
        if (heap.getDatabase().isPhd()) {
            groups = HeapInspection.InspectionResult.EMPTY3;
            return;
        }

        final IntKeyedMap<IntList> groupsByClass = new IntKeyedMap<IntList>();

        // the idea is: only SWTControl which are inaccessible from alive Displays can be lost

        final ObjectNode alives = heap.acquireMarker();
        BitMarkerIterator it = new RecursiveRegexFilter("org.eclipse.swt.widgets.Display", true).evaluate(heap).iterator();
        while (it.advance()) {
            final int display = it.getMyValue();
            int controlTableIndex = heap.getClassInfoOf(display).indexOfInstanceFieldAny("controlTable", "widgetTable");
            // A Display whose class has neither field marks nothing alive; controls reached only
            // through it are later reported as lost.
            if (controlTableIndex < 0) {
                continue;
            }
            int array = heap.referenceAt(display, 1 + controlTableIndex);
            // A reference of 0 means null; a null reference or a non-array value in the field
            // marks nothing.
            if (array != 0 && heap.isArrayLike(array)) {
                int count = heap.getRefCount(array);
                for (int i = 1; i < count; i++) {
                    int control = heap.referenceAt(array, i);
                    if (control != 0) {
                        alives.mark(control);
                    }
                }
            }
        }

        final ObjectNode allControls = new RecursiveRegexFilter("org.eclipse.swt.widgets.Control", true).evaluate(heap);
        ProgressMonitor pm = ProgressMonitor.getInstance();
        // Progress for the scope scan is reported in the 20–99 band, and finish runs in finally
        // even if the scan throws.
        pm.setRange(20, 99);
        try {
            final ProgressMonitor.NodeIterator iterator = pm.iterate(scope);
            while (iterator.hasNext()) {
                final int controlObject = iterator.next();
                // Shells are never reported, even when no Display table holds them.
                if (allControls.isSet(controlObject) && !alives.isSet(controlObject) && !heap.getClassInfoOf(controlObject).getSignature().equals("org.eclipse.swt.widgets.Shell")) {
                    // The key is the object's class id; the list for a class is created the first
                    // time one of its lost controls is found.
                    CollectionUtils.getOrCreateValueAtDefault(groupsByClass, heap.getClassId(controlObject)).add(controlObject);
                }
            }
        } finally {
            pm.finish();
        }

        // The array is sized to the number of classes found, and the visitor's index, starting at
        // 0, fills it in the map's iteration order.
        groups = new HeapInspection.InspectionResult[groupsByClass.size()];
        groupsByClass.forEachEntry(new IntObjectProcedure() {
            int index;

            public boolean visit(int key, IntList value) {
                int[] nodeIds = value.toArray();
                groups[index++] =
                        new LostSwtControlsInspection.LostControlGroup(heap.getClassInfo(key).getClassKey().getClassFile(),
                                nodeIds, nodeIds.length, icons);
                return true;
            }

            @Override
            public boolean execute(int key, Object value) {
                // This is the map's callback entry point: the value is cast to IntList and handed
                // to visit, and returning true keeps the iteration going.
                return visit(key, (IntList) value);
            }
        });
    }

    @Override
    public HeapInspection.InspectionResult[] getResults() {
        return groups;
    }
}
