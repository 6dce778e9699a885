/*
 * Rebuilds a ZonedDateTime from the object's zone, offset and dateTime reference fields. Each
 * referenced object is decoded with TypedValue.readValueAs through that object's own class
 * attribute. A zone that fails to parse falls back to the offset. The result is null when no zone
 * or no date-time is found, and DefaultedValue then sorts such objects at LocalDateTime.MIN in
 * ZoneOffset.MIN.
 */
package com.alvero.i.b.column;

import com.alvero.heap.stats.ClassInfo;
import com.alvero.heap.stats.HeapSnapshot;

import java.time.LocalDateTime;
import java.time.ZoneId;
import java.time.ZoneOffset;
import java.time.ZonedDateTime;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class ZonedDateTimeValue extends DefaultedValue {
  protected final int offsetIndex;
  protected final int dateTimeIndex;
  protected final int zoneIndex;

  public ZonedDateTimeValue(@NotNull ClassInfo classInfo) {
    super(classInfo, ZonedDateTime.of(LocalDateTime.MIN, ZoneOffset.MIN));
    this.offsetIndex = classInfo.indexOfInstanceField("offset");
    this.dateTimeIndex = classInfo.indexOfInstanceField("dateTime");
    this.zoneIndex = classInfo.indexOfInstanceField("zone");
  }

  @Nullable
  public ZonedDateTime readZonedDateTime(@NotNull HeapSnapshot snapshot, int objectId) {
    if(snapshot == null) { throw new IllegalArgumentException("Parameter 1 must not be null"); } else {
      if(this.offsetIndex != -1 && this.dateTimeIndex != -1 && this.zoneIndex != -1) {
        // The zone object is expected to decode to its id string, which ZoneId.of then parses.
        String zoneName = readValueAs(snapshot, snapshot.referenceAt(objectId, 1 + this.zoneIndex), String.class);
        ZoneId zone = null;

        try {
          zone = zoneName != null?ZoneId.of(zoneName):null;
        } catch (Throwable ignored) {
          // an unusable zone id falls back to the offset below
        }

        ZoneOffset offset = (ZoneOffset)readValueAs(snapshot, snapshot.referenceAt(objectId, 1 + this.offsetIndex), ZoneOffset.class);
        if(zone == null) {
          // ZoneOffset is itself a ZoneId, so a fixed offset can serve as the zone.
          zone = offset;
        }

        LocalDateTime dateTime = (LocalDateTime)readValueAs(snapshot, snapshot.referenceAt(objectId, 1 + this.dateTimeIndex), LocalDateTime.class);
        // The offset is passed as the preferred offset, which ofLocal uses to choose between the
        // two valid offsets in an overlap; it may be null.
        return zone != null && dateTime != null?ZonedDateTime.ofLocal(dateTime, zone, offset):null;
      } else {
        return null;
      }
    }
  }

  @Override
  @Nullable
  public Object readValue(@NotNull HeapSnapshot snapshot, int objectId) {
    if(snapshot == null) { throw new IllegalArgumentException("Parameter 1 must not be null"); } else {
      return this.readZonedDateTime(snapshot, objectId);
    }
  }
}
