package com.alvero.ui;

import org.jetbrains.annotations.NotNull;

/**
 * A text part that may be too long to show or export whole.
 */
public final class LongText {
  private final @NotNull String text;

  public LongText(@NotNull String text) {
    this.text = text;
  }

  /**
   * The text cut to at most maxLength characters, with "..." marking a cut.
   */
  public @NotNull String truncate(int maxLength) {
    return text.length() <= maxLength ? text : text.substring(0, maxLength) + "...";
  }

  @Override
  public String toString() {
    return text;
  }
}
