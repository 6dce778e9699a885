/*
 * Get-or-create helpers for maps of lists keyed by int, long or object, plus addAll overloads that
 * reserve ArrayList capacity once before copying. Each get-or-create looks up the key, and on a
 * miss stores a new empty list under it, so later calls with the same key return that same list
 * and additions to it stay visible through the map.
 */
package com.alvero.util;

import com.alvero.collections.primitive.GroupedMap;
import com.alvero.collections.primitive.IntKeyedMap;
import com.alvero.collections.primitive.IntList;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;

import org.jetbrains.annotations.NotNull;

public class CollectionUtils {
  @NotNull
  public static <V> ArrayList<V> getOrCreateList(IntKeyedMap<ArrayList<V>> intMap, int key) {
    // A key mapped to null counts as a miss, so the null is replaced by a fresh list.
    ArrayList<V> result = intMap.get(key);
    if (result == null) {
      result = new ArrayList<>();
      intMap.put(key, result);
    }
    if (result == null) throw new IllegalStateException("Method must not return null");
    return result;
  }


  /**
   * Same get-or-create rule as the int-keyed variant, for a GroupedMap keyed by long.
   */
  public static <V> ArrayList<V> getOrCreateListByLong(GroupedMap<ArrayList<V>> groupMap, long key) {
    ArrayList<V> result = groupMap.get(key);
    if (result == null) {
      result = new ArrayList<>();
      groupMap.put(key, result);
    }
    return result;
  }

  public static <K, V> ArrayList<V> getOrCreateListForKey(HashMap<K, ArrayList<V>> fieldValues, K fieldName) {
    // computeIfAbsent also treats a key mapped to null as absent; the lambda ignores the key it
    // receives.
    return fieldValues.computeIfAbsent(fieldName, p -> new ArrayList<>());
  }

  /**
   * expectedSize only sets the initial capacity of a newly created IntList; it has no effect when
   * the key already has a list.
   */
  public static <K> IntList getOrCreateValue(Map<K, IntList> frequencyHash, K key, int expectedSize) {
    IntList frequencyHashElement = frequencyHash.get(key);
    if (frequencyHashElement == null) {
      frequencyHashElement = new IntList(expectedSize);
      frequencyHash.put(key, frequencyHashElement);
    }
    return frequencyHashElement;
  }

  public static <K> IntList getOrCreateValueDefault(Map<K, IntList> frequencyHash, K key) {
    // Uses an initial capacity of 10 for a new list.
    return getOrCreateValue(frequencyHash, key, 10);
  }

  public static IntList getOrCreateValueAt(IntKeyedMap<IntList> frequencyHash, int key, int expectedSize) {
    IntList frequencyHashElement = frequencyHash.get(key);
    if (frequencyHashElement == null) {
      frequencyHashElement = new IntList(expectedSize);
      frequencyHash.put(key, frequencyHashElement);
    }
    return frequencyHashElement;
  }

  public static IntList getOrCreateValueAtDefault(IntKeyedMap<IntList> frequencyHash, int key) {
    return getOrCreateValueAt(frequencyHash, key, 10);
  }

  public static <V> void addAll(@NotNull ArrayList<? super V> dest, @NotNull ArrayList<V> src) {
    final int srcSize = src.size();
    // Grows the backing array at most once, e.g. dest of 5 and src of 100 reserves 105 before the
    // adds, instead of regrowing during the loop.
    dest.ensureCapacity(dest.size() + srcSize);
    for (int i = 0; i < srcSize; i++) {
      dest.add(src.get(i));
    }
  }

  public static <V> void addAll(@NotNull ArrayList<? super V> dest, @NotNull Collection<V> collection) {
    final int srcSize = collection.size();
    // Capacity is reserved from size() taken before iteration, so each add fits without regrowth.
    dest.ensureCapacity(dest.size() + srcSize);
    for (V t : collection) {
      dest.add(t);
    }
  }

  public static <V> void addAll(@NotNull ArrayList<? super V> dest, @NotNull V[] src) {
    dest.ensureCapacity(dest.size() + src.length);
    for (V t : src) {
      dest.add(t);
    }
  }

  /**
   * A Set has no capacity to reserve; elements already present are kept once, following the Set's
   * own equality.
   */
  public static <V> void addAll(@NotNull Set<? super V> dest, @NotNull V[] src) {
    for (V t : src) {
      dest.add(t);
    }
  }
}
