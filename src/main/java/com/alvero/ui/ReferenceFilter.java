package com.alvero.ui;

import com.alvero.heap.stats.HeapSnapshot;

import org.jetbrains.annotations.NotNull;

/**
 * Adds text to the name of an object shown in a heap view and orders objects that the name alone
 * does not tell apart.
 */
public interface ReferenceFilter {
  void decorate(@NotNull TextBuilder text, @NotNull HeapSnapshot snapshot, int objectIndex);

  default int compare(@NotNull HeapSnapshot snapshot, int objectIndex1, int objectIndex2) {
    return 0;
  }
}
