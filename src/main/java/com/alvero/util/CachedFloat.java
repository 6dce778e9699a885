/*
 * Memoizes the float from the subclass's compute(), recomputing on the next getValue() only after
 * invalidate() clears the flag; not synchronized.
 */
package com.alvero.util;

public abstract class CachedFloat {
  private boolean valid = false;
  private float value;

  public final float getValue() {
    if (!valid) {
      value = compute();
      valid = true;
    }
    return value;
  }

  public final void invalidate() {
    valid = false;
  }

  protected abstract float compute();
}
