package com.alvero.ak.objects;

import com.alvero.heap.stats.Item;

import org.jetbrains.annotations.NotNull;

/**
 * Item identified by a display name, with an action and a priority that callers may set after
 * construction.
 */
public class NamedItem implements Item {
  public final String name;
  public Runnable action;
  public int priority;

  public NamedItem(final @NotNull String name) {
    this.name = name;
  }
}
