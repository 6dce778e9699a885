package com.alvero.ui;

import javax.swing.JTextField;

import org.jetbrains.annotations.NotNull;

/**
 * A label whose text the user can select and copy.
 */
public class SelectableLabel extends JTextField {
  public SelectableLabel(@NotNull String text) {
    super(text);
    setEditable(false);
    setOpaque(false);
    setBorder(null);
  }
}
