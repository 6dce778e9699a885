/*
 * Checks that HostPort parses "host:port" without an error and that the two-argument form takes
 * its port as given.
 */
package com.alvero.util;

import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;

class HostPortTest {
  @Test
  void parsesHostAndPortOrReportsTheError() {
    HostPort hp = new HostPort("example.org:8080");
    assertNull(hp.getErrorMessage());
    assertEquals("example.org", hp.host);
    assertEquals(8080, hp.port);

    HostPort withDefault = new HostPort("example.org", 10001);
    assertEquals("example.org", withDefault.host);
    assertEquals(10001, withDefault.port);

    // Each input lacks a port, has an empty host or empty port, has a non-numeric port, or has a
    // port above 65535. Each must report an error and leave host empty and port 0.
    for (String bad : new String[]{"example.org", ":80", "h:", "h:x", "h:70000"}) {
      HostPort failed = new HostPort(bad);
      assertNotNull(failed.getErrorMessage(), bad);
      assertEquals("", failed.host);
      assertEquals(0, failed.port);
    }
  }
}
