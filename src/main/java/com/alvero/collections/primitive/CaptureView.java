package com.alvero.collections.primitive;

/**
 * Visits an int key and its int value; returning false stops the visit.
 */
@FunctionalInterface
public interface CaptureView {
  boolean execute(int key, int value);
}
