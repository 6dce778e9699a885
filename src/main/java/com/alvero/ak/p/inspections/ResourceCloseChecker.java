/*
 * Finds objects waiting for finalization whose class belongs to a fixed set of resource types and
 * whose open/closed field still reads as open, then groups them by class into ResourceNode
 * results. The constructor does all the work. It first picks a CloseChecker for each class by name
 * and copies checkers down to subclasses. It then walks the objects under the node, or the
 * finalizer set for a root node, and keeps those at FINALIZER reachability that their checker
 * flags. Finally it turns the per-class id lists into results for getResults; a PHD snapshot
 * yields EMPTY3.
 */
package com.alvero.ak.p.inspections;

import com.alvero.ui.Icons;
import com.alvero.ui.ProgressMonitor;
import com.alvero.ui.ProgressMonitor.NodeIterator;
import com.alvero.ak.p.inspections.HeapInspection.InspectionResult;
import com.alvero.ak.p.inspections.NotClosedResourcesInspection.ResourceNode;
import com.alvero.snapshot2.SnapshotDatabase;
import com.alvero.heap.stats.HeapSnapshot;
import com.alvero.heap.stats.ClassInfo;
import com.alvero.heap.stats.ObjectNode;
import com.alvero.heap.stats.ReachabilityLevel;
import com.alvero.collections.primitive.IntKeyedMap;
import com.alvero.collections.primitive.IntList;
import com.alvero.collections.primitive.IntObjectProcedure;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

final class ResourceCloseChecker implements ResultProvider {

 /**
  * Always reports "closed", so socket stream classes never produce results. The propagation loop
  * in the constructor also keeps it from being inherited.
  */
 final CloseChecker socketChecker = (memPart, objectId) -> false;

 /**
  * Each known class gets a checker that compares one primitive field with the value meaning "still
  * open": closed or closeRequested equal to 0, or open or isOpen equal to 1. Other classes get
  * null.
  */
 private @Nullable CloseChecker checkerFor(@NotNull ClassInfo classInfo) {
  if (classInfo == null) {
   throw new IllegalArgumentException("Parameter 1 must not be null");
  }
  String className = classInfo.getSignature();
  if (className.equals("java.util.Scanner") ||
      className.equals("java.net.ServerSocket") ||
      className.equals("java.net.Socket") ||
      className.equals("java.io.FileInputStream") ||
      className.equals("java.io.FileOutputStream") ||
      className.equals("java.io.RandomAccessFile")) {
   return FieldValueCloseChecker.create(classInfo, 0, "closed");
  }
  else if (className.equals("java.net.SocketInputStream") || className.equals("java.net.SocketOutputStream")) {
   return socketChecker;
  }
  else if (className.equals("java.util.zip.ZipFile")) {
   return FieldValueCloseChecker.create(classInfo, 0, "closeRequested");
  }
  else if (className.equals("java.nio.channels.spi.AbstractInterruptibleChannel")) {
   return FieldValueCloseChecker.create(classInfo, 1, "open");
  }
  else if (className.equals("sun.nio.cs.StreamEncoder") || className.equals("sun.nio.cs.StreamDecoder")) {
   return FieldValueCloseChecker.create(classInfo, 1, "isOpen");
  }
  return null;
 }

 private final InspectionResult[] results;

 public ResourceCloseChecker(@NotNull ObjectNode node, @NotNull Icons icons) {
  if (node == null) {
   throw new IllegalArgumentException("Parameter 1 must not be null");
  }
  if (icons == null) {
   throw new IllegalArgumentException("Parameter 2 must not be null");
  }
  HeapSnapshot memPart = node.getMemPart();
  SnapshotDatabase database = memPart.getDatabase();
  if (database.isPhd()) {
   results = InspectionResult.EMPTY3;
   return;
  }
  ObjectNode startingNode = node.isRoot() ? memPart.getFinalizerSet() : node;

  int[] classIds = memPart.getClassIds();
  // Filled by class name first; the loop below then gives subclasses the checker of their
  // superclass.
  IntKeyedMap<CloseChecker> checkerMap = new IntKeyedMap<>(classIds.length);

  for (int classId : classIds) {
   CloseChecker checker = checkerFor(memPart.getClassInfo(classId));
   if (checker != null) {
    checkerMap.put(classId, checker);
   }
  }
  // let subclasses inherit the checker of their superclass until nothing changes
  boolean calculated = false;
  // A pass can fill only part of a chain, for example when a subclass is visited before its parent
  // got a checker, so passes repeat until none changes anything.
  while (!calculated) {
   calculated = true;
   for (int classId : classIds) {
    if (checkerMap.get(classId) == null) {
     int superClassId = memPart.getSuperClassId(classId);
     CloseChecker checker = checkerMap.get(superClassId);
     // socketChecker is never passed down; any other checker is shared as the same instance.
     if (checker != null && checker != socketChecker) {
      checkerMap.put(classId, checker);
      calculated = false;
     }
    }
   }
  }

  // Maps class id to the ids of flagged objects.
  IntKeyedMap<IntList> pendingReferences = new IntKeyedMap<>(1000, 1.0F);

  NodeIterator iterator = ProgressMonitor.getInstance().iterate(startingNode);

  while (iterator.hasNext()) {
   int objectId = iterator.next();
   // Only objects held at FINALIZER reachability are considered.
   if (memPart.getReferenceKind(objectId) != ReachabilityLevel.FINALIZER) {
    continue;
   }
   int classId = memPart.getClassId(objectId);
   CloseChecker closeChecker = checkerMap.get(classId);
   // Skips objects without a checker and those whose field says closed.
   if (closeChecker == null || !closeChecker.isNotClosedResource(memPart, objectId)) {
    continue;
   }
   IntList objects = pendingReferences.get(classId);
   if (objects == null) {
    objects = new IntList(2);
    pendingReferences.put(classId, objects);
   }
   objects.add(objectId);
  }
  // One slot per class with flagged objects; slots fill in the map's iteration order.
  results = new InspectionResult[pendingReferences.size()];
  pendingReferences.forEachEntry(new IntObjectProcedure() {
   // Write position into results, advanced once per entry.
   int next;

   public boolean addResult(int classId, IntList objects) {
    int[] elements = objects.toArray();
    results[next++] = new ResourceNode(memPart.getClassInfo(classId).getClassKey().getClassFile(), elements, icons);
    return true;
   }

   @Override
   public boolean execute(int classId, Object o) {
    return addResult(classId, (IntList)o);
   }
  });
 }

 @Override
 public InspectionResult[] getResults() {
  return results;
 }

 /**
  * Returns true when the object should be reported as not closed.
  */
 interface CloseChecker {
  boolean isNotClosedResource(@NotNull HeapSnapshot memPart, int objectId);
 }

 static class FieldValueCloseChecker implements CloseChecker {
  final int fieldIndex;
  final int expectedValue;

  private FieldValueCloseChecker(int fieldIndex, int expectedValue) {
   this.fieldIndex = fieldIndex;
   this.expectedValue = expectedValue;
  }

  @Nullable
  static FieldValueCloseChecker create(@NotNull ClassInfo classInfo, int expectedValue, @NotNull String fieldName) {
   if (classInfo == null) {
    throw new IllegalArgumentException("Parameter 1 must not be null");
   }
   if (fieldName == null) {
    throw new IllegalArgumentException("Parameter 3 must not be null");
   }
   int index = classInfo.indexOfPrimitiveField(fieldName);
   // A class without a primitive field of that name gets no checker from checkerFor, so the
   // propagation loop may then give it its superclass's checker.
   return index == -1 ? null : new FieldValueCloseChecker(index, expectedValue);
  }

  @Override
  public boolean isNotClosedResource(@NotNull HeapSnapshot memPart, int objectId) {
   if (memPart == null) {
    throw new IllegalArgumentException("Parameter 1 must not be null");
   }
   // fieldIndex counts primitive fields only; for closed read as 0 with expectedValue 0, the
   // object is reported.
   return memPart.readPrimitiveAt(objectId, fieldIndex) == expectedValue;
  }
 }
}
