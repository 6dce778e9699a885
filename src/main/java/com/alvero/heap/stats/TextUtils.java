package com.alvero.heap.stats;

import org.jetbrains.annotations.NotNull;

public final class TextUtils {
  private TextUtils() {
  }

  /**
   * One line of text: each run of whitespace and control characters becomes a single space, and
   * the ends are trimmed.
   */
  @NotNull
  public static String normalize(@NotNull String text) {
    StringBuilder result = new StringBuilder(text.length());
    boolean space = false;
    for (int i = 0; i < text.length(); i++) {
      char c = text.charAt(i);
      if (Character.isWhitespace(c) || Character.isISOControl(c)) {
        space = result.length() > 0;
      } else {
        if (space) {
          result.append(' ');
          space = false;
        }
        result.append(c);
      }
    }
    return result.toString();
  }
}
