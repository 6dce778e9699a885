/*
 * Turns a wrapped series of cumulative values into a per-record rate. Each point takes the rise
 * from the previous record and the timestamp gap, and passes both to the subclass's rate. It
 * shares the inner series' style, color, name and stroke, and attaches both series to the same
 * column.
 */
package com.alvero.ak.ad.graph;

import com.alvero.ak.ad.model.RecordColumn;
import com.alvero.util.Assertions;

import org.jetbrains.annotations.NotNull;

public abstract class DifferentialSeries<RecordType> extends ChartSeries<RecordType> {

    @NotNull
    private final ChartSeries<RecordType> inner;

    protected DifferentialSeries(@NotNull ChartSeries<RecordType> inner) {
        super(inner.style, inner.color, inner.name);
        this.inner = inner;
        setStroke(inner.getStroke());
    }

    protected abstract long rate(long value, long timeDelta);

    @Override
    public final void attach(@NotNull RecordColumn<RecordType> column) {
        super.attach(column);
        inner.attach(column);
    }

    @Override
    public long valueAt(int index) {
        if (index < 0) {
            Assertions.fail();
        }

        // Index 0 has no predecessor, so it yields 0.
        if (index == 0) {
            return 0;
        }

        int prevIndex = index - 1;

        long valueDelta = inner.valueAt(index) - inner.valueAt(prevIndex);

        // A drop between consecutive records, for example 500 then 200 giving -300, is reported as
        // 0 and never reaches rate.
        if (valueDelta < 0) {
            return 0;
        }

        if (column == null) {
            Assertions.fail();
        }

        long timeDelta = column.getTimestamp(index) - column.getTimestamp(prevIndex);

        return rate(valueDelta, timeDelta);
    }
}
