/*
 * Computes the single number a build shows for a metric kind from the build's event list. Each
 * kind picks its own event class and folds the matches into a maximum, a sum or a count.
 */
package com.alvero.youmonitor.repository;

import com.alvero.youmonitor.LogEvent;
import com.alvero.youmonitor.MetricKind;
import com.alvero.youmonitor.cpu.CpuEvent;
import com.alvero.youmonitor.io.IoEvent;
import com.alvero.youmonitor.memory.MemoryEvent;
import com.alvero.youmonitor.tests.TestEvent;
import com.alvero.youmonitor.timing.QueryEvent;
import com.alvero.youmonitor.timing.TimedTestEvent;

import java.util.List;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * The number a build shows for a metric kind.
 */
final class OutputFormat {
  private OutputFormat() {
  }

  /**
   * Null when the build has no event the kind is measured from.
   */
  @Nullable
  static Long computeValue(@NotNull Session2 run, @NotNull MetricKind kind, @NotNull List<LogEvent> events) {
    // Stays null until an event of the kind's class is seen, so a build without such events yields
    // null rather than zero.
    Long result = null;
    switch (kind) {
      case DEFAULT:
        // The build's duration needs no events.
        return run.getDuration();
      case MEMORY:
        for (LogEvent event : events) {
          // Peak value: memory events of 300 and 500 give 500.
          if (event instanceof MemoryEvent) result = Math.max(result != null ? result : 0, ((MemoryEvent) event).getValue());
        }
        return result;
      case CPU:
        for (LogEvent event : events) {
          // Total value: CPU events of 3 and 5 give 8.
          if (event instanceof CpuEvent) result = (result != null ? result : 0) + ((CpuEvent) event).getValue();
        }
        return result;
      case IO:
        for (LogEvent event : events) {
          if (event instanceof IoEvent) result = (result != null ? result : 0) + ((IoEvent) event).getValue();
        }
        return result;
      case FAILURES:
        for (LogEvent event : events) {
          // Counts failed tests; a build with tests but no failures gives 0, not null.
          if (event instanceof TestEvent) result = (result != null ? result : 0) + (event.failure != null ? 1 : 0);
        }
        return result;
      case QUERIES:
        for (LogEvent event : events) {
          // Counts query events regardless of their values.
          if (event instanceof QueryEvent) result = (result != null ? result : 0) + 1;
        }
        return result;
      case TEST_TIME:
        for (LogEvent event : events) {
          // Sums the durations of timed test events.
          if (event instanceof TimedTestEvent) result = (result != null ? result : 0) + event.getDuration();
        }
        return result;
      default:
        // A kind without a case here throws IllegalArgumentException naming the kind.
        throw new IllegalArgumentException(kind.name());
    }
  }
}
