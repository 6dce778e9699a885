package com.alvero.collections.primitive;

/**
 * Visits a value; returning false stops the visit.
 */
@FunctionalInterface
public interface ValueVisitor<V> {
  boolean execute(V value);
}
