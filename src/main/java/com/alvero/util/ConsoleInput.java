/*
 * Reads trimmed lines from standard input after printing a ">" prompt, and readInt repeats reading
 * until a line parses as an int. Reaching end of input exits the JVM with status 1 instead of
 * returning.
 */
package com.alvero.util;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;

import org.jetbrains.annotations.NotNull;

public final class ConsoleInput {
  private static final BufferedReader IN = new BufferedReader(new InputStreamReader(System.in));

  @NotNull
  public static String readLine() {
    do {
      System.out.print(">");
      char[] cbuf;
      int len;
      try {
        // A null line means end of input and ends the process; an IOException is rethrown
        // unchecked.
        final String line = IN.readLine();
        if (line == null) System.exit(1);
        cbuf = line.toCharArray();
        len = cbuf.length;
      } catch (IOException e) {
        throw new RuntimeException(e);
      }
      try {
        final String result = new String(cbuf, 0, len).trim();
        if (result == null) {
          throw new IllegalStateException("Method must not return null");
        }
        return result;
      } catch (NumberFormatException nfe) {
        System.out.println("Not a number. Please re-enter.");
      }
    } while (true);
  }

  public static int readInt() {
    do {
      try {
        // Each failed parse prints a message and prompts again; e.g. input " 42 " is trimmed to
        // "42" and returns 42.
        return Integer.parseInt(readLine());
      } catch (NumberFormatException nfe) {
        System.out.println("Not a number. Please re-enter.");
      }
    } while (true);
  }
}
