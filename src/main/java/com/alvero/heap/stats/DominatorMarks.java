/*
 * Selects objects by class, and can also accept subclasses. Class ancestry here follows a class's
 * super index and its extra indices, checked recursively. selectMatching fills a marker taken from
 * the snapshot. In subclass mode it first builds a temporary marker of all matching class ids and
 * closes it when done.
 */
package com.alvero.heap.stats;

import com.alvero.snapshot2.BitMarkerIterator;
import com.alvero.util.Assertions;

import org.jetbrains.annotations.NotNull;

public final class DominatorMarks {
  /**
   * The returned marker comes from acquireMarker(), and this method never closes it, so the caller
   * owns it. The input set is only read.
   */
  @NotNull
  public static ObjectNode selectMatching(@NotNull final ObjectNode set, final boolean subClasses,
      final int classIndex) {
    final ObjectNode resultSet = set.getMemPart().acquireMarker();
    markMatchingInto(set, resultSet, subClasses, classIndex);
    return resultSet;
  }

  /**
   * Without subClasses, only objects whose class id equals classIndex are marked. With subClasses,
   * an object is marked when its class is the target or has the target among its ancestors.
   */
  private static void markMatchingInto(@NotNull final ObjectNode set, @NotNull final ObjectNode resultSet,
      final boolean subClasses, final int classIndex) {
    final HeapSnapshot db = set.getMemPart();
    if (subClasses) {
      // The class marker is built once per call, not once per object, and try-with-resources
      // releases it at the end.
      try (ObjectNode classSet = collectDominatedBy(db, classIndex)) {
        for (BitMarkerIterator it = set.iterator(); it.advance();) {
          int rawIndex = it.getMyValue();
          int classIndex2 = db.getClassId(rawIndex);
          if (classSet.isSet(classIndex2)) {
            resultSet.mark(rawIndex);
          }
        }
      }
    } else {
      for (BitMarkerIterator it = set.iterator(); it.advance();) {
        int rawIndex = it.getMyValue();
        int classIndex2 = db.getClassId(rawIndex);
        if (classIndex2 == classIndex) {
          resultSet.mark(rawIndex);
        }
      }
    }
  }

  /**
   * Every class id of the snapshot is tested, and the returned marker belongs to the caller, who
   * must close it.
   */
  @NotNull
  public static ObjectNode collectDominatedBy(@NotNull HeapSnapshot snapshot, int targetClassIndex) {
    final ObjectNode classesSet = snapshot.acquireMarker();
    for (int classIndex : snapshot.getClassIds()) {
      if (isDominatedBy(snapshot, classIndex, targetClassIndex)) {
        classesSet.mark(classIndex);
      }
    }
    return classesSet;
  }

  /**
   * Index 0 is rejected for both the object and the target class, so neither may be 0.
   */
  public static boolean isDominatedByIndex(@NotNull HeapSnapshot snapshot, int objectIndex, int targetClassIndex) {
    if (objectIndex == 0) {
      Assertions.fail();
    }
    if (targetClassIndex == 0) {
      Assertions.fail();
    }
    final int classIndex = snapshot.getClassId(objectIndex);
    return isDominatedBy(snapshot, classIndex, targetClassIndex);
  }

  /** Checks the class itself, then its super class and extra indices recursively. */
  public static boolean isDominatedBy(final HeapSnapshot snapshot, final int classIndex,
      final int targetClassIndex) {
    // Take C with super B, whose super is A, and target A. C is not A, so B is checked; B is not
    // A, so A is checked, and A matches, so the result is true.
    if (classIndex == targetClassIndex) {
      return true;
    }
    final ClassInfo ci = snapshot.getClassInfo(classIndex);
    final int superIndex = ci.getSuperIndex();
    // A super index of 0 means there is no super class, and the walk stops on that branch.
    if (superIndex != 0) {
      if (isDominatedBy(snapshot, superIndex, targetClassIndex)) {
        return true;
      }
    }
    // Extra indices are searched from last to first, and the search returns at the first hit.
    for (int i = ci.getExtraIndexCount() - 1; i >= 0; i--) {
      final int index = ci.getExtraIndex(i);
      if (isDominatedBy(snapshot, index, targetClassIndex)) {
        return true;
      }
    }
    return false;
  }
}
