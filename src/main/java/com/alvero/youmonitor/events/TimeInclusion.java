package com.alvero.youmonitor.events;

/**
 * INCLUSIVE is the only position the start time lookup accepts.
 */
public enum TimeInclusion {
  INCLUSIVE
}
