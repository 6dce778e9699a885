package com.alvero.util;

import java.util.ArrayList;
import java.util.List;

import org.jetbrains.annotations.NotNull;

/**
 * Splits a command line typed as one string into arguments, and joins arguments back into one.
 */
public final class CommandLine {
  private CommandLine() {
  }

  /**
   * Arguments are separated by blanks; double quotes group blanks into an argument and are
   * dropped, and a backslash before a double quote keeps the quote. Example: a "b c" d\"e gives
   * [a, b c, d"e]. The list may be modified.
   */
  @NotNull
  public static List<String> split(@NotNull final String commandLine) {
    final List<String> result = new ArrayList<>();
    final StringBuilder current = new StringBuilder();
    boolean inArgument = false;
    boolean quoted = false;
    for (int i = 0; i < commandLine.length(); i++) {
      final char c = commandLine.charAt(i);
      if (c == '\\' && i + 1 < commandLine.length() && commandLine.charAt(i + 1) == '"') {
        current.append('"');
        inArgument = true;
        i++;
      } else if (c == '"') {
        quoted = !quoted;
        inArgument = true;
      } else if (Character.isWhitespace(c) && !quoted) {
        if (inArgument) result.add(current.toString());
        current.setLength(0);
        inArgument = false;
      } else {
        current.append(c);
        inArgument = true;
      }
    }
    if (inArgument) result.add(current.toString());
    return result;
  }

  @NotNull
  public static List<String> splitArguments(@NotNull final String commandLine) {
    return split(commandLine);
  }

  /**
   * The arguments separated by spaces; an empty one, or one with a blank or a double quote, is put
   * in double quotes with its quotes escaped, so that split gives the arguments back.
   */
  @NotNull
  public static String join(@NotNull final List<String> arguments) {
    final StringBuilder sb = new StringBuilder();
    for (String argument : arguments) {
      if (sb.length() > 0) sb.append(' ');
      final boolean quote = argument.isEmpty() || argument.chars().anyMatch(c -> Character.isWhitespace(c) || c == '"');
      if (quote) sb.append('"').append(argument.replace("\"", "\\\"")).append('"');
      else sb.append(argument);
    }
    return sb.toString();
  }
}
