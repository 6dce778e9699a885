/*
 * Map from probe class name to activity mode, used as a value: the public constructors copy the
 * given map, and equality and hash code follow the map's contents. diff builds a new instance
 * holding only the entries whose mode differs between two instances. getModes hands out the
 * internal map itself, so changes made through it alter this instance.
 */
package com.alvero.ak.alarms;

import com.alvero.util.ArrayUtils;
import com.alvero.util.Assertions;
import com.alvero.api.ProbeActivityMode;

import java.util.HashMap;

import org.jetbrains.annotations.NotNull;

public final class ProbeModes {
  @NotNull private final HashMap<String, ProbeActivityMode> modes;

  /**
   * Used only by diff to start from an empty map.
   */
  private ProbeModes() {
    modes = new HashMap<>();
  }

  public ProbeModes(@NotNull HashMap<String, ProbeActivityMode> modes) {
    this.modes = new HashMap<>(modes);
  }

  public ProbeModes(@NotNull ProbeModes modes) {
    this.modes = new HashMap<String, ProbeActivityMode>(modes.modes);
  }

  @NotNull public HashMap<String, ProbeActivityMode> getModes() {
    HashMap<String, ProbeActivityMode> modes = this.modes;
    if (modes == null) {
      throw new IllegalStateException("Method must not return null");
    }
    return modes;
  }
  
  @NotNull public String[] getProbeClasses() {
    String[] probeClasses = ArrayUtils.toArray(modes.keySet());
    if (probeClasses == null) {
      throw new IllegalStateException("Method must not return null");
    }
    return probeClasses;
  }

  public boolean isEmpty() {
    return modes.isEmpty();
  }

  @NotNull public ProbeActivityMode getMode(@NotNull String probeClass) {
    ProbeActivityMode mode = modes.get(probeClass);
    // Asking for a class not in the map fails the assertion.
    if (mode == null) Assertions.fail();
    if (mode == null) {
      throw new IllegalStateException("Method must not return null");
    }
    return mode;
  }
  
  /**
   * Adds the class if absent, otherwise overwrites its mode.
   */
  public void setMode(@NotNull String probeClass, @NotNull ProbeActivityMode mode) {
    modes.put(probeClass, mode);
  }

  /**
   * @return the modes of the "to" instance whose values differ from those in the "from" instance. 
   */
  @NotNull public static ProbeModes diff(@NotNull ProbeModes from, @NotNull ProbeModes to) {
    ProbeModes result = new ProbeModes();
    for (String probeClass : to.getProbeClasses()) {
      ProbeActivityMode fromMode = from.getMode(probeClass);
      ProbeActivityMode toMode = to.getMode(probeClass);
      if (fromMode != toMode) {
        result.setMode(probeClass, toMode);
      }
    }
    if (result == null) {
      throw new IllegalStateException("Method must not return null");
    }
    return result;
  }
  
  @Override public boolean equals(Object obj) {
    if (this == obj) {
      return true;
    }
    if (!(obj instanceof ProbeModes)) {
      return false;
    }
    ProbeModes other = (ProbeModes) obj;
    if (!modes.equals(other.modes)) {
      return false;
    }
    return true;
  }
  
  @Override public int hashCode() {
    return modes.hashCode();
  }
  
}
