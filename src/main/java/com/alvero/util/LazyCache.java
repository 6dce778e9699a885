/*
 * Memoizes load(key) results per key in an unsynchronized HashMap, so a key is loaded once while
 * load returns non-null. A null from load is stored, then causes an IllegalStateException, and the
 * next get for that key calls load again because a stored null reads as a miss.
 */
package com.alvero.util;

import java.util.HashMap;

import org.jetbrains.annotations.NotNull;

public abstract class LazyCache<K, V> {

  private final HashMap<K, V> cache = new HashMap<>();

  @NotNull
  public final V get(@NotNull final K key) {
    {
      final V existing = cache.get(key);
      if (existing != null) {
        final V result = existing;
        {
          if (result == null) throw new IllegalStateException("Method must not return null");
          return result;
        }
      }
    }
    final V newValue = load(key);
    cache.put(key, newValue);
    final V result = newValue;
    if (result == null) throw new IllegalStateException("Method must not return null");
    return result;
  }

  @NotNull
  protected abstract V load(@NotNull final K key);
}
