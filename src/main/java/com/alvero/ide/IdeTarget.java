package com.alvero.ide;

import org.jetbrains.annotations.NotNull;

/**
 * One thing the IDE can open for the current selection: a method, a field or a class.
 */
public final class IdeTarget {
  @NotNull
  private final String text;
  @NotNull
  private final Runnable opener;

  IdeTarget(@NotNull String text, @NotNull Runnable opener) {
    this.text = text;
    this.opener = opener;
  }

  @NotNull
  public String getText() {
    return text;
  }

  void open() {
    opener.run();
  }
}
