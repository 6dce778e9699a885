package com.alvero.snapshot2;

import com.alvero.heap.stats.HeapSnapshot;
import com.alvero.heap.stats.ObjectNode;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Set operations over the frame tree, with frame sets kept in cursors of the database.
 */
public final class GraphUtils {
  private GraphUtils() {
  }

  /**
   * The frames of the method, in a new cursor the caller releases.
   */
  @NotNull
  public static ObjectKey collectMethodNodes(@NotNull SnapshotDatabase db, @NotNull MethodInfo method) {
    ObjectKey result = db.getCursor();
    markMethodNodes(db, method, result);
    return result;
  }

  public static void markMethodNodes(@NotNull SnapshotDatabase db, @NotNull MethodInfo method, @NotNull ObjectKey marks) {
    int frameCount = db.getFrameCount();
    for (int frame = 1; frame < frameCount; frame++) {
      if (method.equals(db.getMethodOrNull(frame))) {
        marks.mark(frame);
      }
    }
  }

  /**
   * Adds every frame below a marked frame.
   */
  public static void markReachableFrom(@NotNull SnapshotDatabase db, @Nullable ObjectKey marks) {
    if (marks == null) return;
    int[] starts = marks.toArray();
    for (int start : starts) {
      new GraphTraversal(db) {
        @Override
        public boolean isMatch(int frameIndex) {
          if (frameIndex != 0) marks.mark(frameIndex);
          return true;
        }
      }.markReachable(start);
    }
  }

  /**
   * Keeps only the topmost marked frames: a frame with a marked ancestor is unmarked.
   */
  public static void pruneMarkedAncestors(@NotNull SnapshotDatabase db, @NotNull ObjectKey marks) {
    int[] marked = marks.toArray();
    boolean[] isMarked = new boolean[Math.max(db.getFrameCount(), 1)];
    for (int frame : marked) {
      if (frame < isMarked.length) isMarked[frame] = true;
    }
    for (int frame : marked) {
      for (int parent = db.getFrameParent(frame); parent > 0; parent = db.getFrameParent(parent)) {
        if (parent < isMarked.length && isMarked[parent]) {
          marks.unmark(frame);
          break;
        }
      }
    }
  }

  /**
   * Marks in result the objects of objectSet (all objects when null) whose allocation frame is in
   * frames and, unless thread is null, whose allocating thread is thread.
   */
  public static void markInstancesOfClass(@Nullable ObjectNode objectSet, @NotNull ObjectKey frames,
                                          @Nullable ProfiledThread thread, @NotNull ObjectNode result) {
    HeapSnapshot heap = result.getMemPart();
    SnapshotDatabase db = heap.getDatabase();
    ObjectNode source = objectSet != null ? objectSet : heap.getObjectsSet();
    for (BitMarkerIterator it = source.iterator(); it.advance(); ) {
      int object = it.getMyValue();
      int frame = heap.getAllocatorFrame(object);
      if (frame <= 0 || !frames.isSetSafe(frame)) continue;
      if (thread != null && db.getThreadOrDefault(heap.getAllocatorTrn(object)).id != thread.id) continue;
      result.mark(object);
    }
  }

  @NotNull
  public static String describeAllocation(@NotNull MethodInfo method, boolean longForm) {
    String name = method.getClassRef().getFullName() + "." + method.getName();
    return longForm ? "Objects allocated in " + name + method.getSignatureRef().getDescriptor() + " and its subcalls"
                    : "Allocated in " + name;
  }
}
