package com.alvero.ak.table;

/**
 * Whether a tree table search hides the rows that do not match (NARROW_DOWN) or only moves the
 * selection between matches.
 */
public enum NarrowDownMode {
  NARROW_DOWN,
  DO_NOT_NARROW_DOWN
}
