package com.alvero.ui;

import com.alvero.heap.stats.HeapSnapshot;

import org.jetbrains.annotations.NotNull;

/**
 * What tells a class apart from other classes of the same name: its class loader.
 */
public final class ClassInfoText {
  private ClassInfoText() {
  }

  /**
   * Appends the class loader object of a class ("loader" and its description); nothing for the
   * bootstrap loader.
   */
  public static void appendClassInfo(@NotNull TextOutput out, @NotNull HeapSnapshot snapshot, int classId) {
    int loader = snapshot.getClassLoaderId(classId);
    if (loader == 0) {
      return;
    }
    out.appendGap(Spacing.GAP_SMALL);
    out.append("loader ", TextStyles.SECONDARY);
    ReferenceNodeBase.appendReference(out, snapshot, loader);
  }
}
