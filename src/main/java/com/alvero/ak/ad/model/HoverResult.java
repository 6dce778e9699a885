package com.alvero.ak.ad.model;

import java.util.HashMap;
import java.util.Objects;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * A point or range on a time line, in milliseconds, with optional payloads stored under typed
 * keys. A point (start == end) is a click on one record; a range is a span dragged over the
 * graph.
 */
public final class HoverResult {
  public final long start;
  public final long end;
  @Nullable
  private HashMap<DataKey<?>, Object> payloads;

  public HoverResult(long time) {
    this(time, time);
  }

  /**
   * The ends may come in either order: (20, 10) gives the range 10..20.
   */
  public HoverResult(long start, long end) {
    this.start = Math.min(start, end);
    this.end = Math.max(start, end);
  }

  public boolean isSinglePoint() {
    return start == end;
  }

  /**
   * A point, which shows the stack traces at that time.
   */
  public boolean isExpandable() {
    return isSinglePoint();
  }

  /**
   * A range, over which values are summed and CPU is estimated.
   */
  public boolean isLeaf() {
    return !isSinglePoint();
  }

  public <T> void put(@NotNull DataKey<T> key, @NotNull T value) {
    if (payloads == null) {
      payloads = new HashMap<>();
    }
    payloads.put(key, value);
  }

  @Nullable
  @SuppressWarnings("unchecked")
  public <T> T getPayload(@NotNull DataKey<T> key) {
    return payloads == null ? null : (T) payloads.get(key);
  }

  @Override
  public boolean equals(Object o) {
    if (this == o) {
      return true;
    }
    if (!(o instanceof HoverResult)) {
      return false;
    }
    HoverResult other = (HoverResult) o;
    return start == other.start && end == other.end && Objects.equals(payloads, other.payloads);
  }

  @Override
  public int hashCode() {
    return Objects.hash(start, end, payloads);
  }

  @Override
  public String toString() {
    return "HoverResult{" + start + ".." + end + "}";
  }

  /**
   * Typed key of a payload; keys compare by identity.
   */
  public static final class DataKey<T> {
  }
}
