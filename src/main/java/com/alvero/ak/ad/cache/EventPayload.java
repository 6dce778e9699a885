/*
 * Attaches a timeline event, together with the database it came from, to a HoverResult. The result
 * is stamped with the event's start time in milliseconds, and the payload is stored under the
 * shared FACTORY key.
 */
package com.alvero.ak.ad.cache;

import com.alvero.snapshot2.SnapshotDatabase;
import com.alvero.ak.ad.model.HoverResult;

import org.jetbrains.annotations.NotNull;

public final class EventPayload {
    /**
     * Callers read the payload back out of a HoverResult with this key.
     */
    @NotNull
    public static final HoverResult.DataKey<EventPayload> FACTORY = new HoverResult.DataKey<>();

    @NotNull
    private final SnapshotDatabase myDb;

    @NotNull
    public final Slot event;

    private EventPayload(@NotNull SnapshotDatabase myDb, @NotNull Slot event) {
        this.myDb = myDb;
        this.event = event;
    }

    @NotNull
    public static HoverResult create(@NotNull SnapshotDatabase database, @NotNull Slot event) {
        HoverResult result = new HoverResult(event.getStartTimeMillis());
        result.put(FACTORY, new EventPayload(database, event));
        return result;
    }

    /**
     * False once the event's key is no longer in the database's row index.
     */
    public boolean isEnabled() {
        return myDb.rowIndex.containsKey(event.key);
    }

    @Override
    public String toString() {
        return "EventPayload@" + hashCode() + "{event=" + event + "}";
    }
}
