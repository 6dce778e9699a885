/*
 * Maps each anchor constant to the matching java.awt.GridBagConstraints anchor code, so layout
 * code can pass a typed value and read the raw int back.
 */
package com.alvero.ui;

import java.awt.GridBagConstraints;

public enum Anchor {
  CENTER(GridBagConstraints.CENTER),

  NORTH(GridBagConstraints.NORTH),
  SOUTH(GridBagConstraints.SOUTH),

  EAST(GridBagConstraints.EAST),
  WEST(GridBagConstraints.WEST),

  NORTHWEST(GridBagConstraints.NORTHWEST),
  SOUTHWEST(GridBagConstraints.SOUTHWEST),
  SOUTHEAST(GridBagConstraints.SOUTHEAST),

  BASELINE(GridBagConstraints.BASELINE),
  BASELINE_LEADING(GridBagConstraints.BASELINE_LEADING),
  BASELINE_TRAILING(GridBagConstraints.BASELINE_TRAILING);

  /**
   * The GridBagConstraints code, fixed at construction.
   */
  private final int myValue;

  Anchor(int value) {
    myValue = value;
  }

  public int getValue() {
    return myValue;
  }
}
