package com.alvero.util;

/**
 * A long total that values are added to, such as a count or a number of bytes. Not synchronized.
 */
public final class Counter {
  private long total;

  public void add(final long value) {
    total += value;
  }

  public void increment() {
    total++;
  }

  public void set(final long value) {
    total = value;
  }

  public long get() {
    return total;
  }
}
