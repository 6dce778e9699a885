/*
 * Turns a 64-bit primitive date field into a UTC LocalDateTime, which getText formats to
 * milliseconds and readValue returns as the column value; LocalDateTime.MIN is the default handed
 * to the superclass.
 */
package com.alvero.i.b.column;

import com.alvero.heap.stats.ClassInfo;
import com.alvero.heap.stats.HeapSnapshot;

import java.time.Instant;
import java.time.LocalDateTime;
import java.time.ZoneOffset;
import java.time.format.DateTimeFormatter;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class DateTimeRenderer extends DefaultedValue {
    @NotNull private static final DateTimeFormatter dateFormatter = DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss.SSS");
    /**
     * Field initializers run after super(...) returns, so this sees classInfo as the superclass
     * constructor left it; -1 means neither name was found.
     */
    final int dateOffset = classInfo.indexOfPrimitiveFieldAny("dateData", "_dateData");
    public DateTimeRenderer(@NotNull ClassInfo forClass) {
        super(forClass, LocalDateTime.MIN);
    }

    @Override
    @NotNull
    public String getText(@NotNull HeapSnapshot heap, int objectId) {
        LocalDateTime date = readDateTime(heap, objectId);
        return date == null ? "" : date.format(dateFormatter);
    }

    @Nullable
    public LocalDateTime readDateTime(@NotNull HeapSnapshot snapshot, int objectId) {
        if(dateOffset == -1) return null;
        // The mask clears the top two bits before any arithmetic.
        long t = snapshot.readPrimitiveAt(objectId, dateOffset) & 0x3FFFFFFFFFFFFFFFL;
        // Subtracting the constant and dividing by 10000 gives epoch milliseconds: a raw value
        // equal to the constant yields 1970-01-01 00:00:00.000.
        t = (((t - 621355968000000000L) / 10000L));
        try {
            return LocalDateTime.ofInstant(Instant.ofEpochMilli(t), ZoneOffset.UTC);
        }catch(Throwable ignored) {
            return null;
        }
    }

    @Nullable
    @Override
    public Object readValue(@NotNull HeapSnapshot snapshot, int objectId) {
        return readDateTime(snapshot, objectId);
    }
}
