package com.alvero.collections.primitive;

/**
 * Visits an int; returning false stops the visit.
 */
@FunctionalInterface
public interface IntProcedure {
  boolean execute(int value);
}
