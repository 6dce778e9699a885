/*
 * Builds four samples with cumulative CPU totals, loads them into a SampledRecordList and reads
 * the percentages that DerivedSeries derives from a ScaledSeries over that column. The expected
 * values follow from the differences between neighbouring samples.
 */
package com.alvero.ui.telemetry.graph;

import com.alvero.ak.ad.graph.GraphStyle;
import com.alvero.ak.ad.graph.ScaledSeries;
import com.alvero.ak.ad.model.SampledRecordList;
import com.alvero.component.ConfigStore;
import com.alvero.component.SaveScheduler;
import com.alvero.snapshot2.SnapshotDatabase;
import com.alvero.snapshot2.ThreadSnapshot;
import com.alvero.ui.FilterManager;

import java.awt.Color;
import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import static org.junit.jupiter.api.Assertions.assertEquals;

/**
 * A total time (CPU, GC) is charted as the percent of the processors' time between two samples.
 */
class DerivedSeriesTest {
  @TempDir
  Path dir;

  @Test
  void percentOfProcessorTime() {
    SnapshotDatabase db = new SnapshotDatabase(new FilterManager(new ConfigStore(dir.toFile()), new SaveScheduler()));
    // The increases are 500, then 1000, then a fall from 1500 to 1200. These map to 25, 50 and 0.
    // The first sample has no predecessor and also gives 0.
    long[] cpuMs = {0, 500, 1500, 1200};
    for (int i = 0; i < cpuMs.length; i++) {
      ThreadSnapshot sample = new ThreadSnapshot(11, 0, true);
      sample.buckets[0] = 2;
      sample.buckets[11] = 10 * (i + 1);
      sample.starts[10] = (int) cpuMs[i];
      db.telemetry.put(i, sample);
    }
    SampledRecordList<ThreadSnapshot> column = new SampledRecordList<>(db);
    // With no minimum interval, each of the four samples is expected at its own index, 0 to 3.
    column.setMinInterval(0);
    column.refresh();
    DerivedSeries series = new DerivedSeries(new ScaledSeries(db, GraphStyle.DOMINATING_LINE, Color.BLUE, "CPU", 10, 1));
    series.attach(column);

    assertEquals(0, series.valueAt(0));
    assertEquals(25, series.valueAt(1));
    assertEquals(50, series.valueAt(2));
    assertEquals(0, series.valueAt(3));
  }
}
