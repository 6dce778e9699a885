package com.alvero.ui.telemetry.graph;

import com.alvero.ak.ad.graph.ChartSeries;
import com.alvero.ak.ad.graph.DifferentialSeries;
import com.alvero.snapshot2.RecordSource;
import com.alvero.snapshot2.ThreadSnapshot;

import org.jetbrains.annotations.NotNull;

/**
 * A time series (a total in ms, such as CPU or GC time) shown as the percent of the processors'
 * time it took between neighbouring records.
 */
public class DerivedSeries extends DifferentialSeries<ThreadSnapshot> {
  public DerivedSeries(@NotNull ChartSeries<ThreadSnapshot> source) {
    super(source);
  }

  @Override
  protected long rate(long value, long timeDelta) {
    if (timeDelta <= 0) return 0;
    RecordSource<ThreadSnapshot> records = column.getRecords();
    int last = records.getLastIndex();
    int processors = last < 0 ? 1 : Math.max(1, records.getRecord(last).buckets[0]);
    return Math.min(100, Math.round(value * 100.0 / (timeDelta * processors)));
  }
}
