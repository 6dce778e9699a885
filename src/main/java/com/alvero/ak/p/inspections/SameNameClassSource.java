/*
 * Finds class names loaded by more than one class loader, in three progress phases run inside the
 * constructor. The first phase collects the distinct resolved ids under the node, using the 1 to
 * 60 range. The second groups non-array classes by signature, using 61 to 90. The third keeps
 * names that have at least two classes spread over at least two loaders, using 91 to 99. Each
 * phase calls monitor.finish in a finally block, so the monitor is closed even if a phase throws.
 */
package com.alvero.ak.p.inspections;

import com.alvero.heap.stats.HeapSnapshot;
import com.alvero.heap.stats.ObjectNode;
import com.alvero.collections.primitive.IntList;
import com.alvero.collections.primitive.IntSet;
import com.alvero.ui.ProgressMonitor;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Finds class names that occur more than once with more than one distinct getClassLoaderId
 * value.
 */
final class SameNameClassSource implements ResultProvider {
  private final HeapInspection.InspectionResult[] groups;

  public SameNameClassSource(HeapSnapshot snapshot, ObjectNode node) {
    ProgressMonitor monitor = ProgressMonitor.getInstance();

    // The set drops repeats, so many objects resolving to the same id are looked up only once
    // later.
    IntSet classes = new IntSet();
    monitor.setRange(1, 60);
    try {
      ProgressMonitor.NodeIterator nodeIterator = monitor.iterate(node);
      while (nodeIterator.hasNext()) {
        int id = nodeIterator.next();
        // The resolved id is used as a class id in the later phases.
        int resolvedId = snapshot.resolveId(id);
        classes.add(resolvedId);
      }
    } finally {
      monitor.finish();
    }

    Map<String, IntList> sameNameClasses = new HashMap<>();

    ProgressMonitor.Counter phase = monitor.startSteps(61, 90, classes.size());
    try {
      classes.forEachWhile(classId -> {
        phase.step();

        String className = snapshot.getClassInfo(classId).getSignature();

        // array classes are skipped
        if (className.endsWith("]")) {
          return true;
        }

        // Each signature gets a one-element list the first time it appears; later classes with the
        // same signature are appended to it.
        sameNameClasses.computeIfAbsent(className, key -> new IntList(1)).add(classId);
        return true;
      });
    } finally {
      monitor.finish();
    }

    List<SameNameClassInspection.SameNameClassGroup> list = new ArrayList<>();
    ProgressMonitor.Counter phase2 = monitor.startSteps(91, 99, sameNameClasses.size());
    try {
      for (IntList classIdList : sameNameClasses.values()) {
        // A name held by only one class cannot be duplicated across loaders.
        if (classIdList.size() < 2) {
          continue;
        }
        int[] classes2 = classIdList.toArray();

        IntSet classLoaders = new IntSet();
        for (int classId : classes2) {
          // Collects distinct class loaders. Several classes sharing one loader still leave the
          // set at size 1 and are skipped below.
          classLoaders.add(snapshot.getClassLoaderId(classId));
        }
        // Several classes with this name all in one loader do not count as a duplicate.
        if (classLoaders.size() < 2) {
          continue;
        }
        // The group is labelled after the first class in the bucket. It counts distinct loaders
        // but keeps every class id, so 3 classes in 2 loaders give a count of 2 and 3 ids.
        SameNameClassInspection.SameNameClassGroup group = new SameNameClassInspection.SameNameClassGroup(snapshot.getClassInfo(classIdList.get(0)).getClassKey().getClassFile(), classLoaders.size(), classes2);
        list.add(group);

        phase2.step();
      }
    } finally {
      monitor.finish();
    }

    groups = HeapInspection.InspectionResult.toArray(list);
  }

  @Override
  public HeapInspection.InspectionResult[] getResults() {
    return groups;
  }
}
