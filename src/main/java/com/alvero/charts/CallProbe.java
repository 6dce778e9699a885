/*
 * Turns a call probe's telemetry counters into chart sections. setCounter is called per recorded
 * counter name and fills up to four counter fields, so it must run before addSeries. addSeries
 * then adds a Calls section of calls per second and, when both the summed and maximum durations
 * exist, a Duration section built by createSeries. The duration unit comes from getDurationUnit,
 * which subclasses override.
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
import com.alvero.util.StringUtils;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Probe for "call" entries: how often the probed calls ran and how long they took, in
 * milliseconds.
 */
class CallProbe extends Probe {
  @Nullable
  Counter count;
  @Nullable
  Counter durationSum;
  @Nullable
  Counter durationMax;
  @Nullable
  Counter durationMaxDetail;

  CallProbe(@NotNull SessionComponent session, @NotNull SnapshotDatabase profileDb, @NotNull String name) {
    super(session, profileDb, name);
  }

  /**
   * The unit of the durations.
   */
  @NotNull
  ChartScale getDurationUnit() {
    return ChartScale.MS;
  }

  @Override
  public boolean isEmpty() {
    // A flat count means the call total never changed over the records, so there is nothing to
    // chart.
    return count == null || count.isFlat();
  }

  @Override
  void setCounter(@NotNull String name, int index) {
    // Names other than these four are ignored; a repeated name replaces the earlier counter.
    switch (name) {
      case "count":
        count = new Counter(index);
        break;
      case "duration_sum":
        durationSum = new Counter(index);
        break;
      case "duration_max":
        durationMax = new Counter(index);
        break;
      case "duration_max_detail":
        durationMaxDetail = new Counter(index);
        break;
    }
  }

  @Override
  void addSeries(@NotNull TimelineController<ThreadSnapshot> controller, @NotNull ArrayList<ChartSection> charts) {
    // Without a count counter no section is added, even if duration counters exist.
    if (count == null) {
      return;
    }
    // CounterSeries turns the running call total into calls per second for each interval.
    ChartSection calls = new ChartSection(session, controller, this, 0, "Calls", ChartScale.ABSOLUTE_PER_SEC,
        Collections.singletonList(new CounterSeries(myDb, count, GraphStyle.FILLED_HISTOGRAM, Theme.PRIMARY_COLOR, "Calls", 0, 1L)));
    calls.summary.add(calls.summary.new TotalItem("Calls", count));
    charts.add(calls);
    // Both counters are needed for the Duration section; the detail counter is optional and only
    // feeds labels.
    if (durationSum != null && durationMax != null) {
      charts.add(createSeries(this, controller, "Duration", 1));
    }
  }

  /**
   * The section of the call durations: their average and their maximum in each interval, owned by
   * the given probe.
   */
  @NotNull
  ChartSection createSeries(@NotNull Probe owner, @NotNull TimelineController<ThreadSnapshot> controller, @NotNull String title,
                            int index) {
    // Local copies are captured by the anonymous series, so a later setCounter does not change
    // sections already built.
    Counter count = this.count;
    Counter durationMax = this.durationMax;
    CounterRatio average = new CounterRatio(count, durationSum);
    ChartSeries<ThreadSnapshot> averageSeries =
      new ValueSeries(myDb, GraphStyle.FILLED_HISTOGRAM, Theme.AVERAGE_COLOR, "Average duration", 0, 1L) {
        @Override
        protected long unscaledValueAt(int position) {
          // Growth of the summed duration over growth of the count in the interval: count 10→14
          // and sum 200→300 give 25.
          return average.averageAt(column, position);
        }
      };
    ChartSeries<ThreadSnapshot> maxSeries =
      new LabelledSeries(myDb, GraphStyle.NON_FILLED_HISTOGRAM, Theme.MAX_COLOR, "Max duration", 0, 1L) {
        @Override
        protected long unscaledValueAt(int position) {
          // The largest recorded maximum among the records this position covers, or 0 when it
          // covers none.
          int maxPos = durationMax.indexOfMax(column, position, position + 1);
          return maxPos != -1 ? durationMax.rawValue(maxPos) : 0;
        }

        @NotNull
        @Override
        public String labelAt(int position) {
          int maxPos = durationMax.indexOfMax(column, position, position + 1);
          // Names what the longest call of the interval belongs to, from the detail counter at the
          // same record; empty without a detail counter or record.
          String result = maxPos != -1 && durationMaxDetail != null ? durationMaxDetail.detailAt(maxPos) : null;
          return StringUtils.nullToEmpty(result);
        }
      };
    // The owner may differ from this probe, while the unit still comes from this probe's
    // getDurationUnit.
    ChartSection section = new ChartSection(session, controller, owner, index, title, getDurationUnit(),
        Arrays.asList(averageSeries, maxSeries));
    section.summary.add(section.summary.new TotalItem("Count", count));
    section.summary.add(section.summary.new StatRow("Average", average));
    section.summary.add(section.summary.new MaxItem("Max", durationMax));
    return section;
  }
}
