package com.alvero.heap.convert;

/**
 * What a run of equal-sized records read by {@link DataSink#readArray} holds.
 */
public enum ContentKind {
  EMPTY,
  ALL_ZEROS,
  ALL_SAME_NON_ZERO,
  OTHER
}
