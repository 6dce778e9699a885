/*
 * Assertion helpers for internal checks: the fail-style methods throw AssertionError at once,
 * whatever the JVM's -ea setting, while reportFailure and reportError log an AssertionError
 * through Log.error and return. Many methods are plain aliases that forward to fail or
 * assertNoNullElements, so they share one message and behaviour.
 */
package com.alvero.util;

import com.alvero.util.Logger2.Log;

import java.awt.EventQueue;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Internal consistency checks. The fail family throws AssertionError; the report family logs the
 * failure with its stack trace and lets the caller go on.
 */
public final class Assertions {
  private Assertions() {
  }

  public static void fail() {
    throw new AssertionError("Assertion failed");
  }

  public static void assertionFailed() {
    fail();
  }

  public static void check() {
    fail();
  }

  public static void assertFail() {
    fail();
  }

  public static void assertInvariant() {
    fail();
  }

  public static void unexpected() {
    fail();
  }

  public static void unreachable() {
    throw new AssertionError("Unreachable code reached");
  }

  public static void failNull() {
    throw new AssertionError("Unexpected null");
  }

  public static void reportFailure() {
    Log.error(new AssertionError("Assertion failed"));
  }

  public static void reportError() {
    reportFailure();
  }

  public static void checkEquals(final int expected, final int actual) {
    if (expected != actual) throw new AssertionError("Expected " + expected + " but was " + actual);
  }

  public static void assertEventDispatchThread() {
    // Throws unless the current thread is the AWT event dispatch thread.
    if (!EventQueue.isDispatchThread()) throw new AssertionError("Must be called on the event dispatch thread");
  }

  public static void assertUiThread() {
    assertEventDispatchThread();
  }

  /**
   * Fails if the array or any of its elements is null.
   */
  public static void assertNoNullElements(@Nullable final Object[] array) {
    // A null array throws with the unexpected-null message, so the loop below never reads through
    // a null reference.
    if (array == null) failNull();
    for (int i = 0; i < array.length; i++) {
      // The message gives the first null's index: for {a, null, null} it reports Element 1.
      if (array[i] == null) throw new AssertionError("Element " + i + " is null");
    }
  }

  public static void checkNoNulls(@Nullable final Object[] array) {
    assertNoNullElements(array);
  }

  public static void requireNoNulls(@Nullable final Object[] array) {
    assertNoNullElements(array);
  }

  public static void assertNotNullElements(@Nullable final Object[] array) {
    assertNoNullElements(array);
  }

  public static void checkNotNullElements(@Nullable final Object[] array) {
    assertNoNullElements(array);
  }

  public static void checkElements(@NotNull final Object[] array) {
    assertNoNullElements(array);
  }
}
