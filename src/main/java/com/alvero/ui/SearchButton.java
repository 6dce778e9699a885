package com.alvero.ui;

import java.awt.Insets;

import javax.swing.JButton;

import org.jetbrains.annotations.NotNull;

/**
 * The "..." button of a text selector; once its listeners have run, the selector's field gets
 * the focus back.
 */
public final class SearchButton extends JButton {
  public SearchButton(@NotNull FormatSelector selector) {
    super("...");
    setMargin(new Insets(0, 4, 0, 4));
    addActionListener(e -> selector.getEditorField().requestFocusInWindow());
  }
}
