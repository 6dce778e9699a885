/*
 * Unchecked exception that carries any Throwable as its cause, so it can propagate without a
 * throws clause.
 */
package com.alvero.util;

import org.jetbrains.annotations.NotNull;

public final class WrappedException extends RuntimeException {
  public WrappedException(@NotNull Throwable cause) {
    super(cause);
  }
}
