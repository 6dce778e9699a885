package com.alvero.util;

import com.alvero.util.Logger2.Log;

import java.util.Map;
import java.util.Objects;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.Future;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Comparisons, rounding, alignment and hashing of numbers, plus a few small helpers shared by the
 * whole program.
 */
public final class MathUtil {
  private MathUtil() {
  }

  public static int compare(final int a, final int b) {
    return Integer.compare(a, b);
  }

  public static int compare(final long a, final long b) {
    return Long.compare(a, b);
  }

  public static int compareLongs(final long a, final long b) {
    return Long.compare(a, b);
  }

  public static int compareLong(final long a, final long b) {
    return Long.compare(a, b);
  }

  public static int compareValues(final long a, final long b) {
    return Long.compare(a, b);
  }

  public static int compareDoubles(final double a, final double b) {
    return Double.compare(a, b);
  }

  public static int compareDouble(final double a, final double b) {
    return Double.compare(a, b);
  }

  public static int compareStrings(@NotNull final String a, @NotNull final String b) {
    return a.compareTo(b);
  }

  /**
   * Null sorts before any value.
   */
  public static <T extends Comparable<? super T>> int compareNullable(@Nullable final T a, @Nullable final T b) {
    if (a == null) return b == null ? 0 : -1;
    if (b == null) return 1;
    return a.compareTo(b);
  }

  public static int round(final double value) {
    return (int)Math.round(value);
  }

  public static int roundToInt(final double value) {
    return (int)Math.round(value);
  }

  public static int toInt(final double value) {
    return (int)Math.round(value);
  }

  /**
   * The smaller of the two; it always fits an int when either argument is an int.
   */
  public static int min(final long a, final long b) {
    return (int)Math.min(a, b);
  }

  public static int minIntLong(final int a, final long b) {
    return (int)Math.min(a, b);
  }

  public static int clampToInt(final long value, final int max) {
    return (int)Math.min(value, max);
  }

  /**
   * Rounds up to a multiple of 8, the object alignment of the JVM heap. Example: 44 gives 48.
   */
  public static long alignToEight(final long size) {
    return (size + 7) & ~7L;
  }

  public static long align(final long size) {
    return alignToEight(size);
  }

  /**
   * The first two fractional digits of a non-negative value, truncated. Example: 40.96 gives "96",
   * 2.5 gives "50".
   */
  @NotNull
  public static String formatRatio(final double value) {
    final long hundredths = Math.min(99, Math.round((Math.abs(value) - Math.floor(Math.abs(value))) * 100));
    return hundredths < 10 ? "0" + hundredths : Long.toString(hundredths);
  }

  @NotNull
  public static String formatDecimal(final double value) {
    return formatRatio(value);
  }

  @NotNull
  public static String formatFraction(final double value) {
    return formatRatio(value);
  }

  public static int hash(@Nullable final Object... values) {
    return Objects.hash(values);
  }

  public static int hashPair(final int a, final int b) {
    return 31 * a + b;
  }

  public static int combineHash(final int... hashes) {
    int result = 0;
    for (int hash : hashes) {
      result = 31 * result + hash;
    }
    return result;
  }

  /**
   * The same result in either argument order.
   */
  public static int combineHashes(final int a, final int b) {
    return a ^ b;
  }

  /**
   * Sleeps, ending early when the thread is interrupted; the interrupt flag is kept set then.
   */
  public static void sleep(final long millis) {
    try {
      Thread.sleep(millis);
    } catch (InterruptedException e) {
      Thread.currentThread().interrupt();
    }
  }

  public static void pause(final long millis) {
    sleep(millis);
  }

  /**
   * Waits for the future. An exception from its task is rethrown unchecked.
   */
  public static <T> T getResult(@NotNull final Future<T> future) {
    try {
      return future.get();
    } catch (InterruptedException e) {
      Thread.currentThread().interrupt();
      throw new WrappedException(e);
    } catch (ExecutionException e) {
      final Throwable cause = e.getCause();
      if (cause instanceof RuntimeException) throw (RuntimeException)cause;
      if (cause instanceof Error) throw (Error)cause;
      throw new WrappedException(cause != null ? cause : e);
    }
  }

  /**
   * Puts the "key=value" of a line into the map, both sides trimmed; a line without '=' is skipped.
   */
  @SuppressWarnings("unchecked")
  public static void putKeyValue(@NotNull final Map map, @NotNull final String line) {
    final int eq = line.indexOf('=');
    if (eq < 0) return;
    map.put(line.substring(0, eq).trim(), line.substring(eq + 1).trim());
  }

  /**
   * Asks the JVM to free memory before a memory-hungry operation.
   */
  public static void forceGc() {
    System.gc();
  }

  public static void unreachable() {
    throw new AssertionError("Unreachable code reached");
  }

  public static void shouldNotReachHere() {
    unreachable();
  }

  public static void assertNotReached() {
    unreachable();
  }

  public static void assertionFailed() {
    throw new AssertionError("Assertion failed");
  }

  /**
   * Logs the unexpected state with its stack trace; the caller goes on.
   */
  public static void reportUnexpected() {
    Log.error(new AssertionError("Unexpected state"));
  }

  public static void warnUnexpected() {
    reportUnexpected();
  }

  /**
   * Marks a branch that deliberately does nothing.
   */
  public static void noop() {
  }

  public static void noOp() {
  }

  public static void nop() {
  }

  public static void doNothing() {
  }

  public static void skip() {
  }

  public static void noteReuse() {
  }

  public static void reset() {
  }

  public static void isSupported() {
  }

  public static void resetPointerState() {
  }
}
