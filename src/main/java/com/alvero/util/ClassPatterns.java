package com.alvero.util;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Checks a comma-separated list of class name patterns, such as "com.foo.*, java.util.HashMap".
 */
public final class ClassPatterns {
  private ClassPatterns() {
  }

  /**
   * The error to show for the text, or null when every pattern is a class name in which '*' may
   * stand for any part.
   */
  @Nullable
  public static String validate(@NotNull final String text, final boolean allowEmpty) {
    if (text.trim().isEmpty()) return allowEmpty ? null : "Class name pattern is not specified";
    for (String pattern : text.split(",")) {
      final String p = pattern.trim();
      if (p.isEmpty()) return "Empty class name pattern";
      for (int i = 0; i < p.length(); i++) {
        final char c = p.charAt(i);
        if (c != '.' && c != '*' && !Character.isJavaIdentifierPart(c)) return "Invalid character '" + c + "' in " + p;
      }
    }
    return null;
  }
}
