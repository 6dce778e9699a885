package com.alvero.ui;

import javax.swing.BorderFactory;
import javax.swing.JPanel;

import org.jetbrains.annotations.NotNull;

/**
 * A panel framed with its title; the text export prefixes the captions inside with the title.
 */
public class GroupBox extends JPanel {
  private final @NotNull String title;

  public GroupBox(@NotNull String title) {
    this.title = title;
    setBorder(BorderFactory.createTitledBorder(title));
  }

  public final @NotNull String getTitle() {
    return title;
  }
}
