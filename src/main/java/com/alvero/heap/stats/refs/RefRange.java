package com.alvero.heap.stats.refs;

/**
 * A start and an end reference read from one object; absent when the object holds no range.
 */
public final class RefRange {
  public static final RefRange ABSENT = new RefRange(false, 0, 0);

  private final boolean present;
  private final int startRef;
  private final int endRef;

  private RefRange(boolean present, int startRef, int endRef) {
    this.present = present;
    this.startRef = startRef;
    this.endRef = endRef;
  }

  public static RefRange of(int startRef, int endRef) {
    return new RefRange(true, startRef, endRef);
  }

  public boolean isPresent() {
    return present;
  }

  public int startRef() {
    return startRef;
  }

  public int endRef() {
    return endRef;
  }
}
