package com.alvero.ak.ad.model;

/**
 * How chart times are shown ("Show Time as"): as time since the profiled application started, or
 * as wall clock time.
 */
public enum TimeUnit2 {
  UPTIME,
  CLOCK_TIME
}
