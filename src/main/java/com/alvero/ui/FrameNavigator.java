package com.alvero.ui;

import com.alvero.collections.primitive.IntList;
import com.alvero.snapshot2.ObjectKey;
import com.alvero.snapshot2.SnapshotDatabase;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Walks the call tree of a database's frames. With marks (the frames of filtered methods) calls
 * inside filtered code collapse: of a run of filtered frames only the outermost, the call from
 * unfiltered code, is shown, and the run's unfiltered callees hang below it.
 */
public final class FrameNavigator {
  private FrameNavigator() {
  }

  /**
   * The caller of the frame, 0 above a top-level frame.
   */
  public static int next(int frame, @Nullable ObjectKey marks, @NotNull SnapshotDatabase db) {
    int caller = db.getFrameParent(frame);
    while (caller > 0 && ObjectKey.isSet(marks, caller)) {
      int up = db.getFrameParent(caller);
      if (up <= 0 || !ObjectKey.isSet(marks, up)) break;
      caller = up;
    }
    return caller;
  }

  /**
   * The callees of the frame, without the own-time frames, which the call tree lists on its own.
   */
  @NotNull
  public static int[] buildPath(int frame, @NotNull SnapshotDatabase db, @Nullable ObjectKey marks) {
    IntList result = new IntList();
    collect(frame, db, marks, false, result);
    return result.toArray();
  }

  /**
   * The callees of the frame.
   */
  @NotNull
  public static int[] getRelatedFrames(int frame, @NotNull SnapshotDatabase db, @Nullable ObjectKey marks) {
    IntList result = new IntList();
    collect(frame, db, marks, true, result);
    return result.toArray();
  }

  private static void collect(int frame, @NotNull SnapshotDatabase db, @Nullable ObjectKey marks, boolean withOwn, @NotNull IntList result) {
    boolean collapsed = frame > 0 && ObjectKey.isSet(marks, frame);
    for (int child = db.getFrameFirstChild(frame); child != -1; child = db.getFrameNextSibling(child)) {
      if (collapsed && ObjectKey.isSet(marks, child)) {
        collect(child, db, marks, withOwn, result);
      }
      else if (withOwn || !db.getMethodChecked(child).isOwn) {
        result.add(child);
      }
    }
  }
}
