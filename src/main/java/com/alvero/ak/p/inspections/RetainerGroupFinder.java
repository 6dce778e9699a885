/*
 * Scans the classes of objects in scope for serializable, non-externalizable instance classes
 * whose nearest non-serializable ancestor has fields, some of which are not marked transient. The
 * scan climbs each class's superclass chain to its topmost serializable class and reports that
 * class once as a ClassNode. Each instance class is examined once and each topmost class is
 * reported once. StringBuilder and StringBuffer are left out. Vanilla HPROF and portable heap
 * dumps yield an empty result.
 */
package com.alvero.ak.p.inspections;

import com.alvero.collections.primitive.IntSet;
import com.alvero.snapshot2.SnapshotDatabase;
import com.alvero.heap.stats.ClassInfo;
import com.alvero.heap.stats.HeapSnapshot;
import com.alvero.heap.stats.ObjectNode;
import com.alvero.heap.stats.SerializationAnalyzer;
import com.alvero.obfuscator.ClassRef;
import com.alvero.ui.Icons;
import com.alvero.ui.ProgressMonitor;

import java.util.ArrayList;

import org.jetbrains.annotations.NotNull;

final class RetainerGroupFinder implements ResultProvider {
    private final HeapInspection.InspectionResult[] groups;

    public RetainerGroupFinder(final ObjectNode scope, @NotNull Icons icons) {
        final HeapSnapshot heap = scope.getMemPart();
        final SnapshotDatabase db = heap.getDatabase();
        if (db.isHprofVanilla() || db.isPhd()) {
            groups = HeapInspection.InspectionResult.EMPTY3;
            return;
        }

        int classCount = heap.getClassIds().length;

        final SerializationAnalyzer backRefs = heap.getSerializationAnalyzer();
        final ObjectNode externalizables = backRefs.getExternalizableClasses();
        final ObjectNode serializables = backRefs.getSerializableClasses();

        // Tracks which instance classes have been examined, so a class with many instances in
        // scope is processed only once.
        final IntSet seen = new IntSet(classCount, 1f);
        final ArrayList<SerializableSuperInspection.ClassNode> result = new ArrayList<SerializableSuperInspection.ClassNode>();
        final IntSet usedSuperclasses = new IntSet();
        final ProgressMonitor pm = ProgressMonitor.getInstance();
        pm.setRange(0, 99);
        try {
            final ProgressMonitor.NodeIterator iterator = pm.iterate(scope);
            while (iterator.hasNext()) {
                final int firstChild = iterator.next();
                final int firstChildClass = heap.getClassId(firstChild);
                // Arrays and class objects are skipped even when their class id passes the
                // serialization checks.
                if (!seen.contains(firstChildClass) && serializables.isSet(firstChildClass)
                        && !externalizables.isSet(firstChildClass)
                        && !heap.isArrayLike(firstChild) && !heap.isClassObject(firstChild)) {
                    seen.add(firstChildClass);
                    final ClassInfo ci = heap.getClassInfo(firstChildClass);
                    int referencesCount = 0;
                    int referencesFirst = 0;
                    int superclass = firstChildClass;
                    {
                        // The loop climbs while the ancestor is serializable, moving superclass up
                        // each time, and stops at the first non-serializable ancestor, whose field
                        // counts it keeps. For example, if C extends serializable B, which extends
                        // non-serializable A with 2 reference and 1 primitive fields, the result
                        // is superclass = B, referencesCount = 2 and referencesFirst = 1. If the
                        // chain reaches id 0 first, both counts stay 0 and the class is dropped.
                        int sc = ci.getSuperIndex();
                        while (sc != 0) {
                            if (!serializables.isSet(sc)) {
                                referencesCount = heap.getClassInfo(sc).getInstanceFieldCount();
                                referencesFirst = heap.getClassInfo(sc).getPrimitiveFieldCount();
                                break;
                            } else {
                                superclass = sc;
                            }
                            sc = heap.getSuperClassId(sc);
                        }
                    }
                    // now superclass is the highest serializable class in the hierarchy
                    if (referencesCount != 0 || referencesFirst != 0) {
                        int nonTransientReferences = 0;
                        int nonTransientExclusiveRef = 0;
                        {
                            // The counts come from the ancestor, but the flags are read from the
                            // scanned class's own field tables at those same indices.
                            for (int j = 0; j < referencesCount; j++) {
                                if (!ClassInfo.transientFlag.covers(ci.getInstanceFieldFlags(j))) {
                                    nonTransientReferences++;
                                }
                            }

                        }
                        {
                            for (int j = 0; j < referencesFirst; j++) {
                                if (!ClassInfo.transientFlag.covers(ci.getPrimitiveFieldFlags(j))) {
                                    nonTransientExclusiveRef++;
                                }
                            }

                        }
                        if (nonTransientExclusiveRef != 0 || nonTransientReferences != 0) {
                            // Different subclasses can share a topmost serializable class, so it
                            // is recorded here and reported only the first time.
                            if (usedSuperclasses.contains(superclass)) {
                                continue;
                            }
                            usedSuperclasses.add(superclass);
                            final ClassRef memberClass = heap.getClassInfo(superclass).getClassKey().getClassFile();
                            final String className = memberClass.getFullName();
                            // These two classes are excluded by name after being recorded in
                            // usedSuperclasses, so later subclasses that reach them are skipped as
                            // well.
                            if (className.equals("java.lang.StringBuilder")
                                    || className.equals("java.lang.StringBuffer")) {
                                continue;
                            }
                            result.add(new SerializableSuperInspection.ClassNode(heap, memberClass, superclass, icons));
                        }
                    }
                }
            }
        } finally {
            // The monitor is finished in finally, so the 0–99 progress range is closed even if the
            // scan throws.
            pm.finish();
        }
        groups = HeapInspection.InspectionResult.toArray(result);
    }

    @Override
    public HeapInspection.InspectionResult[] getResults() {
        return groups;
    }
}
