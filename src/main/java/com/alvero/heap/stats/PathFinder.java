/*
 * Searches the heap graph breadth-first, level by level, starting from the nodes of interest and
 * following heap.referenceAt edges until it meets nodes in the starter set, recording one linked
 * path per hit. findPaths shares a parents array with recordPath. For each visited node, the array
 * holds the node it was reached from; starting nodes hold -1 and unvisited nodes hold 0.
 * recordPath follows that array back from a starter and recovers the edge indices, applying the
 * same edge filter so it finds the edge the search used. The search ends when a level adds no new
 * nodes or when maxPaths paths have been recorded.
 */
package com.alvero.heap.stats;

import com.alvero.snapshot2.BitMarkerIterator;
import com.alvero.util.Assertions;

import java.util.ArrayList;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Breadth-first search from the nodes of interest, following heap.referenceAt of each node level
 * by level until starters are met.
 */
public final class PathFinder {
  /**
   * Filters nodes and edges considered during the path search.
   */
  public interface PathFilter {
    /**
     * Only accepted nodes have their edges expanded; a rejected node can still be reached and can
     * still serve as a parent in a path.
     */
    boolean acceptNode(int nodeId);

    /**
     * Consulted both while searching and while rebuilding a path, so it must give the same answer
     * for the same edge each time.
     */
    boolean acceptEdge(int parentId, int edgeIndex);
  }

  /**
   * Finds paths from nodes of interest to starter nodes
   *
   * @param nodesOfInterest Nodes we're looking paths from.
   * @param starters        Destination node set.
   * @param pathFilter      Node and edge filter, may be null.
   * @param paths           Result.
   */
  public static void findPaths(
      @NotNull ObjectNode nodesOfInterest,
      @NotNull ObjectNode starters,
      @Nullable PathFilter pathFilter,
      @NotNull HeapSnapshot heap,
      int maxPaths,
      @NotNull ArrayList<NodeRef> paths) {
    if (nodesOfInterest == null) {
      throw new IllegalArgumentException("Parameter 1 must not be null");
    }
    if (starters == null) {
      throw new IllegalArgumentException("Parameter 2 must not be null");
    }
    if (heap == null) {
      throw new IllegalArgumentException("Parameter 4 must not be null");
    }
    if (paths == null) {
      throw new IllegalArgumentException("Parameter 6 must not be null");
    }
    // paths must start empty because its size is compared with maxPaths to stop the search.
    if (!paths.isEmpty()) {
      Assertions.fail();
    }
    if (maxPaths <= 0) {
      Assertions.fail();
    }

    int objectCount = heap.getObjectCount();
    // Because 0 marks an unvisited node and referenceAt results of 0 are skipped, node ID 0 never
    // appears in a path.
    int[] parents = new int[objectCount]; // 0 ==> not visited.

    com.alvero.collections.primitive.IntList current = new com.alvero.collections.primitive.IntList();
    com.alvero.collections.primitive.IntList next = new com.alvero.collections.primitive.IntList();

    // Start the search from the nodes of interest.
    BitMarkerIterator it = nodesOfInterest.iterator();
    while (it.advance()) {
      int nodeId = it.getMyValue();
      current.add(nodeId);
      parents[nodeId] = -1;
    }

    for (; ; ) {
      next.clear();
      boolean done = true;
      for (int i = current.size() - 1; i >= 0; --i) {
        int refereeId = current.get(i);

        if (pathFilter == null || pathFilter.acceptNode(refereeId)) {
          int refCount = heap.getRefCount(refereeId);
          for (int edgeIndex = 0; edgeIndex < refCount; edgeIndex++) {
            int referrerId = heap.referenceAt(refereeId, edgeIndex);
            if (referrerId == 0) {
              continue;
            }
            if (pathFilter != null && !pathFilter.acceptEdge(refereeId, edgeIndex)) {
              continue;
            }

            int referrerVisitCode = parents[referrerId];
            // A starter that is also a node of interest is not treated as a destination; starters
            // are never added to the next level, so no path passes through one starter to reach
            // another.
            if (starters.isSetSafe(referrerId) && !nodesOfInterest.isSetSafe(referrerId)) {
              parents[referrerId] = refereeId;
              recordPath(pathFilter, heap, nodesOfInterest, referrerId, parents, paths);
              if (paths.size() == maxPaths) {
                return;
              }

              // If the starter had already been reached along another route, its earlier parent is
              // put back so the search tree stays unchanged.
              if (referrerVisitCode != 0) {
                parents[referrerId] = referrerVisitCode;
              }
              // After a hit, the remaining edges of this node are skipped, so each expanded node
              // yields at most one path.
              break;
            } else if (referrerVisitCode == 0) {
              next.add(referrerId);
              done = false;
              parents[referrerId] = refereeId;
            }
          }
        }
      }
      if (done) {
        return;
      }
      // Swap the two lists so the one just consumed is cleared and reused for the following level.
      com.alvero.collections.primitive.IntList swap = current;
      current = next;
      next = swap;
    }
  }

  private static void recordPath(
      @Nullable PathFilter pathFilter,
      @NotNull HeapSnapshot heap,
      @NotNull ObjectNode nodesOfInterest,
      int referrerId,
      @NotNull int[] parents,
      @NotNull ArrayList<NodeRef> paths) {
    if (heap == null) {
      throw new IllegalArgumentException("Parameter 2 must not be null");
    }
    if (nodesOfInterest == null) {
      throw new IllegalArgumentException("Parameter 3 must not be null");
    }
    if (parents == null) {
      throw new IllegalArgumentException("Parameter 5 must not be null");
    }
    if (paths == null) {
      throw new IllegalArgumentException("Parameter 6 must not be null");
    }
    // The starter heads the path with edge index -1; each later link is one step closer to the
    // nodes of interest.
    ChildNode child = new ChildNode(referrerId, -1);
    paths.add(child);

    for (int node = referrerId; node != -1; ) {
      int parentId = parents[node];
      if (parentId != -1) {
        // Determine reference index in referee.
        int referenceIndex = -1;
        int referrerId2 = child.getNodeId();
        int refCount = heap.getRefCount(parentId);
        for (int edgeIndex = 0; edgeIndex < refCount; edgeIndex++) {
          int referereId = heap.referenceAt(parentId, edgeIndex);
          if (referereId == 0) {
            continue;
          }
          if (pathFilter != null && !pathFilter.acceptEdge(parentId, edgeIndex)) {
            continue;
          }

          if (referrerId2 == referereId) {
            referenceIndex = edgeIndex;
            break;
          }
        }
        if (referenceIndex == -1) {
          Assertions.fail();
        }

        ChildNode newchild = new ChildNode(parentId, referenceIndex);
        // Each link's parent is the next node toward the nodes of interest, so calling getParent
        // repeatedly from the head walks the whole path.
        child.setParent(newchild);
        child = newchild;
      }
      node = parentId;
    }

    // The walk stops at a -1 entry, which only nodes of interest carry, so the last link must be
    // one of them.
    if (!nodesOfInterest.isSetSafe(child.getNodeId())) {
      Assertions.fail();
    }
  }
}
