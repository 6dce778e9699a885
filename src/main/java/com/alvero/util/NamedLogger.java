package com.alvero.util;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

import org.jetbrains.annotations.NotNull;

/**
 * Prints messages of a small standalone process to its standard output, where the process that
 * started it collects them. A simple logger prints the bare message; otherwise each line starts
 * with the time and the logger's name.
 */
public final class NamedLogger {
  @NotNull private final String name;
  private final boolean simple;

  public NamedLogger(@NotNull String name, boolean simple) {
    this.name = name;
    this.simple = simple;
  }

  public void log(@NotNull String message) {
    if (simple) {
      System.out.println(message);
    } else {
      System.out.println(new SimpleDateFormat("HH:mm:ss.SSS", Locale.US).format(new Date()) + " [" + name + "] " + message);
    }
    System.out.flush();
  }
}
