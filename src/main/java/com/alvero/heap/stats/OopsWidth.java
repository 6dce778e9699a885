/*
 * Maps the three object-pointer widths to their text names, and forName turns such a name back
 * into its constant, throwing UnexpectedTypeException for any other string.
 */
package com.alvero.heap.stats;

import com.alvero.util.UnexpectedTypeException;

import org.jetbrains.annotations.NotNull;

public enum OopsWidth {
  _32_BIT("oops_32"),
  _64_BIT_FULL("oops_64_full"),
  _64_BIT_COMPRESSED("oops_64_compressed");

  public final String oopsName;

  private OopsWidth(final @NotNull String oopsName) {
    this.oopsName = oopsName;
  }

  public static @NotNull OopsWidth forName(final @NotNull String name) {
    for (final OopsWidth oopsWidth : values()) {
      if (oopsWidth.oopsName.equals(name)) {
        return oopsWidth;
      }
    }
    throw new UnexpectedTypeException(name);
  }
}
