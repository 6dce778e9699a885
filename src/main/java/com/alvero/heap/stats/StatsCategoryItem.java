/*
 * Item that exposes one StatsCategory's index and description by delegating to it.
 */
package com.alvero.heap.stats;

import org.jetbrains.annotations.NotNull;

public class StatsCategoryItem implements Item {
  @NotNull
  private final StatsCategory category;

  public StatsCategoryItem(@NotNull StatsCategory category) {
    if (category == null) throw new IllegalArgumentException("Parameter 1 must not be null");
    this.category = category;
  }

  public int getCategoryIndex() {
    return category.categoryIndex;
  }

  @NotNull
  public String getDescription() {
    String myDescription = category.myDescription;
    // The category's constructor already rejects a null description, so this check does not fail
    // for a constructed category.
    if (myDescription == null) throw new IllegalStateException("Method must not return null");
    return myDescription;
  }
}
