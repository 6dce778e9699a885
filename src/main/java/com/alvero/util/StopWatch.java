package com.alvero.util;

/**
 * One shared start time for the whole JVM; start and print calls from different threads share it.
 */
public final class StopWatch {
  private static long startTime;

  /**
   * An instance measures from its creation on its own; toString gives the time as "123 ms".
   */
  private final long created = System.nanoTime();

  @Override
  public String toString() {
    return (System.nanoTime() - created) / 1_000_000 + " ms";
  }

  public static void start() {
    startTime = System.nanoTime();
  }

  public static void printElapsed() {
    printElapsedWithLabel("");
  }

  public static void printElapsedWithLabel(final String label) {
    final long now = System.nanoTime();
    // Prints "Time 1.234 s" with no label, or "load: 1.234 s" with label "load".
    System.out.printf("%s%s%5.3f s\n", label, label.isEmpty() ? "Time " : ": ", (now - startTime) / 1e9);
  }
}
