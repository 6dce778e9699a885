/*
 * Checks how GsonHolder.compactGson writes and reads an Instant field: as an ISO date-time to the
 * millisecond, parsing ISO text with an offset into the same instant, and refusing text in another
 * format.
 */
package com.alvero.dialog.json;

import com.alvero.util.InvalidDataException;
import org.junit.jupiter.api.Test;

import java.time.Instant;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

class InstantAdapterTest {
  static final class Stamped {
    Instant at;
  }

  @Test
  void instantsTravelAsIsoDateTimesToTheMillisecond() {
    Stamped s = new Stamped();
    // The microseconds 123456 are cut to 123 ms on writing, so reading back gives .123Z.
    s.at = Instant.parse("2021-06-28T11:00:00.123456Z");
    String json = GsonHolder.compactGson.toJson(s);
    assertEquals("{\"at\":\"2021-06-28T11:00:00.123Z\"}", json);
    assertEquals(Instant.parse("2021-06-28T11:00:00.123Z"), GsonHolder.compactGson.fromJson(json, Stamped.class).at);

    // 13:00 at +02:00 is the same instant as 11:00 UTC.
    Stamped offset = GsonHolder.compactGson.fromJson("{\"at\":\"2021-06-28T13:00:00+02:00\"}", Stamped.class);
    assertEquals(Instant.parse("2021-06-28T11:00:00Z"), offset.at);

    // A non-ISO date such as this one fails with InvalidDataException.
    assertThrows(InvalidDataException.class, () -> GsonHolder.compactGson.fromJson("{\"at\":\"28.06.2021\"}", Stamped.class));
  }
}
