package com.alvero.ak.table;

/**
 * The side of its button a drop-down opens towards.
 */
public enum Placement {
  LEFT,
  RIGHT
}
