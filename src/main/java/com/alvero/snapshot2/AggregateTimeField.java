/*
 * Exposes a per-row aggregate wall time as a hidden numeric column. Values are not computed here
 * but read by row index from a map supplied at construction, and the display name switches between
 * microsecond and millisecond labels on a global formatter flag.
 */
package com.alvero.snapshot2;

import com.alvero.collections.primitive.IntLongMap;
import com.alvero.ak.alarms.ColumnFormatter;

import org.jetbrains.annotations.NotNull;

/**
 * Aggregate wall time of an event: its own wall time plus the wall times of all dependent events. */
public final class AggregateTimeField extends PoolObjectCounter {
    @NotNull private final IntLongMap timeSource;

    /**
     * timeSource must already hold the value for each row; the super call passes index -1 and a
     * fixed internal field name to the base class.
     */
    AggregateTimeField(@NotNull EventTable table, @NotNull IntLongMap timeSource) {
        super(table, -1, "__aggregate_time_ns");
        this.timeSource = timeSource;
    }

    @NotNull
    @Override
    public String getName() {
        //noinspection ConstantConditions
        return ColumnFormatter.eventTimeMicros ? "Aggr. Time (mks)" : "Aggr. Time (ms)";
    }

    @Override
    public String getDescription() {
        return "Aggregate wall time:\nsum of own wall time and wall times of all dependent events, recursively";
    }

    @Override
    public boolean isHidden() {
        return true;
    }

    @Override
    public long getValue(int rowIndex) {
        // No arithmetic happens here, so any summing of dependent times must already be done by
        // whoever filled timeSource.
        return this.timeSource.get(rowIndex);
    }
}
