package com.alvero.util;

/**
 * A mutable long, typically to carry a value out of a lambda or an inner class. Not synchronized.
 */
public final class LongHolder {
  private long value;

  public LongHolder() {
  }

  public LongHolder(final long value) {
    this.value = value;
  }

  public long get() {
    return value;
  }

  public void set(final long value) {
    this.value = value;
  }
}
