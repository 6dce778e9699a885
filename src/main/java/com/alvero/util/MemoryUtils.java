package com.alvero.util;

/**
 * Asks the JVM to collect garbage, including objects waiting for finalization.
 */
public final class MemoryUtils {
  private MemoryUtils() {
  }

  public static void forceGc() {
    System.gc();
    System.runFinalization();
    System.gc();
  }
}
