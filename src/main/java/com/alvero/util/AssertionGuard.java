/*
 * Throws a RuntimeException to fail fast unless this class's desired assertion status, read once
 * at class load, shows assertions enabled.
 */
package com.alvero.util;

public class AssertionGuard {

  private static final boolean assertionsOff = !AssertionGuard.class.desiredAssertionStatus();

  public static void ensureAssertionsEnabled() {
    boolean enabled = false;
    if (!assertionsOff) {
      enabled = true;
      boolean b = true;
      assert enabled = b;
    }
    if (!enabled) {
      throw new RuntimeException("Must run with assertions enabled (-ea)");
    }
  }
}
