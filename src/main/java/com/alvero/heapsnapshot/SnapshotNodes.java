package com.alvero.heapsnapshot;

import com.alvero.util.Assertions;

import org.jetbrains.annotations.NotNull;

/**
 * Per-node data of an imported heap snapshot: node types, names, class names and edge types.
 */
public class SnapshotNodes {

  public static final String HEAP_NODE_NAME = "HeapNode";
  /**
   * Ids below this belong to builtin and registered classes. Array slots are indexed by id -
   * firstNodeId.
   */
  private final int firstNodeId;
  @NotNull
  private final NodeType[] nodeTypes; // type of each node. I.e. Object, Closure, Synthetic, etc.
  @NotNull
  private final String[] names; // node names as read from the snapshot
  @NotNull
  private final String[] classNames; // leaf type names or class names resolved from constructors
  @NotNull
  private final EdgeTypeStore edgeTypes; // type of every edge. I.e. Property, Element, Internal etc.

  public SnapshotNodes(int firstNodeId, @NotNull NodeType[] nodeTypes, @NotNull String[] names, @NotNull String[] nodeClassNames, @NotNull EdgeTypeStore edgeTypes) {
    this.firstNodeId = firstNodeId;
    this.nodeTypes = nodeTypes;
    this.names = names;
    this.classNames = nodeClassNames;
    this.edgeTypes = edgeTypes;
  }

  public boolean containsNode(int nodeId) {
    return nodeId >= firstNodeId;
  }

  /**
   * Ids below firstNodeId give 0. For example, with firstNodeId 20, id 23 gives 1 + 3 * 2 = 7.
   */
  public int getFirstEdgeIndex(int nodeId) {
    if (nodeId < firstNodeId) {
      return 0;
    }
    else {
      return 1 + (nodeId - firstNodeId) * 2;
    }
  }

  @NotNull
  public NodeType getType(int nodeId) {
    if (!containsNode(nodeId)) Assertions.assertFail();
    final NodeType result = nodeTypes[nodeId - firstNodeId];
    if (result == null) throw new IllegalStateException("Method must not return null");
    return result;
  }

  @NotNull
  public String getName(int id) {
    if (!containsNode(id)) Assertions.assertFail();
    final String result = names[id - firstNodeId];
    if (result == null) throw new IllegalStateException("Method must not return null");
    return result;
  }

  @NotNull
  public String getClassName(int id) {
    if (!containsNode(id)) Assertions.assertFail();
    final String result = classNames[id - firstNodeId];
    if (result == null) throw new IllegalStateException("Method must not return null");
    return result;
  }

  /**
   * Edge indexes are 1-based like field numbers. The store keeps edge i under index i - 1.
   */
  public boolean hasEdge(int nodeId, int i) {
    return nodeId >= firstNodeId && i >= 1;
  }

  @NotNull
  public EdgeType getEdgeType(int nodeId, int i) {
    if (!hasEdge(nodeId, i)) Assertions.assertFail();
    final EdgeType result = edgeTypes.get(nodeId, i - 1);
    if (result == null) throw new IllegalStateException("Method must not return null");
    return result;
  }
}
