package com.alvero.ui;

/** Drops UI state that would keep the components of closed snapshots reachable. */
public final class UiCleanup {
  private UiCleanup() {
  }

  public static void clear() {
    FocusStateStack.clear();
  }
}
