package com.alvero.ak.table;

import org.jetbrains.annotations.NotNull;

/**
 * How the type-to-search of a tree table works; handed to TreeTable.addEventListener.
 */
public final class FilterOptions {
  public static final @NotNull FilterOptions EXISTING_NARROWED = new FilterOptions(ScopeMode.EXISTING, NarrowDownMode.NARROW_DOWN);

  public final @NotNull ScopeMode scope;
  public final @NotNull NarrowDownMode narrowDown;

  public FilterOptions(final @NotNull ScopeMode scope, final @NotNull NarrowDownMode narrowDown) {
    this.scope = scope;
    this.narrowDown = narrowDown;
  }
}
