package com.alvero.util;

import org.jetbrains.annotations.NotNull;

/**
 * Computes the value on first get and reuses it until invalidate. Not synchronized.
 */
public abstract class Cache {
  private Object value;

  @NotNull
  public final Object get() {
    if (value == null) value = compute();
    return value;
  }

  public final void invalidate() {
    value = null;
  }

  @NotNull
  protected abstract Object compute();
}
