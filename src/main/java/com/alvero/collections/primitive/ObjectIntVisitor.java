package com.alvero.collections.primitive;

/**
 * Visits a key and its int value; returning false stops the visit.
 */
@FunctionalInterface
public interface ObjectIntVisitor<K> {
  boolean execute(K key, int value);
}
