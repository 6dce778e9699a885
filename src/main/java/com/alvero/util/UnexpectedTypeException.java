package com.alvero.util;

import org.jetbrains.annotations.Nullable;

/**
 * Thrown where code meets a value, kind or type it does not handle, typically in a switch default.
 * The message names the values; a value other than a String is followed by its class.
 */
public final class UnexpectedTypeException extends RuntimeException {
  public UnexpectedTypeException(@Nullable final Object... values) {
    super(describe(values));
  }

  private static String describe(@Nullable final Object[] values) {
    if (values == null) return "null";
    final StringBuilder sb = new StringBuilder();
    for (Object value : values) {
      if (sb.length() > 0) sb.append(", ");
      sb.append(value);
      if (value != null && !(value instanceof String)) sb.append(" (").append(value.getClass().getName()).append(')');
    }
    return sb.toString();
  }
}
