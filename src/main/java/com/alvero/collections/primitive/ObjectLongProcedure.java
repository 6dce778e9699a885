package com.alvero.collections.primitive;

/**
 * Visits a key and its long value; returning false stops the visit.
 */
@FunctionalInterface
public interface ObjectLongProcedure<K> {
  boolean execute(K key, long value);
}
