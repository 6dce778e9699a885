/*
 * Checks telemetry reads on a SnapshotDatabase filled in memory. The cases cover named series
 * looked up through property counters, the reset and listener calls around option changes, filter
 * changes and table loads, and the live or finished split of threads. setProperty defines a
 * property by storing its name and value as interned strings in one counter slot.
 */
package com.alvero.snapshot2;

import com.alvero.ak.ad.cache.ThreadFilter;
import com.alvero.ak.ad.cache.ThreadListFilter;
import com.alvero.ak.ad.model.RadioOption;
import com.alvero.component.ConfigStore;
import com.alvero.component.SaveScheduler;
import com.alvero.ui.FilterManager;

import java.nio.file.Path;
import java.util.ArrayList;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

/**
 * The telemetry rules the live charts and the Summary tab read.
 */
class SnapshotDatabaseTelemetryTest {
  @TempDir
  Path dir;

  @Test
  void seriesOfAllCollectorsAndNamedSeries() {
    SnapshotDatabase db = new SnapshotDatabase(new FilterManager(new ConfigStore(dir.toFile()), new SaveScheduler()));
    // a probe counter (charts.Probe) names its series by the property tele.counter.id.N
    setProperty(db, 1, "tele.counter.id.0", "calls");
    // The series property's value, 12, is the sample slot read for the counter's negative id, and
    // that slot holds 700.
    setProperty(db, 2, "series.tele.counter.id.0", "12");
    ThreadSnapshot sample = new ThreadSnapshot(13, 0, true);
    sample.starts[7] = 3;
    sample.starts[8] = 2;
    sample.starts[12] = 700;
    db.telemetry.put(0, sample);

    // The all-GC group sums slots 7 and 8: 3 + 2 = 5.
    assertEquals(5, db.getTelemetryValue(0, db.getAllGcCounters().groupId));
    assertEquals(700, db.getTelemetryValue(0, -db.getStringIndex("tele.counter.id.0", false)));
    // Asking by the series property's own name, or at record 1, which has no sample, gives -1.
    assertEquals(-1, db.getTelemetryValue(0, -db.getStringIndex("series.tele.counter.id.0", false)));
    assertEquals(-1, db.getTelemetryValue(1, 7));
  }

  @Test
  void optionChangesResetChartsAndListenersGetTheCountsFromBefore() {
    SnapshotDatabase db = new SnapshotDatabase(new FilterManager(new ConfigStore(dir.toFile()), new SaveScheduler()));
    int[] resets = new int[1];
    db.acceptStart(new RecordSource.Visitor<ThreadSnapshot>() {
      @Override
      public void onReset(RecordSource<ThreadSnapshot> source) {
        resets[0]++;
      }
    });
    db.setOptions(RadioOption.DEFAULT);
    db.setFilter(db.getFilter());
    // setOptions and setFilter each reset the charts once, even when given the filter already set.
    assertEquals(2, resets[0]);

    ArrayList<int[]> told = new ArrayList<>();
    db.addListener(told::add);
    int[] before = db.getTableCounts();
    setProperty(db, 1, "os.name", "Linux");
    db.loadTables(before);
    // Listeners receive the counts taken before loading, not the new ones.
    assertArrayEquals(before, told.get(0));
  }

  @Test
  void liveThreadsAreTheUnfinishedOnesWhateverTheirState() {
    SnapshotDatabase db = new SnapshotDatabase(new FilterManager(new ConfigStore(dir.toFile()), new SaveScheduler()));
    int[] before = db.getTableCounts();
    // Thread 1 gets a sample with state flags set and still counts as live; thread 2, with 20 as
    // its last argument where thread 1 has 0, counts as finished.
    db.defineThread(1, db.internString("waiting", true), 0, 0, 1, 0L, 0, 10L, 0L);
    db.defineThread(2, db.internString("ended", true), 0, 0, 2, 0L, 0, 10L, 20L);
    ThreadSnapshot sample = new ThreadSnapshot(0, 1, true);
    sample.entries[0] = new CallSite(1, 0, 1 | 0x80 | 0x10, 5L);
    db.telemetry.put(0, sample);
    db.loadTables(before);

    ThreadFilter live = new ThreadFilter(db, null, true, ThreadListFilter.LIVE);
    ThreadFilter finished = new ThreadFilter(db, null, true, ThreadListFilter.FINISHED);
    assertTrue(live.isMatched(1));
    assertFalse(live.isMatched(2));
    assertFalse(finished.isMatched(1));
    assertTrue(finished.isMatched(2));
  }

  private static void setProperty(SnapshotDatabase db, int index, String name, String value) {
    db.getCounter(index).count = db.internString(name, true);
    db.getCounter(index).myValue = db.internString(value, true);
  }
}
