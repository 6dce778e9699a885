package com.alvero.youmonitor;

import org.jetbrains.annotations.NotNull;

/**
 * What a number shown for a build or an event tree measures.
 */
public enum MetricKind {
  /**
   * Event durations.
   */
  DEFAULT("Duration"),
  /**
   * The largest memory use an event reported.
   */
  MEMORY("Memory"),
  /**
   * CPU time the events reported, summed.
   */
  CPU("CPU time"),
  /**
   * Bytes read and written by the events, summed.
   */
  IO("I/O"),
  /**
   * Tests that failed.
   */
  FAILURES("Failed tests"),
  /**
   * Database queries made.
   */
  QUERIES("Queries"),
  /**
   * Time spent in timed tests, summed.
   */
  TEST_TIME("Test time");

  @NotNull
  private final String myName;

  MetricKind(@NotNull String name) {
    myName = name;
  }

  @Override
  public String toString() {
    return myName;
  }
}
