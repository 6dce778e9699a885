/*
 * Hidden numeric column giving each row's life time: the end time stored for the row in a supplied
 * map minus the row's start time, never negative. Its label depends on a global formatter flag.
 */
package com.alvero.snapshot2;

import com.alvero.collections.primitive.IntLongMap;
import com.alvero.ak.alarms.ColumnFormatter;

import org.jetbrains.annotations.NotNull;

/**
 * Event life time: from the event start to the latest end of the event itself or its dependent events. */
public final class LifeTimeField extends PoolObjectCounter {
    @NotNull private final IntLongMap timeSource;

    LifeTimeField(@NotNull EventTable table, @NotNull IntLongMap timeSource) {
        super(table, -1, "__life_time_ns");
        this.timeSource = timeSource;
    }

    @NotNull
    @Override
    public String getName() {
        //noinspection ConstantConditions
        return ColumnFormatter.eventTimeMicros ? "Life Time (mks)" : "Life Time (ms)";
    }

    @Override
    public String getDescription() {
        return "Event life time is the time span between\n" +
                "\u2022 event start time\n" +
                "...and one of the following points, whichever comes last:\n" +
                "\u2022 event end time\n" +
                "\u2022 latest end time of dependent events, recursively";
    }

    @Override
    public boolean isHidden() {
        return true;
    }

    @Override
    public long getValue(int rowIndex) {
        // For example, an end of 1500 and a start of 1000 give 500, while an end of 900 gives 0
        // rather than -100 because of the clamp.
        long fullTime = this.timeSource.get(rowIndex);
        long beginTime = this.table.getStartTime(rowIndex);
        return Math.max(fullTime - beginTime, 0);
    }
}
