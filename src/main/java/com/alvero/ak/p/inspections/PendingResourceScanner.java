/*
 * Counts, for each class reachable from a node, how often each reference field declared in that
 * class is non-null. It then reports the fields that are null in at least minPercent of the
 * class's instances. The constructor does all the work in two phases on one progress monitor:
 * range 0–50 gathers counts into two maps, and range 50–99 turns them into LeakedResource entries.
 * getLeaks returns those entries, and a PHD snapshot yields an empty array.
 */
package com.alvero.ak.p.inspections;

import com.alvero.ui.FilterManager;
import com.alvero.ui.ProgressMonitor;
import com.alvero.ui.ProgressMonitor.NodeIterator;
import com.alvero.snapshot2.SnapshotDatabase;
import com.alvero.heap.stats.ClassInfo;
import com.alvero.heap.stats.HeapSnapshot;
import com.alvero.heap.stats.ObjectNode;
import com.alvero.obfuscator.FieldRef;
import com.alvero.util.ArrayUtils;
import com.alvero.util.Assertions;
import com.alvero.collections.primitive.IndexMap;
import com.alvero.collections.primitive.IntKeyedMap;

import java.util.ArrayList;
import java.util.List;

import org.jetbrains.annotations.NotNull;

final class PendingResourceScanner {

 /**
  * Filled once in the constructor; getLeaks hands back this same array.
  */
 private final LeakedResource[] leaks;

 public PendingResourceScanner(HeapSnapshot memPart,
                               ObjectNode node,
                               int minPercent,
                               int minCount,
                               boolean ignoreBypassed) {
  SnapshotDatabase database = memPart.getDatabase();
  if (database.isPhd()) {
   leaks = new LeakedResource[0];
   return;
  }

  ProgressMonitor monitor = ProgressMonitor.getInstance();
  // fieldCounts keeps one counter per field declared in the class itself. classInstanceCounts adds
  // 1 for every class on an object's superclass chain, so it also counts subclass instances.
  IntKeyedMap<int[]> fieldCounts = new IntKeyedMap<>(memPart.getClassIds().length);
  IndexMap classInstanceCounts = new IndexMap(memPart.getClassIds().length, 1.0F);

  monitor.setRange(0, 50);
  try {
   NodeIterator iterator = monitor.iterate(node);
   while (iterator.hasNext()) {
    int id = iterator.next();
    // Class objects are skipped; only instances are counted.
    if (memPart.isClassObject(id)) {
     continue;
    }
    int classId = memPart.getClassId(id);
    // count non-null references per declared field, walking up the class hierarchy
    for (; classId != 0; classId = memPart.getClassInfo(classId).getSuperIndex()) {
     ClassInfo classInfo = memPart.getClassInfo(classId);
     int fieldCount = classInfo.getInstanceFieldCount();
     // Inherited fields come first, so indices from superFieldCount up to fieldCount are the ones
     // this class declares; with 3 inherited and 5 total, indices 3 and 4 map to refs[0] and
     // refs[1].
     int superFieldCount = 0;
     int superIndex = classInfo.getSuperIndex();
     if (superIndex != 0) {
      ClassInfo superClassInfo = memPart.getClassInfo(superIndex);
      superFieldCount = superClassInfo.getInstanceFieldCount();
     }
     int[] refs = fieldCounts.get(classId);
     if (refs == null) {
      // Created on the first instance seen of this class.
      refs = ArrayUtils.newIntArray(fieldCount - superFieldCount);
      fieldCounts.put(classId, refs);
     }
     for (int i = superFieldCount; i < fieldCount; i++) {
      // Field i is read at reference position 1 + i, so position 0 is never counted.
      int referredId = memPart.referenceAt(id, 1 + i);
      if (referredId != 0) {
       refs[i - superFieldCount]++;
      }
     }
     classInstanceCounts.add(classId, 1);
    }
   }
  }
  finally {
   // Runs even if iteration throws, closing the first progress range.
   monitor.finish();
  }
  List<LeakedResource> foundLeaks = new ArrayList<>();
  FilterManager filterManager = database.getSource();
  // One step per class that got a counter array, reported over the range 50–99.
  ProgressMonitor.Counter progressMonitor = monitor.startSteps(50, 99, fieldCounts.size());
  try {
   for (int classId : fieldCounts.keys()) {
    progressMonitor.step();
    // When ignoreBypassed is set, classes whose signature the filter manager marks as bypassed are
    // dropped.
    if (ignoreBypassed && filterManager.isBypassed(memPart.getClassInfo(classId).getSignature())) {
     continue;
    }

    int instanceCount = classInstanceCounts.get(classId);
    // Every key of fieldCounts also got at least 1 in classInstanceCounts in the same loop, so the
    // total passed to percent is never zero here.
    if (instanceCount < minCount) {
     continue;
    }
    int[] refs = fieldCounts.get(classId);

    for (int i = 0; i < refs.length; i++) {
     // With 10 instances and refs[i] = 3, nullCount is 7 and nullPercent is 70, which is reported
     // when minPercent is 50.
     int nullCount = instanceCount - refs[i];
     int nullPercent = percent(nullCount, instanceCount);

     if (nullPercent < minPercent) {
      continue;
     }

     // superFieldCount is worked out as in the first phase, so i maps back to the same declared
     // field.
     ClassInfo classInfo = memPart.getClassInfo(classId);
     int superFieldCount = 0;
     int superIndex = classInfo.getSuperIndex();
     if (superIndex != 0) {
      ClassInfo superClassInfo = memPart.getClassInfo(superIndex);
      superFieldCount = superClassInfo.getInstanceFieldCount();
     }

     FieldRef field = classInfo.getInstanceField(superFieldCount + i);
     if (field == null) {
      Assertions.fail();
     }
     // One entry per qualifying field, so a class can appear more than once.
     foundLeaks.add(new LeakedResource(classId, field, nullCount, instanceCount));
    }
   }
  }
  finally {
   monitor.finish();
  }
  leaks = foundLeaks.toArray(new LeakedResource[0]);
 }

 public static final class LeakedResource {

  public final int classId;
  public final @NotNull FieldRef field;
  /**
   * count is the number of instances where the field is null; total is the number of instances
   * scanned.
   */
  public final int count;
  public final int total;

  public LeakedResource(int classId,
                        @NotNull FieldRef field,
                        int count,
                        int total) {
   if (field == null) {
    throw new IllegalArgumentException("Parameter 2 must not be null");
   }
   this.classId = classId;
   this.field = field;
   this.count = count;
   this.total = total;
  }

  public int getPercent() {
   return percent(count, total);
  }

  public int getBytes(HeapSnapshot snapshot) {
   // One pointer per null field; 7 nulls at 8-byte pointers gives 56.
   return count * snapshot.getPointerSize();
  }

  public String getClassName(HeapSnapshot snapshot) {
   return snapshot.getClassInfo(classId).getSignature();
  }
 }

 private static int percent(int count, int total) {
  // Truncates toward zero: 2 of 3 gives 66.
  return  (int)(100.0 * count / total);
 }

 public LeakedResource[] getLeaks() {
  return leaks;
 }
}
