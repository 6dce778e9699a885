/*
 * Builds a Swing component for a given row object and supplies a key object.
 */
package com.alvero.ak.table;

import javax.swing.JComponent;

import org.jetbrains.annotations.NotNull;

public interface CellRenderer<T> {
  @NotNull
  JComponent createComponent(@NotNull T rowObject);

  @NotNull
  Object getKey();
}
