package com.alvero.util;

/**
 * A mutable int that a callee fills for its caller: a count, a length, an exit code, or the next
 * id to hand out. The accessors are the names the callers read it under. Not synchronized.
 */
public final class ChunkStats {
  private int value;

  public ChunkStats() {
  }

  public ChunkStats(final int value) {
    this.value = value;
  }

  public int get() {
    return value;
  }

  public void set(final int value) {
    this.value = value;
  }

  public int getValue() {
    return value;
  }

  public void setValue(final int value) {
    this.value = value;
  }

  public void increment() {
    value++;
  }

  /**
   * Returns the current value and moves on to the next one.
   */
  public int allocate() {
    return value++;
  }

  /**
   * The value the next allocate returns.
   */
  public int peek() {
    return value;
  }

  public int getLength() {
    return value;
  }

  public void setLength(final int length) {
    value = length;
  }

  public int getExitCode() {
    return value;
  }

  public void setExitCode(final int exitCode) {
    value = exitCode;
  }

  public int getObjectCount() {
    return value;
  }

  public void addCount(final int count) {
    value += count;
  }

  public void recordMatch() {
    value++;
  }

  public int getMatchCount() {
    return value;
  }

  public int getStartProgress() {
    return value;
  }

  public void setStep(final int step) {
    value = step;
  }

  public void setJavaVersion(final int version) {
    value = version;
  }
}
