package com.alvero.ak.ad.graph;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.alvero.ak.ad.model.Axis;
import com.alvero.ak.ad.model.ChartScale;
import com.alvero.ak.ad.model.HoverResult;
import com.alvero.ak.ad.model.RadioOption;
import com.alvero.ak.ad.model.SampledRecordList;
import com.alvero.ak.ad.model.SelectionModel;
import com.alvero.ak.ad.model.TimeConverter;
import com.alvero.ak.ad.model.TimeUnit2;
import com.alvero.snapshot2.RecordSource;

import java.awt.Color;
import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.Test;

/**
 * A chart series over the sampled records of a source, its vertical scale, the time axis and the
 * selection a click or a drag makes.
 */
class ChartSeriesTest {
  /**
   * Records with a time (ms) and a cumulative value each.
   */
  private static final class Records implements RecordSource<Long> {
    final long[] times;
    final long[] values;
    RadioOption options = RadioOption.DEFAULT;
    TimeUnit2 filter = TimeUnit2.UPTIME;

    Records(long[] times, long[] values) {
      this.times = times;
      this.values = values;
    }

    public int getFirstIndex() { return times.length > 0 ? 0 : -1; }
    public int getLastIndex() { return times.length - 1; }
    public Long getRecord(int index) { return values[index]; }
    public long getRecordTime(int index) { return times[index]; }
    public long getStartTime() { return 0; }
    public long getUptimeMs() { return times[times.length - 1]; }
    public RadioOption getOptions() { return options; }
    public void setOptions(RadioOption radioOption) { options = radioOption; }
    public TimeUnit2 getFilter() { return filter; }
    public void setFilter(TimeUnit2 timeUnit2) { filter = timeUnit2; }
  }

  /**
   * The cumulative value of the record at each position.
   */
  private static final class TotalSeries extends ChartSeries<Long> {
    TotalSeries() {
      super(GraphStyle.ABSOLUTE_LINE, Color.BLUE, "Total");
    }

    @Override
    public long valueAt(int index) {
      return column.getRecords().getRecord(column.getRecordIndex(index));
    }
  }

  @Test
  void rateSeriesOverSampledRecordsSetsTheScale() {
    Records records = new Records(new long[]{0, 1000, 1500, 1700, 3000, 4000}, new long[]{0, 100, 160, 170, 400, 300});
    SampledRecordList<Long> column = new SampledRecordList<>(records);
    column.setMinInterval(400);
    // 1700 is less than 400 ms after 1500, so that record is left out.
    assertEquals(5, column.size());
    assertEquals(4, column.getRecordIndex(3));

    ChartSeries<Long> perSecond = new DifferentialSeries<Long>(new TotalSeries()) {
      @Override
      protected long rate(long value, long timeDelta) {
        return value * 1000 / timeDelta;
      }
    };
    perSecond.attach(column);
    List<Long> rates = new ArrayList<>();
    long max = 0;
    for (int i = 0; i < column.size(); i++) {
      rates.add(perSecond.valueAt(i));
      max = Math.max(max, perSecond.valueAt(i));
    }
    // The first position has no rate, and the drop from 400 to 300 gives 0, not a negative rate.
    assertEquals(List.of(0L, 100L, 120L, 160L, 0L), rates);

    TrackLines lines = new TrackLines(ChartScale.ABSOLUTE_PER_SEC);
    lines.update(max, 101);
    // 160 with 10% headroom rounds up to 200, so 100 sits halfway up a 101 pixel view.
    assertEquals(200, lines.getScaleModel().getScale());
    assertEquals(50.0, lines.toPixel(100));
    assertEquals(100, lines.getPosition(0));
    assertEquals(0, lines.getPosition(lines.count() - 1));
  }

  @Test
  void scaleAboveTheIntRangeStaysAboveThePeak() {
    // 40 minutes in microseconds: 2.4e9 with 10% headroom is 2.64e9, which rounds up to 3e9.
    TrackLines lines = new TrackLines(ChartScale.MKS);
    lines.update(2_400_000_000L, 101);
    assertEquals(3_000_000_000L, lines.getScaleModel().getScale());
  }

  @Test
  void axisMapsTimesToPixelsAndFitsTheWidth() {
    Axis axis = new Axis();
    axis.setMargin(0);
    axis.setBounds(new HoverResult(1000, 11000));
    axis.setConverter(new TimeConverter(100));
    // A width following the time range: 10 s at 100 ms per pixel.
    assertEquals(100, axis.getSize());
    assertEquals(50, axis.toX(6000));
    assertEquals(6000, axis.xToTime(50));
    assertTrue(axis.contains(11000));
    assertFalse(axis.contains(11001));

    // A fixed width fits the whole range, and keeps fitting it as the range grows.
    axis.setSize(500);
    assertEquals(500, axis.toX(11000));
    axis.setBounds(new HoverResult(1000, 21000));
    assertEquals(500, axis.toX(21000));
    assertEquals(com.alvero.ak.telemetry.TimeUnit2.SECONDS, axis.getConverter().getDisplayUnit());
  }

  @Test
  void fittedAxisRefitsWhenTheMarginChanges() {
    Axis axis = new Axis();
    axis.setBounds(new HoverResult(1000, 11000));
    axis.setSize(500);
    axis.setMargin(100);
    // The whole range still fits between the margins.
    assertEquals(100, axis.toX(1000));
    assertEquals(400, axis.toX(11000));
  }

  @Test
  void clickSelectsAPointAndDragSelectsARange() {
    SelectionModel selection = new SelectionModel();
    List<HoverResult> events = new ArrayList<>();
    selection.addListener(new SelectionModel.SelectionListener() {
      @Override
      public void selectionChanged(SelectionModel.SelectionEvent event) {
        events.add(event.getCurrentSelection());
      }
    });

    HoverResult.DataKey<String> key = new HoverResult.DataKey<>();
    HoverResult click = new HoverResult(5000);
    click.put(key, "record 7");
    selection.setSelection(click);
    assertSame(click, selection.getExpandableSelection());
    assertNull(selection.getLeafSelection());
    assertEquals("record 7", selection.getSelection().getPayload(key));

    // A drag from right to left gives the same range as one from left to right, and setting an
    // equal range again sends no event.
    selection.setSelection(new HoverResult(9000, 4000));
    selection.setSelection(new HoverResult(4000, 9000));
    HoverResult range = selection.getLeafSelection();
    assertEquals(4000, range.start);
    assertEquals(9000, range.end);
    assertNull(selection.getExpandableSelection());
    assertEquals(2, events.size());
  }
}
