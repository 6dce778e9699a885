package com.alvero.ui;

import javax.swing.JComboBox;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * A combo box with typed access to its selection.
 */
public class ComboBox<T> extends JComboBox<T> {
  public ComboBox() {
  }

  public ComboBox(@NotNull T[] items) {
    super(items);
  }

  @SuppressWarnings("unchecked")
  public @Nullable T getSelectedValue() {
    return (T)getSelectedItem();
  }
}
