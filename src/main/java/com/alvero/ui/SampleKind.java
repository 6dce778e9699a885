/*
 * Enumerates four sample kinds: CPU, other, allocated objects and garbage.
 */
package com.alvero.ui;

public enum SampleKind {
  CPU,
  OTHER,
  ALLOCATED_OBJECTS,
  GARBAGE,
}
