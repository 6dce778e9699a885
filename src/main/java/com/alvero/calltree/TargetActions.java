package com.alvero.calltree;

/**
 * Options of a back-trace tree that may change while it is shown.
 */
public interface TargetActions {
  /**
   * Whether frames outside the filters are folded into their callers.
   */
  boolean shouldCollapse();
}
