package com.alvero.ak.table;

import java.util.Locale;

import org.jetbrains.annotations.NotNull;

/**
 * The text a cell offers to the tree table search; a cell sets it in CellContext.searchAction when
 * the context is searchable.
 */
public final class FullTextSearchAction {
  private final @NotNull String text;

  private FullTextSearchAction(final @NotNull String text) {
    this.text = text;
  }

  public static @NotNull FullTextSearchAction fromText(final @NotNull String text) {
    return new FullTextSearchAction(text);
  }

  public @NotNull String getText() {
    return text;
  }

  /**
   * Case-insensitive substring match; an empty pattern matches everything.
   */
  public boolean matches(final @NotNull String pattern) {
    return text.toLowerCase(Locale.ROOT).contains(pattern.toLowerCase(Locale.ROOT));
  }
}
