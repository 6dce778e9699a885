package com.alvero.license;

import org.jetbrains.annotations.NotNull;

/**
 * Reads the key block of a license text: the lines that are not comments, joined without white
 * space. A key starts with "AM" and ends with "MA".
 */
final class LogReader {
  @NotNull
  static String normalize(@NotNull String text) {
    StringBuilder sb = new StringBuilder();
    for (String line : text.split("\n")) {
      String l = line.trim();
      if (l.startsWith("#")) continue;
      for (int i = 0; i < l.length(); i++) {
        char c = l.charAt(i);
        if (!Character.isWhitespace(c)) sb.append(c);
      }
    }
    return sb.toString();
  }

  static boolean isValid(@NotNull String normalized) {
    return normalized.length() > 4 && normalized.startsWith("AM") && normalized.endsWith("MA");
  }
}
