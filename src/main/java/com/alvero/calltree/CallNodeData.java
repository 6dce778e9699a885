package com.alvero.calltree;

import com.alvero.snapshot2.MethodInfo;

import java.util.ArrayList;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * A node of a tree built per method rather than per frame: the method, the line (slot) it is at,
 * the summed metric values and the child nodes.
 */
public final class CallNodeData {
  @NotNull
  public final MethodInfo method;
  public final int slot;
  /**
   * The line shown with the method.
   */
  public final int line;
  @NotNull
  public final long[] totals;
  @Nullable
  private final CallNodeData root;
  /**
   * The index of the node's root among the tree's roots.
   */
  public final int myIndex;
  @NotNull
  public final int[] keys;
  @Nullable
  public CallNodeData parent;
  public boolean lowerBound;
  public boolean recursive;
  @Nullable
  private ArrayList<CallNodeData> children;

  public CallNodeData(@NotNull MethodInfo method, int slot, @NotNull long[] totals, @Nullable CallNodeData root, int myIndex) {
    this.method = method;
    this.slot = slot;
    this.line = slot;
    this.totals = totals;
    this.root = root;
    this.myIndex = myIndex;
    this.keys = new int[]{method.getIndex()};
  }

  /**
   * A node standing for the method at the line, with no values.
   */
  @NotNull
  public static CallNodeData of(@NotNull MethodInfo method, int line) {
    return new CallNodeData(method, line, new long[0], null, 0);
  }

  @NotNull
  public CallNodeData getRoot() {
    return root != null ? root : this;
  }

  @Nullable
  public ArrayList<CallNodeData> getChildren() {
    return children;
  }

  @NotNull
  public ArrayList<CallNodeData> getOrCreateChildren() {
    if (children == null) {
      children = new ArrayList<>();
    }
    return children;
  }

  public boolean isLowerBound() {
    return lowerBound;
  }

  public int compareNodes(@NotNull CallNodeData other) {
    int result = method.compareNames(other.method);
    return result != 0 ? result : Integer.compare(slot, other.slot);
  }
}
