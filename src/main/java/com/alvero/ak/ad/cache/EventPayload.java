package com.alvero.ak.ad.cache;

import com.alvero.snapshot2.ProfileDb;
import com.alvero.ak.ad.model.HoverResult;

import org.jetbrains.annotations.NotNull;

/**
 * Hover data for one slot, stored in a HoverResult under FACTORY. Instances are built only through
 * create.
 */
public final class EventPayload {
    @NotNull
    public static final HoverResult.DataKey<EventPayload> FACTORY = new HoverResult.DataKey<>();

    @NotNull
    private final ProfileDb myDb;

    @NotNull
    public final Slot event;

    private EventPayload(@NotNull ProfileDb myDb, @NotNull Slot event) {
        this.myDb = myDb;
        this.event = event;
    }

    @NotNull
    public static HoverResult create(@NotNull ProfileDb database, @NotNull Slot event) {
        HoverResult result = new HoverResult(event.getDurationMillis());
        result.put(FACTORY, new EventPayload(database, event));
        return result;
    }

    /**
     * Becomes false once the database row index no longer holds the slot's key.
     */
    public boolean isEnabled() {
        return myDb.rowIndex.contains(event.key);
    }

    @Override
    public String toString() {
        return "EventPayload@" + hashCode() + "{event=" + event + "}";
    }
}
