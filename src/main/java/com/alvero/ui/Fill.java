package com.alvero.ui;

import java.awt.GridBagConstraints;

/**
 * Maps each fill to its GridBagConstraints constant; the twin of Anchor.
 */
public enum Fill {
  NONE(GridBagConstraints.NONE),
  BOTH(GridBagConstraints.BOTH),
  HORIZONTAL(GridBagConstraints.HORIZONTAL),
  VERTICAL(GridBagConstraints.VERTICAL);

  private final int myValue;

  Fill(int value) {
    myValue = value;
  }

  public int getValue() {
    return myValue;
  }
}
