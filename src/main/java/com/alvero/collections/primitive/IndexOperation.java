package com.alvero.collections.primitive;

/**
 * Computes a new int value from the current one.
 */
@FunctionalInterface
public interface IndexOperation {
  int execute(int value);
}
