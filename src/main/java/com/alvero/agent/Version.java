/*
 * Wraps a version number and records whether it had exactly three segments. Other input is
 * replaced by a fixed fallback number and marked not well formed. Comparison requires both sides
 * to be well formed. CURRENT is this build's version; it names agent copy directories and decides
 * whether a copied agent is stale.
 */
package com.alvero.agent;

import com.alvero.util.Checks;
import com.alvero.util.VersionNumber;

import org.jetbrains.annotations.NotNull;

public class Version {
  private static final int SEGMENT_COUNT = 3;

  private final boolean wellFormed;
  private final @NotNull VersionNumber version;
  public static final @NotNull Version CURRENT = new Version("2021.6.257");

  /**
   * Falls back to "running_from_sources" when CURRENT is not well formed.
   */
  public static @NotNull String getVersionName() {
    return CURRENT.isWellFormed() ? CURRENT.version.getText() : "running_from_sources";
  }

  /**
   * Any text whose VersionNumber length is not SEGMENT_COUNT keeps the fallback number with
   * wellFormed false, so callers must check isWellFormed before comparing.
   */
  public Version(@NotNull String text) {
    VersionNumber v = new VersionNumber(text);
    if (v.length() == SEGMENT_COUNT) {
      wellFormed = true;
      version = v;
    } else {
      wellFormed = false;
      version = new VersionNumber("2021.4.1");
    }
  }

  public boolean isWellFormed() {
    return wellFormed;
  }

  /**
   * Checks.fail is called if either side is not well formed; otherwise the result follows
   * VersionNumber ordering.
   */
  public int compareTo(@NotNull Version that) {
    if (!isWellFormed()) {
      Checks.fail();
    }
    if (!that.isWellFormed()) {
      Checks.fail();
    }
    return version.compareTo(that.version);
  }

  /**
   * Joins the first two segments with a dot.
   */
  public @NotNull String getMajorMinor() {
    final int s0 = version.getSegment(0);
    final int s1 = version.getSegment(1);
    return s0 + "." + s1;
  }
}
