package com.alvero.util;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Session names as they go into agent options, and the paths passed along with them.
 */
public final class SessionNames {
  private SessionNames() {
  }

  /**
   * The name with each character that can't stand in an agent option value (a space, ',', '=',
   * a quote or a path separator, for example) replaced by '_'. Example: "main group-WildFly" gives
   * "main_group-WildFly".
   */
  @NotNull
  public static String sanitize(@NotNull final String name) {
    final StringBuilder sb = new StringBuilder(name.length());
    for (int i = 0; i < name.length(); i++) {
      final char c = name.charAt(i);
      sb.append(Character.isLetterOrDigit(c) || c == '-' || c == '_' || c == '.' ? c : '_');
    }
    return sb.toString();
  }

  /**
   * The path trimmed, without surrounding quotes and without a trailing separator; empty for null.
   */
  @NotNull
  public static String normalizePath(@Nullable final String path) {
    String result = StringUtils.trim(path);
    if (result.length() >= 2 && result.startsWith("\"") && result.endsWith("\"")) result = result.substring(1, result.length() - 1).trim();
    while (result.length() > 1 && (result.endsWith("/") || result.endsWith("\\")) && !result.endsWith(":\\")) {
      result = result.substring(0, result.length() - 1);
    }
    return result;
  }
}
