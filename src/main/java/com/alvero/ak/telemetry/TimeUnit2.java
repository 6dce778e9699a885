package com.alvero.ak.telemetry;

/**
 * The smallest unit a formatted duration or clock time shows.
 */
public enum TimeUnit2 {
  MILLIS,
  SECONDS,
  MINUTES,
  HOURS
}
