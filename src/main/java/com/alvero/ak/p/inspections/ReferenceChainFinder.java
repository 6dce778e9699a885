/*
 * Computes the rows for the non-serializable objects inspection in two passes over a heap
 * snapshot. The first pass scans the chosen objects and buckets, by class id, every instance of a
 * serializable class that is not an array or class object and whose class is not externalizable or
 * in the collection, map or enum sets, marking each such root in a shared marker. The second pass
 * walks, per class, from those roots through the edges ReferenceFilter treats as serialized and
 * collects the non-serializable objects reached into a NonSerializableGroup. ReferenceFilter
 * precomputes its per-class field rules once and is shared by every walk.
 */
package com.alvero.ak.p.inspections;

import com.alvero.collections.primitive.IndexMap;
import com.alvero.collections.primitive.IntKeyedMap;
import com.alvero.collections.primitive.IntList;
import com.alvero.collections.primitive.IntObjectProcedure;
import com.alvero.snapshot2.BitMarkerIterator;
import com.alvero.snapshot2.SnapshotDatabase;
import com.alvero.heap.stats.ClassInfo;
import com.alvero.heap.stats.DominatorMarks;
import com.alvero.heap.stats.HeapSnapshot;
import com.alvero.heap.stats.ObjectNode;
import com.alvero.heap.stats.PathFinder;
import com.alvero.heap.stats.SerializationAnalyzer;
import com.alvero.heap.convert.SnapshotUtils;
import com.alvero.ui.Icons;
import com.alvero.ui.ProgressMonitor;
import com.alvero.util.CollectionUtils;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;

import org.jetbrains.annotations.NotNull;

final class ReferenceChainFinder implements ResultProvider {
  /**
   * Fixed once the constructor finishes; getResults hands out this same array.
   */
  private final HeapInspection.InspectionResult[] groups;

  public ReferenceChainFinder(@NotNull final ObjectNode set, final boolean includeAll, @NotNull final Icons icons) {
    if (set == null) {
      throw new IllegalArgumentException("Parameter 1 must not be null");
    }
    if (icons == null) {
      throw new IllegalArgumentException("Parameter 3 must not be null");
    }
    final HeapSnapshot snapshot = set.getMemPart();
    final SnapshotDatabase db = snapshot.getDatabase();
    // No scan runs for these two formats, so the inspection shows no groups.
    if (db.isHprofVanilla() || db.isPhd()) {
      // no inspection
      this.groups = HeapInspection.InspectionResult.EMPTY3;
      return;
    }
    final ProgressMonitor monitor = ProgressMonitor.getInstance();
    final SerializationAnalyzer back = snapshot.getSerializationAnalyzer();
    // Maps a serializable class id to the ids of its instances that act as walk roots.
    final IntKeyedMap<IntList> objectsById = new IntKeyedMap<IntList>(1000, 1f);
    // Marks every root of every class; findReachable reads it to avoid descending into another
    // class's roots.
    final ObjectNode alreadyAdded = snapshot.acquireMarker();
    // These sets are tested with an instance's class id, so an object is skipped when its class
    // belongs to one of them.
    final ObjectNode collectionObjects = DominatorMarks.collectDominatedBy(snapshot, snapshot.classIdOrThrow(
        "java.util.Collection"));
    final ObjectNode mapObjects = DominatorMarks.collectDominatedBy(snapshot, snapshot.classIdOrThrow("java.util.Map"));
    final int enumClsId = snapshot.findClassId("java.lang.Enum");
    // When findClassId returns 0 for java.lang.Enum, no dominated set is collected and a newly
    // acquired marker is used in its place.
    final ObjectNode enums = (enumClsId == 0 ? snapshot.acquireMarker() : DominatorMarks.collectDominatedBy(snapshot, enumClsId));
    final ObjectNode externalizableClasses = back.getExternalizableClasses();
    // The scan reports progress in the 0 to 20 range; the walk that follows uses 21 to 99.
    monitor.setRange(0, 20);
    try {
      for (final ProgressMonitor.NodeIterator p = monitor.iterate(set); p.hasNext();) {
        final int id = p.next();
        final int cls = snapshot.getClassId(id);
        // The serializable check comes first, so non-serializable objects in the set never become
        // roots.
        if (back.isSerializable(cls)) {
          // skip arrays, class objects, collections, externalizable objects, maps and enums
          if (!snapshot.isArrayLike(id) && !snapshot.isClassObject(id) &&
              !collectionObjects.isSetSafe(cls) && !externalizableClasses.isSetSafe(cls) &&
              !mapObjects.isSetSafe(cls) &&
              !enums.isSetSafe(cls)) {
            // The list is created on the first instance of a class and appended to afterwards.
            final IntList objects = CollectionUtils.getOrCreateValueAt(objectsById, cls, 2);
            objects.add(id);
            alreadyAdded.mark(id);
          }
        }
      }
    } finally {
      // finish runs even if the scan throws, closing this phase before the next one starts.
      monitor.finish();
    }
    // One step per class bucket, reported after each class is walked.
    final ProgressMonitor.Counter reporter = monitor.startSteps(21, 99, objectsById.size());
    try {
      final ArrayList<NonSerializableInspection.NonSerializableGroup> list =
          new ArrayList<NonSerializableInspection.NonSerializableGroup>();
      final ReferenceFilter filter = new ReferenceFilter(snapshot);
      // An object id that findReachable never records as a non-serializable finding.
      final int hashSetId = SnapshotUtils.findHashSetPresent(snapshot);
      objectsById.forEachEntry(new IntObjectProcedure<IntList>() {
        @Override
        public boolean execute(final int classId, final IntList objects) {
          // Each class is walked separately with its own processed and found markers, so a
          // non-serializable object reachable from two classes appears in both groups.
          final int[] found = findReachable(objects.toArray(), back, alreadyAdded, snapshot, filter, includeAll, hashSetId);
          // Classes whose walk finds nothing produce no row.
          if (found.length != 0) {
            list.add(new NonSerializableInspection.NonSerializableGroup(
                snapshot.getClassInfo(classId).getClassKey().getClassFile(), found, classId, filter, icons));
          }
          reporter.step();
          return true;
        }
      });

      this.groups = HeapInspection.InspectionResult.toArray(list);
    } finally {
      monitor.finish();
    }
  }

  /**
   * Walks level by level from the given roots and returns the non-serializable objects reached.
   * Each id is expanded once, tracked by processed, so cycles end; class objects are not expanded,
   * and null references (0) and edges rejected by the filter are skipped. A serializable child is
   * queued unless it is in alreadyAdded and includeAll is false; a non-serializable child is
   * recorded and not walked further. For example, root A with a serialized field to serializable
   * b, whose field points to non-serializable c: level one expands A and queues b, level two
   * expands b and records c, level three is empty, so the result is c.
   */
  static int[] findReachable(@NotNull final int[] set, final SerializationAnalyzer back, final ObjectNode alreadyAdded,
                             final HeapSnapshot snapshot, final PathFinder.PathFilter filter, final boolean includeAll,
                             final int hashSetId) {
    if (set == null) {
      throw new IllegalArgumentException("Parameter 1 must not be null");
    }
    final ObjectNode processed = snapshot.acquireMarker();
    IntList current = new IntList();
    IntList next = new IntList();
    current.addAll(set);
    final ObjectNode toAdd = snapshot.acquireMarker();
    while (true) {
      next.clear();
      for (int i = current.size() - 1; i >= 0; i--) {
        final int id = current.get(i);
        // An id queued twice, or already expanded at an earlier level, is skipped here.
        if (!processed.isSetSafe(id)) {
          processed.mark(id);
          if (filter.acceptNode(id)) {
            for (int edgeIndex = snapshot.getRefCount(id) - 1; edgeIndex >= 0; edgeIndex--) {
              final int childId = snapshot.referenceAt(id, edgeIndex);
              if (childId != 0 && filter.acceptEdge(id, edgeIndex)) {
                if (back.isSerializable(snapshot.getClassId(childId))) {
                  if ((!alreadyAdded.isSetSafe(childId)) || includeAll) {
                    next.add(childId);
                  }
                } else if (hashSetId != childId) {
                  toAdd.mark(childId);
                }
              }
            }
          }
        }
      }
      // The walk ends once a level queues nothing.
      if (next.isEmpty()) {
        break;
      }

      // The two lists swap roles so the old level's list is cleared and reused for the next one.
      final IntList temp = current;
      current = next;
      next = temp;
    }
    // Returns the marked ids; an empty array means nothing non-serializable was reached.
    return toAdd.toArray();
  }

  @Override
  public HeapInspection.InspectionResult[] getResults() {
    return groups;
  }

  /**
   * Decides which references serialization would follow. Edge 0 of an object is its class
   * reference and edge k is instance field k - 1; array elements are always followed,
   * externalizable objects are never looked into, and leading fields from a non-serializable
   * superclass are dropped.
   */
  static class ReferenceFilter implements PathFinder.PathFilter {
    /**
     * Class id to the names from getSerialPersistentFieldNames; a class has an entry only when
     * that call returned a list.
     */
    private final IntKeyedMap<HashSet<String>> serialFieldNames;
    /**
     * Class id to the number of leading field indices inherited from the nearest non-serializable
     * superclass, which acceptEdge rejects.
     */
    private final IndexMap nonSerialFieldCounts;
    final HeapSnapshot snapshot;
    private final ObjectNode externalizable;

    public ReferenceFilter(final HeapSnapshot snapshot) {
      this.snapshot = snapshot;
      SerializationAnalyzer back = snapshot.getSerializationAnalyzer();
      final ObjectNode serializableClasses = back.getSerializableClasses();
      this.externalizable = back.getExternalizableClasses();
      this.serialFieldNames = new IntKeyedMap<HashSet<String>>();
      this.nonSerialFieldCounts = new IndexMap();


      // Only classes in the serializable set are prepared.
      BitMarkerIterator iter = serializableClasses.iterator();
      while (iter.advance()) {
        int clsId = iter.getMyValue();
        final ClassInfo cls = snapshot.getClassInfo(clsId);
        // Array classes get no nonSerialFieldCounts entry; acceptEdge returns for arrays before
        // nonSerialFieldCounts is read.
        if (cls.getSignature().endsWith("]")) {
          // array, do nothing
        } else {
          // Walks up from the direct superclass and stops at the first non-serializable ancestor,
          // taking its instance field count as the number of leading fields to reject; if every
          // ancestor up to id 0 is serializable the count stays 0. For example, C extends
          // serializable B extends non-serializable A with 2 instance fields: B is passed, A gives
          // 2, so field indices 0 and 1 of C are rejected.
          int nonSerialFieldCount = 0;
          for (int parentId = cls.getSuperIndex(); parentId != 0; parentId = snapshot.getClassInfo(
              parentId).getSuperIndex()) {
            if (!serializableClasses.isSetSafe(parentId)) {
              // not serializable, use offset
              final ClassInfo parentCls = snapshot.getClassInfo(parentId);
              nonSerialFieldCount = parentCls.getInstanceFieldCount();
              break;
            }
          }
          nonSerialFieldCounts.put(clsId, nonSerialFieldCount);
          // A null result means no explicit list, so acceptEdge falls back to the transient rule
          // for this class.
          final String[] fieldNames = SnapshotUtils.getSerialPersistentFieldNames(snapshot, clsId);
          if (fieldNames != null) {
            this.serialFieldNames.put(clsId, new HashSet<String>(Arrays.asList(fieldNames)));
          }
        }
      }
    }

    @Override
    public boolean acceptNode(final int id) {
      // Class objects are never expanded during the walk.
      return !snapshot.isClassObject(id);
    }

    @Override
    public boolean acceptEdge(final int id, final int edgeIndex) {
      final int clsId = snapshot.getClassId(id);

      if (snapshot.isArrayLike(id)) {
        // all references of an array are followed
        return true;
      }

      if (externalizable.isSetSafe(clsId)) {
        // we do consider externalizable classes as non-serializable
        return false;
      }

      if (edgeIndex < 1) {
        // reference from object to class
        return false;
      }

      // Shifts past the class edge: edge 3 is field index 2.
      final int fieldIndex = edgeIndex - 1;

      final ClassInfo cls = snapshot.getClassInfoOf(id);
      // With a count of 2, field indices 0 and 1 are rejected and field index 2 goes on to the
      // flag checks.
      if (fieldIndex < nonSerialFieldCounts.get(clsId)) {
        // field declared in a non-serializable superclass
        return false;
      }
      final boolean transientField = ClassInfo.transientFlag.covers(cls.getInstanceFieldFlags(fieldIndex));
      // This check runs before the persistent-name list, so a transient field the analyzer marks
      // as a serialization field is followed even if the list omits it.
      if (transientField && snapshot.getSerializationAnalyzer().isSerializationField(clsId, fieldIndex)) {
        // although this is a transient field, it still participates in the serialization
        return true;
      }

      final HashSet<String> fieldNames = serialFieldNames.get(clsId);
      if (fieldNames != null) {
        // custom logic - include field if it is listed as serializable
        return fieldNames.contains(cls.getInstanceFieldName(fieldIndex));
      } else {
        // default logic - exclude if 'transient'
        return !transientField;
      }
    }
  }
}
