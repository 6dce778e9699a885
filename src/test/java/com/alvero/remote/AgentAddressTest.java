/*
 * Checks AgentAddress.parsePorts: comma-separated ports and inclusive ranges expand into one
 * ordered int array, and malformed text yields null.
 */
package com.alvero.remote;

import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

class AgentAddressTest {
  @Test
  void portListExpandsRanges() {
    // 10001-10010 gives 10 ports and the two singles make 12; a space after a comma is accepted.
    int[] ports = AgentAddress.parsePorts("10001-10010, 10020,10021");
    assertEquals(12, ports.length);
    assertEquals(10001, ports[0]);
    assertEquals(10010, ports[9]);
    assertArrayEquals(new int[]{10020, 10021}, new int[]{ports[10], ports[11]});
    assertArrayEquals(new int[]{65535}, AgentAddress.parsePorts("65535"));
  }

  @Test
  void badPortListsAreRefused() {
    for (String text : new String[]{"", " ", "abc", "10001-", "-10001", "10010-10001", "0", "65536", "10001,,10002", "1-2-3", "+80"}) {
      // The input text doubles as the failure message, so a failure names the input that was not
      // refused.
      assertNull(AgentAddress.parsePorts(text), text);
    }
  }
}
