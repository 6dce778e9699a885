package com.alvero.util;

import com.alvero.util.Logger2.Log;

import java.util.Objects;

import org.jetbrains.annotations.Nullable;

/**
 * Precondition checks. The fail family throws AssertionError; the report family logs the failure
 * with its stack trace and lets the caller go on.
 */
public final class Checks {
  private Checks() {
  }

  public static void fail() {
    throw new AssertionError("Check failed");
  }

  public static void assertionFailed() {
    fail();
  }

  public static void assertFailed() {
    fail();
  }

  public static void verify() {
    fail();
  }

  public static void unreachable() {
    throw new AssertionError("Unreachable code reached");
  }

  public static void failEmpty() {
    throw new AssertionError("Unexpected empty value");
  }

  public static void throwNpe() {
    throw new NullPointerException();
  }

  public static void reportFailure() {
    Log.error(new AssertionError("Check failed"));
  }

  public static void reportNull() {
    Log.error(new AssertionError("Unexpected null or negative value"));
  }

  public static void assertEquals(final int expected, final int actual) {
    if (expected != actual) throw new AssertionError("Expected " + expected + " but was " + actual);
  }

  public static void checkFormat(@Nullable final Object expected, @Nullable final Object actual) {
    if (!Objects.equals(expected, actual)) throw new AssertionError("Expected " + expected + " but was " + actual);
  }

  /**
   * Fails if the array or any of its elements is null.
   */
  public static void checkNoNulls(@Nullable final Object[] array) {
    Assertions.assertNoNullElements(array);
  }

  public static void checkElements(@Nullable final Object[] array) {
    Assertions.assertNoNullElements(array);
  }

  public static void requireNonNullElements(@Nullable final Object[] array) {
    Assertions.assertNoNullElements(array);
  }

  public static void checkNotNull(@Nullable final Object[] array) {
    Assertions.assertNoNullElements(array);
  }

  /**
   * Fails if the array is null or empty, or holds a null.
   */
  public static void checkNotEmpty(@Nullable final Object[] array) {
    Assertions.assertNoNullElements(array);
    if (array.length == 0) failEmpty();
  }

  public static void checkNonEmpty(@Nullable final Object[] array) {
    checkNotEmpty(array);
  }
}
