/*
 * Bright and dark themes, each with an int value, plus a process-wide current theme kept in a
 * static field that starts as BRIGHT.
 */
package com.alvero.ui2;

import org.jetbrains.annotations.NotNull;

@SuppressWarnings("WeakerAccess")
public enum Theme {
  BRIGHT(0),
  DARK(1);

  private final int value;

  Theme(final int theme) {
    value = theme;
  }

  public int getValue() {
    return value;
  }

  public static boolean isBright() {
    return getCurrent() != DARK;
  }

  @NotNull
  public static Theme getCurrent() {
    return current;
  }

  public static void setCurrent(@NotNull final Theme value) {
    current = value;
  }

  @NotNull
  private static Theme current = BRIGHT;
}
