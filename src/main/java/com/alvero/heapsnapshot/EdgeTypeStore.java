/*
 * Records the edge type of each edge, keyed by its source node id and zero-based edge index, which
 * ByteUtils.composeLong packs into one long key for a GroupedMap.
 */
package com.alvero.heapsnapshot;

import com.alvero.collections.primitive.GroupedMap;
import com.alvero.snapshot2.ByteUtils;

import org.jetbrains.annotations.NotNull;

public class EdgeTypeStore {
  private final GroupedMap<EdgeType> edgeTypes = new GroupedMap<>();

  public void put(int parentId, int edgeIndex, @NotNull EdgeType edgeType) {
    edgeTypes.put(ByteUtils.composeLong(parentId, edgeIndex), edgeType);
  }

  @NotNull
  public EdgeType get(int nodeId, int edgeIndex) {
    final EdgeType result = edgeTypes.get(ByteUtils.composeLong(nodeId, edgeIndex));
    // Asking for an edge that was never stored throws instead of returning null.
    if (result == null) throw new IllegalStateException("Method must not return null");
    return result;
  }
}
