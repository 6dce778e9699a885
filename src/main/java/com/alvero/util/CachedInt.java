package com.alvero.util;

/**
 * Computes the value on first read and reuses it until invalidate. Not synchronized.
 */
public abstract class CachedInt {
  private boolean stale = true;
  private int value;

  public final int value() {
    if (stale) {
      value = compute();
      stale = false;
    }
    return value;
  }

  public final boolean isStale() {
    return stale;
  }

  public final void invalidate() {
    stale = true;
  }

  protected abstract int compute();
}
