package com.alvero.heap.stats;

/**
 * Receives one value per call, together with its address.
 */
public interface ValueProcessor {
  /** Process given value */
  void processValue(long address, long value);
}
