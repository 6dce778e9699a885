package com.alvero.util;

import java.io.IOException;
import java.io.InputStreamReader;

import org.jetbrains.annotations.NotNull;

public final class ConsoleInput {
  @NotNull
  public static String readLine() {
    do {
      System.out.print(">");
      char[] cbuf = new char[1024];
      int len;
      try {
        len = new InputStreamReader(System.in).read(cbuf, 0, cbuf.length);
        if (len < 0) System.exit(1);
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

  /**
   * Prompts again until the whole trimmed line parses as an int.
   */
  public static int readInt() {
    do {
      try {
        return Integer.parseInt(readLine());
      } catch (NumberFormatException nfe) {
        System.out.println("Not a number. Please re-enter.");
      }
    } while (true);
  }
}
