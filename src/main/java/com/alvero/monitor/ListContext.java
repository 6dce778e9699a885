package com.alvero.monitor;

import org.jetbrains.annotations.NotNull;

/**
 * What the children of the tree's rows are built with.
 */
public final class ListContext {
  private final @NotNull ProcessFilter filter = new ProcessFilter();

  public @NotNull ProcessFilter getFilter() {
    return filter;
  }
}
