/*
 * Static String methods, each of which throws RuntimeException instead of returning.
 */
package com.alvero.heap.stats;

import org.jetbrains.annotations.NotNull;

public final class PlaceholderStrings {
  /**
   * The private constructor blocks instantiation.
   */
  private PlaceholderStrings() {
  }

  @NotNull
  public static String throwingString1() {
    throw new RuntimeException();
  }

  @NotNull
  public static String throwingString2() {
    throw new RuntimeException();
  }

  @NotNull
  public static String throwingString3() {
    throw new RuntimeException();
  }

  @NotNull
  public static String throwingString4() {
    throw new RuntimeException();
  }
}
