/*
 * Builds merged call-tree data for each root method. The constructor marks every frame of each
 * root method, optionally intersected with rootFilters, sums their costs into a root node and
 * queues those frames as a single pending node. childrenOf expands one whole tree level of a root
 * at a time: it groups each pending node's child frames by method, sums their costs, caches the
 * resulting children and queues them as the next level. A node's children are therefore found only
 * after the levels above it have been expanded; otherwise the pending level still advances and
 * null is returned. markPaths separately marks frames that match an exact method path.
 */
package com.alvero.calltree;

import com.alvero.ui.FilterManager;
import com.alvero.snapshot2.BitMarkerIterator;
import com.alvero.snapshot2.CallFrame;
import com.alvero.snapshot2.GraphUtils;
import com.alvero.snapshot2.MethodInfo;
import com.alvero.snapshot2.Metric;
import com.alvero.snapshot2.ObjectKey;
import com.alvero.snapshot2.OwnWeightNode;
import com.alvero.snapshot2.SnapshotDatabase;
import com.alvero.i.callstats.CountMetric;
import com.alvero.util.Assertions;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;

import org.jetbrains.annotations.NotNull;

final class TreeBuilder {
  @NotNull private final SnapshotDatabase myDb;
  private final MethodInfo[] rootMethods;

  private final CallNodeData[] rootNodes;
  private final Metric[] costs;
  /**
   * For each root, the nodes of the next level still to be expanded, each paired with the frames
   * it stands for.
   */
  private final List<PendingNode>[] pending;
  /**
   * For each root, maps an expanded node to its children; lookups rely on CallNodeData's equality.
   */
  private final HashMap<CallNodeData, ArrayList<CallNodeData>>[] childCache;
  /**
   * For each root, the root method's frames after pruneMarkedAncestors; this set bounds the
   * ancestor walk in childrenOf.
   */
  private final ObjectKey[] reachableSets;

  public TreeBuilder(@NotNull SnapshotDatabase db, Metric[] costs, ObjectKey rootFilters, MethodInfo[] rootMethods) {
    this.rootMethods = rootMethods;

    rootNodes = new CallNodeData[this.rootMethods.length];
    pending = new List[this.rootMethods.length];

    childCache = new HashMap[this.rootMethods.length];
    reachableSets = new ObjectKey[this.rootMethods.length];

    myDb = db;
    this.costs = costs;

    for (int i = 0; i < this.rootMethods.length; i++) {
      MethodInfo rootMethod = this.rootMethods[i];
      ObjectKey mark = GraphUtils.collectMethodNodes(myDb, rootMethod);
      // A null rootFilters keeps every frame of the method.
      if (rootFilters != null) {
        mark.intersect(rootFilters);
      }

      // The reachable set is built in a separate cursor, so pruning leaves mark unchanged for the
      // totals and pending frames below.
      ObjectKey reachable = myDb.getCursor();
      reachable.union(mark);
      GraphUtils.pruneMarkedAncestors(myDb, reachable);
      reachableSets[i] = reachable;

      /* that's root element for this root method */
      CallNodeData root = new CallNodeData(rootMethod, 0, new long[this.costs.length], null, i);

      BitMarkerIterator it = mark.iterator();
      while (it.advance()) {
        int frameRow = it.getMyValue();
        boolean ignored = myDb.isIgnoredRow(frameRow);

        for (int j = 0; j < this.costs.length; j++) {
          Metric cost = this.costs[j];
          // Ignored frames still add to own-weight and count metrics but to no other metric. For
          // example, with costs {count, other}, an ignored frame adds only to slot 0.
          if (!ignored || cost instanceof OwnWeightNode || cost instanceof CountMetric) {
            root.totals[j] += cost.getCount(frameRow);
          }
        }
      }

      rootNodes[i] = root;

      /* children are computed on demand and cached here */
      childCache[i] = new HashMap<>();

      ArrayList<CallFrame> allRefs = new ArrayList<>();

      BitMarkerIterator iterator = mark.iterator();
      while (iterator.advance()) {
        allRefs.add(new CallFrame(iterator.getMyValue()));
      }

      // The root's whole frame set is the only pending node, so the first childrenOf call for this
      // root expands it.
      PendingNode pend = new PendingNode(root, allRefs);
      pending[i] = Collections.singletonList(pend);
    }
  }

  public CallNodeData rootNode(int i) {
    return rootNodes[i];
  }

  public ArrayList<CallNodeData> childrenOf(CallNodeData data) {
    /* that's for already computed datum */
    int myIndex = data.myIndex;
    // A cached list is returned as is, so repeated calls share the same list.
    ArrayList<CallNodeData> existing = childCache[myIndex].get(data);
    if (existing != null) {
      return existing;
    }

    List<PendingNode> from = pending[myIndex];
    ArrayList<PendingNode> nextRound = new ArrayList<>();

    FilterManager filters = myDb.getSource();

    // Every pending node of this level is expanded, not only data, so later requests for its
    // siblings hit the cache.
    for (PendingNode fr : from) {
      HashMap<MethodInfo, CallNodeData> map = new HashMap<>();
      HashMap<MethodInfo, ArrayList<CallFrame>> nodes = new HashMap<>();

      for (CallFrame ref : fr.refs) {
        // Each row that getSums yields for this frame is taken as a child frame and grouped by its
        // method.
        for (int p : filters.getSums(myDb, ref.getIndex())) {
          MethodInfo descMethod = myDb.getMethodChecked(p);

          CallNodeData cur = map.get(descMethod);
          // The node is created even when the method is the root method, but that node then gets
          // no frames and no costs.
          if (cur == null) {
            cur = new CallNodeData(descMethod, 0, new long[costs.length], null, myIndex);
            map.put(descMethod, cur);
          }
          if (descMethod != rootMethods[myIndex]) {

            ArrayList<CallFrame> item =
                nodes.computeIfAbsent(descMethod, key -> new ArrayList<>());
            item.add(new CallFrame(p));

            /* if the method is found again above the root method, its totals are already counted there */
            boolean skipCount = false;
            boolean allowInternal = false;
            // Walks up from the child frame until it reaches frame 0 or a frame in the root's
            // reachable set. If the walk meets the root method and then descMethod again above it,
            // this frame is already counted under that outer occurrence, so only own-weight and
            // count metrics are added.
            int ancestor = myDb.getFrameParent(p);
              while (ancestor != 0 && !reachableSets[myIndex].isSet(ancestor)) {
                MethodInfo ancestorMethod = myDb.getMethodOrNull(ancestor);

                if (!allowInternal && ancestorMethod == rootMethods[myIndex]) {
                  allowInternal = true;
                } else if (allowInternal && ancestorMethod == descMethod) {
                  skipCount = true;
                  break;
                }

                ancestor = myDb.getFrameParent(ancestor);
              }

            for (int j = 0; j < costs.length; j++) {
              Metric cost = costs[j];
              if (!skipCount ||
                  cost instanceof OwnWeightNode ||
                  cost instanceof CountMetric) {
                cur.totals[j] += cost.getCount(p);
              }
            }
          }
        }
      }

      // The children come from a HashMap, so their order carries no meaning.
      ArrayList<CallNodeData> children = new ArrayList<>(map.values());
      childCache[myIndex].put(fr.node, children);

      for (CallNodeData child : children) {
        ArrayList<CallFrame> refs = nodes.get(child.method);
        // Only the root-method child has no frame list, so it is never queued for expansion.
        if (refs != null) {
          nextRound.add(new PendingNode(child, refs));
        }
      }
    }

    // The next level replaces the current one, even when it is empty.
    pending[myIndex] = nextRound;
    // This is null if data was not in the level just expanded.
    return childCache[myIndex].get(data);
  }

  private static final class PendingNode {
    final CallNodeData node;
    final ArrayList<CallFrame> refs;

    public PendingNode(CallNodeData node, ArrayList<CallFrame> refs) {
      this.node = node;
      this.refs = refs;
    }
  }

  /**
   * From each frame in filteredObjects, marks the frames whose call chain follows path and then
   * adds everything reachable from those marks.
   */
  public static void markPaths(@NotNull ObjectKey filteredObjects,
      @NotNull SnapshotDatabase db,
      @NotNull MethodInfo[] path,
      @NotNull ObjectKey mark) {
    Assertions.assertNoNullElements(path);

    FilterManager source = db.getSource();
    // Frames in this set can be passed through without consuming a path element.
    ObjectKey filteredMarks = source.getIncludedMarks(db);

    BitMarkerIterator it = filteredObjects.iterator();
    while (it.advance()) {
      markPath(it.getMyValue(), 0, false, filteredMarks, path, mark, db);
    }
    GraphUtils.markReachableFrom(db, mark);
  }

  private static void markPath(int node,
      int pathDepth,
      boolean parentFrameIncluded,
      ObjectKey filteredMarks,
      MethodInfo[] path, ObjectKey mark, @NotNull SnapshotDatabase db) {
    // The starting call passes parentFrameIncluded as false, so the first frame always has to
    // match path[0].
    boolean includedFrame = filteredMarks.isSet(node);

    // When both this frame and its parent are in the included set, the frame is skipped at the
    // same depth. This lets runs of included frames sit between matched methods without breaking
    // the match.
    if (parentFrameIncluded && includedFrame) {
      for (int index = db.getFrameFirstChild(node);
           index != -1;
           index = db.getFrameNextSibling(index)) {
        markPath(index, pathDepth, true, filteredMarks, path, mark, db);
      }
      return;
    }

    // A mismatch prunes this whole subtree.
    if (path[pathDepth] != db.getMethodOrNull(node)) {
      /* path not found on that sub-tree */
      return;
    }

    // Only the frame that matches the last element is marked. For example, with path {A, B, C},
    // the chain A > B > C marks only the C frame.
    if (pathDepth == path.length - 1) {
      /* that's leaf */
      mark.mark(node);
      return;
    }

    for (int index = db.getFrameFirstChild(node);
         index != -1;
         index = db.getFrameNextSibling(index)) {
      // Passes this frame's inclusion down, so a child is skipped over only if both it and this
      // frame are included.
      markPath(index, pathDepth + 1, includedFrame, filteredMarks, path, mark, db);
    }
  }
}
