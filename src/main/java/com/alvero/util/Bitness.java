package com.alvero.util;

import org.jetbrains.annotations.NotNull;

/**
 * The pointer width of a process; the name is what a process list records.
 */
public enum Bitness {
  _32("32"),
  _64("64"),
  UNKNOWN("unknown");

  @NotNull private final String name;

  Bitness(@NotNull String name) {
    this.name = name;
  }

  @NotNull
  public String getName() {
    return name;
  }
}
