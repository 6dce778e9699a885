package com.alvero.util;

/**
 * Throws unless the JVM runs with assertions enabled for this class.
 */
public class AssertionGuard {

  private static final boolean assertionsOff = !AssertionGuard.class.desiredAssertionStatus();

  public static void ensureAssertionsEnabled() {
    boolean anabled = false;
    if (!assertionsOff) {
      anabled = true;
      boolean b = true;
      // The assignment runs only when assertions are on.
      assert anabled = b;
    }
    if (!anabled) {
      throw new RuntimeException("Must run with assertions enabled (-ea)");
    }
  }
}
