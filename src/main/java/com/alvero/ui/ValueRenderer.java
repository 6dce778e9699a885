package com.alvero.ui;

import java.awt.Component;

import javax.swing.JList;
import javax.swing.ListCellRenderer;
import javax.swing.border.EmptyBorder;

import org.jetbrains.annotations.NotNull;

/**
 * A list and combo box renderer that draws each value as styled text; subclasses append the parts
 * for one value in renderValue.
 */
public abstract class ValueRenderer<T> extends TextBuilder implements ListCellRenderer<T> {
  protected ValueRenderer() {
    super(LabelKind.RENDERER);
    setOpaque(true);
    setBorder(new EmptyBorder(1, 2, 1, 2));
  }

  protected abstract void renderValue(@NotNull T value);

  @Override
  public Component getListCellRendererComponent(JList<? extends T> list, T value, int index, boolean isSelected, boolean cellHasFocus) {
    reset();
    setFont(list.getFont());
    setBackground(isSelected ? list.getSelectionBackground() : list.getBackground());
    setForeground(isSelected ? list.getSelectionForeground() : list.getForeground());
    setEnabled(list.isEnabled());
    if (value != null) renderValue(value);
    return this;
  }
}
