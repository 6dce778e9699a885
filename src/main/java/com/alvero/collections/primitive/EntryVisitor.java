package com.alvero.collections.primitive;

/**
 * Visits a long key and its value; returning false stops the visit.
 */
@FunctionalInterface
public interface EntryVisitor<V> {
  boolean execute(long key, V value);
}
