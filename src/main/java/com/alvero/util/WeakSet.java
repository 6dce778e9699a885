/*
 * A set that holds its elements only as weak WeakHashMap keys, so elements no longer strongly
 * referenced elsewhere can vanish after garbage collection; iteration and streams see whichever
 * remain.
 */
package com.alvero.util;

import java.util.Iterator;
import java.util.WeakHashMap;
import java.util.stream.Stream;

public final class WeakSet<V> implements Iterable<V> {
  private final WeakHashMap<V, Object> weakKeys = new WeakHashMap<>();

  public void add(final V element) {
    // The null value is never read; membership follows the elements' equals and hashCode.
    weakKeys.put(element, null);
  }

  @Override
  public Iterator<V> iterator() {
    return weakKeys.keySet().iterator();
  }

  public Stream<V> stream() {
    return weakKeys.keySet().stream();
  }
}
