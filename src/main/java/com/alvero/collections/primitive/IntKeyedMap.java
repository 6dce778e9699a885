package com.alvero.collections.primitive;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

import java.util.Arrays;

/**
 * Map from int keys to objects, open addressing without boxing. A missing key reads as null.
 */
public class IntKeyedMap<V> extends IntHash {
  private Object[] values;

  public IntKeyedMap() {
    this(DEFAULT_EXPECTED, DEFAULT_LOAD_FACTOR);
  }

  public IntKeyedMap(int expected) {
    this(expected, DEFAULT_LOAD_FACTOR);
  }

  public IntKeyedMap(int expected, float loadFactor) {
    super(expected, loadFactor);
    values = new Object[n + 1];
  }

  @Nullable
  @SuppressWarnings("unchecked")
  public V get(int key) {
    final int slot = slot(key);
    return slot < 0 ? null : (V) values[slot];
  }

  /** Returns the previous value, or null. */
  @Nullable
  @SuppressWarnings("unchecked")
  public V put(int key, V value) {
    final int slot = insert(key);
    final V old = (V) values[slot];
    values[slot] = value;
    return old;
  }

  /** Returns the removed value, or null. */
  @Nullable
  @SuppressWarnings("unchecked")
  public V remove(int key) {
    final int slot = slot(key);
    if (slot < 0) return null;
    final V old = (V) values[slot];
    removeAt(slot);
    return old;
  }

  /** Visits the entries until the procedure returns false; returns false if it stopped early. */
  @SuppressWarnings("unchecked")
  public boolean forEachEntry(@NotNull IntObjectProcedure<? super V> procedure) {
    for (int s = firstSlot(); s >= 0; s = nextSlot(s)) {
      if (!procedure.execute(keyAt(s), (V) values[s])) return false;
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
  public Object[] values() {
    return toArray(new Object[size]);
  }

  /** The values in iteration order, in the given array if it is large enough. */
  @NotNull
  @SuppressWarnings("unchecked")
  public <T> T[] toArray(@NotNull T[] a) {
    final T[] result = a.length >= size ? a : (T[]) java.lang.reflect.Array.newInstance(a.getClass().getComponentType(), size);
    int j = 0;
    for (int s = firstSlot(); s >= 0; s = nextSlot(s)) {
      result[j++] = (T) values[s];
    }
    return result;
  }

  @NotNull
  public KeyIterator iterator() {
    return new KeyIterator(this);
  }

  Object valueAt(int slot) {
    return values[slot];
  }

  @Override
  void relocate(int[] pos, int length) {
    values = relocated(values, pos, length);
  }

  @Override
  void move(int from, int to) {
    values[to] = values[from];
  }

  @Override
  void clearSlot(int slot) {
    values[slot] = null;
  }

  @Override
  void clearValues() {
    Arrays.fill(values, null);
  }
}
