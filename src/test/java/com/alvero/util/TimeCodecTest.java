/*
 * Checks TimeCodec's fixed and built patterns and its day conversions.
 */
package com.alvero.util;

import org.junit.jupiter.api.Test;

import java.time.Instant;

import static org.junit.jupiter.api.Assertions.assertEquals;

class TimeCodecTest {
  @Test
  void expiryDatesParseAndDaysCount() {
    assertEquals(Instant.parse("2021-06-28T11:00:00Z"), TimeCodec.DATE_TIME.parse("2021-06-28 11:00:00 +0000"));
    Instant built = TimeCodec.forPattern("yyyyMMddkkmm").parse("202106281002");
    assertEquals("June 28, 2021 10:02", TimeCodec.DISPLAY.format(built));

    long day = TimeCodec.toMillis(1);
    assertEquals(86_400_000L, day);
    // toDays rounds down, while toDaysLeft rounds up: 1 ms gives 1 day, and a day plus 1 ms gives
    // 2.
    assertEquals(0, TimeCodec.toDays(day - 1));
    assertEquals(1, TimeCodec.toDaysLeft(1));
    assertEquals(2, TimeCodec.toDaysLeft(day + 1));
  }
}
