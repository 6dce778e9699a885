/*
 * Shows the bytes written for one named probe as a single chart, with a Total item in its summary.
 * loadCounters must deliver the bytes_sum field before isEmpty or addSeries runs, because both
 * read that counter.
 */
package com.alvero.charts;

import com.alvero.ak.ad.graph.ChartSeries;
import com.alvero.ak.ad.graph.GraphStyle;
import com.alvero.ak.ad.graph.TimelineController;
import com.alvero.ak.ad.model.ChartScale;
import com.alvero.component.SessionComponent;
import com.alvero.snapshot2.SnapshotDatabase;
import com.alvero.snapshot2.ThreadSnapshot;
import com.alvero.ui.laf.theme.Theme;

import java.util.ArrayList;
import java.util.Collections;

import org.jetbrains.annotations.NotNull;

final class WriteCounter extends Probe {

  static final String TYPE_NAME = "write";
  private Counter bytesSum;

  WriteCounter(@NotNull SessionComponent session, @NotNull SnapshotDatabase profileDb, @NotNull String name) {
    super(session, profileDb, name);
  }

  @Override
  public boolean isEmpty() {
    return bytesSum.isFlat();
  }

  @Override
  public void setCounter(@NotNull String name, int index) {
    // Any other field name is ignored and leaves bytesSum as it was.
    if ("bytes_sum".equals(name))
      bytesSum = new Counter(index);
  }

  @NotNull
  private ChartSeries<ThreadSnapshot> buildWriteChart() {
    return new CounterSeries(myDb,bytesSum, GraphStyle.FILLED_HISTOGRAM, Theme.PRIMARY_COLOR,"Write", 0, 1L);
  }

  @Override
  void addSeries(@NotNull TimelineController<ThreadSnapshot> posController, @NotNull ArrayList<ChartSection> list) {
    // Uses number 0 and a bytes-per-second scale; the summary total reads the same counter as the
    // series.
    ChartSection write = new ChartSection(session, posController, this, 0, "Write bytes", ChartScale.BYTES_PER_SEC, Collections.singletonList(buildWriteChart()));
    write.summary.add(write.summary.new TotalItem("Write",bytesSum));
    list.add(write);
  }
}
