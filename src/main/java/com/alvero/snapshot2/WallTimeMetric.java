/*
 * Hidden metric that reports each record's duration from the event table. It passes -1 and a fixed
 * key to the base constructor.
 */
package com.alvero.snapshot2;

import com.alvero.ak.alarms.ColumnFormatter;

import org.jetbrains.annotations.NotNull;

public final class WallTimeMetric extends PoolObjectCounter {

    WallTimeMetric(EventTable table) {
        super(table, -1, "__wall_time_ns");
    }

    @NotNull
    @Override
    public String getColumnTitle() {
        // Reads the ColumnFormatter.eventTimeMicros switch on each call, so the title follows that
        // switch even if it changes after construction.
        return ColumnFormatter.eventTimeMicros ? "Time (mks)" : "Time (ms)";
    }

    @Override
    public String getDescription() {
        return "Own wall time:\n" +
                "the time span between two points:\n" +
                "\u2022 event start time\n" +
                "\u2022 event end time";
    }

    @Override
    public boolean isHidden() {
        return true;
    }

    @Override
    public long getValue(int record) {
        return table.getDuration(record);
    }

}
