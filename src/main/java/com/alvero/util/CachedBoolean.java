/*
 * Memoizes the boolean from the subclass's compute(), recomputing on the next get() only after
 * invalidate() clears the flag; not synchronized.
 */
package com.alvero.util;

public abstract class CachedBoolean {
  private boolean computed = false;
  private boolean value;

  public final boolean get() {
    if (!computed) {
      value = compute();
      computed = true;
    }
    return value;
  }

  public final void invalidate() {
    computed = false;
  }

  protected abstract boolean compute();
}
