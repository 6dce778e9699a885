/*
 * Finds cycles in parent links among ClassDescriptors and keeps only samples that count as entry
 * methods. findCycles indexes the given descriptors by id, puts each descriptor with a parent into
 * an insertion-ordered unassigned set, and calls findCycle repeatedly; each call consumes vertices
 * from that set, and the loop ends when it returns null. Non-empty id arrays are mapped back to
 * descriptors, and self-referencing descriptors that are not already part of a found cycle are
 * added afterwards as one-element cycles. filterEntryMethods walks each sample's stack frames
 * through the database to decide which samples to keep.
 */
package com.alvero.ak.telemetry;

import com.alvero.controller.ClassDescriptor;
import com.alvero.controller.Sample;
import com.alvero.collections.primitive.GroupedMap;
import com.alvero.collections.primitive.AddressSet;
import com.alvero.collections.primitive.LongList;
import com.alvero.snapshot2.MethodInfo;
import com.alvero.snapshot2.ProfiledThread;
import com.alvero.snapshot2.SnapshotDatabase;
import com.alvero.ui.PotentialDeadlockFilter;
import com.alvero.util.Assertions;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.LinkedHashSet;

import org.jetbrains.annotations.NotNull;

final class CycleFinder {
  /**
   * Starts at the first unassigned vertex and follows parent links, removing every visited vertex
   * from unassigned. It returns the ids from the first repeated one onward. Example: 1→2, 2→3, 3→2
   * gives edges [1,2,3], then 3's parent 2 is found at index 1, so the result is [2,3]. It returns
   * null when nothing is left to visit, and an empty array when a parent is not in the map or was
   * already assigned without closing a cycle.
   */
  private static long[] findCycle(HashSet<ClassDescriptor> unassigned, GroupedMap<ClassDescriptor> groupedMap) {
    if (unassigned.isEmpty()) {
      return null;
    }

    LongList edges = new LongList(unassigned.size());

    // The caller passes a LinkedHashSet, so each walk starts at the earliest-inserted descriptor
    // still unassigned.
    ClassDescriptor vertex = unassigned.iterator().next();
    unassigned.remove(vertex);
    edges.add(vertex.id);
    while (true) {
      // Once the walk has used up the last unassigned vertex, null ends the search in findCycles.
      if (unassigned.isEmpty()) {
        return null;
      }
      long parentId = vertex.parentId;
      ClassDescriptor parent = groupedMap.get(parentId);
      if (parent == null) {
        return new long[0];
      }
      boolean unvisited = unassigned.remove(parent);
      edges.add(parentId);
      // The cycle closes when the parent's own parent is already on the path, and the result is
      // cut from that position to the end.
      int cycleIndex = edges.indexOf(parent.parentId);
      if (cycleIndex != -1) {
        long[] cycle = new long[edges.size() - cycleIndex];
        for (int i = cycleIndex; i < edges.size(); i++) {
          cycle[i - cycleIndex] = edges.get(i);
        }
        return cycle;
      }
      // A parent already taken by an earlier walk without closing a cycle is a dead end, and the
      // empty array tells findCycles to skip it and keep going.
      if (!unvisited) {
        return new long[0];
      }
      vertex = parent;
    }
  }

  @NotNull
  static ArrayList<ClassDescriptor[]> findCycles(ClassDescriptor... roots) {
    LinkedHashSet<ClassDescriptor> unassigned = new LinkedHashSet<ClassDescriptor>(roots.length);
    GroupedMap<ClassDescriptor> groupedMap = new GroupedMap<ClassDescriptor>(roots.length);

    for (ClassDescriptor descriptor : roots) {
      groupedMap.put(descriptor.id, descriptor);
      // A parentId of -1 means no parent, so such a descriptor never starts a walk, though it can
      // still be reached as a parent through groupedMap.
      if (descriptor.parentId != -1) {
        unassigned.add(descriptor);
      }
    }

    ArrayList<ClassDescriptor[]> result = new ArrayList<ClassDescriptor[]>();

    long[] cycle;

    while ((cycle = findCycle(unassigned, groupedMap)) != null) {
      ClassDescriptor[] cycleList = new ClassDescriptor[cycle.length];
      // Each id in a cycle came from a descriptor in groupedMap, so a failed lookup is reported
      // through Assertions.fail.
      for (int i = cycle.length - 1; i >= 0; i--) {
        cycleList[i] = groupedMap.get(cycle[i]);
        if (cycleList[i] == null) {
          Assertions.fail();
        }
      }
      // Empty arrays from dead-end walks are left out of the result.
      if (cycleList.length > 0) {
        result.add(cycleList);
      }
    }

    // find cycles over references to itself
    AddressSet usedIds = new AddressSet();
    for (ClassDescriptor[] cycleList : result) {
      for (ClassDescriptor classInfo : cycleList) {
        usedIds.add(classInfo.id);
      }
    }

    for (ClassDescriptor classInfo : roots) {
      if (classInfo.selfReferencing && !usedIds.contains(classInfo.id)) {
        result.add(new ClassDescriptor[]{classInfo});
      }
    }

    return result;
  }

  @NotNull
  static ArrayList<Sample> filterEntryMethods(@NotNull SnapshotDatabase db, @NotNull Sample[] roots) {
    ArrayList<Sample> result = new ArrayList<Sample>();
    // Input order is kept, and only samples that pass isRootMethod are kept.
    for (Sample node : roots) {
      if (isRootMethod(db, node)) {
        result.add(node);
      }
    }
    return result;
  }

  private static boolean isRootMethod(SnapshotDatabase db, Sample root) {
    int id = root.stackId;
    // The walk climbs parent frames while the id is positive, and a static initializer frame
    // anywhere on the stack accepts the sample at once, before the thread and ignore checks. A
    // frame with no method info rejects the sample.
    while (id > 0) {
      MethodInfo methodInfo = db.getMethodOrNull(id);
      if (methodInfo == null) {
        return false;
      }
      if ("<clinit>".equals(methodInfo.getName())) {
        return true;
      }
      id = db.getFrameParent(id);
    }

    String threadName = db.getThreadName(root.threadId);
    // Only samples whose stacks contain no static initializer reach this point, where internal
    // threads and stacks matched by the ignore filter are rejected.
    if (ProfiledThread.isInternalThread(threadName)) {
      return false;
    }

    if (PotentialDeadlockFilter.getInstance().matchesIgnored(db, root.stackId)) {
      return false;
    }

    return true;
  }
}
