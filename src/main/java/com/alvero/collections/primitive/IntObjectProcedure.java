package com.alvero.collections.primitive;

/**
 * Visits an int key and its value; returning false stops the visit.
 */
@FunctionalInterface
public interface IntObjectProcedure<V> {
  boolean execute(int key, V value);
}
