package com.alvero.ak.ad.graph;

import org.jetbrains.annotations.NotNull;

/**
 * Names of what a series counts, for example "thread" and "threads".
 */
public final class UnitLabels {
  @NotNull
  public final String singular;
  @NotNull
  public final String plural;

  public UnitLabels(@NotNull String singular, @NotNull String plural) {
    this.singular = singular;
    this.plural = plural;
  }
}
