package com.alvero.util;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.jetbrains.annotations.NotNull;

/**
 * Compiles Java regular expressions into matchers that callers reset to each input. A matcher is
 * not thread-safe.
 */
public final class PatternUtil {
  private PatternUtil() {
  }

  @NotNull
  public static Matcher compileRegex(@NotNull final String regex) {
    return Pattern.compile(regex).matcher("");
  }

  @NotNull
  public static Matcher compilePattern(@NotNull final String regex) {
    return compileRegex(regex);
  }

  /**
   * With multi, '^' and '$' also match at line breaks.
   */
  @NotNull
  public static Matcher compile(@NotNull final String regex, final boolean ignoreCase, final boolean multi) {
    final int flags = (ignoreCase ? Pattern.CASE_INSENSITIVE | Pattern.UNICODE_CASE : 0) | (multi ? Pattern.MULTILINE : 0);
    return Pattern.compile(regex, flags).matcher("");
  }
}
