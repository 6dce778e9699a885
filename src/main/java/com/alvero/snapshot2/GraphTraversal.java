package com.alvero.snapshot2;

import java.util.Arrays;

import org.jetbrains.annotations.NotNull;

/**
 * Walks the frame tree below a frame in post-order: every frame comes after all frames below it.
 */
public abstract class GraphTraversal {
  @NotNull
  protected final SnapshotDatabase myDb;

  protected GraphTraversal(@NotNull SnapshotDatabase db) {
    myDb = db;
  }

  /**
   * Called once for each frame reached; the result counts the matches.
   */
  public abstract boolean isMatch(int frameIndex);

  /**
   * Visits start and every frame below it; returns how many of them matched.
   */
  public int markReachable(int start) {
    return walk(start, null);
  }

  /**
   * Visits the whole tree from the root and fails if a frame is reached twice, which would make
   * the tree a graph with a cycle or a shared node.
   */
  public void checkNoCycles() {
    walk(0, new boolean[Math.max(myDb.getFrameCount(), 1)]);
  }

  private int walk(int start, boolean[] seen) {
    int matches = 0;
    // A stack of frames, each with a flag telling whether its children were pushed already.
    int[] frames = new int[64];
    boolean[] expanded = new boolean[64];
    int size = 0;
    frames[size++] = start;
    while (size > 0) {
      int frame = frames[size - 1];
      if (!expanded[size - 1]) {
        expanded[size - 1] = true;
        if (seen != null) {
          if (frame < seen.length && seen[frame]) {
            throw new IllegalStateException("frame " + frame + " is reached twice");
          }
          if (frame < seen.length) seen[frame] = true;
        }
        for (int child = myDb.getFrameFirstChild(frame); child != -1; child = myDb.getFrameNextSibling(child)) {
          if (size == frames.length) {
            frames = Arrays.copyOf(frames, size * 2);
            expanded = Arrays.copyOf(expanded, size * 2);
          }
          frames[size] = child;
          expanded[size] = false;
          size++;
        }
      }
      else {
        size--;
        if (isMatch(frame)) matches++;
      }
    }
    return matches;
  }
}
