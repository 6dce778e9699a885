package com.alvero.api;

/**
 * Whether a probe of the agent records events. The values travel in requests 104900 and 105000.
 */
public enum ProbeActivityMode {
  OFF(0),
  ON(1),
  /**
   * The probe switches itself on and off, for example with the profiling mode it needs.
   */
  AUTO(2);

  public final int myValue;

  ProbeActivityMode(int value) {
    myValue = value;
  }
}
