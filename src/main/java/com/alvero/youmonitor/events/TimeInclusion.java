package com.alvero.youmonitor.events;

/**
 * INCLUSIVE is the only position the duration lookup accepts.
 */
public enum TimeInclusion {
  INCLUSIVE
}
