package com.alvero.util;

/**
 * A mutable boolean, initially false, typically set from a lambda or an inner class. Not
 * synchronized.
 */
public final class BoolFlag {
  private boolean value;

  public boolean get() {
    return value;
  }

  public boolean isSet() {
    return value;
  }

  public void set(final boolean value) {
    this.value = value;
  }
}
