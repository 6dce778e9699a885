package com.alvero.snapshot2.callstats;

import org.jetbrains.annotations.NotNull;

public class SqlNormalizer {
  /**
   * The query without leading comments ("--" lines, block comments) and surrounding whitespace, so
   * that it starts with its statement keyword.
   */
  @NotNull
  public static String normalize(@NotNull String query) {
    String q = query.trim();
    while (true) {
      if (q.startsWith("--")) {
        int end = q.indexOf('\n');
        q = end < 0 ? "" : q.substring(end + 1).trim();
      } else if (q.startsWith("/*")) {
        int end = q.indexOf("*/", 2);
        q = end < 0 ? "" : q.substring(end + 2).trim();
      } else {
        return q;
      }
    }
  }
}
