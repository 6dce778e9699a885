/*
 * Shows the single counter with the id "value" as one timeline chart on an absolute scale.
 * setCounter records that counter's column index. The series reads totals through it, and
 * addSeries wraps that series in one chart section titled with the probe's name.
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

final class AbsoluteValueCounter extends Probe {

  static final String ABSOLUTE_VALUE_KEY = "absolute_value";

  Counter valueAccessor;

  AbsoluteValueCounter(@NotNull SessionComponent session, @NotNull SnapshotDatabase profileDb,
                       @NotNull String beanName) {
    super(session, profileDb, beanName);
  }

  @Override
  public boolean isEmpty() {
    // This probe always reports itself as non-empty, whether or not a "value" counter was ever
    // set.
    return false;
  }

  @Override
  protected void setCounter(@NotNull String id, int index) {
    // Any other id is ignored, so only a "value" counter supplies the accessor that the series
    // reads.
    if (id.equals("value")) {
      valueAccessor = new Counter(index);
    }
  }

  @NotNull
  private ChartSeries<ThreadSnapshot> createValueSeries() {
    return new ValueSeries(myDb, GraphStyle.DOMINATING_LINE, Theme.valueColor, "Value", 0, 1L) {
      @Override
      protected long unscaledValueAt(int index) {
        // While there is no column, every index yields 0 instead of reading through the accessor.
        return column == null ? 0 : valueAccessor.totalAt(column, index);
      }
    };
  }

  @Override
  void addSeries(@NotNull TimelineController<ThreadSnapshot> controller,
                 @NotNull ArrayList<ChartSection> charts) {
    final String name = "Value";
    charts.add(new ChartSection(session, controller, this, 0, name, ChartScale.ABSOLUTE, Collections.singletonList(createValueSeries())) {
      @Override
      protected String buildTitle() {
        // The title is the probe's own name rather than the fixed "Value" label.
        return AbsoluteValueCounter.this.myName;
      }
    });
  }
}
