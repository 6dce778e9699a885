package com.alvero.heap.stats.refs;

import com.alvero.heap.stats.HeapSnapshot;

import org.jetbrains.annotations.NotNull;

/**
 * Reads the range an object describes.
 */
public interface RefResolver {
  @NotNull
  RefRange resolve(@NotNull HeapSnapshot snapshot, int instanceId);
}
