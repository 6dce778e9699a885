package com.alvero.youmonitor.repository;

/**
 * What an EventVisitor does after visiting an event.
 */
public enum Result {
  /**
   * Goes on into the event's children.
   */
  CONTINUE,
  /**
   * Skips the event's children.
   */
  NEXT_SIBLING,
  /**
   * Ends the walk.
   */
  BREAK
}
