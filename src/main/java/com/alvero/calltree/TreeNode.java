package com.alvero.calltree;

import com.alvero.ak.objects.AllocationMarker;
import com.alvero.snapshot2.ProfiledThread;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * A row of a call tree: what it stands for (a thread, a frame, an event group, a method node or
 * the allocation summary), the thread it belongs to and one value per metric column.
 */
public final class TreeNode implements TreeValue {
  public static final TreeNode[] EMPTY = new TreeNode[0];
  public static final TreeNode[] NO_CHILDREN = EMPTY;

  @Nullable
  public final ProfiledThread thread;
  @NotNull
  public final Object userObject;
  @NotNull
  public final long[] values;

  /**
   * A thread row is its own thread.
   */
  public TreeNode(@NotNull Object userObject, @NotNull long[] values) {
    this(userObject instanceof ProfiledThread ? (ProfiledThread) userObject : null, userObject, values);
  }

  public TreeNode(@Nullable ProfiledThread thread, @NotNull Object userObject, @NotNull long[] values) {
    this.thread = thread;
    this.userObject = userObject;
    this.values = values;
  }

  public TreeNode(@NotNull CallNodeData data) {
    this(null, data, data.totals);
  }

  /**
   * The summary row of the selected objects: their count and shallow size.
   */
  public TreeNode(@NotNull AllocationMarker marker, long count, long size) {
    this(null, marker, new long[]{count, size});
  }

  @Override
  public String toString() {
    return "TreeNode{" + userObject + "}";
  }
}
