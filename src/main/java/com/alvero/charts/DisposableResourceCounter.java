/*
 * Turns one disposable resource's counters into three charts: open and close counts with the
 * number still open, lifetime of closed resources, and lifetime of those still open. loadCounters
 * calls setCounter once per field entry, storing one Counter per recognised field. The series
 * builders and addSeries read those fields later, so every field a builder uses must be supplied
 * before it runs. Each max-lifetime series pairs its value with a label taken from a second
 * counter at the same index.
 */
package com.alvero.charts;

import com.alvero.ak.ad.graph.ChartSeries;
import com.alvero.ak.ad.graph.GraphStyle;
import com.alvero.ak.ad.graph.TimelineController;
import com.alvero.ak.ad.model.ChartScale;
import com.alvero.ak.ad.model.RecordColumn;
import com.alvero.component.SessionComponent;
import com.alvero.snapshot2.SnapshotDatabase;
import com.alvero.snapshot2.ThreadSnapshot;
import com.alvero.ui.laf.theme.Theme;
import com.alvero.util.StringUtils;

import java.util.ArrayList;
import java.util.Arrays;

import org.jetbrains.annotations.NotNull;

/**
 * Counter of open/close events and lifetimes of disposable resources.
 */
final class DisposableResourceCounter extends Probe {
  static final String TYPE_NAME = "disposable_resource";

  /**
   * Each field stays null until setCounter sees its field name.
   */
  private Counter openedCount;
  private Counter closedCount;
  private Counter closedAgeSum;
  private Counter recentClosedMaxAge;
  private Counter recentClosedMaxAgeDetail;
  private Counter remainOpenedAvgAge;
  private Counter remainOpenedMaxAge;
  private Counter remainOpenedMaxAgeDetail;

  DisposableResourceCounter(@NotNull SessionComponent session, @NotNull SnapshotDatabase profileDb, @NotNull String name) {
    super(session, profileDb, name);
  }

  @Override
  public boolean isEmpty() {
    // Empty only when both the open and close counters are flat; the lifetime counters are not
    // checked.
    return openedCount.isFlat() && closedCount.isFlat();
  }

  @Override
  public void setCounter(@NotNull String name, int index) {
    // Unrecognised field names fall through and change nothing.
    switch (name) {
      case "open" :
        openedCount = new Counter(index);
        break;
      case "close" :
        closedCount = new Counter(index);
        break;
      case "closed_age_sum_ms" :
        closedAgeSum = new Counter(index);
        break;
      case "recent_closed_max_age_ms" :
        recentClosedMaxAge = new Counter(index);
        break;
      case "recent_closed_max_age_detail" :
        recentClosedMaxAgeDetail = new Counter(index);
        break;
      case "remain_opened_avg_age_ms" :
        remainOpenedAvgAge = new Counter(index);
        break;
      case "remain_opened_max_age_ms" :
        remainOpenedMaxAge = new Counter(index);
        break;
      case "remain_opened_max_age_detail" :
        remainOpenedMaxAgeDetail = new Counter(index);
        break;
    }
  }

  @NotNull
  final ChartSeries<ThreadSnapshot> buildOpenedSeries() {
    return new CounterSeries(myDb, openedCount, GraphStyle.NON_FILLED_HISTOGRAM, Theme.OPENED_COLOR,"Opened", 0, 1L);
  }

  @NotNull
  final ChartSeries<ThreadSnapshot> buildClosedSeries() {
    return new CounterSeries(myDb, closedCount, GraphStyle.NON_FILLED_HISTOGRAM, Theme.CLOSED_COLOR,"Closed", 0, 1L);
  }

  @NotNull
  final ChartSeries<ThreadSnapshot> buildRemainOpenedSeries() {
    return new ValueSeries(myDb, GraphStyle.DOMINATING_LINE, Theme.PRIMARY_COLOR, "Remain opened", 0, 1L) {
      @Override
      protected long unscaledValueAt(int position) {
        RecordColumn col = column;
        // Open total minus close total at the same position gives the number still open; for
        // example, 10 opened and 7 closed gives 3.
        return openedCount.totalAt(col, position) - closedCount.totalAt(col, position);
      }
    };
  }

  @NotNull
  final ChartSeries<ThreadSnapshot> buildAverageLifetimeSeries() {
    return new ValueSeries(myDb, GraphStyle.FILLED_HISTOGRAM, Theme.AVERAGE_COLOR, "Average lifetime", 0, 1L) {
      @Override
      protected long unscaledValueAt(int position) {
        return remainOpenedAvgAge.totalAt(column, position);
      }
    };
  }

  @NotNull
  final ChartSeries<ThreadSnapshot> buildMaxLifetimeSeries() {
    return new LabelledSeries(myDb, GraphStyle.NON_FILLED_HISTOGRAM, Theme.MAX_COLOR, "Max lifetime", 0, 1L) {
      @Override
      protected long unscaledValueAt(int position) {
        RecordColumn col = column;
        // The index of the largest max-age sample between position and position + 1 selects the
        // value here and the detail string in labelAt; -1 means no sample and gives 0.
        int maxPos = remainOpenedMaxAge.indexOfMax(col, position, position + 1);
        return maxPos != -1 ? remainOpenedMaxAge.rawValue(maxPos) : 0;
      }

      @NotNull
      @Override
      public String labelAt(int position) {
        RecordColumn col = column;
        int maxPos = remainOpenedMaxAge.indexOfMax(col, position, position + 1);
        // The detail counter is read at the index found in the max-age counter, so the two must
        // line up; with no sample the label is empty.
        String result = maxPos != -1 ? remainOpenedMaxAgeDetail.detailAt(maxPos) : null;
        return StringUtils.nullToEmpty(result);
      }
    };
  }

  @NotNull
  final ChartSeries<ThreadSnapshot> buildClosedAverageLifetimeSeries() {
    // Built once per series and captured by the anonymous subclass, pairing the closed count with
    // the closed-age sum.
    CounterRatio totalAge = new CounterRatio(closedCount, closedAgeSum);
    return new ValueSeries(myDb, GraphStyle.FILLED_HISTOGRAM, Theme.AVERAGE_COLOR, "Average lifetime", 0, 1L) {
      @Override
      protected long unscaledValueAt(int position) {
        return totalAge.averageAt(column, position);
      }
    };
  }

  @NotNull
  final ChartSeries<ThreadSnapshot> buildClosedMaxLifetimeSeries() {
    return new LabelledSeries(myDb, GraphStyle.NON_FILLED_HISTOGRAM, Theme.MAX_COLOR, "Max lifetime", 0, 1L) {
      @Override
      protected long unscaledValueAt(int position) {
        RecordColumn col = column;
        // Same lookup as the remaining-opened max series, but over the recently-closed age counter
        // and its detail counter.
        int maxPos = recentClosedMaxAge.indexOfMax(col, position, position + 1);
        return maxPos != -1 ? recentClosedMaxAge.rawValue(maxPos) : 0;
      }

      @NotNull
      @Override
      public String labelAt(int position) {
        RecordColumn col = column;
        int maxPos = recentClosedMaxAge.indexOfMax(col, position, position + 1);
        String result = maxPos != -1 ? recentClosedMaxAgeDetail.detailAt(maxPos) : null;
        return StringUtils.nullToEmpty(result);
      }
    };
  }

  @Override
  void addSeries(@NotNull TimelineController<ThreadSnapshot> posController,
                 @NotNull ArrayList<ChartSection> list) {
    {
      // This probe's sections get fixed numbers: 0 for Open/close and 1 for both lifetime charts.
      @NotNull ChartSection countChart = new ChartSection(session, posController, this, 0, "Open/close", ChartScale.ABSOLUTE_PER_SEC,
          Arrays.asList(buildOpenedSeries(), buildClosedSeries(), buildRemainOpenedSeries()));
      countChart.summary.add(countChart.summary.new TotalItem("Opened", openedCount));
      countChart.summary.add(countChart.summary.new TotalItem("Closed", closedCount));
      list.add(countChart);
    }
    {
      @NotNull ChartSection lifetimeChart = new ChartSection(session, posController, this, 1, "Lifetime of Closed", ChartScale.MS,
          Arrays.asList(buildClosedAverageLifetimeSeries(), buildClosedMaxLifetimeSeries()));
      // The summary reports the largest recently-closed age through a MaxItem instead of a total.
      lifetimeChart.summary.add(lifetimeChart.summary.new MaxItem("Max lifetime", recentClosedMaxAge));
      list.add(lifetimeChart);
    }
    {
      @NotNull ChartSection lifetimeChart = new ChartSection(session, posController, this, 1, "Lifetime of Remaining Opened", ChartScale.MS,
          Arrays.asList(buildAverageLifetimeSeries(), buildMaxLifetimeSeries()));
      lifetimeChart.summary.add(lifetimeChart.summary.new MaxItem("Max lifetime", remainOpenedMaxAge));
      list.add(lifetimeChart);
    }
  }
}
