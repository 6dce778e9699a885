package com.alvero.ak.table;

/**
 * Where a drop-down opens relative to the button that shows it.
 */
public enum Placement {
  LEFT,
  RIGHT,
  BELOW
}
