package com.alvero.collections.primitive;

/**
 * Visits an int key and its long value; returning false stops the visit.
 */
@FunctionalInterface
public interface IntLongProcedure {
  boolean execute(int key, long value);
}
