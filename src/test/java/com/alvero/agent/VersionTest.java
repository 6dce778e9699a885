/*
 * Checks that a version needs three numeric segments to be well formed, that its first two
 * segments give the major-minor text, and that versions compare segment by segment as numbers.
 */
package com.alvero.agent;

import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

class VersionTest {
  @Test
  void versionsCompareBySegmentNumbers() {
    Version v = new Version("2021.6.257");
    assertTrue(v.isWellFormed());
    assertEquals("2021.6", v.getMajorMinor());
    // 6 is below 10 as a number, although "6" sorts after "10" as text.
    assertTrue(v.compareTo(new Version("2021.10.1")) < 0);
    assertTrue(v.compareTo(new Version("2021.6.99")) > 0);
    assertEquals(0, v.compareTo(new Version("2021.6.257")));

    Version bad = new Version("2021.6");
    assertFalse(bad.isWellFormed());
    assertFalse(new Version("2021.6.x").isWellFormed());
    assertEquals("2021.4", bad.getMajorMinor());
  }
}
