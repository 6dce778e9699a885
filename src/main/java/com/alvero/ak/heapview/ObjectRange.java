/*
 * A window over a shared array of object ids, from firstIndex for count entries, shown as an array
 * value in the heap view. Each element is a NodeRef for one id in the window. createDescriptor
 * returns an incoming-reference entry whose title is the 1-based range and whose collect call
 * marks the same ids into an ObjectNode.
 */
package com.alvero.ak.heapview;

import com.alvero.ui.IncomingRef;
import com.alvero.ui.StyledText;
import com.alvero.ak.objects.ArrayValue;
import com.alvero.heap.stats.Item;
import com.alvero.heap.stats.NodeRef;
import com.alvero.heap.stats.ObjectNode;

import org.jetbrains.annotations.NotNull;

public class ObjectRange extends ArrayValue {
  public static final ObjectRange[] EMPTY = new ObjectRange[0];

  /**
   * Shared id array; only the slice starting at firstIndex with count entries belongs to this
   * range.
   */
  private final int[] objectIds;
  private final int firstIndex;
  private final int count;
  private final long totalSize;
  private NodeRef[] nodes;

  public ObjectRange(StyledText source, int[] objectIds, int firstIndex, int count,
      long totalSize) {
    super(null, source);
    this.objectIds = objectIds;
    this.firstIndex = firstIndex;
    this.count = count;
    this.totalSize = totalSize;
  }

  @Override public int size() {
    return count;
  }

  @Override @NotNull public Item getElement(int index) {
    // node references are created lazily on first access
    if (nodes == null) {
      nodes = new NodeRef[count];
      for (int i = count - 1; i >= 0; --i) {
        nodes[i] = new NodeRef(objectIds[firstIndex + i], -1);
      }
    }
    // index is relative to the window, so index 0 maps to objectIds[firstIndex].
    return nodes[index];
  }

  protected String describeRange(int start, int count) {
    // Labels are 1-based and inclusive, e.g. start 0 and count 10 give "Objects from 1 to 10".
    return "Objects from " + (start + 1) + " to " + (start + count);
  }

  public final long getTotalSize() {
    return totalSize;
  }

  public IncomingRef createDescriptor() {
    return new IncomingRef() {
      @Override public String getTitle() {
        return describeRange(firstIndex, count);
      }

      @Override public String getDescription() {
        return getTitle();
      }

      @Override public void collect(@NotNull ObjectNode nodes) {
        // Marks every id in the window, the same ids that getElement exposes.
        for (int i = count - 1; i >= 0; --i) nodes.mark(objectIds[firstIndex + i]);
      }
    };
  }
}
