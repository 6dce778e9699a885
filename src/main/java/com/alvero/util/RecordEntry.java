package com.alvero.util;

import org.jetbrains.annotations.NotNull;

/**
 * One present record of a RecordList: its index and its value.
 */
public final class RecordEntry {
  private final int key;
  @NotNull
  private final Object value;

  public RecordEntry(int key, @NotNull Object value) {
    this.key = key;
    this.value = value;
  }

  public int getKey() {
    return key;
  }

  public int getId() {
    return key;
  }

  public int getRowIndex() {
    return key;
  }

  public int getNodeIndex() {
    return key;
  }

  @NotNull
  public Object getValue() {
    return value;
  }

  @NotNull
  public Object getData() {
    return value;
  }

  @NotNull
  public Object getSpan() {
    return value;
  }
}
