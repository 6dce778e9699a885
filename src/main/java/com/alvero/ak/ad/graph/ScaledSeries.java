/*
 * A snapshot series whose value at a pixel is the telemetry value of the record under that pixel,
 * for its fixed series index, multiplied by a constant scale.
 */
package com.alvero.ak.ad.graph;

import com.alvero.snapshot2.SnapshotDatabase;
import com.alvero.snapshot2.ThreadSnapshot;

import java.awt.Color;

import org.jetbrains.annotations.NotNull;

public class ScaledSeries extends ChartSeries<ThreadSnapshot>{

    @NotNull
    protected final SnapshotDatabase myDb;
    private final int seriesIndex;
    private final long scale;
    public ScaledSeries(@NotNull SnapshotDatabase myDb, @NotNull GraphStyle style, @NotNull Color color, @NotNull String name, int seriesIndex, long scale){
        super(style, color, name);
        this.myDb = myDb;
        this.seriesIndex = seriesIndex;
        this.scale = scale;
    }

    @Override
    public long valueAt(int pixel) {
        // The pixel is mapped to a record index through the series' column. For example, a
        // telemetry value of 7 with scale 1024 gives 7168.
        int index = column.getRecordIndex(pixel);
        return myDb.getTelemetryValue(index, seriesIndex) * scale;
    }
}
