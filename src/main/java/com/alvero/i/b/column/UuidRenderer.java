/*
 * Rebuilds a UUID from the object's 16 raw bytes, with the first eight forming the most
 * significant half; the superclass receives a UUID of two zero longs as the default.
 */
package com.alvero.i.b.column;

import com.alvero.heap.stats.ClassInfo;
import com.alvero.heap.stats.HeapSnapshot;

import java.util.UUID;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class UuidRenderer extends DefaultedValue {
    public UuidRenderer(@NotNull ClassInfo classInfo) {
        super(classInfo, new UUID(0L, 0L));
    }

    @Nullable
    public UUID readUuid(@NotNull HeapSnapshot heap, int objectId) {
        byte[] bytes = heap.readBytes(objectId, false);
        // No bytes returns the default, cast to UUID; any length other than 16 returns null.
        if(bytes == null) return (UUID) defaultValue;
        if(bytes.length != 16) return null;

        long msb = 0;
        // Big-endian; & 0xFF stops sign extension. Bytes 00 01 02 03 04 05 06 07 give msb
        // 0x0001020304050607.
        for(int i = 0; i < 8; i++) msb = (msb << 8) | (((long)bytes[i]) & 0xFF);
        long lsb = 0;
        for(int i = 8; i < 16; i++) lsb = (lsb << 8) | (((long)bytes[i]) & 0xFF);

        return new UUID(msb, lsb);
    }

    @Nullable
    @Override
    public Object readValue(@NotNull HeapSnapshot snapshot, int objectId) {
        return readUuid(snapshot, objectId);
    }
}
