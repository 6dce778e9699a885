/*
 * Immutable pair of an index and a non-null description, with a shared empty array constant.
 */
package com.alvero.heap.stats;

import org.jetbrains.annotations.NotNull;

public class StatsCategory {

  /**
   * Shared zero-length array for places where there are no categories.
   */
  public static final StatsCategory[] EMPTY = {};
  public final int categoryIndex;
  @NotNull
  public final String myDescription;

  public StatsCategory(int categoryIndex, @NotNull String myDescription) {
    this.categoryIndex = categoryIndex;
    if (myDescription == null) throw new IllegalArgumentException("Parameter 2 must not be null");
    this.myDescription = myDescription;
  }

}
