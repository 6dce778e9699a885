package com.alvero.ui;

import com.alvero.heap.stats.ObjectNode;

import org.jetbrains.annotations.NotNull;

/**
 * A selection of heap objects that a view hands to the actions and detail tabs: its title, a
 * longer description, and the objects themselves, marked into a set on demand.
 */
public interface IncomingRef {
  String getTitle();

  String getDescription();

  void collect(@NotNull ObjectNode objects);
}
