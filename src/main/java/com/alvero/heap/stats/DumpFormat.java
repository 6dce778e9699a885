/*
 * Five constants naming the heap dump formats.
 */
package com.alvero.heap.stats;

public enum DumpFormat {
  ALVERO_PRE_V2014,
  NODE_JS,
  HPROF_VANILLA,
  HPROF_ALVERO,
  PHD
}
