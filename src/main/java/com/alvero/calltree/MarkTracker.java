/*
 * Records the code-point indices it newly marks in an ObjectKey so they can all be unmarked later;
 * markIndex skips indices already set, so applyMarks undoes only the marks this tracker added, and
 * the optional thread is kept alongside them.
 */
package com.alvero.calltree;

import com.alvero.collections.primitive.IntList;
import com.alvero.snapshot2.ObjectKey;
import com.alvero.snapshot2.ProfiledThread;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public final class MarkTracker {
  @NotNull private final IntList marked = new IntList();
  @Nullable public final ProfiledThread thread;

  public MarkTracker(@Nullable ProfiledThread t) {
    thread = t;
  }

  void markIndex(@NotNull ObjectKey markCodePoint, int cp) {
    if (!markCodePoint.isSetSafe(cp)) {
      markCodePoint.mark(cp);
      marked.add(cp);
    }
  }

  void applyMarks(@NotNull ObjectKey markCodePoint) {
    for (int i = 0; i < marked.size(); i++)
      markCodePoint.unmark(marked.get(i));
  }
}
