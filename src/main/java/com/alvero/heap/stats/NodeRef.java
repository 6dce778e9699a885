package com.alvero.heap.stats;

import com.alvero.util.Assertions;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * One step of an object path: a node plus the index of the edge that points to it.
 */
public class NodeRef implements Item {
  private final int nodeId;
  private final int edgeIndex;

  /**
   * Creates object reference.
   * @param nodeId                    ID of the referenced node.
   * @param edgeIndex                 Edge index of the reference within the referrer instance.
   */
  public NodeRef(int nodeId, int edgeIndex) {
    // 0 means "no node" here, so it cannot be referenced.
    if (nodeId == 0) {
      Assertions.fail();
    }
    this.nodeId = nodeId;
    this.edgeIndex = edgeIndex;
  }

  /**
   * @return  ID of the node being referenced.
   */
  public final int getNodeId() {
    return nodeId;
  }

  /**
   * @return  Edge index for {@link HeapSnapshot#referenceAt(int, int)}
   */
  public final int getEdgeIndex() {
    return edgeIndex;
  }

  @Nullable
  public NodeRef getParent() {
    // A plain reference is a single-step path; ChildNode links further steps.
    return null;
  }

  /**
   * @return  Whether it is a valid reference taking info from the specified heap snapshot.
   *
   * For a valid reference heap.referenceAt(getNodeId(), getEdgeIndex()) returns getNodeId().
   */
  public boolean isValidIn(@NotNull HeapSnapshot heap) {
    if (heap == null) {
      throw new IllegalArgumentException("Parameter 1 must not be null");
    }
    // Edge index -1 means there is no referring edge, so it is never valid.
    return edgeIndex != -1 && nodeId == heap.referenceAt(nodeId, edgeIndex);
  }
}
