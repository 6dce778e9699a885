/*
 * Calls Checks.fail() when the current thread is not the AWT event-dispatch thread, unless the
 * public checksDisabled switch is set.
 */
package com.alvero.util;

import java.awt.EventQueue;

public final class EventThreadGuard {
  private EventThreadGuard() {
  }

  public static boolean checksDisabled = false;

  public static void checkOffEventThread() {
    if (!checksDisabled && !EventQueue.isDispatchThread()) {
      Checks.fail();
    }
  }
}
