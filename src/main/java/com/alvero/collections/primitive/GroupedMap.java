package com.alvero.collections.primitive;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

import java.util.Arrays;
import java.util.function.LongPredicate;

/**
 * Map from long keys to objects, open addressing without boxing. A missing key reads as null.
 */
public class GroupedMap<V> extends LongHash {
  private Object[] values;

  public GroupedMap() {
    this(DEFAULT_EXPECTED);
  }

  public GroupedMap(int expected) {
    super(expected, DEFAULT_LOAD_FACTOR);
    values = new Object[n + 1];
  }

  @Nullable
  @SuppressWarnings("unchecked")
  public V get(long key) {
    final int slot = slot(key);
    return slot < 0 ? null : (V) values[slot];
  }

  /** Returns the previous value, or null. */
  @Nullable
  @SuppressWarnings("unchecked")
  public V put(long key, V value) {
    final int slot = insert(key);
    final V old = (V) values[slot];
    values[slot] = value;
    return old;
  }

  /** Visits the entries until the visitor returns false; returns false if it stopped early. */
  @SuppressWarnings("unchecked")
  public boolean forEachEntry(@NotNull EntryVisitor<? super V> visitor) {
    for (int s = firstSlot(); s >= 0; s = nextSlot(s)) {
      if (!visitor.execute(keyAt(s), (V) values[s])) return false;
    }
    return true;
  }

  /** Visits the keys until the predicate returns false; returns false if it stopped early. */
  public boolean forEachKey(@NotNull LongPredicate visitor) {
    for (int s = firstSlot(); s >= 0; s = nextSlot(s)) {
      if (!visitor.test(keyAt(s))) return false;
    }
    return true;
  }

  /** Visits the values until the visitor returns false; returns false if it stopped early. */
  @SuppressWarnings("unchecked")
  public boolean forEachValue(@NotNull ValueVisitor<? super V> visitor) {
    for (int s = firstSlot(); s >= 0; s = nextSlot(s)) {
      if (!visitor.execute((V) values[s])) return false;
    }
    return true;
  }

  /** The values in iteration order. */
  @NotNull
  public Object[] valuesArray() {
    final Object[] result = new Object[size];
    int j = 0;
    for (int s = firstSlot(); s >= 0; s = nextSlot(s)) {
      result[j++] = values[s];
    }
    return result;
  }

  @Override
  void relocate(int[] pos, int length) {
    values = relocated(values, pos, length);
  }

  @Override
  void clearValues() {
    Arrays.fill(values, null);
  }
}
